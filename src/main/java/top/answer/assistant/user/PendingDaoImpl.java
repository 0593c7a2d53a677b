/*
 * Stores and removes pending rows, each a user id plus an id, and exposes them as a live list
 * through PendingLiveData. Both writes run inside a transaction on the shared RoomDatabase. If the
 * adapter throws, setTransactionSuccessful is skipped before endTransaction, so the change rolls
 * back.
 */
package top.answer.assistant.user;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.db.SupportSQLiteStatement;

import android.arch.lifecycle.LiveData;

import java.util.List;

public final class PendingDaoImpl implements PendingDao {
    final RoomDatabase database;

    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter deleteAdapter;

    public PendingDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            public final String createQuery() {
                return "INSERT OR REPLACE INTO `pending`(`user_id`,`id`) VALUES (?,?)";
            }

            @Override
            public final void bind(SupportSQLiteStatement statement, Object value) {
                PendingItem entity = (PendingItem) value;
                statement.bindLong(1, entity.userId);
                statement.bindLong(2, entity.id);
            }
        };
        // Matches rows on id only; user_id is not consulted when deleting.
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public final String createQuery() {
                return "DELETE FROM `pending` WHERE `id` = ?";
            }

            @Override
            public final void bind(SupportSQLiteStatement statement, Object value) {
                statement.bindLong(1, ((PendingItem) value).id);
            }
        };
    }

    @Override
    public final LiveData<List<PendingItem>> getAll() {
        // The select has no ORDER BY, so the emitted list follows whatever order SQLite returns.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from pending", 0);
        return new PendingLiveData(this, _statement).getLiveData();
    }

    @Override
    public final void deleteAll(List<PendingItem> items) {
        database.beginTransaction();
        try {
            // Runs the DELETE once per item inside the single transaction, so a failure part way
            // keeps none of this call's deletions. An empty list deletes nothing, and ids with no
            // row are skipped.
            deleteAdapter.handleMultiple(items);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final void insert(PendingItem pendingItem) {
        database.beginTransaction();
        try {
            // INSERT OR REPLACE overwrites a row that collides on a key instead of raising an
            // error.
            insertionAdapter.insert(pendingItem);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
