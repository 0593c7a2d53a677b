/*
 * Connects the invalidation tracker to CheckinLiveData. A change to any watched table marks the
 * data stale, so it is recomputed.
 */
package top.answer.assistant.user;

import android.arch.persistence.room.InvalidationTracker;
import android.support.annotation.NonNull;

import java.util.Set;

final class CheckinObserver extends InvalidationTracker.Observer {
	final CheckinLiveData outer;

	CheckinObserver(final CheckinLiveData outer, final String table, final String... tables) {
		super(table, tables);
		this.outer = outer;
	}

	@Override
	public final void onInvalidated(@NonNull final Set<String> tables) {
		outer.invalidate();
	}
}
