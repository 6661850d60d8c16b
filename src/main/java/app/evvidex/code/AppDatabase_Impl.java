/*
 * Opens an SQLite database through Room with two tables, Notifications and DeepLinkClicks, and
 * hands out one repository object for each table. createOpenHelper wires a RoomOpenHelper delegate
 * at schema version 2 that creates, drops, validates and opens the schema. onOpen stores the live
 * connection and starts the invalidation tracker, which watches both tables. clearAllTables
 * empties both tables in one transaction and then checkpoints and vacuums the file. Each
 * repository accessor builds its implementation lazily, once, and shares it across threads through
 * a volatile field and a lock on this instance.
 */
package app.evvidex.code;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.evvidex.code.persistence.DeepLinkClickRepository;
import app.evvidex.code.persistence.DeepLinkClickRepository_Impl;
import app.evvidex.code.persistence.NotificationRepository;
import app.evvidex.code.persistence.NotificationRepository_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cached repository, volatile so that a thread reading it outside the lock in notifications()
  // sees a fully built instance once another thread has assigned it.
  private volatile NotificationRepository _notificationRepository;

  // Follows the same caching rule as the field above and is read by deepLinkClicks().
  private volatile DeepLinkClickRepository _deepLinkClickRepository;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 2 is the schema version. The first hash string after the delegate must equal the value
    // createAllTables writes into room_master_table, so changing the tables without keeping these
    // in step makes the open fail.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // These columns must match onValidateSchema exactly: Id auto-increments, every numeric
        // column is NOT NULL, and only Topic and AnalyticsLabel, plus ClientId and Link in the
        // next table, may hold null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Notifications` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `NotificationId` INTEGER NOT NULL, `NotificationSummaryId` INTEGER NOT NULL, `HeaderId` INTEGER NOT NULL, `Topic` TEXT, `AnalyticsLabel` TEXT, `IsSynced` INTEGER NOT NULL, `ReceivedAt` INTEGER NOT NULL, `ClickedAt` INTEGER NOT NULL, `SyncedAt` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `DeepLinkClicks` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ClientId` TEXT, `Link` TEXT, `ClickedAt` INTEGER NOT NULL)");
        // room_master_table keeps a single row with id 42. INSERT OR REPLACE overwrites that row
        // instead of adding a second one if this runs again.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '390a396d33a8dc92ccbc7bce8536f5ec')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops only the two entity tables and leaves room_master_table in place. Registered
        // callbacks are told of the destructive migration only after both drops have run.
        db.execSQL("DROP TABLE IF EXISTS `Notifications`");
        db.execSQL("DROP TABLE IF EXISTS `DeepLinkClicks`");
        // mCallbacks is null when no callbacks were registered, so each loop over it is guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Saves the connection in the base class before the tracker starts, so the tracker and
        // later queries use this same database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes any FTS sync triggers before migration steps run.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Builds the expected layout of each table and compares it with what TableInfo.read finds
        // in the file. In each Column, the boolean marks NOT NULL, and the number is the primary
        // key position (1 for Id, 0 for columns outside the key). The first table that differs
        // returns a failed result holding the expected and found layouts, and any later table is
        // not checked.
        final HashMap<String, TableInfo.Column> _columnsNotifications = new HashMap<String, TableInfo.Column>(10);
        _columnsNotifications.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("NotificationId", new TableInfo.Column("NotificationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("NotificationSummaryId", new TableInfo.Column("NotificationSummaryId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("HeaderId", new TableInfo.Column("HeaderId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("Topic", new TableInfo.Column("Topic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("AnalyticsLabel", new TableInfo.Column("AnalyticsLabel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("IsSynced", new TableInfo.Column("IsSynced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("ReceivedAt", new TableInfo.Column("ReceivedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("ClickedAt", new TableInfo.Column("ClickedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("SyncedAt", new TableInfo.Column("SyncedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotifications = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotifications = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotifications = new TableInfo("Notifications", _columnsNotifications, _foreignKeysNotifications, _indicesNotifications);
        final TableInfo _existingNotifications = TableInfo.read(db, "Notifications");
        if (!_infoNotifications.equals(_existingNotifications)) {
          return new RoomOpenHelper.ValidationResult(false, "Notifications(app.evvidex.code.persistence.NotificationModel).\n"
                  + " Expected:\n" + _infoNotifications + "\n"
                  + " Found:\n" + _existingNotifications);
        }
        final HashMap<String, TableInfo.Column> _columnsDeepLinkClicks = new HashMap<String, TableInfo.Column>(4);
        _columnsDeepLinkClicks.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeepLinkClicks.put("ClientId", new TableInfo.Column("ClientId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeepLinkClicks.put("Link", new TableInfo.Column("Link", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeepLinkClicks.put("ClickedAt", new TableInfo.Column("ClickedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeepLinkClicks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeepLinkClicks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeepLinkClicks = new TableInfo("DeepLinkClicks", _columnsDeepLinkClicks, _foreignKeysDeepLinkClicks, _indicesDeepLinkClicks);
        final TableInfo _existingDeepLinkClicks = TableInfo.read(db, "DeepLinkClicks");
        if (!_infoDeepLinkClicks.equals(_existingDeepLinkClicks)) {
          return new RoomOpenHelper.ValidationResult(false, "DeepLinkClicks(app.evvidex.code.persistence.DeepLinkClickModel).\n"
                  + " Expected:\n" + _infoDeepLinkClicks + "\n"
                  + " Found:\n" + _existingDeepLinkClicks);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "390a396d33a8dc92ccbc7bce8536f5ec", "ead2c969405198e03e9d88de87793594");
    // Creates the SQLite helper for config.name with the callback above, through the factory taken
    // from the configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views exist, so both maps are empty and the tracker watches only the two
    // named tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Notifications","DeepLinkClicks");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the deletes and VACUUM below block on disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes run in one transaction, so if either throws, neither change is kept.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Notifications`");
      _db.execSQL("DELETE FROM `DeepLinkClicks`");
      super.setTransactionSuccessful();
    } finally {
      // Ending the transaction in finally releases it even after a failure. The full WAL
      // checkpoint then writes logged pages back into the main file. VACUUM runs only when no
      // outer transaction is still open, because SQLite rejects VACUUM inside a transaction.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each repository interface to the converter classes its implementation reports it needs,
    // giving the base class the required converters per repository.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(NotificationRepository.class, NotificationRepository_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeepLinkClickRepository.class, DeepLinkClickRepository_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or auto-migrations are declared, so this method and the next return
    // new empty collections.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public NotificationRepository notifications() {
    // Double-checked locking: the unlocked read serves the common case, and the second check
    // inside the lock stops two threads that both saw null from building two instances.
    if (_notificationRepository != null) {
      return _notificationRepository;
    } else {
      synchronized(this) {
        if(_notificationRepository == null) {
          _notificationRepository = new NotificationRepository_Impl(this);
        }
        return _notificationRepository;
      }
    }
  }

  @Override
  public DeepLinkClickRepository deepLinkClicks() {
    // Same pattern as notifications() and the same lock on this instance, so on first use the two
    // accessors can briefly wait on each other.
    if (_deepLinkClickRepository != null) {
      return _deepLinkClickRepository;
    } else {
      synchronized(this) {
        if(_deepLinkClickRepository == null) {
          _deepLinkClickRepository = new DeepLinkClickRepository_Impl(this);
        }
        return _deepLinkClickRepository;
      }
    }
  }
}
