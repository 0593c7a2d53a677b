/*
 * Stores rectangles as JSON strings in a private SharedPreferences file under caller-given keys,
 * and falls back to one fixed default rectangle when the key is empty or nothing has been stored.
 */
package top.answer.assistant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.text.TextUtils;

import com.google.gson.Gson;

import top.answer.assistant.App;

/**
 * 存/取 区域的相对Rect
 */
public final class RegionHelper {

    private static final SharedPreferences prefs = App.instance.getSharedPreferences("top.answer.assistant.RegionHelper", Context.MODE_PRIVATE);
    private static Gson gson = new Gson();
    /**
     * loadRegion hands out this single shared instance, not a copy: full width, from 0.3 to 0.5 of
     * the height.
     */
    private static RectF defaultRect = new RectF();

    static {
        defaultRect.top = 0.3f;
        defaultRect.left = 0f;
        defaultRect.right = 1f;
        defaultRect.bottom = 0.5f;
    }

    /**
     * 加载区域
     *
     * @param key 保存key
     * @return 保存过的或默认Rect
     */
    public static RectF loadRegion(String key) {
        if (TextUtils.isEmpty(key)) {
            return defaultRect;
        }

        // A missing key reads as an empty string, which falls through to the default.
        String value = prefs.getString(key, "");
        if (!TextUtils.isEmpty(value)) {
            return gson.fromJson(value, RectF.class);
        }

        return defaultRect;
    }

    /**
     * 保存区域
     *
     * @param key  保存key
     * @param rect 要保存rect
     */
    public static void saveRegion(String key, RectF rect) {
        if (TextUtils.isEmpty(key) || rect == null) {
            return;
        }

        // apply() writes in the background and replaces any earlier value for the same key.
        prefs.edit().putString(key, gson.toJson(rect)).apply();
    }
}
