/*
 * Flutter host activity that registers six method channels on one messenger and answers their
 * calls through MethodChannel.Result. Each channel gets a MethodCallDispatcher bound to this
 * activity. The public static onXxxCall entry points forward to private handlers that switch on
 * the method name and fall back to notImplemented. Two fields carry state between calls:
 * initialLink is set in onCreate and onNewIntent and read by getInitialLink, and
 * pendingPermissionResult holds the one open notification permission request until
 * onRequestPermissionsResult answers it. onCreate also creates two notification channels on
 * Android 8 and later.
 */
package com.example.nuranet_mobile;

import compat.BiometricBuilder;

import nativeplatform.BiometricAuthCallback;
import nativeplatform.DialogClickListener;
import nativeplatform.MainCompanion;
import nativeplatform.MethodCallDispatcher;
import nativeplatform.PlatformHelper;

import common.AppHelper;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

import runtime.BooleanFlag;

public final class MainActivity extends FlutterFragmentActivity {
    /**
     * Request code of the notification permission request, matched when its result comes back.
     */
    private static final int PERM_NOTIF = 8891;
    public static final MainCompanion Companion = new MainCompanion();

    /**
     * Data string of the launching intent, replaced by any later intent that carries data, and
     * null when there was none. getInitialLink returns it as-is, so Flutter sees the latest link,
     * not necessarily the first one.
     */
    private String initialLink;
    /**
     * Set just before the system permission request and cleared after the result arrives; while it
     * is non-null, further requests are rejected.
     */
    private MethodChannel.Result pendingPermissionResult;

    /**
     * Shows the system BiometricPrompt and answers Flutter's call with the
     * outcome; the negative button answers false. The shared flag makes sure
     * Flutter gets at most one answer.
     */
    private final void authenticate(
        String title,
        String subtitle,
        String cancelLabel,
        MethodChannel.Result result
    ) {
        // The same flag instance goes to both the negative-button listener and the authentication
        // callback. Sharing it is what lets replyOnce drop whichever answer comes second.
        BooleanFlag reply = new BooleanFlag();
        // Both the button listener and the authentication callback run on the main thread, where
        // Flutter's Result methods are expected to be called.
        Executor executor = getMainExecutor();

        BiometricBuilder.prepare();
        BiometricPrompt prompt =
            BiometricBuilder.builderFor(this)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButton(cancelLabel, executor, new DialogClickListener(reply, result))
                .build();

        // The CancellationSignal is created here and not kept, so this code never cancels the
        // prompt itself; the prompt ends only through the user or the system.
        prompt.authenticate(
            new CancellationSignal(),
            executor,
            new BiometricAuthCallback(reply, result)
        );
    }

    /**
     * The dialog and button index are ignored. Any press of the negative button becomes a false
     * answer.
     */
    private static final void replyCancelled(BooleanFlag reply, MethodChannel.Result result, DialogInterface dialog, int which) {
        replyOnce(reply, result, false);
    }

    /**
     * For example, if authentication succeeds and a cancel then arrives, the first call sets
     * answered and sends true, and the second returns early without touching result.
     */
    public static final void replyOnce(BooleanFlag reply, MethodChannel.Result result, boolean success) {
        if (reply.answered) return;
        reply.answered = true;
        result.success(success);
    }

    private static final void handleBiometricCall(MainActivity activity, MethodCall call,
            MethodChannel.Result result) {
        String method = call.method;
        // Returns a boolean without showing any UI; see isBiometricAvailable for the per-version
        // checks.
        if ("isAvailable".equals(method)) {
            result.success(activity.isBiometricAvailable());
            return;
        }
        if ("authenticate".equals(method)) {
            // Below Android 9 the answer is false without showing a prompt, matching
            // isBiometricAvailable returning false there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                result.success(Boolean.FALSE);
                return;
            }
            // Missing arguments fall back to "Authenticate", an empty subtitle and "Cancel".
            String title = call.argument("title");
            String subtitle = call.argument("subtitle");
            String cancelLabel = call.argument("cancel");
            activity.authenticate(
                title == null ? "Authenticate" : title,
                subtitle == null ? "" : subtitle,
                cancelLabel == null ? "Cancel" : cancelLabel,
                result
            );
            return;
        }
        result.notImplemented();
    }

    private static final void handleFilesCall(MainActivity activity, MethodCall call,
            MethodChannel.Result result) {
        // The name and mime defaults are filled in before bytes is checked. The default "report"
        // has no extension, so the file type comes only from the mime value.
        if ("saveToDownloads".equals(call.method)) {
            byte[] bytes = call.argument("bytes");
            String name = call.argument("name");
            if (name == null) name = "report";
            String mime = call.argument("mime");
            if (mime == null) mime = "application/octet-stream";
            // A missing payload is reported as a "no_bytes" error rather than a false result.
            if (bytes == null) {
                result.error("no_bytes", "nothing to save", null);
                return;
            }
            // On success Dart receives the path string from saveToDownloads. An IOException or
            // IllegalStateException from it becomes a "save_failed" error carrying the exception
            // message.
            try {
                result.success(activity.saveToDownloads(bytes, name, mime));
            } catch (Exception e) {
                result.error("save_failed", e.getMessage(), null);
            }
            return;
        }
        result.notImplemented();
    }

    private static final void handleDeepLinkCall(MainActivity activity, MethodCall call,
            MethodChannel.Result result) {
        if ("getInitialLink".equals(call.method)) {
            // May answer null when no intent so far has carried a data string.
            result.success(activity.initialLink);
            return;
        }
        result.notImplemented();
    }

    private static final void handleNotificationsCall(MainActivity activity, MethodCall call,
            MethodChannel.Result result) {
        String method = call.method;
        if ("requestPermission".equals(method)) {
            activity.requestNotificationPermission(result);
            return;
        }
        if ("show".equals(method)) {
            // A missing id becomes 0. The reply is true whenever showNotification returns without
            // throwing, because this handler does not check the notification permission.
            Integer id = call.argument("id");
            int notificationId = id != null ? id.intValue() : 0;
            String title = call.argument("title");
            String body = call.argument("body");
            AppHelper.showNotification(activity, notificationId,
                title == null ? "NuraNet" : title, body == null ? "" : body);
            result.success(Boolean.TRUE);
            return;
        }
        result.notImplemented();
    }

    private static final void handleIntegrityCall(MainActivity activity, MethodCall call,
            MethodChannel.Result result) {
        if ("header".equals(call.method)) {
            // The value from AppHelper.integrityHeader is passed through unchanged.
            result.success(AppHelper.integrityHeader(activity));
            return;
        }
        result.notImplemented();
    }

    private static final void handleMonitorCall(MainActivity activity, MethodCall call,
            MethodChannel.Result result) {
        String method = call.method;
        if ("start".equals(method)) {
            // Each string argument is copied as an extra under the same key. An absent argument is
            // stored as a null extra rather than skipped.
            Intent intent = new Intent(activity, MonitorService.class);
            intent.putExtra("baseUrl", (String) call.argument("baseUrl"));
            intent.putExtra("token", (String) call.argument("token"));
            intent.putExtra("refreshToken", (String) call.argument("refreshToken"));
            intent.putExtra("deviceId", (String) call.argument("deviceId"));
            intent.putExtra("faultTitle", (String) call.argument("faultTitle"));
            intent.putExtra("offlineTitle", (String) call.argument("offlineTitle"));
            intent.putExtra("noContactTitle", (String) call.argument("noContactTitle"));
            intent.putExtra("recoveredTitle", (String) call.argument("recoveredTitle"));
            intent.putExtra("ongoing", (String) call.argument("ongoing"));
            // A missing interval falls back to 300; the unit is whatever MonitorService reads it
            // as.
            Integer interval = call.argument("interval");
            intent.putExtra("interval", interval != null ? interval.intValue() : 300);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PlatformHelper.startForegroundServiceFromActivity(activity, intent);
            } else {
                activity.startService(intent);
            }
            // True means the start request was issued, not that the service is running.
            result.success(Boolean.TRUE);
            return;
        }
        if ("stop".equals(method)) {
            // Stopping goes through startService with ACTION_STOP, so the service receives the
            // request as a start command rather than being stopped directly.
            activity.startService(new Intent(activity, MonitorService.class).setAction(MonitorService.ACTION_STOP));
            result.success(Boolean.TRUE);
            return;
        }
        if ("batteryExemption".equals(method)) {
            // Dart gets true only when the app is already exempt; see requestBatteryExemption.
            result.success(activity.requestBatteryExemption());
            return;
        }
        result.notImplemented();
    }

    // Entry points for the listener and handler classes, which cannot reach
    // the private methods above.
    public static void onCancelClicked(BooleanFlag reply, MethodChannel.Result result, DialogInterface dialog, int which) {
        replyCancelled(reply, result, dialog, which);
    }

    public static void onIntegrityCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        handleIntegrityCall(activity, call, result);
    }

    public static void onDeepLinkCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        handleDeepLinkCall(activity, call, result);
    }

    public static void onFilesCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        handleFilesCall(activity, call, result);
    }

    public static void onMonitorCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        handleMonitorCall(activity, call, result);
    }

    public static void onBiometricCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        handleBiometricCall(activity, call, result);
    }

    public static void onNotificationsCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        handleNotificationsCall(activity, call, result);
    }

    /**
     * Returns true only when the app is already exempt from battery optimizations, and false when
     * the power service is missing. Otherwise it shows the system prompt the first time and
     * returns false. For example, a first call on a non-exempt device shows the prompt and returns
     * false. If the user grants the exemption, a later call returns true through the
     * isIgnoringBatteryOptimizations check. If the user declines, every later call returns false
     * without asking again.
     */
    private final boolean requestBatteryExemption() {
        Object rawPm = getSystemService("power");
        PowerManager pm = (PowerManager) (rawPm instanceof PowerManager ? rawPm : null);
        if (pm == null) return false;
        if (pm.isIgnoringBatteryOptimizations(getPackageName())) return true;
        SharedPreferences battPrefs = getSharedPreferences("nuranet_battery", Context.MODE_PRIVATE);
        // The "asked" flag lives in its own preferences file and persists across launches, so a
        // declined prompt is never shown again until the app's data is cleared.
        if (battPrefs.getBoolean("asked", false)) return false;
        battPrefs.edit().putBoolean("asked", true).apply();
        try {
            // System prompt for the battery exemption; asked at most once,
            // the flag is stored before asking.
            startActivity(
                new Intent(
                    "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                    Uri.parse("package:" + getPackageName()))
            );
        } catch (Exception ignored) {
        }
        // False even after the prompt was started, because the user's choice is not known yet.
        return false;
    }

    /**
     * Asks for POST_NOTIFICATIONS and answers Flutter when the user decides. Below
     * Android 13 the permission is granted at install time, so this just reports true.
     */
    private final void requestNotificationPermission(MethodChannel.Result result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            result.success(Boolean.TRUE);
            return;
        }
        if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            result.success(Boolean.TRUE);
            return;
        }
        // Only one request can be open: the first caller keeps its place and gets the user's answer.
        if (pendingPermissionResult != null) {
            result.error("permission_pending", "a permission request is already open", null);
            return;
        }
        // Stored before calling requestPermissions so that onRequestPermissionsResult finds it
        // when the user decides.
        pendingPermissionResult = result;
        requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, PERM_NOTIF);
    }

    /**
     * Writes [bytes] as a file named [name]. On Android 10+ this goes through
     * MediaStore into the public Downloads folder and offers to open the file;
     * below that it goes into the app's own Downloads files directory.
     */
    private final String saveToDownloads(
        byte[] bytes,
        String name,
        String mime
    ) throws IOException {
        // Android 10 and later: the file is inserted as a MediaStore Downloads entry instead of
        // being written through a File path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values =
                new ContentValues();
            // The keys are MediaStore column names: the display name, MIME type and relative
            // folder of the new entry.
            values.put("_display_name", name);
            values.put("mime_type", mime);
            values.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
            Uri uri =
                getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // A null insert becomes an exception, which handleFilesCall reports as "save_failed".
            if (uri == null) {
                throw new IllegalStateException("MediaStore refused the file");
            }
            OutputStream stream = null;
            // On failure the stream is closed with any close error suppressed, the inserted entry is
            // deleted, then the original error is rethrown; on success it is closed after writing.
            try {
                stream = getContentResolver().openOutputStream(uri);
                // A null stream is turned into an exception so that the catch below still runs and
                // removes the inserted entry.
                if (stream == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                stream.write(bytes);
            } catch (Throwable th) {
                AppHelper.closeSuppressed(stream, th);
                // Deleting the entry keeps an empty or partly written item out of Downloads when
                // writing fails.
                getContentResolver().delete(uri, null, null);
                throw th;
            }
            stream.close();

            // Offer to open it. Best-effort: if no viewer can be started, the
            // file is still in Downloads.
            try {
                Intent view =
                    new Intent("android.intent.action.VIEW");
                view.setDataAndType(uri, mime);
                // The read grant lets the chosen viewer app open the content URI. NEW_TASK is
                // added to the intent handed to the chooser.
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(view, name));
            } catch (Exception ignored) {
            }
            // The returned path is built from name and the Downloads folder name, not read back
            // from MediaStore. It is relative, unlike the absolute path returned on older
            // versions.
            return "Download/" + name;
        }

        // Before Android 10 the file goes into the app-specific external Downloads directory. When
        // that is unavailable and null is returned, the app's internal files directory is used
        // instead.
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) dir = getFilesDir();
        // An existing file with the same name is truncated and overwritten by FileOutputStream.
        File file = new File(dir, name);
        FileOutputStream fileOutputStream =
                new FileOutputStream(file);
        try {
            fileOutputStream.write(bytes);
        } catch (Throwable th) {
            AppHelper.closeSuppressed(fileOutputStream, th);
            throw th;
        }
        fileOutputStream.close();
        // Dart receives an absolute filesystem path here, not a Download/-relative one.
        return file.getAbsolutePath();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // All six channels share this messenger. Their names must match the channel names used on
        // the Dart side.
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();

        // Each channel gets its own dispatcher instance holding this activity and a distinct
        // integer.
        new MethodChannel(messenger, "nuranet/biometric").setMethodCallHandler(new MethodCallDispatcher(this, 0));
        new MethodChannel(messenger, "nuranet/files").setMethodCallHandler(new MethodCallDispatcher(this, 1));
        new MethodChannel(messenger, "nuranet/deeplink").setMethodCallHandler(new MethodCallDispatcher(this, 2));
        new MethodChannel(messenger, "nuranet/notifications").setMethodCallHandler(new MethodCallDispatcher(this, 3));
        new MethodChannel(messenger, "nuranet/integrity").setMethodCallHandler(new MethodCallDispatcher(this, 4));
        new MethodChannel(messenger, "nuranet/monitor").setMethodCallHandler(new MethodCallDispatcher(this, 5));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Channels are created on every onCreate from Android 8 on. Both channels are created
        // together and only when the NotificationManager is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                PlatformHelper.touch();
                NotificationChannel alerts = PlatformHelper.createAlertsChannel();
                PlatformHelper.touch();
                NotificationChannel monitor = PlatformHelper.createMonitorChannel();
                manager.createNotificationChannel(alerts);
                manager.createNotificationChannel(monitor);
            }
        }
        Intent intent = getIntent();
        // Records the launching intent's link so that getInitialLink can answer after the Flutter
        // side starts.
        initialLink = intent != null ? intent.getDataString() : null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String link = intent.getDataString();
        // An intent without data leaves the previous link in place instead of clearing it.
        if (link != null) initialLink = link;
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes have already gone to super and are ignored here.
        if (requestCode != PERM_NOTIF) return;

        // An empty grantResults array, which is returned when the request is interrupted, counts
        // as denied.
        boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        MethodChannel.Result result = pendingPermissionResult;
        if (result != null) {
            result.success(granted);
        }
        // Cleared even when it was already null, so the next requestPermission call can open a new
        // request.
        pendingPermissionResult = null;
    }

    private final boolean isBiometricAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;

        // From Android 10 the answer is BiometricManager.canAuthenticate reporting success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricManager manager = getSystemService(BiometricManager.class);
            return manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }

        // Android 9 only: the device must have a secure lock screen and report the fingerprint
        // hardware feature. This does not check whether any fingerprint is enrolled.
        Object rawKeyguard = getSystemService("keyguard");
        KeyguardManager keyguard =
                (KeyguardManager) (rawKeyguard instanceof KeyguardManager ? rawKeyguard : null);
        if (keyguard == null || !keyguard.isDeviceSecure()) return false;
        return getPackageManager().hasSystemFeature("android.hardware.fingerprint");
    }
}
