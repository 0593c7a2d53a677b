package top.answer.assistant.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.WindowManager;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Locale;

import top.answer.assistant.remote.AppConfig;

public final class DisplayUtil {
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(WindowManager windowManager) {
        Point size = new Point();
        // getRealSize gives the full display, including the system bars.
        windowManager.getDefaultDisplay().getRealSize(size);
        return size.x;
    }

    public static int getScreenHeight(WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        return size.y;
    }

    /**
     * 0 when the system gives no status bar height.
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system has no such resource.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra info, because only whether the package exists matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A price in fen shown in yuan without trailing zeros: 990 gives "9.9", 1000 gives "10".
     */
    public static String formatPrice(long fen) {
        // toPlainString is needed after stripping: 1000 strips to 1E+1, which toString would print
        // in exponent form.
        return BigDecimal.valueOf(fen, 2).stripTrailingZeros().toPlainString();
    }

    /**
     * An amount in fen shown in yuan with two decimals: 990 gives "9.90".
     */
    public static String formatAmount(long fen) {
        return BigDecimal.valueOf(fen, 2).toPlainString();
    }

    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Lower-case hex SHA-256 of the text.
     */
    public static String hash(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                // Locale.US keeps the hex digits ASCII whatever the device locale. A negative byte
                // prints as its unsigned value, so -1 gives ff.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // SHA-256 and UTF-8 are always present in Java, so this is not expected to throw.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device serial, or null when the system does not give one.
     */
    @SuppressLint("HardwareIds")
    public static String getSerial() {
        try {
            // Build.getSerial throws SecurityException when the app lacks the permission to read
            // it.
            String serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
            // The system's UNKNOWN placeholder counts as no serial.
            return Build.UNKNOWN.equals(serial) ? null : serial;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * True only while the fetched config names a free trial end ("free_trial_end", in ms) that lies
     * ahead; false when no config or no such value was sent.
     */
    public static boolean isFreeTrial() {
        JsonObject config = AppConfig.config;
        try {
            // A value that is not a number makes getAsLong throw, and that counts as no trial.
            return config != null && config.has("free_trial_end")
                    && System.currentTimeMillis() < config.get("free_trial_end").getAsLong();
        } catch (Exception e) {
            return false;
        }
    }
}
