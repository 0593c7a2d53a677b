package top.answer.assistant.user;

import android.arch.persistence.room.InvalidationTracker;

import android.support.annotation.NonNull;

import java.util.Set;

/**
 * Sends every change notification to liveData.invalidate(); the changed-table set is not used.
 */
final class UserTableObserver extends InvalidationTracker.Observer {
    final UserLiveData liveData;

    UserTableObserver(UserLiveData liveData, String firstTable, String... restTables) {
        super(firstTable, restTables);
        this.liveData = liveData;
    }

    @Override
    public final void onInvalidated(@NonNull Set<String> tables) {
        liveData.invalidate();
    }

}
