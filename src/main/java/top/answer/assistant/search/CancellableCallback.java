package top.answer.assistant.search;

import c.d;

/**
 * Cancelling only sets a flag; each callback must check it first.
 */
public abstract class CancellableCallback<T> implements d<T> {
    protected boolean cancelled;

    public final void cancel() {
        cancelled = true;
    }
}
