/*
 * Stores notification rows in the `Notifications` table and reads them back, implementing
 * NotificationRepository on the RoomDatabase passed to the constructor. Three statement adapters
 * are built once in the constructor and reused by the write methods. insert, remove and update
 * each run their adapter inside a transaction that commits only if the statement finishes. listAll
 * and get bind a query, map every cursor row into a NotificationModel column by column, and always
 * close the cursor and release the query in a finally block.
 */
package app.evvidex.code.persistence;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationRepository_Impl implements NotificationRepository {
  // Shared by all adapters and queries; every write opens and ends its transaction on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NotificationModel> __insertionAdapterOfNotificationModel;

  private final EntityDeletionOrUpdateAdapter<NotificationModel> __deletionAdapterOfNotificationModel;

  private final EntityDeletionOrUpdateAdapter<NotificationModel> __updateAdapterOfNotificationModel;

  public NotificationRepository_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Column order in createQuery must match the bind positions 1 to 10 below; adding a model
    // field means changing both together and also the two read methods.
    this.__insertionAdapterOfNotificationModel = new EntityInsertionAdapter<NotificationModel>(__db) {
      @Override
      protected String createQuery() {
        // nullif turns an Id of 0 into NULL, so a new model left at 0 gets its key from the table
        // instead of inserting Id 0; OR ABORT makes a constraint conflict throw, which the insert
        // transaction then rolls back.
        return "INSERT OR ABORT INTO `Notifications` (`Id`,`NotificationId`,`NotificationSummaryId`,`HeaderId`,`Topic`,`AnalyticsLabel`,`IsSynced`,`ReceivedAt`,`ClickedAt`,`SyncedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, NotificationModel entity) {
        stmt.bindLong(1, entity.Id);
        stmt.bindLong(2, entity.NotificationId);
        stmt.bindLong(3, entity.NotificationSummaryId);
        stmt.bindLong(4, entity.HeaderId);
        // Topic and AnalyticsLabel are the only nullable columns here, so they are the only ones
        // bound through bindNull.
        if (entity.Topic == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.Topic);
        }
        if (entity.AnalyticsLabel == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.AnalyticsLabel);
        }
        final int _tmp;
        // The boolean is stored as an integer, true as 1 and false as 0, and the read methods turn
        // any non-zero value back into true.
        _tmp = entity.IsSynced ? 1 : 0;
        stmt.bindLong(7, _tmp);
        stmt.bindLong(8, entity.ReceivedAt);
        stmt.bindLong(9, entity.ClickedAt);
        stmt.bindLong(10, entity.SyncedAt);
      }
    };
    // Deletes match on Id alone, so the model passed in must carry the key it was loaded with;
    // other fields are ignored.
    this.__deletionAdapterOfNotificationModel = new EntityDeletionOrUpdateAdapter<NotificationModel>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `Notifications` WHERE `Id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, NotificationModel entity) {
        stmt.bindLong(1, entity.Id);
      }
    };
    // Overwrites every column of the row whose Id matches; a model with Id 0 or an unknown Id
    // changes no row and does not throw.
    this.__updateAdapterOfNotificationModel = new EntityDeletionOrUpdateAdapter<NotificationModel>(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `Notifications` SET `Id` = ?,`NotificationId` = ?,`NotificationSummaryId` = ?,`HeaderId` = ?,`Topic` = ?,`AnalyticsLabel` = ?,`IsSynced` = ?,`ReceivedAt` = ?,`ClickedAt` = ?,`SyncedAt` = ? WHERE `Id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, NotificationModel entity) {
        stmt.bindLong(1, entity.Id);
        stmt.bindLong(2, entity.NotificationId);
        stmt.bindLong(3, entity.NotificationSummaryId);
        stmt.bindLong(4, entity.HeaderId);
        if (entity.Topic == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.Topic);
        }
        if (entity.AnalyticsLabel == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.AnalyticsLabel);
        }
        final int _tmp;
        _tmp = entity.IsSynced ? 1 : 0;
        stmt.bindLong(7, _tmp);
        stmt.bindLong(8, entity.ReceivedAt);
        stmt.bindLong(9, entity.ClickedAt);
        stmt.bindLong(10, entity.SyncedAt);
        // Position 11 is the WHERE key, bound from the same Id as position 1, so the row keeps its
        // key.
        stmt.bindLong(11, entity.Id);
      }
    };
  }

  @Override
  public void insert(final NotificationModel notification) {
    // Throws if called from inside a suspending transaction, where this blocking transaction would
    // not be allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfNotificationModel.insert(notification);
      // Reached only when the insert did not throw; otherwise endTransaction rolls the insert back
      // and the exception reaches the caller.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final NotificationModel notification) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the model and runs the DELETE; a missing row is not an error.
      __deletionAdapterOfNotificationModel.handle(notification);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final NotificationModel notification) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfNotificationModel.handle(notification);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<NotificationModel> listAll() {
    final String _sql = "SELECT * FROM Notifications";
    // The query takes no arguments, hence 0 placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks for the cursor without copying it first; null means the query cannot be
    // cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once, outside the loop, and each lookup throws if the table
      // lacks that column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "NotificationId");
      final int _cursorIndexOfNotificationSummaryId = CursorUtil.getColumnIndexOrThrow(_cursor, "NotificationSummaryId");
      final int _cursorIndexOfHeaderId = CursorUtil.getColumnIndexOrThrow(_cursor, "HeaderId");
      final int _cursorIndexOfTopic = CursorUtil.getColumnIndexOrThrow(_cursor, "Topic");
      final int _cursorIndexOfAnalyticsLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "AnalyticsLabel");
      final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "IsSynced");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ReceivedAt");
      final int _cursorIndexOfClickedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ClickedAt");
      final int _cursorIndexOfSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncedAt");
      // Sized from the row count so the list does not grow while filling; an empty table gives an
      // empty list, never null.
      final List<NotificationModel> _result = new ArrayList<NotificationModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final NotificationModel _item;
        _item = new NotificationModel();
        _item.Id = _cursor.getInt(_cursorIndexOfId);
        _item.NotificationId = _cursor.getInt(_cursorIndexOfNotificationId);
        _item.NotificationSummaryId = _cursor.getInt(_cursorIndexOfNotificationSummaryId);
        _item.HeaderId = _cursor.getInt(_cursorIndexOfHeaderId);
        if (_cursor.isNull(_cursorIndexOfTopic)) {
          _item.Topic = null;
        } else {
          _item.Topic = _cursor.getString(_cursorIndexOfTopic);
        }
        if (_cursor.isNull(_cursorIndexOfAnalyticsLabel)) {
          _item.AnalyticsLabel = null;
        } else {
          _item.AnalyticsLabel = _cursor.getString(_cursorIndexOfAnalyticsLabel);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSynced);
        // For example, a stored 1 becomes true and 0 becomes false.
        _item.IsSynced = _tmp != 0;
        _item.ReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        _item.ClickedAt = _cursor.getLong(_cursorIndexOfClickedAt);
        _item.SyncedAt = _cursor.getLong(_cursorIndexOfSyncedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on both return and exception so the cursor and the pooled query are always freed.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public NotificationModel get(final int headerId, final int notificationId,
      final int notificationSummaryId) {
    // The placeholder order is NotificationId, NotificationSummaryId, HeaderId, which differs from
    // the method's parameter order.
    final String _sql = "SELECT * FROM Notifications WHERE NotificationId = ? and NotificationSummaryId = ? and HeaderId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // For example get(7, 42, 3) binds 42, then 3, then 7.
    _statement.bindLong(_argIndex, notificationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, notificationSummaryId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, headerId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "NotificationId");
      final int _cursorIndexOfNotificationSummaryId = CursorUtil.getColumnIndexOrThrow(_cursor, "NotificationSummaryId");
      final int _cursorIndexOfHeaderId = CursorUtil.getColumnIndexOrThrow(_cursor, "HeaderId");
      final int _cursorIndexOfTopic = CursorUtil.getColumnIndexOrThrow(_cursor, "Topic");
      final int _cursorIndexOfAnalyticsLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "AnalyticsLabel");
      final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "IsSynced");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ReceivedAt");
      final int _cursorIndexOfClickedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ClickedAt");
      final int _cursorIndexOfSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncedAt");
      final NotificationModel _result;
      // Only the first matching row is read; further matches are ignored and no match returns
      // null.
      if(_cursor.moveToFirst()) {
        _result = new NotificationModel();
        _result.Id = _cursor.getInt(_cursorIndexOfId);
        _result.NotificationId = _cursor.getInt(_cursorIndexOfNotificationId);
        _result.NotificationSummaryId = _cursor.getInt(_cursorIndexOfNotificationSummaryId);
        _result.HeaderId = _cursor.getInt(_cursorIndexOfHeaderId);
        if (_cursor.isNull(_cursorIndexOfTopic)) {
          _result.Topic = null;
        } else {
          _result.Topic = _cursor.getString(_cursorIndexOfTopic);
        }
        if (_cursor.isNull(_cursorIndexOfAnalyticsLabel)) {
          _result.AnalyticsLabel = null;
        } else {
          _result.AnalyticsLabel = _cursor.getString(_cursorIndexOfAnalyticsLabel);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSynced);
        _result.IsSynced = _tmp != 0;
        _result.ReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        _result.ClickedAt = _cursor.getLong(_cursorIndexOfClickedAt);
        _result.SyncedAt = _cursor.getLong(_cursorIndexOfSyncedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Every column maps straight to an int, long, boolean or String, so no type converters are
  // needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
