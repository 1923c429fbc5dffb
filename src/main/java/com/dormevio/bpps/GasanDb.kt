/*
 * Keeps raw packets as Room rows of bytes plus a millisecond time, and lists, inserts or deletes
 * them through ItemDao. init must run first, since db is lateinit and any other call before it
 * throws. Each call runs on the caller's thread, and Room rejects queries on the main thread
 * unless allowed, which this builder does not do.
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

class GasanDb {
    lateinit var db: GasanDbInt

    public fun init(context: Context) {
        // When the schema version changes and no migration exists, the table is dropped and
        // recreated, and stored items are lost.
        db = Room.databaseBuilder(
            context,
            GasanDbInt::class.java,
            "GasanDb"
        ).fallbackToDestructiveMigration().build()
    }

    public fun getAll(): List<Item> {
        return db.itemDao().getAll()
    }

    public fun delete(item: Item) {
        db.itemDao().delete(item)
    }

    public fun insert(item: Item) {
        db.itemDao().insert(item)
    }

    @Entity
    data class Item(
        @PrimaryKey(autoGenerate = true) val uid: Int,
        @ColumnInfo(name = "data") val data: ByteArray,
        @ColumnInfo(name = "time") val time: Long
    )

    @Dao
    interface ItemDao {
        @Query("SELECT * FROM item")
        fun getAll(): List<Item>

        @Insert
        fun insert(item: Item): Unit

        @Delete
        fun delete(item: Item): Unit

        @Query("SELECT * FROM item WHERE uid IN (:userIds)")
        fun loadByIds(userIds: IntArray): List<Item>

        @Insert
        fun insertAll(vararg item: Item): Unit

        @Delete
        fun deleteAll(vararg item: Item): Unit
    }

    @Database(entities = [Item::class], version = 3, exportSchema = false)
    abstract class GasanDbInt : RoomDatabase() {
        abstract fun itemDao(): ItemDao
    }
}
