// Stand-in for Answers (an analytics service, not served): logs each event to logcat.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    private void log(String type, Event<?> event) {
        Log.i("Answers", type + " " + event.attributes);
    }

    public void logCustom(CustomEvent event) {
        log(event.name, event);
    }

    public void logContentView(ContentViewEvent event) {
        log("contentView", event);
    }

    public void logShare(ShareEvent event) {
        log("share", event);
    }

    public void logAddToCart(AddToCartEvent event) {
        log("addToCart", event);
    }
}
