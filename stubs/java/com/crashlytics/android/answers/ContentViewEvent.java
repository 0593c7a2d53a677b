// Stand-in for Answers (an analytics service, not served).
package com.crashlytics.android.answers;

public class ContentViewEvent extends Event<ContentViewEvent> {
    public ContentViewEvent putContentName(String name) {
        return put("contentName", name);
    }

    public ContentViewEvent putContentType(String type) {
        return put("contentType", type);
    }

    public ContentViewEvent putContentId(String id) {
        return put("contentId", id);
    }
}
