/*
 * Row holder for a signing key, with a shared live first row and a check of the key's lifetime.
 */
package top.answer.assistant.user;

import android.arch.lifecycle.LiveData;

public final class SigningKey {
    public int id;

    public int userId;

    public String signingKey;

    public String authPrefix;

    public String keyTimeStamp;

    // in milliseconds
    public long startTime;

    // interval, in seconds
    public long expire;

    public static final LiveData<SigningKey> liveKey = AnswerDatabase.INSTANCE.signingKeyDao().getAll();

    public static boolean isValid(SigningKey signingKey) {
        if (signingKey == null)
            return false;
        // expire is scaled by 1000 to match startTime. For example, startTime 1,000,000 with
        // expire 60 ends at 1,060,000. A null key counts as expired.
        long endTimeMillis = signingKey.startTime + signingKey.expire * 1000L;
        long curTimeMillis = System.currentTimeMillis();
        return curTimeMillis < endTimeMillis;
    }
}
