/*
 * Parcelable wrapper around one enabled flag, stored as int 1 or 0 and read back as true only for
 * 1. Its only constructor is the protected Parcel one, so CREATOR builds the instances.
 */
package top.answer.assistant.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class ToggleState implements Parcelable {
    public boolean enabled;

    protected ToggleState(Parcel in) {
        enabled = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enabled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ToggleState> CREATOR = new Creator<ToggleState>() {
        @Override
        public ToggleState createFromParcel(Parcel in) {
            return new ToggleState(in);
        }

        @Override
        public ToggleState[] newArray(int size) {
            return new ToggleState[size];
        }
    };
}
