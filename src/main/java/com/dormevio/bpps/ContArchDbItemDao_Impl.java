/*
 * Reads and writes rows of the `Item` table as ContArchDb.Item objects. The constructor builds two
 * statement adapters over the one RoomDatabase. insert and insertAll go through the insertion
 * adapter, and delete and deleteAll go through the deletion adapter, each inside a transaction
 * begun and ended around the call. getAll, loadByType and loadByIds each acquire a pooled query
 * and run it. They map every cursor row to a new Item in the order uid, data, timeStart,
 * timeFinish, type, then close the cursor and release the query in a finally block.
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

/**
 * Data-access object for ContArchDb.Item rows (uid, data, timeStart, timeFinish, type). Every
 * write runs inside its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContArchDbItemDao_Impl implements ContArchDb.ItemDao {
  // All statements and queries of this object run on this database. Both adapters compile their
  // SQL against it.
  private final RoomDatabase __db;

  // Holds the compiled INSERT and reuses it for each entity bound into it, instead of recompiling
  // per call.
  private final EntityInsertionAdapter<ContArchDb.Item> __insertionAdapterOfItem;

  // Only the uid of the passed Item is used, so the other fields play no part in which row goes.
  private final EntityDeletionOrUpdateAdapter<ContArchDb.Item> __deletionAdapterOfItem;

  public ContArchDbItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfItem = new EntityInsertionAdapter<ContArchDb.Item>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a uid of 0 into NULL, so SQLite assigns the key. For example, inserting
        // Item(uid = 0, ...) when 4 is the highest key ever used stores uid 5. A nonzero uid is
        // stored as given, and if that uid already exists, OR ABORT makes the insert throw.
        return "INSERT OR ABORT INTO `Item` (`uid`,`data`,`timeStart`,`timeFinish`,`type`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContArchDb.Item value) {
        // Parameters are bound by position 1 to 5, in the order of the column list in createQuery.
        // A null data or type is bound as SQL NULL rather than skipped, so the positions never
        // shift.
        stmt.bindLong(1, value.getUid());
        if (value.getData() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.getData());
        }
        stmt.bindLong(3, value.getTimeStart());
        stmt.bindLong(4, value.getTimeFinish());
        if (value.getType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getType());
        }
      }
    };
    this.__deletionAdapterOfItem = new EntityDeletionOrUpdateAdapter<ContArchDb.Item>(__db) {
      @Override
      public String createQuery() {
        // Matches on uid alone. A uid with no stored row deletes nothing and raises no error.
        return "DELETE FROM `Item` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContArchDb.Item value) {
        stmt.bindLong(1, value.getUid());
      }
    };
  }

  @Override
  public void insert(final ContArchDb.Item item) {
    // Rejects this blocking call when it is made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // setTransactionSuccessful is reached only if the insert returns normally. The endTransaction
    // in finally then commits, or rolls back when the insert threw, and the exception still
    // reaches the caller.
    try {
      __insertionAdapterOfItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final ContArchDb.Item... item) {
    __db.assertNotSuspendingTransaction();
    // One transaction covers the whole array, so if any insert fails, none of the call's rows
    // remain. An empty array commits an empty transaction.
    __db.beginTransaction();
    try {
      __insertionAdapterOfItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ContArchDb.Item item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfItem.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final ContArchDb.Item... item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per item inside the single transaction. Items whose
      // uid has no row are skipped silently.
      __deletionAdapterOfItem.handleMultiple(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ContArchDb.Item> getAll() {
    // There is no ORDER BY, so the list comes in whatever order SQLite returns. An empty table
    // gives an empty list, not null.
    final String _sql = "SELECT * FROM Item";
    // acquire takes a pooled query object with room for 0 arguments. The finally block must
    // release it so the pool can hand it out again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not first copied into memory; null means no cancellation signal is
    // used.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. A missing column throws
      // IllegalArgumentException instead of reading the wrong field.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStart");
      final int _cursorIndexOfTimeFinish = CursorUtil.getColumnIndexOrThrow(_cursor, "timeFinish");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      // The list is sized to the row count, so it never has to grow while filling.
      final List<ContArchDb.Item> _result = new ArrayList<ContArchDb.Item>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ContArchDb.Item _item;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final byte[] _tmpData;
        // A NULL column maps to a null field, and only a non-null column is read as a blob or
        // string.
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getBlob(_cursorIndexOfData);
        }
        final long _tmpTimeStart;
        _tmpTimeStart = _cursor.getLong(_cursorIndexOfTimeStart);
        final long _tmpTimeFinish;
        _tmpTimeFinish = _cursor.getLong(_cursorIndexOfTimeFinish);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item = new ContArchDb.Item(_tmpUid,_tmpData,_tmpTimeStart,_tmpTimeFinish,_tmpType);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, whether the loop finished or threw.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ContArchDb.Item> loadByType(final String type) {
    // The type is compared with SQL equality. A null type is bound as NULL, and a comparison with
    // NULL is never true in SQL, so a null argument gives an empty list.
    final String _sql = "SELECT * FROM Item WHERE type == ?";
    // Room for one argument, which is bound at index 1 below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex;
    _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStart");
      final int _cursorIndexOfTimeFinish = CursorUtil.getColumnIndexOrThrow(_cursor, "timeFinish");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final List<ContArchDb.Item> _result = new ArrayList<ContArchDb.Item>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ContArchDb.Item _item;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final byte[] _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getBlob(_cursorIndexOfData);
        }
        final long _tmpTimeStart;
        _tmpTimeStart = _cursor.getLong(_cursorIndexOfTimeStart);
        final long _tmpTimeFinish;
        _tmpTimeFinish = _cursor.getLong(_cursorIndexOfTimeFinish);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item = new ContArchDb.Item(_tmpUid,_tmpData,_tmpTimeStart,_tmpTimeFinish,_tmpType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ContArchDb.Item> loadByIds(final int[] userIds) {
    // Builds one placeholder per id. For {3, 7}, the SQL is SELECT * FROM Item WHERE uid IN (?,?),
    // with 3 bound at 1 and 7 at 2. An empty array gives IN (), which SQLite accepts and which
    // matches nothing.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM Item WHERE uid IN (");
    // A null array throws NullPointerException here, before any query object is acquired.
    final int _inputSize = userIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    // Ids are bound in array order. A duplicate id still yields its row only once, and ids without
    // a row are simply absent, so the result can be shorter than the input and need not follow its
    // order.
    for (int _item : userIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStart");
      final int _cursorIndexOfTimeFinish = CursorUtil.getColumnIndexOrThrow(_cursor, "timeFinish");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final List<ContArchDb.Item> _result = new ArrayList<ContArchDb.Item>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ContArchDb.Item _item_1;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final byte[] _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getBlob(_cursorIndexOfData);
        }
        final long _tmpTimeStart;
        _tmpTimeStart = _cursor.getLong(_cursorIndexOfTimeStart);
        final long _tmpTimeFinish;
        _tmpTimeFinish = _cursor.getLong(_cursorIndexOfTimeFinish);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item_1 = new ContArchDb.Item(_tmpUid,_tmpData,_tmpTimeStart,_tmpTimeFinish,_tmpType);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
