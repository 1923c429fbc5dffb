/*
 * Opens the SQLite database behind HardwareHistoryDb.HardwareHistoryDatabase and provides its one
 * DAO. createOpenHelper hands the configured helper factory a RoomOpenHelper for schema version 3.
 * Its delegate creates the `HardwareHistory` table, where addr and jsonData are nullable TEXT, and
 * room_master_table with the identity hash that is checked on open. onOpen stores the database and
 * starts invalidation tracking of `HardwareHistory`. clearAllTables removes all its rows in a
 * transaction. hardwareHistoryDao builds one HardwareHistoryDbHardwareHistoryDao_Impl on first
 * use.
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
 * Room's implementation of HardwareHistoryDb.HardwareHistoryDatabase, schema version 3: one table, `HardwareHistory`, and its
 * DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class HardwareHistoryDb_HardwareHistoryDatabase_Impl extends HardwareHistoryDb.HardwareHistoryDatabase {
  // volatile, so the unlocked read in hardwareHistoryDao observes a fully constructed DAO.
  private volatile HardwareHistoryDb.HardwareHistoryDao _hardwareHistoryDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 3. On a version mismatch, RoomOpenHelper applies the configured migrations, or uses
    // dropAllTables and createAllTables when destructive fallback is permitted.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Unlike the uid, addr and jsonData have no NOT NULL, so rows may hold NULL there.
        db.execSQL("CREATE TABLE IF NOT EXISTS `HardwareHistory` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `addr` TEXT, `jsonData` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Equal to both hash arguments passed below; a database whose stored hash differs is
        // rejected on open.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '23656eab50ae0474d69c241ad47f29c6')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `HardwareHistory`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database is recorded before tracking is initialised, so the tracker works on the
        // open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }
    }, "23656eab50ae0474d69c241ad47f29c6", "23656eab50ae0474d69c241ad47f29c6");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only `HardwareHistory` is watched. Without shadow tables or views, the two maps are empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "HardwareHistory");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, unless main-thread queries were enabled.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction begins after the writable database is obtained, so the file is already
      // created or migrated. Rows are deleted and the table stays.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `HardwareHistory`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public HardwareHistoryDb.HardwareHistoryDao hardwareHistoryDao() {
    // The lock is skipped once the DAO exists. The recheck under the lock keeps racing first
    // callers from creating two.
    if (_hardwareHistoryDao != null) {
      return _hardwareHistoryDao;
    }
    synchronized(this) {
      if(_hardwareHistoryDao == null) {
        _hardwareHistoryDao = new HardwareHistoryDbHardwareHistoryDao_Impl(this);
      }
      return _hardwareHistoryDao;
    }
  }
}
