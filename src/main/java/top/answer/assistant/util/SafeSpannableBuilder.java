/*
 * Extends SpannableStringBuilder so that appending null or empty text does nothing and returns the
 * same builder, keeping chained appends going; other append overloads behave as in the superclass.
 */
package top.answer.assistant.util;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

public final class SafeSpannableBuilder extends SpannableStringBuilder {
    public SafeSpannableBuilder() {
        super();
    }

    public SafeSpannableBuilder(CharSequence text) {
        super(text);
    }

    @Override
    public SafeSpannableBuilder append(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return this;
        }

        super.append(text);
        return this;
    }
}
