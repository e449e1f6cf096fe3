/*
 * Static, stateless helpers for posting an alert notification, turning the app's signing
 * certificate into a hex digest, clamping a poll interval and closing a stream on an error path.
 * Each method stands alone, so they can be called in any order.
 */
package common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.Closeable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers shared by MainActivity and MonitorService: alert notifications, the integrity header,
 * the poll interval and closing a stream after a failure.
 */
public final class AppHelper {
    /* Shortest poll interval in seconds, so a 0 or negative interval cannot poll without pause. */
    private static final int MIN_INTERVAL_SECONDS = 60;

    /**
     * Private, so the class cannot be instantiated.
     */
    private AppHelper() {
    }

    /** Posts an auto-cancelling notification with the given id on the "nuranet_alerts" channel. */
    public static void showNotification(Context context, int id, String title, String body) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification service nothing is posted and no error is raised.
        if (manager == null) return;
        // From API 26 a notification must name a channel, so the channel builder is used there.
        // Older releases use the plain builder, which has no channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "nuranet_alerts")
                : new Notification.Builder(context);
        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        manager.notify(id, builder
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .build());
    }

    /** The lowercase hex SHA-256 of the app's first signing certificate; "" when there is none. */
    public static String integrityHeader(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
                    .signatures;
            if (signatures == null || signatures.length == 0) return "";
            // Only the first certificate is hashed, so with several signers the result follows
            // their order.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps the signed byte to 0..255, so -1 prints as ff. At two digits per
                // byte, the 32-byte digest gives 64 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    /** The poll interval in seconds, at least one minute. */
    public static int normalizeInterval(int seconds) {
        // Example: 0 or -5 becomes 60, while 600 stays 600.
        return Math.max(MIN_INTERVAL_SECONDS, seconds);
    }

    /** Closes the stream after a failure; an error of close is added to that failure. */
    public static void closeSuppressed(Closeable closeable, Throwable cause) {
        if (closeable == null) return;
        try {
            // The close error is attached to the caller's failure instead of replacing it, so the
            // original failure is still the one reported.
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
