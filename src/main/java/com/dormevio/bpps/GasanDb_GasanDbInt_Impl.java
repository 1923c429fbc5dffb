/*
 * Opens the SQLite database behind GasanDb.GasanDbInt and returns its one DAO. createOpenHelper
 * passes the configured helper factory a RoomOpenHelper for schema version 3. Its delegate creates
 * the `Item` table (uid, data, time) and room_master_table with the identity hash that is compared
 * on open. onOpen stores the database and starts invalidation tracking of `Item`. clearAllTables
 * deletes every row in a transaction. itemDao makes a single GasanDbItemDao_Impl on first use.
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
 * Room's implementation of GasanDb.GasanDbInt, schema version 3: one table, `Item`, and its
 * DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GasanDb_GasanDbInt_Impl extends GasanDb.GasanDbInt {
  // volatile, so the unsynchronized read in itemDao sees only a completely constructed DAO.
  private volatile GasanDb.ItemDao _itemDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(3) sets the schema version. A database still at an older version is moved up
    // through the configured migrations, or dropped and recreated if destructive fallback was
    // allowed.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // With AUTOINCREMENT, SQLite never hands out a uid that was used before, even after
        // deletes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Item` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` BLOB NOT NULL, `time` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Must stay equal to the two hash arguments below; a stored hash that differs makes the
        // open fail.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c80b446b9d2e7ed2d163191b68556ddf')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `Item`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Kept before the tracker is initialised, so tracking runs on the database just opened.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }
    }, "c80b446b9d2e7ed2d163191b68556ddf", "c80b446b9d2e7ed2d163191b68556ddf");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // `Item` is the only table tracked. There are no shadow tables or views, so the maps are
    // empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Item");
  }

  @Override
  public void clearAllTables() {
    // Throws when run on the main thread, unless main-thread queries were allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in a transaction after the writable database is obtained, so creation or
      // migration has already happened. The table itself is kept.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Item`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public GasanDb.ItemDao itemDao() {
    // Once set, the DAO is returned without locking. The recheck under the lock makes sure only
    // one is built when threads race on the first call.
    if (_itemDao != null) {
      return _itemDao;
    }
    synchronized(this) {
      if(_itemDao == null) {
        _itemDao = new GasanDbItemDao_Impl(this);
      }
      return _itemDao;
    }
  }
}
