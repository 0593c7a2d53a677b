package top.answer.assistant.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that hands its messages to a callback it holds weakly, so a pending message
 * does not keep the callback alive.
 */
public final class MainHandler extends Handler {
    public interface MessageCallback {
        void handleMessage(Message msg);
    }

    private final WeakReference<MessageCallback> callback;

    public MainHandler(MessageCallback callback) {
        // Bound to the main looper, so messages run on the UI thread whichever thread built the
        // handler.
        super(Looper.getMainLooper());
        this.callback = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        // Once the callback has been collected, messages are dropped silently.
        MessageCallback target = callback.get();
        if (target != null) {
            target.handleMessage(msg);
        }
    }
}
