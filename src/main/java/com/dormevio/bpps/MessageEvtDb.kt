/*
 * Logs message events to its own Room database, each with a type code, an imi value and a
 * timestamp. init must run first. onMessageReceived and onMessageRead tag a new row with
 * EVT_RECEIVED or EVT_READ and hand it to insert, which writes it on a background thread. getAll
 * and delete run on the caller's thread.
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
import kotlin.concurrent.thread

class MessageEvtDb {

    @Entity
    data class MessageEvtItem(
        @PrimaryKey(autoGenerate = true) val uid: Int,
        val eventType: Int,
        val imi: Int,
        val time: Long
    )

    @Dao
    interface MessageEvtDao {
        @Query("SELECT * FROM MessageEvtItem")
        fun getAll(): List<MessageEvtItem>

        @Query("SELECT * FROM MessageEvtItem WHERE uid IN (:userIds)")
        fun loadByIds(userIds: IntArray): List<MessageEvtItem>

        @Insert
        fun insert(messageEvt: MessageEvtItem)

        @Insert
        fun insertAll(vararg messageEvt: MessageEvtItem)

        @Delete
        fun delete(messageEvt: MessageEvtItem)

        @Delete
        fun deleteAll(vararg messageEvt: MessageEvtItem)
    }

    @Database(entities = [MessageEvtItem::class], version = 1)
    abstract class MessageEvtDatabase : RoomDatabase() {
        abstract fun messageEvtDao(): MessageEvtDao
    }

    companion object {
        /**
         * Codes stored in eventType: 0 for a received message, 1 for a read one.
         */
        public val EVT_RECEIVED = 0
        public val EVT_READ = 1
    }

    lateinit var db: MessageEvtDatabase

    fun init(context: Context) {
        // Destructive fallback drops the event log if the schema version changes without a
        // migration.
        db = Room.databaseBuilder(
            context,
            MessageEvtDatabase::class.java, "messageEvtDb"
        ).fallbackToDestructiveMigration().build()
    }

    fun getAll(): List<MessageEvtItem> {
        val d = db.messageEvtDao()
        return d.getAll()
    }

    fun delete(messageEvt: MessageEvtItem) {
        val d = db.messageEvtDao()
        d.delete(messageEvt)
    }

    fun insert(messageEvt: MessageEvtItem) {
        val d = db.messageEvtDao()
        // Room forbids writes on the main thread
        thread {
            d.insert(messageEvt)
        }
    }

    fun onMessageReceived(imi: Int) {
        insert(MessageEvtItem(0, EVT_RECEIVED, imi, System.currentTimeMillis()))
    }

    fun onMessageRead(imi: Int) {
        insert(MessageEvtItem(0, EVT_READ, imi, System.currentTimeMillis()))
    }
}
