/*
 * Waits for the first real network-available broadcast, skipping the sticky one replayed on
 * registration and any no-connectivity notice, then starts one minimum-version fetch and
 * unregisters itself.
 */
package top.answer.assistant.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public final class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast() || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            return;
        }

        ForceUpdater.fetchMinVersion();
        context.unregisterReceiver(this);
    }
}
