/*
 * Reads and writes MessageItem rows (uid, message, read, imi, time) of the MessageItem table. The
 * constructor builds five statements once: an insertion adapter that reports new row ids, delete
 * and update adapters keyed on uid, and two shared DELETE statements for deleteBefore and clear.
 * Each write opens and closes its own transaction around the call. The shared statements are
 * acquired before that transaction and released after it. The queries map each cursor row to a new
 * MessageItem in column order. getAll, loadByIds and getNotRead return lists, while loadSingle and
 * getLastEntry return the first row or null.
 */
package com.dormevio.bpps;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Data-access object for MessageDb.MessageItem rows (uid, message, read, imi, time). Every write
 * runs inside its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDbMessageDao_Impl implements MessageDb.MessageDao {
  // The database all five statements are compiled against and every query runs on.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MessageDb.MessageItem> __insertionAdapterOfMessageItem;

  private final EntityDeletionOrUpdateAdapter<MessageDb.MessageItem> __deletionAdapterOfMessageItem;

  // Rewrites all columns of the row found by the item's uid.
  private final EntityDeletionOrUpdateAdapter<MessageDb.MessageItem> __updateAdapterOfMessageItem;

  // Compiled once; acquire hands out the cached statement unless another caller is holding it, and
  // release gives it back.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public MessageDbMessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessageItem = new EntityInsertionAdapter<MessageDb.MessageItem>(__db) {
      @Override
      public String createQuery() {
        // nullif makes a uid of 0 into NULL, so SQLite picks the key. For example, inserting a
        // MessageItem with uid 0 when 11 is the highest key in use returns 12, and that id can
        // then be passed to loadSingle or deleteBefore.
        return "INSERT OR ABORT INTO `MessageItem` (`uid`,`message`,`read`,`imi`,`time`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageDb.MessageItem value) {
        stmt.bindLong(1, value.getUid());
        if (value.getMessage() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMessage());
        }
        // read, imi and time are bound as integers. getNotRead treats a stored read of 0 as
        // unread.
        stmt.bindLong(3, value.getRead());
        stmt.bindLong(4, value.getImi());
        stmt.bindLong(5, value.getTime());
      }
    };
    this.__deletionAdapterOfMessageItem = new EntityDeletionOrUpdateAdapter<MessageDb.MessageItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `MessageItem` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageDb.MessageItem value) {
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__updateAdapterOfMessageItem = new EntityDeletionOrUpdateAdapter<MessageDb.MessageItem>(__db) {
      @Override
      public String createQuery() {
        // SET writes uid to the same value that the WHERE matches at parameter 6, so the key never
        // changes. An item whose uid has no row updates nothing and raises no error.
        return "UPDATE OR ABORT `MessageItem` SET `uid` = ?,`message` = ?,`read` = ?,`imi` = ?,`time` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageDb.MessageItem value) {
        stmt.bindLong(1, value.getUid());
        if (value.getMessage() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMessage());
        }
        stmt.bindLong(3, value.getRead());
        stmt.bindLong(4, value.getImi());
        stmt.bindLong(5, value.getTime());
        stmt.bindLong(6, value.getUid());
      }
    };
    this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is strict: deleteBefore(10) removes uids below 10 and keeps 10 itself.
        return "DELETE FROM MessageItem WHERE uid < ?";
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM MessageItem";
      }
    };
  }

  @Override
  public long insert(final MessageDb.MessageItem messageEvt) {
    // Rejects the blocking call when it is made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row's uid as a long, or the given uid when it was nonzero. A duplicate
      // nonzero uid throws, so setTransactionSuccessful is skipped and the transaction rolls back.
      final long _result = __insertionAdapterOfMessageItem.insertAndReturnId(messageEvt);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertAll(final MessageDb.MessageItem... messageEvt) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Ids come back in the order of the argument array. If one insert fails, the whole call is
      // rolled back and no list is returned.
      final List<Long> _result = __insertionAdapterOfMessageItem.insertAndReturnIdsList(messageEvt);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final MessageDb.MessageItem messageItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the item and runs the UPDATE. Its row count is dropped, so a missing row goes
      // unnoticed by the caller.
      __updateAdapterOfMessageItem.handle(messageItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MessageDb.MessageItem messageEvt) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Only the item's uid is bound; its other fields have no effect on which row is removed.
      __deletionAdapterOfMessageItem.handle(messageEvt);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final MessageDb.MessageItem... messageEvt) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One DELETE per item, all in the same transaction; items without a row are skipped.
      __deletionAdapterOfMessageItem.handleMultiple(messageEvt);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBefore(final long id) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction begins. The outer finally gives it back even
    // if beginning the transaction throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBefore.acquire();
    _stmt.bindLong(1, id);
    try {
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the number of rows removed, which this method discards.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteBefore.release(_stmt);
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // Removes every row but keeps the table. This shared statement takes no arguments, so nothing
    // is bound.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<MessageDb.MessageItem> getAll() {
    // No ORDER BY, so the list has SQLite's row order. An empty table gives an empty list.
    final String _sql = "SELECT * FROM MessageItem";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory first; null means no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Positions are looked up by name once. A missing column throws IllegalArgumentException
      // rather than returning a wrong field.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
      final int _cursorIndexOfImi = CursorUtil.getColumnIndexOrThrow(_cursor, "imi");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final List<MessageDb.MessageItem> _result = new ArrayList<MessageDb.MessageItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessageDb.MessageItem _item;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final String _tmpMessage;
        // A NULL message becomes null in the item; the other columns are read as numbers directly.
        if (_cursor.isNull(_cursorIndexOfMessage)) {
          _tmpMessage = null;
        } else {
          _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        }
        final int _tmpRead;
        _tmpRead = _cursor.getInt(_cursorIndexOfRead);
        final int _tmpImi;
        _tmpImi = _cursor.getInt(_cursorIndexOfImi);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item = new MessageDb.MessageItem(_tmpUid,_tmpMessage,_tmpRead,_tmpImi,_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released on every exit, including exceptions.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MessageDb.MessageItem> loadByIds(final int[] userIds) {
    // Builds one placeholder per id. For {4, 9}, the SQL is SELECT * FROM MessageItem WHERE uid IN
    // (?,?), with 4 bound at 1 and 9 at 2. An empty array gives IN (), which matches nothing, and
    // a null array throws at length.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM MessageItem WHERE uid IN (");
    final int _inputSize = userIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    // Ids with no row are simply missing from the result, and duplicates do not repeat rows, so
    // the list can be shorter than the array.
    for (int _item : userIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
      final int _cursorIndexOfImi = CursorUtil.getColumnIndexOrThrow(_cursor, "imi");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final List<MessageDb.MessageItem> _result = new ArrayList<MessageDb.MessageItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessageDb.MessageItem _item_1;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final String _tmpMessage;
        if (_cursor.isNull(_cursorIndexOfMessage)) {
          _tmpMessage = null;
        } else {
          _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        }
        final int _tmpRead;
        _tmpRead = _cursor.getInt(_cursorIndexOfRead);
        final int _tmpImi;
        _tmpImi = _cursor.getInt(_cursorIndexOfImi);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item_1 = new MessageDb.MessageItem(_tmpUid,_tmpMessage,_tmpRead,_tmpImi,_tmpTime);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MessageDb.MessageItem loadSingle(final long id) {
    // uid is the primary key, so at most one row matches. The id is bound as a long, while the
    // row's uid is read back with getInt.
    final String _sql = "SELECT * FROM MessageItem WHERE uid=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex;
    _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
      final int _cursorIndexOfImi = CursorUtil.getColumnIndexOrThrow(_cursor, "imi");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final MessageDb.MessageItem _result;
      // moveToFirst is false when no row matched, and the method then returns null instead of
      // throwing.
      if(_cursor.moveToFirst()) {
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final String _tmpMessage;
        if (_cursor.isNull(_cursorIndexOfMessage)) {
          _tmpMessage = null;
        } else {
          _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        }
        final int _tmpRead;
        _tmpRead = _cursor.getInt(_cursorIndexOfRead);
        final int _tmpImi;
        _tmpImi = _cursor.getInt(_cursorIndexOfImi);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _result = new MessageDb.MessageItem(_tmpUid,_tmpMessage,_tmpRead,_tmpImi,_tmpTime);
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
  public List<MessageDb.MessageItem> getNotRead() {
    // Only a stored value of exactly 0 counts as unread; any other value, not just 1, is left out.
    final String _sql = "SELECT * FROM MessageItem WHERE read=0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
      final int _cursorIndexOfImi = CursorUtil.getColumnIndexOrThrow(_cursor, "imi");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final List<MessageDb.MessageItem> _result = new ArrayList<MessageDb.MessageItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessageDb.MessageItem _item;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final String _tmpMessage;
        if (_cursor.isNull(_cursorIndexOfMessage)) {
          _tmpMessage = null;
        } else {
          _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        }
        final int _tmpRead;
        _tmpRead = _cursor.getInt(_cursorIndexOfRead);
        final int _tmpImi;
        _tmpImi = _cursor.getInt(_cursorIndexOfImi);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item = new MessageDb.MessageItem(_tmpUid,_tmpMessage,_tmpRead,_tmpImi,_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MessageDb.MessageItem getLastEntry() {
    // Sorting by uid descending and keeping one row gives the message with the highest uid. An
    // empty table leaves moveToFirst false, so the result is null.
    final String _sql = "SELECT * FROM MessageItem ORDER BY uid DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
      final int _cursorIndexOfImi = CursorUtil.getColumnIndexOrThrow(_cursor, "imi");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final MessageDb.MessageItem _result;
      // At most one row comes back because of LIMIT 1, so only the first row is mapped.
      if(_cursor.moveToFirst()) {
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final String _tmpMessage;
        if (_cursor.isNull(_cursorIndexOfMessage)) {
          _tmpMessage = null;
        } else {
          _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        }
        final int _tmpRead;
        _tmpRead = _cursor.getInt(_cursorIndexOfRead);
        final int _tmpImi;
        _tmpImi = _cursor.getInt(_cursorIndexOfImi);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _result = new MessageDb.MessageItem(_tmpUid,_tmpMessage,_tmpRead,_tmpImi,_tmpTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Cleanup runs whether the row was found, missing, or reading threw.
      _cursor.close();
      _statement.release();
    }
  }
}
