/*
 * Stores and reads HardwareHistory rows (uid, addr, jsonData) in a Room-managed SQLite table
 * behind the HardwareHistoryDao interface. The constructor builds four reusable statement adapters
 * on the shared RoomDatabase: an insert, a delete keyed on uid, a delete keyed on addr taken from
 * an AddrClass, and an update keyed on uid. Each write method runs its adapter inside a
 * transaction and marks it successful only after the adapter returns, so an exception rolls back
 * every row of that call. Each read method binds its arguments to a pooled query, turns the cursor
 * rows into new HardwareHistory objects, and closes the cursor and releases the query in a finally
 * block.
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

public final class HardwareHistoryDbHardwareHistoryDao_Impl implements HardwareHistoryDb.HardwareHistoryDao {
  /**
   * All four adapters and every DAO method use this one database, and each write method opens and
   * ends its own transaction on it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HardwareHistoryDb.HardwareHistory> __insertionAdapterOfHardwareHistory;

  private final EntityDeletionOrUpdateAdapter<HardwareHistoryDb.HardwareHistory> __deletionAdapterOfHardwareHistory;

  private final EntityDeletionOrUpdateAdapter<HardwareHistoryDb.AddrClass> __deletionAdapterOfAddrClassAsHardwareHistory;

  private final EntityDeletionOrUpdateAdapter<HardwareHistoryDb.HardwareHistory> __updateAdapterOfHardwareHistory;

  public HardwareHistoryDbHardwareHistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHardwareHistory = new EntityInsertionAdapter<HardwareHistoryDb.HardwareHistory>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL and leaves any other uid as given, e.g. uid 0 is
        // inserted as NULL while uid 12 is inserted as 12. OR ABORT makes a constraint violation
        // throw instead of replacing or skipping the row.
        return "INSERT OR ABORT INTO `HardwareHistory` (`uid`,`addr`,`jsonData`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HardwareHistoryDb.HardwareHistory value) {
        stmt.bindLong(1, value.getUid());
        // Null strings have to go through bindNull; otherwise the text is bound unchanged.
        if (value.getAddr() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAddr());
        }
        if (value.getJsonData() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getJsonData());
        }
      }
    };
    this.__deletionAdapterOfHardwareHistory = new EntityDeletionOrUpdateAdapter<HardwareHistoryDb.HardwareHistory>(__db) {
      @Override
      public String createQuery() {
        // Only the uid is bound, so the other fields of the passed object play no part in choosing
        // the row, and an object whose uid matches no row deletes nothing.
        return "DELETE FROM `HardwareHistory` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HardwareHistoryDb.HardwareHistory value) {
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__deletionAdapterOfAddrClassAsHardwareHistory = new EntityDeletionOrUpdateAdapter<HardwareHistoryDb.AddrClass>(__db) {
      @Override
      public String createQuery() {
        // Removes every row whose addr equals the given value, not just one. A null addr binds
        // NULL, and in SQL addr = NULL is never true, so nothing is deleted.
        return "DELETE FROM `HardwareHistory` WHERE `addr` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HardwareHistoryDb.AddrClass value) {
        if (value.getAddr() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAddr());
        }
      }
    };
    this.__updateAdapterOfHardwareHistory = new EntityDeletionOrUpdateAdapter<HardwareHistoryDb.HardwareHistory>(__db) {
      @Override
      public String createQuery() {
        // The uid is bound twice, at position 1 to set the column and at position 4 to pick the
        // row, so the object's own uid selects the row and stays unchanged. When no row has that
        // uid, nothing changes and no error is raised.
        return "UPDATE OR ABORT `HardwareHistory` SET `uid` = ?,`addr` = ?,`jsonData` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HardwareHistoryDb.HardwareHistory value) {
        stmt.bindLong(1, value.getUid());
        if (value.getAddr() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAddr());
        }
        if (value.getJsonData() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getJsonData());
        }
        stmt.bindLong(4, value.getUid());
      }
    };
  }

  @Override
  public void insertAll(final HardwareHistoryDb.HardwareHistory... data) {
    // Rejects the call when it is made from within a suspending Room transaction, as Room requires
    // for these blocking methods.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in one transaction: if the third of five rows aborts, the exception skips
      // setTransactionSuccessful and endTransaction rolls back the first two as well.
      __insertionAdapterOfHardwareHistory.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final HardwareHistoryDb.HardwareHistory data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfHardwareHistory.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final HardwareHistoryDb.HardwareHistory data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfHardwareHistory.handle(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final HardwareHistoryDb.HardwareHistory... data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete once per element inside this single transaction, so the batch is removed
      // as a whole or not at all.
      __deletionAdapterOfHardwareHistory.handleMultiple(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByAddr(final HardwareHistoryDb.AddrClass addr) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Only getAddr of the AddrClass is read by the bound statement.
      __deletionAdapterOfAddrClassAsHardwareHistory.handle(addr);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final HardwareHistoryDb.HardwareHistory data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Under OR ABORT a constraint violation throws here, which skips setTransactionSuccessful
      // and leaves the table unchanged.
      __updateAdapterOfHardwareHistory.handle(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<HardwareHistoryDb.HardwareHistory> getAll() {
    final String _sql = "SELECT * FROM hardwarehistory";
    // Acquires a pooled query with zero arguments. The finally block must release it so the pool
    // can reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false flag returns the cursor without copying it, and null means no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop. A missing column throws
      // instead of reading a wrong index.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "addr");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      // Sized to the cursor's row count. An empty table yields an empty list, never null.
      final List<HardwareHistoryDb.HardwareHistory> _result = new ArrayList<HardwareHistoryDb.HardwareHistory>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HardwareHistoryDb.HardwareHistory _item;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final String _tmpAddr;
        // getString returns null for a NULL column, so addr and jsonData can come back null.
        _tmpAddr = _cursor.getString(_cursorIndexOfAddr);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _item = new HardwareHistoryDb.HardwareHistory(_tmpUid,_tmpAddr,_tmpJsonData);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<HardwareHistoryDb.HardwareHistory> loadByIds(final int[] userIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM hardwarehistory WHERE uid IN (");
    final int _inputSize = userIds.length;
    // Appends one placeholder per id, e.g. ids {3, 7} give IN (?,?) with 3 bound at position 1 and
    // 7 at position 2. An empty array gives IN (), which SQLite accepts and which matches no row.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the id count because the query has no other parameters.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Repeated ids still return each matching row once, because IN only tests membership.
    for (int _item : userIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "addr");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final List<HardwareHistoryDb.HardwareHistory> _result = new ArrayList<HardwareHistoryDb.HardwareHistory>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HardwareHistoryDb.HardwareHistory _item_1;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final String _tmpAddr;
        _tmpAddr = _cursor.getString(_cursorIndexOfAddr);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _item_1 = new HardwareHistoryDb.HardwareHistory(_tmpUid,_tmpAddr,_tmpJsonData);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public HardwareHistoryDb.HardwareHistory loadById(final int userId) {
    final String _sql = "SELECT * FROM hardwarehistory WHERE uid = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "addr");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final HardwareHistoryDb.HardwareHistory _result;
      // Reads only the first row. When no row has userId, the method returns null instead of
      // throwing.
      if(_cursor.moveToFirst()) {
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final String _tmpAddr;
        _tmpAddr = _cursor.getString(_cursorIndexOfAddr);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _result = new HardwareHistoryDb.HardwareHistory(_tmpUid,_tmpAddr,_tmpJsonData);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public HardwareHistoryDb.HardwareHistory loadByAddr(final String addr) {
    // A null addr compares addr = NULL, which matches no row, so the method then returns null.
    final String _sql = "SELECT * FROM hardwarehistory WHERE addr=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (addr == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, addr);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "addr");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final HardwareHistoryDb.HardwareHistory _result;
      // Without ORDER BY, when several rows share the addr, the one returned is whichever row
      // SQLite yields first.
      if(_cursor.moveToFirst()) {
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final String _tmpAddr;
        _tmpAddr = _cursor.getString(_cursorIndexOfAddr);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _result = new HardwareHistoryDb.HardwareHistory(_tmpUid,_tmpAddr,_tmpJsonData);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
