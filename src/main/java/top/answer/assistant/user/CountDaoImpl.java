/*
 * Writes rows of the count table and hands out a live view of them sorted by start. insertAll,
 * insert and clear each open a transaction on the shared RoomDatabase, run one prepared statement,
 * mark success and end the transaction in finally, so a throw part way rolls that call back.
 * observeAll passes its query to CountLiveData, which runs it again whenever the table changes.
 */
package top.answer.assistant.user;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.db.SupportSQLiteStatement;

import android.arch.lifecycle.LiveData;

import java.util.List;

public final class CountDaoImpl implements CountDao {
    /**
     * Package-visible so CountLiveData can query this database and reach its invalidation tracker.
     */
    final RoomDatabase database;

    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter updateAdapter;

    private final SharedSQLiteStatement deleteAdapter;

    public CountDaoImpl(RoomDatabase database) {
        this.database = database;
        // Fills the four placeholders by position from a Count. CountLiveData reads the columns
        // back in the same pairing, so a row written here comes back with the same field values.
        this.insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            public final String createQuery() {
                return "INSERT OR REPLACE INTO `count`(`user_id`,`bitmap`,`start`,`stop`) VALUES (?,?,?,?)";
            }

            @Override
            public final void bind(SupportSQLiteStatement statement, Object value) {
                Count entity = (Count) value;
                statement.bindLong(1, entity.start);
                statement.bindLong(2, entity.bitmap);
                statement.bindLong(3, entity.stop);
                statement.bindLong(4, entity.offset);
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public final String createQuery() {
                return "UPDATE OR ABORT `count` SET `user_id` = ?,`bitmap` = ?,`start` = ?,`stop` = ? WHERE `start` = ?";
            }

            @Override
            public final void bind(SupportSQLiteStatement statement, Object value) {
                Count entity = (Count) value;
                statement.bindLong(1, entity.start);
                statement.bindLong(2, entity.bitmap);
                statement.bindLong(3, entity.stop);
                statement.bindLong(4, entity.offset);
                statement.bindLong(5, entity.stop);
            }
        };
        // Reused across clear() calls, and each call pairs acquire() with release().
        this.deleteAdapter = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                return "DELETE FROM count";
            }
        };
    }

    @Override
    public final LiveData<List<Count>> observeAll() {
        // The query has no bound arguments, so it is acquired with zero slots. Ordering by start
        // keeps every emitted list sorted on that column.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM count ORDER BY start", 0);
        return new CountLiveData(this, _statement).getLiveData();
    }

    @Override
    public final void insertAll(List<Count> counts) {
        // One transaction covers the whole list. If any row throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row of this call. An empty list writes no
        // rows.
        database.beginTransaction();
        try {
            insertionAdapter.insert(counts);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final void insert(Count order) {
        database.beginTransaction();
        try {
            // INSERT OR REPLACE replaces a conflicting row instead of raising an error.
            insertionAdapter.insert(order);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final void clear() {
        final SupportSQLiteStatement _stmt = deleteAdapter.acquire();
        database.beginTransaction();
        try {
            // Removes every row. Once the invalidation runs, observers of observeAll get an empty
            // list.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAdapter.release(_stmt);
        }
    }


}
