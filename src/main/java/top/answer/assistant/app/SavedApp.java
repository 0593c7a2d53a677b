/*
 * Describes an app or custom label the user saved, and keeps all of them in a static list. The
 * list is loaded once from SharedPreferences as JSON when the class is first used. Callers change
 * savedApps directly and then call save, which rewrites the whole list under the same key. Entries
 * also pass between components as Parcelables, and the lookup helpers scan the list linearly.
 */
package top.answer.assistant.app;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import top.answer.assistant.App;

public final class SavedApp implements Parcelable {
    public static final List<SavedApp> savedApps = new ArrayList<>();

    static {
        // Runs on first use of the class, so App.instance must already be set by then.
        String saved = App.instance
                .getSharedPreferences("top.answer.assistant.app.SavedApp", Context.MODE_PRIVATE)
                .getString("list", null);
        if (!TextUtils.isEmpty(saved)) {
            try {
                // Any parse failure is swallowed and leaves the list empty, including a null
                // result from fromJson, which makes addAll throw.
                savedApps.addAll(new Gson().fromJson(saved, new com.google.gson.reflect.TypeToken<List<SavedApp>>() {
                }.getType()));
                for (SavedApp app : savedApps) {
                    // Every loaded entry is normalized to type 4, whatever value was stored.
                    if (app.type != 4) {
                        app.type = 4;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The short JSON keys are what gets stored. Renaming them would stop existing saved lists from
     * loading into these fields.
     */
    @SerializedName("o")
    public int type = 4;
    @SerializedName("p")
    public String packageName;
    @SerializedName("l")
    public String customLabel;
    @SerializedName("lan")
    public int language;

    public SavedApp() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, so the two must change together.
     */
    protected SavedApp(Parcel in) {
        packageName = in.readString();
        customLabel = in.readString();
        type = in.readInt();
        language = in.readInt();
    }

    public static final Creator<SavedApp> CREATOR = new Creator<SavedApp>() {
        @Override
        public SavedApp createFromParcel(Parcel in) {
            return new SavedApp(in);
        }

        @Override
        public SavedApp[] newArray(int size) {
            return new SavedApp[size];
        }
    };

    public static boolean containsPackage(@NonNull String packageName) {
        // This app's own package counts as saved, which keeps it out of the picker list.
        if (App.instance.getPackageName().equals(packageName)) {
            return true;
        }
        boolean contains = false;
        for (SavedApp savedApp : savedApps) {
            if (packageName.equals(savedApp.packageName)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Returns the first match, or null when none matches.
     */
    public static SavedApp findByPackage(@NonNull String packageName) {
        for (SavedApp savedApp : savedApps) {
            if (packageName.equals(savedApp.packageName)) {
                return savedApp;
            }
        }
        return null;
    }

    /**
     * Serializes the entire list each time. apply writes to disk asynchronously, but later reads
     * of the same preferences see the new value at once.
     */
    public static void save() {
        App.instance
                .getSharedPreferences("top.answer.assistant.app.SavedApp", Context.MODE_PRIVATE)
                .edit()
                .putString("list", new Gson().toJson(savedApps))
                .apply();
    }

    public static boolean containsCustomLabel(@NonNull String customLabel) {
        boolean contains = false;
        for (SavedApp savedApp : savedApps) {
            if (customLabel.equals(savedApp.customLabel)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * The prefixes keep package and label keys apart: a package x gives p_x and a label x gives
     * l_x. The method returns null when both are empty.
     */
    public String getKey() {
        if (!TextUtils.isEmpty(packageName)) {
            return "p_" + packageName;
        }
        if (!TextUtils.isEmpty(customLabel)) {
            return "l_" + customLabel;
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(customLabel);
        dest.writeInt(type);
        dest.writeInt(language);
    }
}
