/*
 * Saves signing_key rows and reads them back either live, through SigningKeyLiveData, or once,
 * through getFirst. The constructor builds three adapters whose bind methods map SigningKey fields
 * to placeholders in column order, binding NULL for any null string. insert, delete and update
 * each wrap one adapter call in a transaction. The transaction commits only if the call returns,
 * so a thrown error leaves the table unchanged.
 */
package top.answer.assistant.user;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.db.SupportSQLiteStatement;

import android.arch.lifecycle.LiveData;
import android.database.Cursor;

public final class SigningKeyDaoImpl implements SigningKeyDao {
    /**
     * Package-visible so SigningKeyLiveData can query this database and register with its
     * invalidation tracker.
     */
    final RoomDatabase database;

    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter deleteAdapter;

    private final EntityDeletionOrUpdateAdapter updateAdapter;

    public SigningKeyDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            public final String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL before the insert, while any other id is
                // written as given. With OR REPLACE, an insert that conflicts on a key overwrites
                // the existing row.
                return "INSERT OR REPLACE INTO `signing_key`(`id`,`user_id`,`signing_key`,`auth_prefix`,`key_time_stamp`,`start_time`,`expire`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public final void bind(SupportSQLiteStatement statement, Object value) {
                SigningKey entity = (SigningKey) value;
                statement.bindLong(1, entity.id);
                statement.bindLong(2, entity.userId);
                // Each nullable string goes through bindNull, because the string binder does not
                // take null.
                if (entity.signingKey == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.signingKey);
                }
                if (entity.authPrefix == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.authPrefix);
                }
                if (entity.keyTimeStamp == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.keyTimeStamp);
                }
                statement.bindLong(6, entity.startTime);
                statement.bindLong(7, entity.expire);
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public final String createQuery() {
                // Deletes by id only; the other fields of the passed key are ignored.
                return "DELETE FROM `signing_key` WHERE `id` = ?";
            }

            @Override
            public final void bind(SupportSQLiteStatement statement, Object value) {
                statement.bindLong(1, ((SigningKey) value).id);
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public final String createQuery() {
                // UPDATE OR ABORT rewrites every column, id included, for the row whose id equals
                // the key's id. A constraint failure aborts the statement and, through the
                // surrounding transaction, the whole call.
                return "UPDATE OR ABORT `signing_key` SET `id` = ?,`user_id` = ?,`signing_key` = ?,`auth_prefix` = ?,`key_time_stamp` = ?,`start_time` = ?,`expire` = ? WHERE `id` = ?";
            }

            @Override
            public final void bind(SupportSQLiteStatement statement, Object value) {
                SigningKey entity = (SigningKey) value;
                statement.bindLong(1, entity.id);
                statement.bindLong(2, entity.userId);
                if (entity.signingKey == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.signingKey);
                }
                if (entity.authPrefix == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.authPrefix);
                }
                if (entity.keyTimeStamp == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.keyTimeStamp);
                }
                statement.bindLong(6, entity.startTime);
                statement.bindLong(7, entity.expire);
                // The WHERE slot takes the same id as slot 1, so this update never moves a row to
                // a new id. A key whose id has no row updates nothing.
                statement.bindLong(8, entity.id);
            }
        };
    }

    @Override
    public final LiveData<SigningKey> getAll() {
        // The query has no ORDER BY. When the table holds several keys, the live value is
        // whichever row SQLite returns first, and it is null when the table is empty.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from signing_key", 0);
        return new SigningKeyLiveData(this, _statement).getLiveData();
    }

    @Override
    public final void insert(SigningKey signingKey) {
        database.beginTransaction();
        try {
            insertionAdapter.insert(signingKey);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final SigningKey getFirst() {
        // A fresh pooled query is acquired on each call and released in finally after the cursor
        // closes, so it goes back to the pool even on error.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from signing_key", 0);
        // Runs synchronously on the calling thread, unlike getAll, whose reads happen when the
        // LiveData computes.
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfid = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfuserId = _cursor.getColumnIndexOrThrow("user_id");
            final int _cursorIndexOfsigningKey = _cursor.getColumnIndexOrThrow("signing_key");
            final int _cursorIndexOfauthPrefix = _cursor.getColumnIndexOrThrow("auth_prefix");
            final int _cursorIndexOfkeyTimeStamp = _cursor.getColumnIndexOrThrow("key_time_stamp");
            final int _cursorIndexOfstartTime = _cursor.getColumnIndexOrThrow("start_time");
            final int _cursorIndexOfexpire = _cursor.getColumnIndexOrThrow("expire");
            final SigningKey _result;
            // Reads only the first row, using the same column mapping as SigningKeyLiveData. An
            // empty table returns null rather than throwing.
            if (_cursor.moveToFirst()) {
                _result = new SigningKey();
                _result.id = _cursor.getInt(_cursorIndexOfid);
                _result.userId = _cursor.getInt(_cursorIndexOfuserId);
                _result.signingKey = _cursor.getString(_cursorIndexOfsigningKey);
                _result.authPrefix = _cursor.getString(_cursorIndexOfauthPrefix);
                _result.keyTimeStamp = _cursor.getString(_cursorIndexOfkeyTimeStamp);
                _result.startTime = _cursor.getLong(_cursorIndexOfstartTime);
                _result.expire = _cursor.getLong(_cursorIndexOfexpire);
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
    public final void delete(SigningKey order) {
        database.beginTransaction();
        try {
            // handle returns the number of rows removed, but that count is dropped. A key with no
            // matching id is a silent no-op.
            deleteAdapter.handle(order);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final void update(SigningKey order) {
        database.beginTransaction();
        try {
            // The affected-row count from handle is not passed back, so callers cannot tell
            // whether a row changed.
            updateAdapter.handle(order);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
