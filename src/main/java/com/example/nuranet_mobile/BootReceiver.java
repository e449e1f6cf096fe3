/*
 * Restarts the monitoring service after the device finishes booting or the app is updated, but
 * only when a base URL and a token were stored earlier in the "nuranet_monitor" preferences. On
 * Android 8 and later the start goes through PlatformHelper.startForegroundServiceFromContext;
 * older versions use a plain startService. Any exception from starting is logged, and the receiver
 * still returns normally.
 */
package com.example.nuranet_mobile;

import nativeplatform.PlatformHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        // Only these two actions go on to read preferences. Any other action, or a missing intent
        // or action, returns without side effects.
        boolean ok =
                action.equals("android.intent.action.BOOT_COMPLETED") ||
                        action.equals("android.intent.action.MY_PACKAGE_REPLACED");
        if (!ok) return;

        // Only restart if a monitor was configured before: a base URL and a
        // token must both be stored.
        SharedPreferences prefs =
                context.getSharedPreferences("nuranet_monitor", Context.MODE_PRIVATE);
        String baseUrl = prefs.getString("baseUrl", "");
        if (baseUrl == null || baseUrl.length() == 0) return;
        String token = prefs.getString("token", "");
        if (token == null || token.length() == 0) return;

        try {
            Intent svc = new Intent(context, MonitorService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PlatformHelper.startForegroundServiceFromContext(context, svc);
            } else {
                context.startService(svc);
            }
        } catch (Exception e) {
            // This receiver does not retry; the service is next started by the app itself or by
            // the following boot or package update.
            Log.w("NuraNetMonitor", "restart after " + action + " failed: " + e.getMessage());
        }
    }
}
