package top.answer.assistant.user;

import android.support.annotation.NonNull;

import java.util.Set;

/**
 * Sends every change notification to liveData.a() and ignores which tables changed.
 */
final class SigningKeyTableObserver extends android.arch.b.b.d.b_2 {
    final SigningKeyLiveData liveData;

    SigningKeyTableObserver(SigningKeyLiveData liveData, String firstTable, String... restTables) {
        super(firstTable, restTables);
        this.liveData = liveData;
    }

    @Override
    public final void a(@NonNull Set<String> tables) {
        liveData.a();
    }

}
