// Stand-in for Answers (an analytics service, not served).
package com.crashlytics.android.answers;

public class CustomEvent extends Event<CustomEvent> {
    final String name;

    public CustomEvent(String name) {
        this.name = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return put(key, value);
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        return put(key, value);
    }
}
