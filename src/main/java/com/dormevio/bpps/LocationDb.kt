/*
 * Persists location snapshots in a Room database by turning each Location into JSON with Gson and
 * storing that text in a single-column entity. init must run before getAll, delete or insert,
 * since they all go through the lateinit db. Reads and writes run synchronously on the caller's
 * thread. getAll returns raw LocationItem rows, which callers can decode with stringToLocation.
 */
package com.dormevio.bpps

import android.content.Context
import android.util.Log
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import com.google.gson.Gson

class LocationDb {

    /**
     * Row holding one serialized Location; passing uid 0 on insert lets Room assign the next key.
     */
    @Entity
    data class LocationItem (
        @PrimaryKey(autoGenerate = true) val uid: Int,
        val jsonData: String?
    )

    /**
     * Gson writes the nested records into the JSON text, and gasanInfo becomes a JSON array of
     * numbers.
     */
    data class Location(
        val gpsLocation: LocationAcc.GpsLocationInfo?,
        val beaconInfo: ArrayList<LocationAcc.BeaconInfo>?,
        val movInfo: MovAcc.MovInfo?,
        val time: Long,
        val poxInfo: LocationAcc.PoxInfo?,
        val batteryInfo: LocationAcc.BatteryInfo?,
        val gbrafeBatteryInfo: LocationAcc.GbrafeBatteryInfo?,
        val gasanInfo: ByteArray?
    )

    @Dao
    interface LocationDao {
        @Query("SELECT * FROM LocationItem")
        fun getAll(): List<LocationItem>

        @Query("SELECT * FROM LocationItem WHERE uid IN (:userIds)")
        fun loadByIds(userIds: IntArray): List<LocationItem>

        @Insert
        fun insert(location: LocationItem)

        @Insert
        fun insertAll(vararg location: LocationItem)

        @Delete
        fun delete(location: LocationItem)

        @Delete
        fun deleteAll(vararg location: LocationItem)
    }

    @Database(entities = [LocationItem::class], version = 1)
    abstract class LocationDatabase : RoomDatabase() {
        abstract fun locationDao(): LocationDao
    }

    companion object {
        fun locationToString(location: Location): String {
            return Gson().toJson(location)
        }

        fun stringToLocation(string: String): Location {
            return Gson().fromJson(string, Location::class.java)
        }
    }

    lateinit var db: LocationDatabase

    fun init(context: Context) {
        // fallbackToDestructiveMigration means a schema version change without a migration drops
        // the table and every stored location.
        db = Room.databaseBuilder(
            context,
            LocationDatabase::class.java, "database-name"
        ).fallbackToDestructiveMigration().build()
    }

    fun getAll(): List<LocationItem> {
        val d = db.locationDao()
        return d.getAll()
    }


    fun delete(location: LocationItem){
        val d = db.locationDao()
        d.delete(location)
    }

    fun insert(location: Location){
        val d = db.locationDao()
        Log.d("BPPSL", "location db insert")
        // The insert runs on the calling thread, so callers must keep it off the main thread.
        d.insert(LocationItem(0, locationToString(location)))
    }
}
