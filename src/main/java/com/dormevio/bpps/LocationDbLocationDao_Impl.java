/*
 * Stores and reads LocationItem rows, each a uid and a jsonData string, in a Room-managed SQLite
 * table behind the LocationDao interface. The constructor builds an insert adapter and a
 * delete-by-uid adapter on the shared RoomDatabase. The write methods run these adapters inside a
 * transaction that is committed only when the adapter returns without throwing. The two read
 * methods bind their arguments to a pooled query, turn each cursor row into a new LocationItem,
 * and close the cursor and release the query in a finally block.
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

public final class LocationDbLocationDao_Impl implements LocationDb.LocationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LocationDb.LocationItem> __insertionAdapterOfLocationItem;

  private final EntityDeletionOrUpdateAdapter<LocationDb.LocationItem> __deletionAdapterOfLocationItem;

  public LocationDbLocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocationItem = new EntityInsertionAdapter<LocationDb.LocationItem>(__db) {
      @Override
      public String createQuery() {
        // A uid of 0 is inserted as NULL through nullif, and any other uid is inserted as given.
        // OR ABORT turns a constraint violation into an exception.
        return "INSERT OR ABORT INTO `LocationItem` (`uid`,`jsonData`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationDb.LocationItem value) {
        stmt.bindLong(1, value.getUid());
        if (value.getJsonData() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getJsonData());
        }
      }
    };
    this.__deletionAdapterOfLocationItem = new EntityDeletionOrUpdateAdapter<LocationDb.LocationItem>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by uid alone, so the jsonData of the passed item is ignored.
        return "DELETE FROM `LocationItem` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationDb.LocationItem value) {
        stmt.bindLong(1, value.getUid());
      }
    };
  }

  @Override
  public void insertAll(final LocationDb.LocationItem... location) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole batch shares one transaction, so one aborted row rolls back the rows inserted
      // before it.
      __insertionAdapterOfLocationItem.insert(location);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final LocationDb.LocationItem location) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocationItem.insert(location);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final LocationDb.LocationItem location) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLocationItem.handle(location);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final LocationDb.LocationItem... location) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each element's delete runs inside this one transaction, and items whose uid matches no row
      // delete nothing without raising an error.
      __deletionAdapterOfLocationItem.handleMultiple(location);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LocationDb.LocationItem> getAll() {
    final String _sql = "SELECT * FROM locationItem";
    // The zero-argument pooled query must be released in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      // An empty table gives an empty list, and a NULL jsonData column is read back as null.
      final List<LocationDb.LocationItem> _result = new ArrayList<LocationDb.LocationItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LocationDb.LocationItem _item;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _item = new LocationDb.LocationItem(_tmpUid,_tmpJsonData);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LocationDb.LocationItem> loadByIds(final int[] userIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM locationItem WHERE uid IN (");
    final int _inputSize = userIds.length;
    // Appends one placeholder per id: {4, 9, 4} gives IN (?,?,?), binding 4, 9 and 4 at positions
    // 1 to 3, and each matching row is still returned once. An empty array gives IN (), which
    // matches nothing.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : userIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once, and a missing column throws before any row is
      // read.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final List<LocationDb.LocationItem> _result = new ArrayList<LocationDb.LocationItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LocationDb.LocationItem _item_1;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _item_1 = new LocationDb.LocationItem(_tmpUid,_tmpJsonData);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
