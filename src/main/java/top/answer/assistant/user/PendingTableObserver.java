package top.answer.assistant.user;

import android.support.annotation.NonNull;

import java.util.Set;

/**
 * Sends every change notification to liveData.a() without looking at the table set.
 */
final class PendingTableObserver extends android.arch.b.b.d.b_2 {
    final PendingLiveData liveData;

    PendingTableObserver(PendingLiveData liveData, String firstTable, String... restTables) {
        super(firstTable, restTables);
        this.liveData = liveData;
    }

    @Override
    public final void a(@NonNull Set<String> tables) {
        liveData.a();
    }

}
