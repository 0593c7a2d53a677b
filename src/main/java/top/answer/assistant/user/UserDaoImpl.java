/*
 * Saves user rows and exposes the first one live through UserLiveData. The constructor builds
 * insert, delete and update adapters whose bind methods fill placeholders in column order, using
 * bindNull for null strings. insert, delete and update each run their adapter inside a transaction
 * that is marked successful only after the adapter returns, so a throw rolls the change back.
 */
package top.answer.assistant.user;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.db.SupportSQLiteStatement;

import android.arch.lifecycle.LiveData;

public final class UserDaoImpl implements UserDao {
    /**
     * Package-visible so UserLiveData can query through it and register its table observer.
     */
    final RoomDatabase database;

    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter deleteAdapter;

    private final EntityDeletionOrUpdateAdapter updateAdapter;

    public UserDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            public final String createQuery() {
                // OR REPLACE: inserting a user whose key collides with a stored row overwrites
                // that row rather than failing.
                return "INSERT OR REPLACE INTO `user`(`id`,`name`,`token`,`avatar`,`count`,`time`,`first_time`,`paid`,`ak`,`sk`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public final void bind(SupportSQLiteStatement statement, Object value) {
                User entity = (User) value;
                statement.bindLong(1, entity.id);
                // name, token, avatar, ak and sk may be null and are then stored as NULL. The
                // numeric fields are always bound.
                if (entity.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.name);
                }
                if (entity.token == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.token);
                }
                if (entity.avatar == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.avatar);
                }
                // count and paid are ints widened to long for binding; time and firstTime are
                // already longs.
                statement.bindLong(5, entity.count);
                statement.bindLong(6, entity.time);
                statement.bindLong(7, entity.firstTime);
                statement.bindLong(8, entity.paid);
                if (entity.ak == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.ak);
                }
                if (entity.sk == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.sk);
                }
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public final String createQuery() {
                // Deletes by id only; the other fields of the passed user are not compared.
                return "DELETE FROM `user` WHERE `id` = ?";
            }

            @Override
            public final void bind(SupportSQLiteStatement statement, Object value) {
                statement.bindLong(1, ((User) value).id);
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public final String createQuery() {
                // UPDATE OR ABORT overwrites all ten columns of the row whose id matches. A
                // constraint failure aborts the statement and, through the enclosing transaction,
                // the whole call.
                return "UPDATE OR ABORT `user` SET `id` = ?,`name` = ?,`token` = ?,`avatar` = ?,`count` = ?,`time` = ?,`first_time` = ?,`paid` = ?,`ak` = ?,`sk` = ? WHERE `id` = ?";
            }

            @Override
            public final void bind(SupportSQLiteStatement statement, Object value) {
                User entity = (User) value;
                statement.bindLong(1, entity.id);
                if (entity.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.name);
                }
                if (entity.token == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.token);
                }
                if (entity.avatar == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.avatar);
                }
                statement.bindLong(5, entity.count);
                statement.bindLong(6, entity.time);
                statement.bindLong(7, entity.firstTime);
                statement.bindLong(8, entity.paid);
                if (entity.ak == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.ak);
                }
                if (entity.sk == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.sk);
                }
                // Slot 11 is the WHERE id and takes the same value as slot 1, so this update never
                // changes a row's id. A user with no stored row updates nothing.
                statement.bindLong(11, entity.id);
            }
        };
    }

    @Override
    public final LiveData<User> getAll() {
        // The query has no ORDER BY. The LiveData exposes only the first row returned, or null
        // when the table is empty.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from user", 0);
        return new UserLiveData(this, _statement).getLiveData();
    }

    @Override
    public final void insert(User user) {
        database.beginTransaction();
        try {
            insertionAdapter.insert(user);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final void delete(User user) {
        database.beginTransaction();
        try {
            // A user id with no row is a silent no-op, and handle's affected-row count is dropped.
            deleteAdapter.handle(user);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final void update(User user) {
        database.beginTransaction();
        try {
            // The affected-row count is discarded, so callers cannot tell whether a row was
            // changed.
            updateAdapter.handle(user);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
