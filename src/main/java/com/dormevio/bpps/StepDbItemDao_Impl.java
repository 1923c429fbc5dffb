/*
 * Stores and queries Item rows holding uid, stepctr and day through the RoomDatabase handed to the
 * constructor. The constructor prepares an insert adapter, a uid-keyed delete adapter and one
 * shared UPDATE statement. Each write wraps its statement in a transaction that commits only if no
 * exception is thrown. updateByDay also returns its statement to the shared slot afterwards. The
 * read methods build a pooled query, bind its arguments, and map each cursor row to a new Item,
 * closing the cursor and releasing the query in finally.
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
 * Data-access object for StepDb.Item rows (uid, stepctr, day). Every write runs inside its own
 * transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StepDbItemDao_Impl implements StepDb.ItemDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<StepDb.Item> __insertionAdapterOfItem;

  private final EntityDeletionOrUpdateAdapter<StepDb.Item> __deletionAdapterOfItem;

  // A single statement reused across calls. acquire hands it out and release returns it, so each
  // acquire must be paired with a release.
  private final SharedSQLiteStatement __preparedStmtOfUpdateByDay;

  public StepDbItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfItem = new EntityInsertionAdapter<StepDb.Item>(__db) {
      @Override
      public String createQuery() {
        // A uid of 0 becomes NULL through nullif, so a new key is assigned. A nonzero uid that
        // already exists makes OR ABORT throw.
        return "INSERT OR ABORT INTO `Item` (`uid`,`stepctr`,`day`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StepDb.Item value) {
        // The positions 1 to 3 follow the INSERT column order uid, stepctr, day.
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getStepCtr());
        stmt.bindLong(3, value.getDay());
      }
    };
    this.__deletionAdapterOfItem = new EntityDeletionOrUpdateAdapter<StepDb.Item>(__db) {
      @Override
      public String createQuery() {
        // Matches on uid alone, so an Item only needs its key set to be deleted.
        return "DELETE FROM `Item` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StepDb.Item value) {
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__preparedStmtOfUpdateByDay = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The lower-case item names the same table as `Item` in the insert, because SQLite matches
        // table names regardless of case. Every row with the given day gets the new count,
        // including several rows that share one day.
        return "UPDATE item SET stepctr = ? WHERE day = ?";
      }
    };
  }

  @Override
  public void insert(final StepDb.Item item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final StepDb.Item... item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction for the whole array. If one row aborts, the rest are rolled back too.
      __insertionAdapterOfItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final StepDb.Item item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A uid that matches no row leaves the table unchanged without error.
      __deletionAdapterOfItem.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final StepDb.Item... item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Issues the uid delete once per item inside the transaction opened above.
      __deletionAdapterOfItem.handleMultiple(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<StepDb.Item> getAll() {
    final String _sql = "SELECT * FROM item";
    // Taken from Room's shared query pool. It is returned by release in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfStepctr = CursorUtil.getColumnIndexOrThrow(_cursor, "stepctr");
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      // The capacity comes from the row count. An empty table gives an empty list.
      final List<StepDb.Item> _result = new ArrayList<StepDb.Item>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StepDb.Item _item;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final int _tmpStepctr;
        _tmpStepctr = _cursor.getInt(_cursorIndexOfStepctr);
        final int _tmpDay;
        _tmpDay = _cursor.getInt(_cursorIndexOfDay);
        _item = new StepDb.Item(_tmpUid,_tmpStepctr,_tmpDay);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<StepDb.Item> loadByDay(final int day) {
    // The bound day contains no wildcard, so LIKE behaves as an equality test on the day's text
    // form. For example, day 20 matches rows with day 20 but not 120 or 200.
    final String _sql = "SELECT * FROM item WHERE day LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex;
    _argIndex = 1;
    _statement.bindLong(_argIndex, day);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfStepctr = CursorUtil.getColumnIndexOrThrow(_cursor, "stepctr");
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final List<StepDb.Item> _result = new ArrayList<StepDb.Item>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StepDb.Item _item;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final int _tmpStepctr;
        _tmpStepctr = _cursor.getInt(_cursorIndexOfStepctr);
        final int _tmpDay;
        _tmpDay = _cursor.getInt(_cursorIndexOfDay);
        _item = new StepDb.Item(_tmpUid,_tmpStepctr,_tmpDay);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateByDay(final int day, final int stepCtr) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction starts. The outer finally
    // releases it even if beginTransaction or the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateByDay.acquire();
    _stmt.bindLong(1, stepCtr);
    _stmt.bindLong(2, day);
    try {
      __db.beginTransaction();
      try {
        // The count of changed rows is discarded. A day with no row changes nothing, and no row is
        // inserted for it.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateByDay.release(_stmt);
    }
  }

  @Override
  public List<StepDb.Item> loadByIds(final int[] userIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM item WHERE uid IN (");
    // A null array throws here. For ids {2, 5, 9}, three placeholders are appended, giving "uid IN
    // (?,?,?)".
    final int _inputSize = userIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    // Binding starts at 1 and follows the array order, matching the placeholders one to one.
    for (int _item : userIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfStepctr = CursorUtil.getColumnIndexOrThrow(_cursor, "stepctr");
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      // Ids without a row are simply absent from the result. A duplicated id still yields its row
      // once.
      final List<StepDb.Item> _result = new ArrayList<StepDb.Item>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StepDb.Item _item_1;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final int _tmpStepctr;
        _tmpStepctr = _cursor.getInt(_cursorIndexOfStepctr);
        final int _tmpDay;
        _tmpDay = _cursor.getInt(_cursorIndexOfDay);
        _item_1 = new StepDb.Item(_tmpUid,_tmpStepctr,_tmpDay);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
