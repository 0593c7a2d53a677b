/*
 * Retrofit callback with a cancelled flag that handlers check so they can ignore late responses.
 */
package top.answer.assistant.search;

import retrofit2.Callback;

public abstract class CancellableCallback<T> implements Callback<T> {
    protected boolean cancelled;

    public final void cancel() {
        cancelled = true;
    }
}
