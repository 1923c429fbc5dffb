/*
 * Opens and manages the SQLite store behind MessageEvtDb.MessageEvtDatabase, which holds a single
 * MessageEvtItem table at schema version 1. createOpenHelper gives RoomOpenHelper a delegate. The
 * delegate creates the table and its identity record, drops the table when asked, and on open
 * keeps the handle and starts change tracking. createInvalidationTracker observes MessageEvtItem
 * only. messageEvtDao lazily builds one DAO bound to this instance, and clearAllTables empties the
 * table.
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
 * Room's implementation of MessageEvtDb.MessageEvtDatabase, schema version 1: one table, `MessageEvtItem`, and its
 * DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageEvtDb_MessageEvtDatabase_Impl extends MessageEvtDb.MessageEvtDatabase {
  // Written only inside the synchronized block of messageEvtDao. volatile makes the unlocked first
  // read see the finished object.
  private volatile MessageEvtDb.MessageEvtDao _messageEvtDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 1 is the schema version the helper expects. A file stored at another version goes
    // through migration or recreation rather than createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `MessageEvtItem` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventType` INTEGER NOT NULL, `imi` INTEGER NOT NULL, `time` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Must match the two strings passed to RoomOpenHelper below. On open the helper checks the
        // stored value against them and throws if they differ.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b7496eefdcbc6987554e571eb776063d')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `MessageEvtItem`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        // Runs after mDatabase is set, so tracking is installed on the connection just opened.
        internalInitInvalidationTracker(db);
      }
    }, "b7496eefdcbc6987554e571eb776063d", "b7496eefdcbc6987554e571eb776063d");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Left empty: this schema declares no shadow tables and no views, so MessageEvtItem is the
    // only name the tracker watches.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "MessageEvtItem");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls from the main thread. The DELETE is committed only if it completes; otherwise
    // endTransaction rolls it back.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `MessageEvtItem`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public MessageEvtDb.MessageEvtDao messageEvtDao() {
    // Once the DAO exists, callers return here without locking. The repeated check under the lock
    // keeps concurrent first callers from creating two instances.
    if (_messageEvtDao != null) {
      return _messageEvtDao;
    }
    synchronized(this) {
      if(_messageEvtDao == null) {
        _messageEvtDao = new MessageEvtDbMessageEvtDao_Impl(this);
      }
      return _messageEvtDao;
    }
  }
}
