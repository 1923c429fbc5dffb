/*
 * Opens the SQLite database behind GBrafeDb.GBrafeDbInt and provides its only DAO.
 * createOpenHelper gives the configured helper factory a RoomOpenHelper whose delegate, at schema
 * version 1, creates the lowercase `item` table (uid, data, time, type) and room_master_table with
 * the identity hash checked on open. onOpen keeps the opened database and starts invalidation
 * tracking of `item`. clearAllTables empties that table in a transaction. itemDao creates a
 * GBrafeDbItemDao_Impl once and returns that same object afterwards.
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
 * Room's implementation of GBrafeDb.GBrafeDbInt, schema version 1: one table, `item`, and its
 * DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GBrafeDb_GBrafeDbInt_Impl extends GBrafeDb.GBrafeDbInt {
  // volatile, so a thread taking the unlocked path in itemDao never sees a partly built DAO.
  private volatile GBrafeDb.ItemDao _itemDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 1. A stored version that differs sends RoomOpenHelper to the configured migrations,
    // or to dropAllTables followed by createAllTables when destructive fallback is enabled.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The table name is lowercase `item`, and the tracker and clearAllTables use that same
        // spelling.
        db.execSQL("CREATE TABLE IF NOT EXISTS `item` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` BLOB NOT NULL, `time` INTEGER NOT NULL, `type` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here equals the two hash arguments given to RoomOpenHelper, and a
        // database storing another hash fails to open.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7763c5d612e471cdd6f9f540b1fa70a1')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `item`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Recorded before tracking starts, so the tracker is set up on this open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }
    }, "7763c5d612e471cdd6f9f540b1fa70a1", "7763c5d612e471cdd6f9f540b1fa70a1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only `item` is tracked; with no shadow tables or views, both maps stay empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "item");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed when the database was
    // built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The DELETE runs in a transaction opened after the writable database is obtained. Rows go,
      // and the table remains.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `item`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public GBrafeDb.ItemDao itemDao() {
    // The first check avoids locking once the DAO exists, and the second, under the lock, keeps
    // concurrent first calls from each creating one.
    if (_itemDao != null) {
      return _itemDao;
    }
    synchronized(this) {
      if(_itemDao == null) {
        _itemDao = new GBrafeDbItemDao_Impl(this);
      }
      return _itemDao;
    }
  }
}
