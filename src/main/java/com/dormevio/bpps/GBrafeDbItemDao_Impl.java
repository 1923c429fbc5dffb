/*
 * Stores and reads rows of the Item table (a uid, a data blob, a time and a type string) on top of
 * a RoomDatabase. The constructor builds one insert adapter and one delete-by-uid adapter, which
 * the write methods reuse. Each write runs in its own transaction, which commits only if the
 * adapter call returns without throwing. Each read method acquires a pooled query and runs it on
 * the shared database. It then maps every cursor row to a new Item by column name, and closes the
 * cursor and releases the query in a finally block.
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
public final class GBrafeDbItemDao_Impl implements GBrafeDb.ItemDao {
  private final RoomDatabase db;


  private final EntityInsertionAdapter<GBrafeDb.Item> insertionAdapterOfItem;

  private final EntityDeletionOrUpdateAdapter<GBrafeDb.Item> deletionAdapterOfItem;

  public GBrafeDbItemDao_Impl(RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfItem = new EntityInsertionAdapter<GBrafeDb.Item>(db) {
      @Override
      public String createQuery() {
        // The uid goes through nullif, so an item whose uid is 0 is written with NULL in that
        // column, which SQLite fills with a new key when uid is an INTEGER PRIMARY KEY; any other
        // uid is stored as given. OR ABORT makes a clash on an existing uid throw instead of
        // replacing the row.
        return "INSERT OR ABORT INTO `Item` (`uid`,`data`,`time`,`type`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GBrafeDb.Item value) {
        stmt.bindLong(1, value.getUid());
        // Nullable fields are bound with bindNull explicitly, since the blob and string binders
        // need a non-null value.
        if (value.getData() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.getData());
        }
        stmt.bindLong(3, value.getTime());
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getType());
        }
      }
    };
    this.deletionAdapterOfItem = new EntityDeletionOrUpdateAdapter<GBrafeDb.Item>(db) {
      @Override
      public String createQuery() {
        // Only the uid identifies the row, so the data, time and type of the passed item are
        // ignored, and an item whose uid matches no row deletes nothing.
        return "DELETE FROM `Item` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GBrafeDb.Item value) {
        stmt.bindLong(1, value.getUid());
      }
    };
  }

  @Override
  public void insertAll(final GBrafeDb.Item... item) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // All items share one transaction, so if any insert aborts, for example on a duplicate uid,
      // the exception skips setTransactionSuccessful and endTransaction rolls back the items
      // already written in this call.
      insertionAdapterOfItem.insert(item);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insert(final GBrafeDb.Item item) {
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
  public void delete(final GBrafeDb.Item item) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      deletionAdapterOfItem.handle(item);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final GBrafeDb.Item... item) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // handleMultiple binds and runs the delete once per item, all within this single
      // transaction.
      deletionAdapterOfItem.handleMultiple(item);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<GBrafeDb.Item> getAll() {
    final String _sql = "SELECT * FROM item";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    // Runs with no cancellation signal; the returned cursor must be closed, which the finally
    // block does.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, and getColumnIndexOrThrow
      // fails fast if the result lacks one of the four columns.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      // The cursor's row count sizes the list up front; an empty table yields an empty list, never
      // null.
      final List<GBrafeDb.Item> _result = new ArrayList<GBrafeDb.Item>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GBrafeDb.Item _item;
        final int _tmpUid;
        // uid is read as an int, so the stored value must fit in 32 bits; data and type come back
        // as null when their column holds NULL.
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final byte[] _tmpData;
        _tmpData = _cursor.getBlob(_cursorIndexOfData);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item = new GBrafeDb.Item(_tmpUid,_tmpData,_tmpTime,_tmpType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the query object to Room's pool so later acquire calls can reuse it; it must not
      // be touched after this.
      _statement.release();
    }
  }

  @Override
  public List<GBrafeDb.Item> loadByIds(final int[] userIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM item WHERE uid IN (");
    final int _inputSize = userIds.length;
    // One ? is appended per id, so ids {3, 7} give "uid IN (?,?)" and the loop below binds 3 and 7
    // to indexes 1 and 2; a repeated id still matches its row only once.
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
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final List<GBrafeDb.Item> _result = new ArrayList<GBrafeDb.Item>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GBrafeDb.Item _item_1;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final byte[] _tmpData;
        _tmpData = _cursor.getBlob(_cursorIndexOfData);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item_1 = new GBrafeDb.Item(_tmpUid,_tmpData,_tmpTime,_tmpType);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GBrafeDb.Item> loadByType(final String type) {
    final String _sql = "SELECT * FROM item WHERE type = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null type is bound as NULL, and since type = NULL is never true in SQL, loadByType(null)
    // returns an empty list even when rows have a NULL type.
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final List<GBrafeDb.Item> _result = new ArrayList<GBrafeDb.Item>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GBrafeDb.Item _item_1;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final byte[] _tmpData;
        _tmpData = _cursor.getBlob(_cursorIndexOfData);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item_1 = new GBrafeDb.Item(_tmpUid,_tmpData,_tmpTime,_tmpType);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
