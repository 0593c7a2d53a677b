/*
 * Parcelable that carries an enabled flag and a SavedApp payload between Android components.
 * writeToParcel writes the flag as 1 or 0 and then the payload. The Parcel constructor reads them
 * back in that same order, so the two methods must change together.
 */
package top.answer.assistant.model;

import android.os.Parcel;
import android.os.Parcelable;

import top.answer.assistant.app.SavedApp;

public final class StateHolder implements Parcelable {
    public boolean enabled;

    public SavedApp payload;

    public StateHolder(boolean enabled) {
        this.enabled = enabled;
    }

    protected StateHolder(Parcel in) {
        enabled = in.readInt() == 1;
        // Loads the payload with this class's class loader; a payload written as null reads back
        // as null.
        payload = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enabled ? 1 : 0);
        dest.writeParcelable(payload, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StateHolder> CREATOR = new Creator<StateHolder>() {
        @Override
        public StateHolder createFromParcel(Parcel in) {
            return new StateHolder(in);
        }

        @Override
        public StateHolder[] newArray(int size) {
            return new StateHolder[size];
        }
    };
}
