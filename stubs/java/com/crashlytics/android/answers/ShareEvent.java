// Stand-in for Answers (an analytics service, not served).
package com.crashlytics.android.answers;

public class ShareEvent extends Event<ShareEvent> {
    public ShareEvent putMethod(String method) {
        return put("method", method);
    }

    public ShareEvent putContentName(String name) {
        return put("contentName", name);
    }

    public ShareEvent putContentType(String type) {
        return put("contentType", type);
    }
}
