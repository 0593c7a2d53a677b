/*
 * Parcelable holding a single text, a list of texts and a label. writeToParcel writes text and
 * then texts, and the Parcel constructor reads them back in that same order.
 */
package top.answer.assistant.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class TextPayload implements Parcelable {
    public List<String> texts = new ArrayList<>();
    public String text;
    public String label;

    public TextPayload() {
    }

    protected TextPayload(Parcel in) {
        text = in.readString();
        // readStringList fills the existing list. The field initializer has already created that
        // list before this constructor body runs.
        in.readStringList(texts);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeStringList(texts);
    }

    public static final Creator<TextPayload> CREATOR = new Creator<TextPayload>() {
        @Override
        public TextPayload createFromParcel(Parcel in) {
            return new TextPayload(in);
        }

        @Override
        public TextPayload[] newArray(int size) {
            return new TextPayload[size];
        }
    };
}
