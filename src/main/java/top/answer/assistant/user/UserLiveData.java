/*
 * Publishes the first row of the user table as a LiveData that refreshes itself. compute()
 * delegates to query(), which registers a UserTableObserver for the user table on its first run.
 * It then reads the first row into a User, or returns null when the table is empty. Each change to
 * the table invalidates this object and the base class computes again. The pooled query is held
 * until finalize().
 */
package top.answer.assistant.user;

import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.lifecycle.ComputableLiveData;
import android.arch.persistence.room.InvalidationTracker;

import android.database.Cursor;

final class UserLiveData extends ComputableLiveData {
    final UserDaoImpl dao;

    final RoomSQLiteQuery roomQuery;

    private InvalidationTracker.Observer observer;

    UserLiveData(UserDaoImpl dao, RoomSQLiteQuery roomQuery) {
        this.dao = dao;
        this.roomQuery = roomQuery;
    }

    private User query() {
        // Registration happens once, on the first computation rather than in the constructor. The
        // null check stops later runs from adding duplicate observers.
        if (observer == null) {
            observer = new UserTableObserver(this, "user");
            dao.database.getInvalidationTracker().addObserver(observer);
        }
        final Cursor _cursor = dao.database.query(roomQuery);
        try {
            // Indexes are resolved by column name and throw if a column is absent, so a schema
            // without one of these ten columns fails the read rather than returning partial data.
            final int _cursorIndexOfid = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfname = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOftoken = _cursor.getColumnIndexOrThrow("token");
            final int _cursorIndexOfavatar = _cursor.getColumnIndexOrThrow("avatar");
            final int _cursorIndexOfcount = _cursor.getColumnIndexOrThrow("count");
            final int _cursorIndexOftime = _cursor.getColumnIndexOrThrow("time");
            final int _cursorIndexOffirstTime = _cursor.getColumnIndexOrThrow("first_time");
            final int _cursorIndexOfpaid = _cursor.getColumnIndexOrThrow("paid");
            final int _cursorIndexOfak = _cursor.getColumnIndexOrThrow("ak");
            final int _cursorIndexOfsk = _cursor.getColumnIndexOrThrow("sk");
            final User _result;
            if (_cursor.moveToFirst()) {
                _result = new User();
                _result.id = _cursor.getInt(_cursorIndexOfid);
                _result.name = _cursor.getString(_cursorIndexOfname);
                _result.token = _cursor.getString(_cursorIndexOftoken);
                _result.avatar = _cursor.getString(_cursorIndexOfavatar);
                _result.count = _cursor.getInt(_cursorIndexOfcount);
                _result.time = _cursor.getLong(_cursorIndexOftime);
                _result.firstTime = _cursor.getLong(_cursorIndexOffirstTime);
                _result.paid = _cursor.getInt(_cursorIndexOfpaid);
                _result.ak = _cursor.getString(_cursorIndexOfak);
                _result.sk = _cursor.getString(_cursorIndexOfsk);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Closed in finally so the cursor is freed even if a getter throws. roomQuery is not
            // released here because later computations reuse it.
            _cursor.close();
        }
    }

    @Override
    protected final void finalize() {
        roomQuery.release();
    }

    @Override
    protected final Object compute() {
        return query();
    }
}
