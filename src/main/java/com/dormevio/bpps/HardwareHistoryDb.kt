/*
 * Stores per-address hardware records, each carrying a nullable JSON string, in a Room SQLite
 * database and wraps its DAO. Call init first, because it builds the database and caches the DAO.
 * Every other method reads one of the two lateinit fields, which throw if init has not run. Each
 * wrapper runs its query synchronously on the calling thread.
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
import androidx.room.Update

class HardwareHistoryDb {

    /**
     * Each row is one record in the HardwareHistory table. With autoGenerate, a uid of 0 on insert
     * lets SQLite assign the next id, while update and delete find their row by uid.
     */
    @Entity
    data class HardwareHistory (
        @PrimaryKey(autoGenerate = true) val uid: Int,
        @ColumnInfo(name = "addr") val addr: String?,
        @ColumnInfo(name = "jsonData") var jsonData: String?
    )

    @Dao
    interface HardwareHistoryDao {
        @Query("SELECT * FROM HardwareHistory")
        fun getAll(): List<HardwareHistory>

        @Query("SELECT * FROM HardwareHistory WHERE uid IN (:userIds)")
        fun loadByIds(userIds: IntArray): List<HardwareHistory>

        @Query("SELECT * FROM HardwareHistory WHERE uid LIKE :userId LIMIT 1")
        fun loadById(userId: Int): HardwareHistory

        /**
         * SQLite LIKE treats % and _ in addr as wildcards and ignores ASCII case. LIMIT 1 returns
         * the first match, or null when no row matches.
         */
        @Query("SELECT * FROM HardwareHistory WHERE addr LIKE :addr LIMIT 1")
        fun loadByAddr(addr: String): HardwareHistory?

        @Insert
        fun insert(data: HardwareHistory)

        @Insert
        fun insertAll(vararg data: HardwareHistory)

        @Update
        fun update(data: HardwareHistory)

        @Delete
        fun delete(data: HardwareHistory)

        @Delete
        fun deleteAll(vararg data: HardwareHistory)

        @Delete(entity = HardwareHistory::class)
        fun deleteByAddr(addr: AddrClass)
    }

    data class AddrClass(
        var addr: String
    )

    /**
     * Version 3 is paired with the destructive fallback in init, so a device holding a different
     * schema version with no migration has its tables dropped and recreated, and its stored
     * history is lost.
     */
    @Database(entities = arrayOf(HardwareHistory::class), version = 3)
    abstract class HardwareHistoryDatabase : RoomDatabase() {
        abstract fun hardwareHistoryDao(): HardwareHistoryDao
    }

    lateinit var db: HardwareHistoryDatabase
    lateinit var hardwareHistoryDao: HardwareHistoryDao

    fun init(context: Context) {
        // Room refuses queries on the main thread by default, so the wrappers below must be called
        // from a background thread.
        db = Room.databaseBuilder(context, HardwareHistoryDatabase::class.java, "hardwareHistoryDb").fallbackToDestructiveMigration().build()
        hardwareHistoryDao = db.hardwareHistoryDao()
    }

    fun getAll(): List<HardwareHistory> {
        return db.hardwareHistoryDao().getAll()
    }

    fun delete(data: HardwareHistory) {
        db.hardwareHistoryDao().delete(data)
    }

    fun insert(data: HardwareHistory) {
        db.hardwareHistoryDao().insert(data)
    }

    fun update(data: HardwareHistory) {
        db.hardwareHistoryDao().update(data)
    }

    fun loadById(id: Int): HardwareHistory {
        return db.hardwareHistoryDao().loadById(id)
    }

    /**
     * This wrapper and deleteByAddr use the cached DAO, while the earlier wrappers fetch it from
     * db on each call. Either way, init must have run first.
     */
    fun loadByAddr(addr: String): HardwareHistory? {
        return hardwareHistoryDao.loadByAddr(addr)
    }

    fun deleteByAddr(addr: String) {
        return hardwareHistoryDao.deleteByAddr(AddrClass(addr))
    }
}
