/*
 * Relays each change notice for the watched tables to SigningKeyLiveData.invalidate(), so the
 * first signing_key row is read again. Which tables changed is not checked.
 */
package top.answer.assistant.user;

import android.arch.persistence.room.InvalidationTracker;

import android.support.annotation.NonNull;

import java.util.Set;

final class SigningKeyTableObserver extends InvalidationTracker.Observer {
    final SigningKeyLiveData liveData;

    SigningKeyTableObserver(SigningKeyLiveData liveData, String firstTable, String... restTables) {
        super(firstTable, restTables);
        this.liveData = liveData;
    }

    @Override
    public final void onInvalidated(@NonNull Set<String> tables) {
        liveData.invalidate();
    }

}
