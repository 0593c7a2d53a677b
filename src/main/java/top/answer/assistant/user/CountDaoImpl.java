package top.answer.assistant.user;

import android.arch.lifecycle.LiveData;

import java.util.List;

/**
 * DAO for the `count` table. Each write runs one adapter call between database.d() and
 * database.e(). database.f() is reached only when that call returns normally.
 */
public final class CountDaoImpl implements CountDao {
    final android.arch.b.b.f database;

    private final android.arch.b.b.c_2 insertionAdapter;

    private final android.arch.b.b.b_2 updateAdapter;

    private final android.arch.b.b.j deleteAdapter;

    public CountDaoImpl(android.arch.b.b.f database) {
        this.database = database;
        this.insertionAdapter = new android.arch.b.b.c_2(database) {
            @Override
            public final String a() {
                // INSERT OR REPLACE: a row that clashes on a unique key is replaced rather than
                // rejected, so inserting duplicates never throws for that reason.
                return "INSERT OR REPLACE INTO `count`(`user_id`,`bitmap`,`start`,`stop`) VALUES (?,?,?,?)";
            }

            @Override
            public final void a(android.arch.b.a.f statement, Object value) {
                Count entity = (Count) value;
                statement.a(1, entity.start);
                statement.a(2, entity.bitmap);
                statement.a(3, entity.stop);
                statement.a(4, entity.offset);
            }
        };
        this.updateAdapter = new android.arch.b.b.b_2(database) {
            @Override
            public final String a() {
                // UPDATE OR ABORT: a constraint clash aborts this statement and throws instead of
                // overwriting another row.
                return "UPDATE OR ABORT `count` SET `user_id` = ?,`bitmap` = ?,`start` = ?,`stop` = ? WHERE `start` = ?";
            }

            @Override
            public final void a(android.arch.b.a.f statement, Object value) {
                Count entity = (Count) value;
                statement.a(1, entity.start);
                statement.a(2, entity.bitmap);
                statement.a(3, entity.stop);
                statement.a(4, entity.offset);
                statement.a(5, entity.stop);
            }
        };
        this.deleteAdapter = new android.arch.b.b.j(database) {
            @Override
            public final String a() {
                // No WHERE clause: every row of the table is removed.
                return "DELETE FROM count";
            }
        };
    }

    @Override
    public final LiveData<List<Count>> observeAll() {
        // Rows arrive ordered by `start`, so observers always see them in that order.
        final android.arch.b.b.i _statement = android.arch.b.b.i.a("SELECT * FROM count ORDER BY start");
        return new CountLiveData(this, _statement).b;
    }

    @Override
    public final void insertAll(List<Count> counts) {
        // e() sits in finally so it runs even when the adapter throws; f() is then skipped.
        database.d();
        try {
            insertionAdapter.a(counts);
            database.f();
        } finally {
            database.e();
        }
    }

    @Override
    public final void insert(Count order) {
        database.d();
        try {
            updateAdapter.a(order);
            database.f();
        } finally {
            database.e();
        }
    }

    @Override
    public final void clear() {
        // The statement taken from deleteAdapter.b() is handed back in the finally block, even if
        // executing it throws.
        final android.arch.b.a.f _stmt = deleteAdapter.b();
        database.d();
        try {
            _stmt.a();
            database.f();
        } finally {
            database.e();
            deleteAdapter.a(_stmt);
        }
    }


}
