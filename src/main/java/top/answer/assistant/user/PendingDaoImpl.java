package top.answer.assistant.user;

import android.arch.lifecycle.LiveData;

import java.util.List;

/**
 * DAO for the `pending` table. Writes run inside d() / e(), with f() only on success.
 */
public final class PendingDaoImpl implements PendingDao {
    final android.arch.b.b.f database;

    private final android.arch.b.b.c_2 insertionAdapter;

    private final android.arch.b.b.b_2 deleteAdapter;

    public PendingDaoImpl(android.arch.b.b.f database) {
        this.database = database;
        this.insertionAdapter = new android.arch.b.b.c_2(database) {
            @Override
            public final String a() {
                // INSERT OR REPLACE: re-inserting an item with a clashing key replaces it instead
                // of throwing.
                return "INSERT OR REPLACE INTO `pending`(`user_id`,`id`) VALUES (?,?)";
            }

            @Override
            public final void a(android.arch.b.a.f statement, Object value) {
                PendingItem entity = (PendingItem) value;
                statement.a(1, entity.userId);
                statement.a(2, entity.id);
            }
        };
        this.deleteAdapter = new android.arch.b.b.b_2(database) {
            @Override
            public final String a() {
                // Deletes by id only. Two items with the same id and different userId both match.
                return "DELETE FROM `pending` WHERE `id` = ?";
            }

            @Override
            public final void a(android.arch.b.a.f statement, Object value) {
                statement.a(1, ((PendingItem) value).id);
            }
        };
    }

    @Override
    public final LiveData<List<PendingItem>> getAll() {
        final android.arch.b.b.i _statement = android.arch.b.b.i.a("SELECT * from pending");
        return new PendingLiveData(this, _statement).b;
    }

    /**
     * The whole list goes through one adapter call inside a single d() / e() pair.
     */
    @Override
    public final void deleteAll(List<PendingItem> items) {
        database.d();
        try {
            deleteAdapter.a(items);
            database.f();
        } finally {
            database.e();
        }
    }

    @Override
    public final void insert(PendingItem pendingItem) {
        database.d();
        try {
            insertionAdapter.a(pendingItem);
            database.f();
        } finally {
            database.e();
        }
    }
}
