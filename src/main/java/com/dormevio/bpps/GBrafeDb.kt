/*
 * Keeps records in a single Room table: each is an opaque byte blob with a millisecond time and a
 * type string. The wrapper holds the database built by init and forwards each call to the DAO.
 * init must run before any other call because db is lateinit. The wrapper does not switch threads;
 * the advertisement processor calls insert from its own threads.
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

class GBrafeDb {

    /**
     * Stored via toString in the type column, so renaming a constant stops loadByType from
     * matching existing rows.
     */
    enum class DataType {
        POX,
        ACTVT,
        TMPR,
        EVENT
    }

    /**
     * Inserting with uid 0 lets Room generate the key.
     */
    @Entity(tableName = "item")
    data class Item(
        @ColumnInfo(name = "uid") @PrimaryKey(autoGenerate = true) val uid: Int,
        @ColumnInfo(name = "data") val data: ByteArray,
        @ColumnInfo(name = "time") val time: Long,
        @ColumnInfo(name = "type") val type: String,
    )

    @Dao
    interface ItemDao {

        @Query("SELECT * FROM item")
        fun getAll(): List<Item>

        @Query("SELECT * FROM item WHERE type = :type")
        fun loadByType(type: String): List<Item>

        @Query("SELECT * FROM item WHERE uid IN (:userIds)")
        fun loadByIds(userIds: IntArray): List<Item>

        @Insert
        fun insert(item: Item)

        @Insert
        fun insertAll(vararg item: Item)

        /**
         * Room matches rows to delete by primary key, so only uid matters.
         */
        @Delete
        fun delete(item: Item)

        @Delete
        fun deleteAll(vararg item: Item)
    }

    @Database(entities = [Item::class], version = 1)
    public abstract class GBrafeDbInt : RoomDatabase() {
        public abstract fun itemDao(): ItemDao
    }


    public lateinit var db: GBrafeDbInt;

    public fun init(context: Context) {
        // A schema version change without a migration drops all stored items.
        db = Room.databaseBuilder(
            context,
            GBrafeDbInt::class.java, "GBraFeDb"
        ).fallbackToDestructiveMigration().build()
    }

    public fun getAll(): List<Item> {
        return db.itemDao().getAll()
    }

    public fun insert(item: Item) {
        db.itemDao().insert(item)
    }


    public fun delete(item: Item){
        db.itemDao().delete(item)
    }

    public fun loadByType(type: String): List<Item>{
        return db.itemDao().loadByType(type)
    }
}
