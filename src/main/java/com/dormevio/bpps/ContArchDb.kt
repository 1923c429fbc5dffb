/*
 * Wraps a Room database of Item records, each a byte payload with start and finish times and a
 * type string. The wrapper methods pass calls straight to ItemDao.
 */
package com.dormevio.bpps

import android.content.Context

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase

class ContArchDb {

    /**
     * Set only by init. Calling any other method before init throws, because the property is
     * lateinit.
     */
    lateinit var db: ContArchDbInt

    fun init(context: Context) {
        // With fallbackToDestructiveMigration, a schema version change drops and recreates the
        // tables, and stored items are lost. By default Room rejects queries on the main thread,
        // so callers need a background thread.
        db = Room.databaseBuilder(context,
            ContArchDbInt::class.java,
            "ContArchDb").fallbackToDestructiveMigration().build()
    }

    enum class EventType {
        SYSTEM, DEFAULT
    }

    @Entity
    data class Item(
        @PrimaryKey(autoGenerate = true) val uid: Int,
        val data: ByteArray,
        val timeStart: Long,
        val timeFinish: Long,
        val type: String)

    @Dao
    interface ItemDao {
        @Query("SELECT * FROM Item")
        fun getAll(): List<Item>

        @Query("SELECT * FROM Item WHERE type == :type")
        fun loadByType(type: String): List<Item>

        @Query("SELECT * FROM Item WHERE uid IN (:userIds)")
        fun loadByIds(userIds: IntArray): List<Item>

        @Insert
        fun insert(item: Item)

        /**
         * Deletion matches rows by the primary key uid only.
         */
        @Delete
        fun delete(item: Item)

        @Insert
        fun insertAll(vararg item: Item)

        @Delete
        fun deleteAll(vararg item: Item)
    }

    @Database(entities = [Item::class], version = 1)
    abstract class ContArchDbInt: RoomDatabase() {
        abstract fun itemDao(): ItemDao
    }

    fun getAll(): List<Item> {
        return db.itemDao().getAll()
    }

    fun delete(item: Item) {
        db.itemDao().delete(item)
    }

    fun insert(item: Item) {
        db.itemDao().insert(item)
    }

    fun loadByType(type: String): List<Item> {
        return db.itemDao().loadByType(type)
    }
}
