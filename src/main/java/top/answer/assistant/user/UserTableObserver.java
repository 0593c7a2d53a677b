package top.answer.assistant.user;

import android.support.annotation.NonNull;

import java.util.Set;

/**
 * Sends every change notification to liveData.a(); the changed-table set is not used.
 */
final class UserTableObserver extends android.arch.b.b.d.b_2 {
    final UserLiveData liveData;

    UserTableObserver(UserLiveData liveData, String firstTable, String... restTables) {
        super(firstTable, restTables);
        this.liveData = liveData;
    }

    @Override
    public final void a(@NonNull Set<String> tables) {
        liveData.a();
    }

}
