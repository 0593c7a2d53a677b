/*
 * Keeps the full pending table as a LiveData list that refreshes itself. compute() runs query(),
 * which registers a PendingTableObserver on its first run and then maps each cursor row to a
 * PendingItem. A change to the table calls invalidate(), and the base class computes again.
 */
package top.answer.assistant.user;

import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.lifecycle.ComputableLiveData;
import android.arch.persistence.room.InvalidationTracker;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

final class PendingLiveData extends ComputableLiveData {
    final PendingDaoImpl dao;

    final RoomSQLiteQuery roomQuery;

    private InvalidationTracker.Observer observer;

    PendingLiveData(PendingDaoImpl dao, RoomSQLiteQuery roomQuery) {
        this.dao = dao;
        this.roomQuery = roomQuery;
    }

    private List<PendingItem> query() {
        // Registered once, on the first computation, so later runs do not stack observers.
        if (observer == null) {
            observer = new PendingTableObserver(this, "pending");
            dao.database.getInvalidationTracker().addObserver(observer);
        }
        // The cursor is closed in finally even if a column lookup throws. The query itself stays
        // pooled until finalize().
        final Cursor _cursor = dao.database.query(roomQuery);
        try {
            final int _cursorIndexOfuserId = _cursor.getColumnIndexOrThrow("user_id");
            final int _cursorIndexOfid = _cursor.getColumnIndexOrThrow("id");
            final List<PendingItem> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final PendingItem _item;
                _item = new PendingItem();
                _item.userId = _cursor.getInt(_cursorIndexOfuserId);
                _item.id = _cursor.getInt(_cursorIndexOfid);
                _result.add(_item);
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
