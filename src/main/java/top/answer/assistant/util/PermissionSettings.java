/*
 * Opens the most specific permission screen it knows for the current ROM, chosen by
 * RomType.detect(). That is a vendor security-center component, a MIUI editor picked by MIUI
 * version, or the standard app-details page. Every intent is started from the application context,
 * which is why each carries FLAG_ACTIVITY_NEW_TASK. The result is true only when a specific screen
 * was launched; an unknown ROM or a failed launch ends on the generic Settings page and returns
 * false.
 */
package top.answer.assistant.util;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import top.answer.assistant.App;

public final class PermissionSettings {
    public static boolean openPermissionSettings() {
        boolean success = true;
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String packageName = App.instance.getPackageName();
        switch (RomType.detect()) {
            // Unlisted ROMs get the generic Settings screen. Case order has no effect in a switch,
            // so default sitting first does not shadow the cases below.
            default:
                intent.setAction(Settings.ACTION_SETTINGS);
                success = false;
                break;
            case EMUI: {
                intent.putExtra("packageName", packageName);
                ComponentName comp = new ComponentName("com.huawei.systemmanager",
                        "com.huawei.permissionmanager.ui.MainActivity");
                intent.setComponent(comp);
                break;
            }
            case Sony: {
                intent.putExtra("packageName", packageName);
                ComponentName comp = new ComponentName("com.sonymobile.cta",
                        "com.sonymobile.cta.SomcCTAMainActivity");
                intent.setComponent(comp);
                break;
            }
            case EUI: {
                intent.putExtra("packageName", packageName);
                ComponentName comp = new ComponentName("com.letv.android.letvsafe",
                        "com.letv.android.letvsafe.PermissionAndApps");
                intent.setComponent(comp);
                break;
            }
            case SamSung:
            case SmartisanOS:
                // Replaces the prepared intent entirely, so the flag set earlier is lost;
                // appDetailsIntent adds FLAG_ACTIVITY_NEW_TASK again itself.
                intent = appDetailsIntent(packageName);
                break;
            case LG: {
                intent.setAction("android.intent.action.MAIN");
                intent.putExtra("packageName", packageName);
                ComponentName comp = new ComponentName("com.android.settings",
                        "com.android.settings.Settings$AccessLockSummaryActivity");
                intent.setComponent(comp);
                break;
            }
            case Flyme:
                intent.setAction("com.meizu.safe.security.SHOW_APPSEC");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("packageName", packageName);
                break;
            case ColorOS: {
                intent.putExtra("packageName", packageName);
                ComponentName comp = new ComponentName("com.coloros.safecenter",
                        "com.coloros.safecenter.permission.PermissionManagerActivity");
                intent.setComponent(comp);
                break;
            }
            case MIUI: {
                final String version = getMiuiVersion();
                // Compares the raw getprop output. For example, "V8" picks
                // PermissionsEditorActivity, while null or any other value falls through to app
                // details.
                if ("V6".equals(version) || "V7".equals(version)) {
                    intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter",
                            "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", packageName);
                } else if ("V8".equals(version)|| "V9".equals(version)) {
                    intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter",
                            "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", packageName);
                } else {
                    intent = appDetailsIntent(packageName);
                }
                break;
            }
        }

        try {
            // A vendor component that is missing on this device makes startActivity throw, and the
            // catch then opens generic Settings instead.
            App.instance.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            intent = new Intent(Settings.ACTION_SETTINGS);
            App.instance.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            success = false;
        }

        return success;
    }

    private static Intent appDetailsIntent(String packageName) {
        // The package: URI selects this app on the details screen. The flag is added here because
        // this intent replaces any intent built before it.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Returns the first line printed by getprop for the MIUI version property, or null when
     * starting the command or reading fails or nothing is printed. The reader is closed whenever
     * it was opened.
     */
    private static String getMiuiVersion() {
        String line;
        BufferedReader reader = null;

        try {
            Process process = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);

            line = reader.readLine();
        } catch (IOException ex) {
            ex.printStackTrace();
            line = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return line;
    }
}
