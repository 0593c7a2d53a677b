package top.answer.assistant.user;

import android.arch.lifecycle.LiveData;
import android.database.Cursor;

/**
 * DAO for `signing_key`. Writes follow the d() / f() / e() order, with e() always run in finally.
 */
public final class SigningKeyDaoImpl implements SigningKeyDao {
    final android.arch.b.b.f database;

    private final android.arch.b.b.c_2 insertionAdapter;

    private final android.arch.b.b.b_2 deleteAdapter;

    private final android.arch.b.b.b_2 updateAdapter;

    public SigningKeyDaoImpl(android.arch.b.b.f database) {
        this.database = database;
        this.insertionAdapter = new android.arch.b.b.c_2(database) {
            @Override
            public final String a() {
                // nullif(?, 0) stores NULL when the bound id is 0, so an id of 0 never reaches the
                // table as 0.
                return "INSERT OR REPLACE INTO `signing_key`(`id`,`user_id`,`signing_key`,`auth_prefix`,`key_time_stamp`,`start_time`,`expire`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public final void a(android.arch.b.a.f statement, Object value) {
                SigningKey entity = (SigningKey) value;
                // Bound to the nullif placeholder: id 0 becomes NULL, id 5 stays 5.
                statement.a(1, entity.id);
                statement.a(2, entity.userId);
                // Null strings take the one-argument call instead of the value overload, for every
                // nullable column alike.
                if (entity.signingKey == null) {
                    statement.a(3);
                } else {
                    statement.a(3, entity.signingKey);
                }
                if (entity.authPrefix == null) {
                    statement.a(4);
                } else {
                    statement.a(4, entity.authPrefix);
                }
                if (entity.keyTimeStamp == null) {
                    statement.a(5);
                } else {
                    statement.a(5, entity.keyTimeStamp);
                }
                // Primitive longs are never null, so they are bound directly.
                statement.a(6, entity.startTime);
                statement.a(7, entity.expire);
            }
        };
        this.deleteAdapter = new android.arch.b.b.b_2(database) {
            @Override
            public final String a() {
                // Matches on `id` only. Every other field of the passed key is ignored.
                return "DELETE FROM `signing_key` WHERE `id` = ?";
            }

            @Override
            public final void a(android.arch.b.a.f statement, Object value) {
                statement.a(1, ((SigningKey) value).id);
            }
        };
        this.updateAdapter = new android.arch.b.b.b_2(database) {
            @Override
            public final String a() {
                // UPDATE OR ABORT: a constraint clash throws rather than replacing another row.
                return "UPDATE OR ABORT `signing_key` SET `id` = ?,`user_id` = ?,`signing_key` = ?,`auth_prefix` = ?,`key_time_stamp` = ?,`start_time` = ?,`expire` = ? WHERE `id` = ?";
            }

            @Override
            public final void a(android.arch.b.a.f statement, Object value) {
                SigningKey entity = (SigningKey) value;
                statement.a(1, entity.id);
                statement.a(2, entity.userId);
                if (entity.signingKey == null) {
                    statement.a(3);
                } else {
                    statement.a(3, entity.signingKey);
                }
                if (entity.authPrefix == null) {
                    statement.a(4);
                } else {
                    statement.a(4, entity.authPrefix);
                }
                if (entity.keyTimeStamp == null) {
                    statement.a(5);
                } else {
                    statement.a(5, entity.keyTimeStamp);
                }
                statement.a(6, entity.startTime);
                statement.a(7, entity.expire);
                // The WHERE id is the same value as the SET id, so the row's key never changes
                // through update().
                statement.a(8, entity.id);
            }
        };
    }

    @Override
    public final LiveData<SigningKey> getAll() {
        // Every row is selected, but SigningKeyLiveData keeps only the first.
        final android.arch.b.b.i _statement = android.arch.b.b.i.a("SELECT * from signing_key");
        return new SigningKeyLiveData(this, _statement).b;
    }

    @Override
    public final void insert(SigningKey signingKey) {
        database.d();
        try {
            insertionAdapter.a(signingKey);
            database.f();
        } finally {
            database.e();
        }
    }

    @Override
    public final SigningKey getFirst() {
        // There is no ORDER BY, so which row counts as "first" is whatever order SQLite returns.
        final android.arch.b.b.i _statement = android.arch.b.b.i.a("SELECT * from signing_key");
        final Cursor _cursor = database.a(_statement);
        try {
            final int _cursorIndexOfid = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfuserId = _cursor.getColumnIndexOrThrow("user_id");
            final int _cursorIndexOfsigningKey = _cursor.getColumnIndexOrThrow("signing_key");
            final int _cursorIndexOfauthPrefix = _cursor.getColumnIndexOrThrow("auth_prefix");
            final int _cursorIndexOfkeyTimeStamp = _cursor.getColumnIndexOrThrow("key_time_stamp");
            final int _cursorIndexOfstartTime = _cursor.getColumnIndexOrThrow("start_time");
            final int _cursorIndexOfexpire = _cursor.getColumnIndexOrThrow("expire");
            final SigningKey _result;
            // An empty table gives null rather than an empty SigningKey.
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
            // This statement is used once, so _statement.b() follows the cursor close here. The
            // LiveData path defers it to finalize().
            _cursor.close();
            _statement.b();
        }
    }

    @Override
    public final void delete(SigningKey order) {
        database.d();
        try {
            deleteAdapter.a(order);
            database.f();
        } finally {
            database.e();
        }
    }

    @Override
    public final void update(SigningKey order) {
        database.d();
        try {
            updateAdapter.a(order);
            database.f();
        } finally {
            database.e();
        }
    }
}
