/*
 * Provides the first row of signing_key as a LiveData that recomputes on every change. compute()
 * delegates to query(), which registers a SigningKeyTableObserver on first use. It then maps the
 * first cursor row to a SigningKey, or yields null for an empty table. The observer calls
 * invalidate(), which starts the next computation.
 */
package top.answer.assistant.user;

import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.lifecycle.ComputableLiveData;
import android.arch.persistence.room.InvalidationTracker;

import android.database.Cursor;

final class SigningKeyLiveData extends ComputableLiveData {
    final SigningKeyDaoImpl dao;

    final RoomSQLiteQuery roomQuery;

    private InvalidationTracker.Observer observer;

    SigningKeyLiveData(SigningKeyDaoImpl dao, RoomSQLiteQuery roomQuery) {
        this.dao = dao;
        this.roomQuery = roomQuery;
    }

    private SigningKey query() {
        // Lazy, one-time registration: the null check stops repeated computations from adding more
        // observers for the same table.
        if (observer == null) {
            observer = new SigningKeyTableObserver(this, "signing_key");
            dao.database.getInvalidationTracker().addObserver(observer);
        }
        // roomQuery is reused for every computation and released only in finalize(), so it must
        // not be released elsewhere while this object lives.
        final Cursor _cursor = dao.database.query(roomQuery);
        try {
            final int _cursorIndexOfid = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfuserId = _cursor.getColumnIndexOrThrow("user_id");
            final int _cursorIndexOfsigningKey = _cursor.getColumnIndexOrThrow("signing_key");
            final int _cursorIndexOfauthPrefix = _cursor.getColumnIndexOrThrow("auth_prefix");
            final int _cursorIndexOfkeyTimeStamp = _cursor.getColumnIndexOrThrow("key_time_stamp");
            final int _cursorIndexOfstartTime = _cursor.getColumnIndexOrThrow("start_time");
            final int _cursorIndexOfexpire = _cursor.getColumnIndexOrThrow("expire");
            final SigningKey _result;
            // Column indexes are looked up by name, so the column order of the table does not
            // matter. Only the first returned row is mapped.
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
