package top.answer.assistant.user;

import android.arch.lifecycle.LiveData;

/**
 * DAO for the `user` table. Each write runs d(), then the adapter, then f() only on success, with
 * e() always last.
 */
public final class UserDaoImpl implements UserDao {
    final android.arch.b.b.f database;

    private final android.arch.b.b.c_2 insertionAdapter;

    private final android.arch.b.b.b_2 deleteAdapter;

    private final android.arch.b.b.b_2 updateAdapter;

    public UserDaoImpl(android.arch.b.b.f database) {
        this.database = database;
        this.insertionAdapter = new android.arch.b.b.c_2(database) {
            @Override
            public final String a() {
                // INSERT OR REPLACE: inserting a user whose id already exists replaces that row.
                return "INSERT OR REPLACE INTO `user`(`id`,`name`,`token`,`avatar`,`count`,`time`,`first_time`,`paid`,`ak`,`sk`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public final void a(android.arch.b.a.f statement, Object value) {
                User entity = (User) value;
                statement.a(1, entity.id);
                // Each nullable String uses the one-argument call when null. name, token, avatar,
                // ak and sk all follow this.
                if (entity.name == null) {
                    statement.a(2);
                } else {
                    statement.a(2, entity.name);
                }
                if (entity.token == null) {
                    statement.a(3);
                } else {
                    statement.a(3, entity.token);
                }
                if (entity.avatar == null) {
                    statement.a(4);
                } else {
                    statement.a(4, entity.avatar);
                }
                statement.a(5, entity.count);
                statement.a(6, entity.time);
                statement.a(7, entity.firstTime);
                statement.a(8, entity.paid);
                if (entity.ak == null) {
                    statement.a(9);
                } else {
                    statement.a(9, entity.ak);
                }
                if (entity.sk == null) {
                    statement.a(10);
                } else {
                    statement.a(10, entity.sk);
                }
            }
        };
        this.deleteAdapter = new android.arch.b.b.b_2(database) {
            @Override
            public final String a() {
                // Matches on id only; the other fields of the passed User are ignored.
                return "DELETE FROM `user` WHERE `id` = ?";
            }

            @Override
            public final void a(android.arch.b.a.f statement, Object value) {
                statement.a(1, ((User) value).id);
            }
        };
        this.updateAdapter = new android.arch.b.b.b_2(database) {
            @Override
            public final String a() {
                // UPDATE OR ABORT: a constraint clash throws instead of replacing a different row.
                return "UPDATE OR ABORT `user` SET `id` = ?,`name` = ?,`token` = ?,`avatar` = ?,`count` = ?,`time` = ?,`first_time` = ?,`paid` = ?,`ak` = ?,`sk` = ? WHERE `id` = ?";
            }

            @Override
            public final void a(android.arch.b.a.f statement, Object value) {
                User entity = (User) value;
                statement.a(1, entity.id);
                if (entity.name == null) {
                    statement.a(2);
                } else {
                    statement.a(2, entity.name);
                }
                if (entity.token == null) {
                    statement.a(3);
                } else {
                    statement.a(3, entity.token);
                }
                if (entity.avatar == null) {
                    statement.a(4);
                } else {
                    statement.a(4, entity.avatar);
                }
                statement.a(5, entity.count);
                statement.a(6, entity.time);
                statement.a(7, entity.firstTime);
                statement.a(8, entity.paid);
                if (entity.ak == null) {
                    statement.a(9);
                } else {
                    statement.a(9, entity.ak);
                }
                if (entity.sk == null) {
                    statement.a(10);
                } else {
                    statement.a(10, entity.sk);
                }
                // Same id as in SET, so update() never moves a row to a new id.
                statement.a(11, entity.id);
            }
        };
    }

    @Override
    public final LiveData<User> getAll() {
        final android.arch.b.b.i _statement = android.arch.b.b.i.a("SELECT * from user");
        return new UserLiveData(this, _statement).b;
    }

    @Override
    public final void insert(User user) {
        // e() in finally runs whether or not the adapter throws.
        database.d();
        try {
            insertionAdapter.a(user);
            database.f();
        } finally {
            database.e();
        }
    }

    @Override
    public final void delete(User user) {
        database.d();
        try {
            deleteAdapter.a(user);
            database.f();
        } finally {
            database.e();
        }
    }

    @Override
    public final void update(User user) {
        database.d();
        try {
            updateAdapter.a(user);
            database.f();
        } finally {
            database.e();
        }
    }
}
