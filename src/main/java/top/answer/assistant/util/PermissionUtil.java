package top.answer.assistant.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public final class PermissionUtil {
    /**
     * Before Android M an overlay needs no runtime grant.
     */
    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system's overlay screen for this app, or the ROM's permission screen when there is
     * none to open.
     */
    public static void openOverlaySettings(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When no activity handles this action, startActivity throws and the ROM's screen is
            // tried instead.
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PermissionSettings.openPermissionSettings();
    }
}
