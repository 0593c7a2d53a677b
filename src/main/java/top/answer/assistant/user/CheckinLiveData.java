/*
 * Computes the current check-in for a LiveData. It reads only the first row of the query and
 * yields null when the table is empty.
 */
package top.answer.assistant.user;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

final class CheckinLiveData extends ComputableLiveData<Checkin> {
	private InvalidationTracker.Observer observer;
	final RoomSQLiteQuery query;
	final CheckinDao_Impl outer;

	CheckinLiveData(final CheckinDao_Impl outer, final RoomSQLiteQuery query) {
		this.outer = outer;
		this.query = query;
	}

	@Override
	protected final Checkin compute() {
		Checkin result;
		// Registers the table observer on the first compute only, so later recomputations do not
		// add duplicates.
		if (observer == null) {
			observer = new CheckinObserver(this, "checkin");
			outer.database.getInvalidationTracker().addObserver(observer);
		}
		final Cursor cursor = outer.database.query(query);
		try {
			final int userIdColumnIndex = cursor.getColumnIndexOrThrow("user_id");
			final int checkTimeColumnIndex = cursor.getColumnIndexOrThrow("check_time");
			if (cursor.moveToFirst()) {
				result = new Checkin();
				result.userId = cursor.getInt(userIdColumnIndex);
				result.checkTime = cursor.getLong(checkTimeColumnIndex);
			} else {
				result = null;
			}
		} finally {
			// Closed in finally so the cursor is released even if a column lookup throws.
			cursor.close();
		}
		return result;
	}

	@Override
	protected final void finalize() {
		// Returns the acquired query to RoomSQLiteQuery's shared pool.
		query.release();
	}
}
