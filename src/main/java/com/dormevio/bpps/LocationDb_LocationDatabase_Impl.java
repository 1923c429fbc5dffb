/*
 * Opens the SQLite database behind LocationDb.LocationDatabase and gives out its one DAO.
 * createOpenHelper wires a RoomOpenHelper for schema version 1 into the configured helper factory.
 * Its delegate creates the `LocationItem` table, with a uid key and nullable jsonData text, and
 * room_master_table with the identity hash compared on open. onOpen records the database and
 * starts invalidation tracking of `LocationItem`. clearAllTables empties that table in a
 * transaction. locationDao constructs a LocationDbLocationDao_Impl the first time and returns it
 * after that.
 */
package com.dormevio.bpps;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

/**
 * Room's implementation of LocationDb.LocationDatabase, schema version 1: one table, `LocationItem`, and its
 * DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LocationDb_LocationDatabase_Impl extends LocationDb.LocationDatabase {
  // volatile, so a thread reading it without the lock in locationDao sees a complete DAO.
  private volatile LocationDb.LocationDao _locationDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(1) is the schema version. If the stored version differs, RoomOpenHelper runs the
    // configured migrations, or recreates the table through the methods below when destructive
    // fallback is on.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // jsonData has no NOT NULL and may be stored as NULL. AUTOINCREMENT keeps SQLite from
        // reusing a deleted uid.
        db.execSQL("CREATE TABLE IF NOT EXISTS `LocationItem` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `jsonData` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Kept equal to the two hash arguments below; any other stored hash makes the open fail.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '32f3cb27f8e6798e63874fe90cc99bcc')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `LocationItem`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Recorded before the tracker starts, so it tracks the database just opened.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }
    }, "32f3cb27f8e6798e63874fe90cc99bcc", "32f3cb27f8e6798e63874fe90cc99bcc");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The tracker watches `LocationItem` alone, with empty shadow-table and view maps.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "LocationItem");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed at build time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction begins only after the writable database exists, so creation or migration
      // is done first. Only rows are removed.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `LocationItem`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public LocationDb.LocationDao locationDao() {
    // After the first call, the DAO is returned without taking the lock. The second check inside
    // the lock allows only one construction when threads race.
    if (_locationDao != null) {
      return _locationDao;
    }
    synchronized(this) {
      if(_locationDao == null) {
        _locationDao = new LocationDbLocationDao_Impl(this);
      }
      return _locationDao;
    }
  }
}
