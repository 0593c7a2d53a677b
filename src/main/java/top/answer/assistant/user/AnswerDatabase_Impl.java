/*
 * Supplies the concrete schema and DAO wiring behind AnswerDatabase. createOpenHelper gives Room a
 * delegate at version 5 that creates all five tables on a fresh file and checks their shape after
 * migrations. On each open, the delegate turns on foreign keys and starts the invalidation
 * tracker. The tracker watches the same five tables, so query results can be refreshed when those
 * tables change. Each DAO getter builds its DAO once and caches it in a volatile field shared by
 * all callers.
 */
package top.answer.assistant.user;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class AnswerDatabase_Impl extends AnswerDatabase {
  /**
   * Cached DAOs stay null until first requested. They are volatile so that a DAO set under the
   * lock is seen by threads that read it without the lock.
   */
  private volatile UserDao _userDao;

  private volatile SigningKeyDao _signingKeyDao;

  private volatile CountDao _countDao;

  private volatile PendingDao _pendingDao;

  private volatile CheckinDao _checkinDao;

  // Sets up the tracker's temp table and triggers once per tracker
  private void initInvalidationTracker(SupportSQLiteDatabase _db) {
    internalInitInvalidationTracker(_db);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only these table names can be observed; the checkin LiveData query depends on checkin being
    // listed here.
    return new InvalidationTracker(this, "user","signing_key","count","pending","checkin");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 5 is the schema version; a file at a lower version is first upgraded by the migrations in
    // AnswerDatabase and then checked by validateMigration.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Used only for a new, empty file. The columns, keys and cascades must match the migrated
        // result that validateMigration checks, so change both together.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`id` INTEGER NOT NULL, `name` TEXT, `token` TEXT, `avatar` TEXT, `count` INTEGER NOT NULL, `time` INTEGER NOT NULL, `first_time` INTEGER NOT NULL, `paid` INTEGER NOT NULL, `ak` TEXT, `sk` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `signing_key` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` INTEGER NOT NULL, `signing_key` TEXT, `auth_prefix` TEXT, `key_time_stamp` TEXT, `start_time` INTEGER NOT NULL, `expire` INTEGER NOT NULL, FOREIGN KEY(`user_id`) REFERENCES `user`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The unique index allows at most one signing_key row per user_id.
        _db.execSQL("CREATE UNIQUE INDEX `index_signing_key_user_id` ON `signing_key` (`user_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `count` (`user_id` INTEGER NOT NULL, `bitmap` INTEGER NOT NULL, `start` INTEGER NOT NULL, `stop` INTEGER NOT NULL, PRIMARY KEY(`start`), FOREIGN KEY(`user_id`) REFERENCES `user`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // pending is keyed on id alone, so an id appears at most once across all users.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pending` (`user_id` INTEGER NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `checkin` (`user_id` INTEGER NOT NULL, `check_time` INTEGER NOT NULL, PRIMARY KEY(`user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // room_master_table stores the schema hash under id 42. RoomOpenHelper compares it with
        // the hashes passed at the end of this constructor call when opening, and rejects a file
        // whose hash matches neither.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ffe1a4a7f9eff7f1e4d7d2be62e8bd11\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the entity tables but leaves room_master_table; Room follows this with
        // createAllTables to rebuild them.
        _db.execSQL("DROP TABLE IF EXISTS `user`");
        _db.execSQL("DROP TABLE IF EXISTS `signing_key`");
        _db.execSQL("DROP TABLE IF EXISTS `count`");
        _db.execSQL("DROP TABLE IF EXISTS `pending`");
        _db.execSQL("DROP TABLE IF EXISTS `checkin`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks are optional; with none added, creation does nothing more.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Kept on the RoomDatabase, whose isOpen check reads this field.
        mDatabase = _db;
        // SQLite leaves foreign key enforcement off per connection. Without this line, the ON
        // DELETE CASCADE clauses would not remove a deleted user's count, pending, checkin or
        // signing_key rows.
        _db.execSQL("PRAGMA foreign_keys = ON");
        initInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void validateMigration(SupportSQLiteDatabase _db) {
        // Called after migrations run. Each table is described as expected and compared with what
        // TableInfo.read finds in the file, and the first difference throws IllegalStateException
        // with both descriptions. The last Column argument is the column's position in the primary
        // key, or 0 when it is not part of it; for example, user.id is 1.
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(10);
        _columnsUser.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsUser.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsUser.put("token", new TableInfo.Column("token", "TEXT", false, 0));
        _columnsUser.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0));
        _columnsUser.put("count", new TableInfo.Column("count", "INTEGER", true, 0));
        _columnsUser.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
        _columnsUser.put("first_time", new TableInfo.Column("first_time", "INTEGER", true, 0));
        _columnsUser.put("paid", new TableInfo.Column("paid", "INTEGER", true, 0));
        _columnsUser.put("ak", new TableInfo.Column("ak", "TEXT", false, 0));
        _columnsUser.put("sk", new TableInfo.Column("sk", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        final TableInfo _existingUser = TableInfo.read(_db, "user");
        // TableInfo equality compares column names, type affinities, not-null flags and
        // primary-key positions, plus the foreign keys.
        if (! _infoUser.equals(_existingUser)) {
          throw new IllegalStateException("Migration didn't properly handle user(top.answer.assistant.user.User).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        final HashMap<String, TableInfo.Column> _columnsSigningKey = new HashMap<String, TableInfo.Column>(7);
        _columnsSigningKey.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsSigningKey.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0));
        _columnsSigningKey.put("signing_key", new TableInfo.Column("signing_key", "TEXT", false, 0));
        _columnsSigningKey.put("auth_prefix", new TableInfo.Column("auth_prefix", "TEXT", false, 0));
        _columnsSigningKey.put("key_time_stamp", new TableInfo.Column("key_time_stamp", "TEXT", false, 0));
        _columnsSigningKey.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0));
        _columnsSigningKey.put("expire", new TableInfo.Column("expire", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSigningKey = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the on-delete action, the on-update action, then
        // the local and referenced columns, matching the CASCADE and NO ACTION clauses in the
        // CREATE statement.
        _foreignKeysSigningKey.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesSigningKey = new HashSet<TableInfo.Index>(1);
        // true marks the index unique, matching CREATE UNIQUE INDEX on signing_key.user_id.
        _indicesSigningKey.add(new TableInfo.Index("index_signing_key_user_id", true, Arrays.asList("user_id")));
        final TableInfo _infoSigningKey = new TableInfo("signing_key", _columnsSigningKey, _foreignKeysSigningKey, _indicesSigningKey);
        final TableInfo _existingSigningKey = TableInfo.read(_db, "signing_key");
        if (! _infoSigningKey.equals(_existingSigningKey)) {
          throw new IllegalStateException("Migration didn't properly handle signing_key(top.answer.assistant.user.SigningKey).\n"
                  + " Expected:\n" + _infoSigningKey + "\n"
                  + " Found:\n" + _existingSigningKey);
        }
        final HashMap<String, TableInfo.Column> _columnsCount = new HashMap<String, TableInfo.Column>(4);
        _columnsCount.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0));
        _columnsCount.put("bitmap", new TableInfo.Column("bitmap", "INTEGER", true, 0));
        // start alone is the primary key, so two count rows with the same start but different stop
        // values cannot coexist.
        _columnsCount.put("start", new TableInfo.Column("start", "INTEGER", true, 1));
        _columnsCount.put("stop", new TableInfo.Column("stop", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCount = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysCount.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesCount = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCount = new TableInfo("count", _columnsCount, _foreignKeysCount, _indicesCount);
        final TableInfo _existingCount = TableInfo.read(_db, "count");
        if (! _infoCount.equals(_existingCount)) {
          throw new IllegalStateException("Migration didn't properly handle count(top.answer.assistant.user.Count).\n"
                  + " Expected:\n" + _infoCount + "\n"
                  + " Found:\n" + _existingCount);
        }
        final HashMap<String, TableInfo.Column> _columnsPending = new HashMap<String, TableInfo.Column>(2);
        _columnsPending.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0));
        _columnsPending.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPending = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysPending.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesPending = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPending = new TableInfo("pending", _columnsPending, _foreignKeysPending, _indicesPending);
        final TableInfo _existingPending = TableInfo.read(_db, "pending");
        if (! _infoPending.equals(_existingPending)) {
          throw new IllegalStateException("Migration didn't properly handle pending(top.answer.assistant.user.Pending).\n"
                  + " Expected:\n" + _infoPending + "\n"
                  + " Found:\n" + _existingPending);
        }
        final HashMap<String, TableInfo.Column> _columnsCheckin = new HashMap<String, TableInfo.Column>(2);
        // user_id is the primary key here, so checkin holds at most one row per user.
        _columnsCheckin.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 1));
        _columnsCheckin.put("check_time", new TableInfo.Column("check_time", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCheckin = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysCheckin.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesCheckin = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCheckin = new TableInfo("checkin", _columnsCheckin, _foreignKeysCheckin, _indicesCheckin);
        final TableInfo _existingCheckin = TableInfo.read(_db, "checkin");
        if (! _infoCheckin.equals(_existingCheckin)) {
          throw new IllegalStateException("Migration didn't properly handle checkin(top.answer.assistant.user.Checkin).\n"
                  + " Expected:\n" + _infoCheckin + "\n"
                  + " Found:\n" + _existingCheckin);
        }
      }
    }, "ffe1a4a7f9eff7f1e4d7d2be62e8bd11", "636b5bb0df64cbf250de900184f35259");
    // configuration.name is the name given to Room.databaseBuilder in AnswerDatabase, and it names
    // the file on disk.
    final Context _context = configuration.context;
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(_context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openHelper);
    // build() throws when the configuration carries no context or callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The factory in the configuration picks the actual SQLite helper. The RoomOpenHelper above is
    // its callback, so create, upgrade and open events reach the delegate.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the builder in AnswerDatabase does not allow
    // main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Defers foreign key checks to commit, so deleting user rows before their children cannot
      // fail partway. By commit every table is empty and no reference is left.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `user`");
      _db.execSQL("DELETE FROM `signing_key`");
      _db.execSQL("DELETE FROM `count`");
      _db.execSQL("DELETE FROM `pending`");
      _db.execSQL("DELETE FROM `checkin`");
      // Without this call, endTransaction rolls back every delete.
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction even when a delete throws, so the connection is not left inside an
      // open transaction.
      super.endTransaction();
    }
  }

  @Override
  public UserDao userDao() {
    // Double-checked locking: the unlocked read serves the common case, and the second null check
    // under the lock stops two threads from each building a UserDaoImpl. The other getters follow
    // the same pattern.
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDaoImpl(this);
        }
        return _userDao;
      }
    }
  }

  @Override
  public SigningKeyDao signingKeyDao() {
    if (_signingKeyDao != null) {
      return _signingKeyDao;
    } else {
      synchronized(this) {
        if(_signingKeyDao == null) {
          _signingKeyDao = new SigningKeyDaoImpl(this);
        }
        return _signingKeyDao;
      }
    }
  }

  @Override
  public CountDao countDao() {
    if (_countDao != null) {
      return _countDao;
    } else {
      synchronized(this) {
        if(_countDao == null) {
          _countDao = new CountDaoImpl(this);
        }
        return _countDao;
      }
    }
  }

  @Override
  public PendingDao pendingDao() {
    if (_pendingDao != null) {
      return _pendingDao;
    } else {
      synchronized(this) {
        if(_pendingDao == null) {
          _pendingDao = new PendingDaoImpl(this);
        }
        return _pendingDao;
      }
    }
  }

  @Override
  public CheckinDao checkinDao() {
    if (_checkinDao != null) {
      return _checkinDao;
    } else {
      synchronized(this) {
        if(_checkinDao == null) {
          _checkinDao = new CheckinDao_Impl(this);
        }
        return _checkinDao;
      }
    }
  }
}
