/*
 * Opens and manages the SQLite store behind MessageDb.MessageDatabase, which holds a single
 * MessageItem table at schema version 5. createOpenHelper wires a RoomOpenHelper delegate. The
 * delegate creates or drops the table, and on each open it keeps the database handle and starts
 * change tracking. createInvalidationTracker registers MessageItem as the one observed table.
 * clearAllTables and messageDao both act on this instance, and messageDao hands out one lazily
 * built DAO.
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
 * Room's implementation of MessageDb.MessageDatabase, schema version 5: one table, `MessageItem`, and its
 * DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDb_MessageDatabase_Impl extends MessageDb.MessageDatabase {
  // Set once under the lock in messageDao. It is volatile so the unlocked read there sees a fully
  // built DAO.
  private volatile MessageDb.MessageDao _messageDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The helper opens the file at version 5. If the stored version differs, the helper migrates
    // or recreates the tables instead of creating them.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `MessageItem` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `message` TEXT NOT NULL, `read` INTEGER NOT NULL, `imi` INTEGER NOT NULL, `time` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This value must equal the two strings passed to RoomOpenHelper below. On open the helper
        // compares the stored value with them and fails on a mismatch.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '73919f0f7c1987c9a3fc3ae46fe11ce3')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `MessageItem`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        // mDatabase is assigned first, so the tracker is initialised against the connection that
        // has just opened.
        internalInitInvalidationTracker(db);
      }
    }, "73919f0f7c1987c9a3fc3ae46fe11ce3", "73919f0f7c1987c9a3fc3ae46fe11ce3");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no full-text shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "MessageItem");
  }

  @Override
  public void clearAllTables() {
    // This must run off the main thread. The DELETE is rolled back if it throws, because
    // endTransaction then runs without setTransactionSuccessful.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `MessageItem`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public MessageDb.MessageDao messageDao() {
    // The fast path skips the lock once the DAO exists. The second null check inside the lock
    // stops two threads that both saw null from each building a DAO.
    if (_messageDao != null) {
      return _messageDao;
    }
    synchronized(this) {
      if(_messageDao == null) {
        _messageDao = new MessageDbMessageDao_Impl(this);
      }
      return _messageDao;
    }
  }
}
