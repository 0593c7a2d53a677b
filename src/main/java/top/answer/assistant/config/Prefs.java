/*
 * Holds app settings in a single enum instance, PREF, which reads and writes one SharedPreferences
 * object through per-key getters and setters. The prefs field must be assigned before any accessor
 * is called, since every accessor dereferences it. Setters save with apply(), so the write to disk
 * happens later but later reads see the new value at once. Window rectangles are stored per
 * package as Gson JSON strings.
 */
package top.answer.assistant.config;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.gson.Gson;

import top.answer.assistant.search.AnswerProviderFactory;
import top.answer.assistant.util.DisplayUtil;

/**
 * 存一些简单的配置
 */

public enum Prefs {
    PREF;

    public SharedPreferences prefs;
    public boolean enabled;
    public boolean loaded = false;
    private Gson jsonParser = new Gson();
    public int floatWindowHeight;

    public int netType;

    public final float getFloatAlpha() {
        return prefs.getFloat("float_alpha", 0.9f);
    }

    /**
     * Returns the stored id if there is one. Otherwise it hashes the device serial plus a fixed
     * suffix, stores the result and returns it, so later calls read the same value. Returns null,
     * storing nothing, when no serial is available.
     */
    public final String getDeviceId() {
        String deviceId = prefs.getString("device_id", "");
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        String serial = DisplayUtil.getSerial();
        if (TextUtils.isEmpty(serial)) {
            return null;
        }

        deviceId = DisplayUtil.hash(serial + "YOUR_DEVICE_ID_SALT");
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("device_id", deviceId);
        editor.apply();

        return deviceId;
    }

    /**
     * The key is per package, e.g. package com.x gives size_position_com.x. A null rect leaves any
     * saved value unchanged.
     */
    public final void setSizePosition(String packageName, Rect rect) {
        String key = "size_position_" + packageName;
        if (rect == null) {
            return;
        }
        prefs.edit().putString(key, jsonParser.toJson(rect)).apply();
    }

    /**
     * Returns null when nothing has been saved for this package.
     */
    public final Rect getSizePosition(String packageName) {
        String key = "size_position_" + packageName;
        String ret = prefs.getString(key, "");
        if (!TextUtils.isEmpty(ret)) {
            return jsonParser.fromJson(ret, Rect.class);
        }

        return null;
    }

    public final boolean isRecommendSwitch() {
        return prefs.getBoolean("recommend_switch", true);
    }

    public final void setRecommendSwitch(boolean recommendSwitch) {
        prefs.edit().putBoolean("recommend_switch", recommendSwitch).apply();
    }

    public final void setSearchMethod(String method) {
        prefs.edit().putString("search_method", method).apply();
    }

    /**
     * Falls back to the name of the SOGOU provider type when no method has been saved.
     */
    public final String getSearchMethod() {
        return prefs.getString("search_method",
                AnswerProviderFactory.ProviderType.SOGOU.name());
    }

    public final boolean isSearchMethodShown() {
        return prefs.getBoolean("search_method_show_switch", true);
    }

    public final int getSearchFontSize() {
        return prefs.getInt("search_font_size", 14);
    }

    public final void setNetType(int netType) {
        prefs.edit().putInt("net_type", netType).apply();
    }

    public final int getNetType() {
        return prefs.getInt("net_type", 0);
    }

    public final void markPrivateShown() {
        prefs.edit().putBoolean("show_private", true).apply();
    }
}
