/*
 * Holds the count rows as a LiveData list that recomputes itself. compute() runs query(). On its
 * first run, query() registers a CountTableObserver for the count table, then reads every row of
 * the DAO's query into Count objects. A later change to the table calls invalidate(), and the base
 * class then runs compute() again.
 */
package top.answer.assistant.user;

import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.lifecycle.ComputableLiveData;
import android.arch.persistence.room.InvalidationTracker;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

final class CountLiveData extends ComputableLiveData {
    final CountDaoImpl dao;

    final RoomSQLiteQuery roomQuery;

    private InvalidationTracker.Observer observer;

    CountLiveData(CountDaoImpl dao, RoomSQLiteQuery roomQuery) {
        this.dao = dao;
        this.roomQuery = roomQuery;
    }

    private List<Count> query() {
        // Registration is lazy and happens once, on the first computation. The null check stops
        // later runs from adding duplicate observers.
        if (observer == null) {
            observer = new CountTableObserver(this, "count");
            dao.database.getInvalidationTracker().addObserver(observer);
        }
        Cursor cursor = dao.database.query(roomQuery);
        try {
            final int _cursorIndexOfstart = cursor.getColumnIndexOrThrow("user_id");
            final int _cursorIndexOfbitmap = cursor.getColumnIndexOrThrow("bitmap");
            final int _cursorIndexOfid = cursor.getColumnIndexOrThrow("start");
            final int _cursorIndexOfdate = cursor.getColumnIndexOrThrow("stop");
            // The list is presized to the row count. An empty table gives an empty list, never
            // null.
            final List<Count> _result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                final Count _item;
                _item = new Count();
                _item.start = cursor.getInt(_cursorIndexOfstart);
                _item.bitmap = cursor.getLong(_cursorIndexOfbitmap);
                _item.stop = cursor.getInt(_cursorIndexOfid);
                // The stored value is narrowed to a byte, so values outside -128..127 wrap: 200
                // reads back as -56.
                _item.offset = (byte) cursor.getShort(_cursorIndexOfdate);
                _result.add(_item);
            }
            return _result;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the pooled query to RoomSQLiteQuery's pool when this object is collected, because
     * every computation reuses it until then.
     */
    @Override
    protected final void finalize() {
        roomQuery.release();
    }

    @Override
    protected final Object compute() {
        return query();
    }
}
