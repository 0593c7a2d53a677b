/*
 * Names the vendor system by checking, in a fixed order, five vendor system properties read
 * through getprop, then the build's display string and manufacturer, and falls back to Other. The
 * first match wins, so a phone that would fit several checks is classed by the earliest.
 */
package top.answer.assistant.util;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The vendor system a phone runs, as PermissionSettings tells their permission screens apart.
 */
public enum RomType {
    MIUI, EMUI, Flyme, ColorOS, EUI, SmartisanOS, Sony, SamSung, LG, Other;

    public static RomType detect() {
        if (!TextUtils.isEmpty(getProp("ro.miui.ui.version.name"))) return MIUI;
        if (!TextUtils.isEmpty(getProp("ro.build.version.emui"))) return EMUI;
        if (!TextUtils.isEmpty(getProp("ro.build.version.opporom"))) return ColorOS;
        if (!TextUtils.isEmpty(getProp("ro.letv.release.version"))) return EUI;
        if (!TextUtils.isEmpty(getProp("ro.smartisan.version"))) return SmartisanOS;
        String display = Build.DISPLAY == null ? "" : Build.DISPLAY.toLowerCase();
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (display.contains("flyme") || maker.contains("meizu")) return Flyme;
        if (maker.contains("sony")) return Sony;
        if (maker.contains("samsung")) return SamSung;
        if (maker.equals("lge") || maker.equals("lg")) return LG;
        return Other;
    }

    /**
     * Returns the first line getprop prints, or null when running it fails; detect treats a null
     * or empty line as an unset property.
     */
    private static String getProp(String name) {
        try {
            Process process = Runtime.getRuntime().exec("getprop " + name);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                return reader.readLine();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
