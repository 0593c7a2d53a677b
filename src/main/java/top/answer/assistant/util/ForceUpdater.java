/*
 * Decides whether the app must be updated by comparing a server-supplied minimum version against
 * the fixed value 33. fetchMinVersion downloads that minimum asynchronously and stores it in a
 * system setting when allowed, otherwise in private preferences. isForceUpdateNeeded later reads
 * both stores and takes the larger. Nothing here blocks, so a check made before a fetch completes
 * sees only previously stored values.
 */
package top.answer.assistant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import top.answer.assistant.App;

public final class ForceUpdater {
    public static boolean isForceUpdateNeeded() {
        int current = 33;
        SharedPreferences sp = App.instance.getSharedPreferences("top.answer.assistant.ForceUpdater",
                Context.MODE_PRIVATE);
        // Defaults to 0 when nothing is stored, so a fresh install with no system setting never
        // forces an update; for example, a stored 34 gives 34 > 33, which is true.
        int min = sp.getInt("min", 0);

        // the system setting survives a reinstall, the preferences do not
        try {
            int fromSettings = Settings.System.getInt(App.instance.getContentResolver(),
                    "top.answer.assistant.ForceUpdater");
            min = Math.max(min, fromSettings);
        } catch (Settings.SettingNotFoundException ignore) {
        }
        return min > current;
    }

    public static void fetchMinVersion() {
        ServiceFactory.create(ApiService.class).getMinVersion().enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        final int min = Integer.parseInt(response.body());
                        // On Android 6.0 and later without the write-settings grant, the value
                        // goes to preferences only and the system setting is left untouched.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                                        !Settings.System.canWrite(App.instance))) {
                            App.instance.getSharedPreferences("top.answer.assistant.ForceUpdater", Context.MODE_PRIVATE)
                                    .edit().putInt("min", min).apply();
                            return;
                        }

                        final boolean success = Settings.System.putInt(App.instance.getContentResolver(),
                                "top.answer.assistant.ForceUpdater", min);
                        // Falls back to preferences when the system write reports failure. A
                        // non-numeric or null body throws in parseInt, the catch swallows it, and
                        // the old stored minimum is kept.
                        if (!success) {
                            App.instance.getSharedPreferences("top.answer.assistant.ForceUpdater", Context.MODE_PRIVATE)
                                    .edit().putInt("min", min).apply();
                        }
                    } catch (Exception ignore) {
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        });
    }
}
