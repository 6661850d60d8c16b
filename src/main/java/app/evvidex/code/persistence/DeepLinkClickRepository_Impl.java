/*
 * Room data-access implementation for the DeepLinkClicks table, running its queries against the
 * RoomDatabase passed in. The constructor builds two statement adapters once. insert and remove
 * each wrap their adapter in a transaction of their own. list runs a plain query and maps each
 * cursor row into a new DeepLinkClickModel.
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
public final class DeepLinkClickRepository_Impl implements DeepLinkClickRepository {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DeepLinkClickModel> __insertionAdapterOfDeepLinkClickModel;

  private final EntityDeletionOrUpdateAdapter<DeepLinkClickModel> __deletionAdapterOfDeepLinkClickModel;

  public DeepLinkClickRepository_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeepLinkClickModel = new EntityInsertionAdapter<DeepLinkClickModel>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an Id of 0 into NULL, so SQLite assigns the next rowid; a nonzero Id
        // is inserted as given, and OR ABORT makes a key clash throw.
        return "INSERT OR ABORT INTO `DeepLinkClicks` (`Id`,`ClientId`,`Link`,`ClickedAt`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DeepLinkClickModel value) {
        stmt.bindLong(1, value.Id);
        // Null strings must go through bindNull, because bindString rejects null.
        if (value.ClientId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.ClientId);
        }
        if (value.Link == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.Link);
        }
        stmt.bindLong(4, value.ClickedAt);
      }
    };
    this.__deletionAdapterOfDeepLinkClickModel = new EntityDeletionOrUpdateAdapter<DeepLinkClickModel>(__db) {
      @Override
      protected String createQuery() {
        // Only Id is matched, so a model whose Id is 0 or not in the table deletes nothing.
        return "DELETE FROM `DeepLinkClicks` WHERE `Id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DeepLinkClickModel value) {
        stmt.bindLong(1, value.Id);
      }
    };
  }

  @Override
  public void insert(final DeepLinkClickModel deepLinkClickModel) {
    // Throws if called inside a suspending transaction, since this method blocks.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeepLinkClickModel.insert(deepLinkClickModel);
      __db.setTransactionSuccessful();
    } finally {
      // Unless setTransactionSuccessful was reached, endTransaction rolls the insert back, for
      // example when the adapter throws.
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final DeepLinkClickModel deepLinkClickModel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the bound DELETE; finding no matching row is not an error.
      __deletionAdapterOfDeepLinkClickModel.handle(deepLinkClickModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<DeepLinkClickModel> list() {
    final String _sql = "SELECT * FROM DeepLinkClicks";
    // Takes a pooled query object with zero bind arguments; release in the finally block returns
    // it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false skips copying the cursor, and null means no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name; a missing column throws instead of reading
      // the wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "ClientId");
      final int _cursorIndexOfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "Link");
      final int _cursorIndexOfClickedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ClickedAt");
      // getCount presizes the list; an empty table yields an empty list, never null.
      final List<DeepLinkClickModel> _result = new ArrayList<DeepLinkClickModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DeepLinkClickModel _item;
        _item = new DeepLinkClickModel();
        _item.Id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfClientId)) {
          _item.ClientId = null;
        } else {
          _item.ClientId = _cursor.getString(_cursorIndexOfClientId);
        }
        if (_cursor.isNull(_cursorIndexOfLink)) {
          _item.Link = null;
        } else {
          _item.Link = _cursor.getString(_cursorIndexOfLink);
        }
        _item.ClickedAt = _cursor.getLong(_cursorIndexOfClickedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement run even if mapping throws, so neither one
      // leaks.
      _cursor.close();
      _statement.release();
    }
  }

  // The entity uses only built-in column types, so no type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
