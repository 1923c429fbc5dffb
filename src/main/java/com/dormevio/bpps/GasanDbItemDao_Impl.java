/*
 * Stores and reads rows of a table holding only a uid, a data blob and a time. The constructor
 * builds one insert adapter and one delete-by-uid adapter, which the write methods share. Each
 * write method wraps its adapter call in a transaction. getAll and loadByIds map cursor rows into
 * new Item objects and free the cursor and the pooled query in a finally block.
 */
package com.dormevio.bpps;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GasanDbItemDao_Impl implements GasanDb.ItemDao {
  private final RoomDatabase db;


  private final EntityInsertionAdapter<GasanDb.Item> insertionAdapterOfItem;

  private final EntityDeletionOrUpdateAdapter<GasanDb.Item> deletionAdapterOfItem;

  public GasanDbItemDao_Impl(RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfItem = new EntityInsertionAdapter<GasanDb.Item>(db) {
      @Override
      public String createQuery() {
        // nullif turns a uid of 0 into NULL, so a new item can carry 0 and let SQLite assign the
        // key on an INTEGER PRIMARY KEY column; OR ABORT makes an existing uid throw.
        return "INSERT OR ABORT INTO `Item` (`uid`,`data`,`time`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GasanDb.Item value) {
        stmt.bindLong(1, value.getUid());
        // A null blob has to go through bindNull, because bindBlob does not accept null.
        if (value.getData() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.getData());
        }
        stmt.bindLong(3, value.getTime());
      }
    };
    this.deletionAdapterOfItem = new EntityDeletionOrUpdateAdapter<GasanDb.Item>(db) {
      @Override
      public String createQuery() {
        // Matches on uid alone; the other fields of the passed item play no part.
        return "DELETE FROM `Item` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GasanDb.Item value) {
        stmt.bindLong(1, value.getUid());
      }
    };
  }

  @Override
  public void insertAll(final GasanDb.Item... item) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // A failure on any item skips setTransactionSuccessful, so endTransaction rolls back every
      // item of this call, not only the failing one.
      insertionAdapterOfItem.insert(item);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insert(final GasanDb.Item item) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      insertionAdapterOfItem.insert(item);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(final GasanDb.Item item) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // The count of deleted rows returned by handle is discarded, so deleting an absent uid
      // changes nothing and reports nothing.
      deletionAdapterOfItem.handle(item);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final GasanDb.Item... item) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      deletionAdapterOfItem.handleMultiple(item);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<GasanDb.Item> getAll() {
    final String _sql = "SELECT * FROM item";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws if uid, data or time is missing from the result, before any
      // row is read.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final List<GasanDb.Item> _result = new ArrayList<GasanDb.Item>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GasanDb.Item _item;
        final int _tmpUid;
        // uid is narrowed to int on read, matching the int ids that loadByIds binds.
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final byte[] _tmpData;
        _tmpData = _cursor.getBlob(_cursorIndexOfData);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item = new GasanDb.Item(_tmpUid,_tmpData,_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both steps run even if mapping a row throws, so the cursor is always closed and the query
      // always returned to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GasanDb.Item> loadByIds(final int[] userIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM item WHERE uid IN (");
    final int _inputSize = userIds.length;
    // The number of placeholders equals the array length, and the loop below binds ids in array
    // order from index 1; for example {5} gives "uid IN (?)" with 5 at index 1.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : userIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final List<GasanDb.Item> _result = new ArrayList<GasanDb.Item>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GasanDb.Item _item_1;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final byte[] _tmpData;
        _tmpData = _cursor.getBlob(_cursorIndexOfData);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item_1 = new GasanDb.Item(_tmpUid,_tmpData,_tmpTime);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
