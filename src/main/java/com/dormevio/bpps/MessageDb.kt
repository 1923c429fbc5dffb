/*
 * Keeps a rolling history of received text messages in Room, with a read flag for each message.
 * init opens the database and must come before any other call. onMessageReceived builds an unread
 * row stamped with the current time and passes it to insert, which trims older rows and bumps
 * newItemsState. onMessageRead sets the flag and writes the row back by primary key. All DAO calls
 * run synchronously on the caller's thread.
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
import androidx.room.Update

class MessageDb {
    /**
     * Counter raised on each insert and clear, so a reader can compare it with a saved value to
     * notice that the table changed.
     */
    var newItemsState: Int = 0

    @Entity
    data class MessageItem(
        @PrimaryKey(autoGenerate = true) val uid: Int,
        val message: String,
        var read: Int,
        val imi: Int,
        val time: Long
    )

    @Dao
    interface MessageDao {
        @Query("SELECT * FROM MessageItem")
        fun getAll(): List<MessageItem>

        @Query("SELECT * FROM MessageItem WHERE uid IN (:userIds)")
        fun loadByIds(userIds: IntArray): List<MessageItem>

        @Query("SELECT * FROM MessageItem WHERE uid=:id")
        fun loadSingle(id: Long): MessageItem

        @Query("SELECT * FROM MessageItem WHERE read=0")
        fun getNotRead(): List<MessageItem>

        @Query("SELECT * FROM MessageItem ORDER BY uid DESC LIMIT 1")
        fun getLastEntry(): MessageItem

        @Query("DELETE FROM MessageItem WHERE uid < :id")
        fun deleteBefore(id: Long)

        @Insert
        fun insert(messageEvt: MessageItem): Long

        @Update
        fun update(messageItem: MessageItem)

        @Insert
        fun insertAll(vararg messageEvt: MessageItem?):List<Long>

        @Delete
        fun delete(messageEvt: MessageItem)

        @Query("DELETE FROM MessageItem")
        fun clear()

        @Delete
        fun deleteAll(vararg messageEvt: MessageItem)
    }

    /**
     * With destructive fallback, moving to a schema version that has no migration wipes all stored
     * messages.
     */
    @Database(entities = [MessageItem::class ], version = 5)
    abstract class MessageDatabase : RoomDatabase() {
        abstract fun messageDao(): MessageDao
    }

    lateinit var db: MessageDatabase

    fun init(context: Context) {
        db = Room.databaseBuilder(
            context,
            MessageDb.MessageDatabase::class.java, "messageDb"
        ).fallbackToDestructiveMigration().build()
    }

    fun getAll(): List<MessageItem> {
        val d = db.messageDao()
        return d.getAll()
    }

    fun delete(messageItem: MessageItem) {
        val d = db.messageDao()
        d.delete(messageItem)
    }

    fun insert(messageItem: MessageItem) {
        val MAX_RECORDS = 100
        val d = db.messageDao()
        val id = d.insert(messageItem)
        // keep only the newest MAX_RECORDS messages
        if (id > MAX_RECORDS) {
            d.deleteBefore(id - MAX_RECORDS + 1);
        }
        newItemsState++
    }

    fun onMessageReceived(message: String, imi: Int) {
        insert(MessageItem(0, message, 0, imi, System.currentTimeMillis()))
    }

    fun onMessageRead(messageItem: MessageItem) {
        val d = db.messageDao()
        // The caller's object is changed in place, then update matches the row by uid.
        messageItem.read = 1
        d.update(messageItem)
    }

    fun getLastMessage(): MessageItem {
        val d = db.messageDao()
        return d.getLastEntry()
    }

    fun getNotReadMessages(): List<MessageItem> {
        val d = db.messageDao()
        return d.getNotRead()
    }

    fun clear() {
        val d = db.messageDao()
        d.clear()
        newItemsState++
    }

    fun load(id: Long): MessageItem {
        val d = db.messageDao()
        val mes = d.loadSingle(id)
        return mes
    }
}
