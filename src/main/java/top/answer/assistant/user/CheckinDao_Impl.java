/*
 * Implements CheckinDao against the checkin table. insert writes through a prepared-statement
 * adapter inside a transaction. observe wraps a no-argument SELECT in a CheckinLiveData that
 * re-runs whenever the table changes.
 */
package top.answer.assistant.user;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;

@SuppressWarnings("unchecked")
public class CheckinDao_Impl implements CheckinDao {
  final RoomDatabase database;

  private final EntityInsertionAdapter __insertionAdapterOfCheckin;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCheckin;

  public CheckinDao_Impl(RoomDatabase database) {
    this.database = database;
    this.__insertionAdapterOfCheckin = new EntityInsertionAdapter<Checkin>(database) {
      @Override
      public String createQuery() {
        // user_id is the checkin primary key, so REPLACE overwrites a user's earlier check time
        // instead of failing. For example, inserting user 7 at time 100 and then at 200 leaves one
        // row with 200.
        return "INSERT OR REPLACE INTO `checkin`(`user_id`,`check_time`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Checkin value) {
        // Placeholder indices are 1-based and follow the column order in the INSERT.
        stmt.bindLong(1, value.userId);
        stmt.bindLong(2, value.checkTime);
      }
    };
    this.__deletionAdapterOfCheckin = new EntityDeletionOrUpdateAdapter<Checkin>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `checkin` WHERE `user_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Checkin value) {
        stmt.bindLong(1, value.userId);
      }
    };
  }

  @Override
  public void insert(final Checkin checkin) {
    // The transaction keeps the write atomic. If insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls the write back.
    database.beginTransaction();
    try {
      __insertionAdapterOfCheckin.insert(checkin);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public LiveData<Checkin> observe() {
    final String _sql = "SELECT * from checkin";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new CheckinLiveData(this, _statement).getLiveData();
  }
}
