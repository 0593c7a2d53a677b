/*
 * Passes each change notice for the watched tables to PendingLiveData.invalidate(), which starts a
 * new read of the pending rows. The set of changed table names is not inspected.
 */
package top.answer.assistant.user;

import android.arch.persistence.room.InvalidationTracker;

import android.support.annotation.NonNull;

import java.util.Set;

final class PendingTableObserver extends InvalidationTracker.Observer {
    final PendingLiveData liveData;

    PendingTableObserver(PendingLiveData liveData, String firstTable, String... restTables) {
        super(firstTable, restTables);
        this.liveData = liveData;
    }

    @Override
    public final void onInvalidated(@NonNull Set<String> tables) {
        liveData.invalidate();
    }

}
