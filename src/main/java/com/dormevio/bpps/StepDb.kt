/*
 * Wraps a Room database of per-day step rows stored under the name "StepDb". init must run before
 * any other method, because db is lateinit and any earlier access throws. Each wrapper method gets
 * the DAO and passes on one call. Queries may run on the main thread, so callers get results
 * synchronously.
 */
package com.dormevio.bpps

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase

class StepDb {
    lateinit var db: StepDbInt

    fun init(context: Context) {
        // When the schema version changes and no migration is given, the tables are recreated and
        // all stored rows are lost.
        db = Room.databaseBuilder(context, StepDbInt::class.java, "StepDb")
            .fallbackToDestructiveMigration()
            .allowMainThreadQueries()
            .build()

    }

    fun getAll():List<Item> {
        val dao = db.itemDao()
        return dao.getAll()
    }

    fun delete(item: Item) {
        val dao = db.itemDao()
        dao.delete(item)
    }

    fun insert(item: Item) {
        val dao = db.itemDao()
        dao.insert(item)
    }

    fun loadByDay(day:Int): List<Item> {
        return db.itemDao().loadByDay(day)
    }

     fun updateByDay(day: Int, stepCtr:Int) {
        db.itemDao().updateByDay(day, stepCtr)
     }

    /**
     * A uid of 0 on insert lets Room generate the key. Because day is not unique, several rows can
     * share a day, which is why loadByDay returns a list.
     */
    @Entity
    data class Item(
        @PrimaryKey(autoGenerate = true) val uid: Int,
        @ColumnInfo(name = "stepctr") val stepCtr: Int,
        @ColumnInfo(name = "day") val day: Int
    )

    @Dao
    interface ItemDao {
        @Query("SELECT * FROM item")
        fun getAll(): List<Item>

        @Insert
        fun insert(item: Item)

        /**
         * Updates every row with that day, and does nothing when there is none.
         */
        @Query("UPDATE item SET stepctr = :stepCtr WHERE day = :day")
        fun updateByDay(day:Int, stepCtr:Int)

        @Query("SELECT * FROM item WHERE day LIKE :day")
        fun loadByDay(day: Int): List<Item>

        @Query("SELECT * FROM item WHERE uid IN (:userIds)")
        fun loadByIds(userIds: IntArray): List<Item>

        @Delete
        fun delete(item: Item)

        @Insert
        fun insertAll(vararg item: Item)

        @Delete
        fun deleteAll(vararg item: Item)
    }

    /**
     * The version is what triggers the destructive fallback when it changes.
     */
    @Database(entities = arrayOf(Item::class), version = 2)
    abstract class StepDbInt : RoomDatabase() {
        abstract fun itemDao(): ItemDao
    }
}
