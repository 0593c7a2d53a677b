/*
 * Passes every change notice for the tables named at construction to CountLiveData.invalidate(),
 * which leads to a fresh query. The set of changed table names is ignored.
 */
package top.answer.assistant.user;

import android.arch.persistence.room.InvalidationTracker;

import android.support.annotation.NonNull;

import java.util.Set;

final class CountTableObserver extends InvalidationTracker.Observer {
    final CountLiveData liveData;

    CountTableObserver(CountLiveData liveData, String firstTable, String... restTables) {
        super(firstTable, restTables);
        this.liveData = liveData;
    }

    @Override
    public final void onInvalidated(@NonNull Set<String> tables) {
        liveData.invalidate();
    }

}
