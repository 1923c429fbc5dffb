/*
 * Reads and writes MessageEvtItem rows through the RoomDatabase passed to the constructor. The
 * constructor builds two reusable statement adapters: an insert and a delete keyed by uid. Each
 * write method brackets one adapter call with begin, setTransactionSuccessful and end, so a thrown
 * exception leaves no partial change. The two read methods bind their arguments to a pooled
 * RoomSQLiteQuery, run it, and map each cursor row to a new MessageEvtItem. They close the cursor
 * and release the query in finally. Every method first checks that no suspending transaction is
 * active.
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
 * Data-access object for MessageEvtDb.MessageEvtItem rows (uid, eventType, imi, time). Every
 * write runs inside its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageEvtDbMessageEvtDao_Impl implements MessageEvtDb.MessageEvtDao {
  // Every statement, query and transaction in this class goes through this one database object.
  private final RoomDatabase __db;

  // Prepared once per DAO and reused by both insert and insertAll.
  private final EntityInsertionAdapter<MessageEvtDb.MessageEvtItem> __insertionAdapterOfMessageEvtItem;

  private final EntityDeletionOrUpdateAdapter<MessageEvtDb.MessageEvtItem> __deletionAdapterOfMessageEvtItem;

  public MessageEvtDbMessageEvtDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessageEvtItem = new EntityInsertionAdapter<MessageEvtDb.MessageEvtItem>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL, so AUTOINCREMENT assigns the next key. A
        // nonzero uid is stored as given. Because of OR ABORT, inserting uid 7 when 7 already
        // exists throws instead of replacing the row.
        return "INSERT OR ABORT INTO `MessageEvtItem` (`uid`,`eventType`,`imi`,`time`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageEvtDb.MessageEvtItem value) {
        // Bind indexes are 1-based and follow the column order in the INSERT. Reordering either
        // side would store values in the wrong columns.
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getEventType());
        stmt.bindLong(3, value.getImi());
        stmt.bindLong(4, value.getTime());
      }
    };
    this.__deletionAdapterOfMessageEvtItem = new EntityDeletionOrUpdateAdapter<MessageEvtDb.MessageEvtItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `MessageEvtItem` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageEvtDb.MessageEvtItem value) {
        // Only uid is bound, so deletion matches purely on the primary key and ignores the item's
        // other fields.
        stmt.bindLong(1, value.getUid());
      }
    };
  }

  @Override
  public void insert(final MessageEvtDb.MessageEvtItem messageEvt) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessageEvtItem.insert(messageEvt);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final MessageEvtDb.MessageEvtItem... messageEvt) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole batch shares one transaction. If any row aborts on a duplicate uid, the
      // exception skips setTransactionSuccessful and none of the batch is kept.
      __insertionAdapterOfMessageEvtItem.insert(messageEvt);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MessageEvtDb.MessageEvtItem messageEvt) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes the row whose uid matches. An item whose uid is in no row deletes nothing and
      // raises no error.
      __deletionAdapterOfMessageEvtItem.handle(messageEvt);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final MessageEvtDb.MessageEvtItem... messageEvt) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the uid delete once per item, all inside the single transaction opened above.
      __deletionAdapterOfMessageEvtItem.handleMultiple(messageEvt);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<MessageEvtDb.MessageEvtItem> getAll() {
    final String _sql = "SELECT * FROM MessageEvtItem";
    // The query object comes from a shared pool, so it must be released in finally for the pool to
    // get it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop. The lookup throws if the
      // result lacks a column.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
      final int _cursorIndexOfImi = CursorUtil.getColumnIndexOrThrow(_cursor, "imi");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      // Sized to the row count. An empty table yields an empty list rather than null.
      final List<MessageEvtDb.MessageEvtItem> _result = new ArrayList<MessageEvtDb.MessageEvtItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessageEvtDb.MessageEvtItem _item;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final int _tmpEventType;
        _tmpEventType = _cursor.getInt(_cursorIndexOfEventType);
        final int _tmpImi;
        _tmpImi = _cursor.getInt(_cursorIndexOfImi);
        final long _tmpTime;
        // time is read as a long while the other three columns are read as ints, matching the
        // constructor's parameter types.
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item = new MessageEvtDb.MessageEvtItem(_tmpUid,_tmpEventType,_tmpImi,_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MessageEvtDb.MessageEvtItem> loadByIds(final int[] userIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM MessageEvtItem WHERE uid IN (");
    // A null array throws here. One placeholder is emitted per id, so ids {3, 8} give "uid IN
    // (?,?)".
    final int _inputSize = userIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    // Binding starts at index 1 and advances with each id, matching the placeholder order.
    for (int _item : userIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
      final int _cursorIndexOfImi = CursorUtil.getColumnIndexOrThrow(_cursor, "imi");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      // Ids with no matching row are skipped, so the list can be shorter than the input. A
      // repeated id still returns its row once, because IN matches each row at most once.
      final List<MessageEvtDb.MessageEvtItem> _result = new ArrayList<MessageEvtDb.MessageEvtItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessageEvtDb.MessageEvtItem _item_1;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final int _tmpEventType;
        _tmpEventType = _cursor.getInt(_cursorIndexOfEventType);
        final int _tmpImi;
        _tmpImi = _cursor.getInt(_cursorIndexOfImi);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item_1 = new MessageEvtDb.MessageEvtItem(_tmpUid,_tmpEventType,_tmpImi,_tmpTime);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
