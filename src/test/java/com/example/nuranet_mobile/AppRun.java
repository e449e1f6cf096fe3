/*
 * Drives the app from a text script under Robolectric, one command per line. Blank lines and lines
 * starting with # are skipped. After each step the main looper is drained, the service starts the
 * app requested are run, and new notifications are printed, so each command's effects appear right
 * after it. The activity and service controllers carry over between lines, so call, newintent and
 * permission lines need an earlier launch line.
 */
package com.example.nuranet_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * The example: runs the app under Robolectric on the script named by the system property
 * "script", playing the host (Android and the Dart side), and prints each reply and each
 * notification posted.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the notification object last printed for each id, so only new or replaced
     * notifications are printed.
     */
    private final Map<Integer, Notification> shown = new HashMap<>();
    private ActivityController<MainActivity> activity;
    /**
     * Null while no MonitorService instance runs. It is created on the first start request and
     * cleared once the service stops itself.
     */
    private ServiceController<MonitorService> service;
    /**
     * Gives each onStartCommand a fresh, rising start id, as the system would.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Path.of(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // A limit of four parts keeps a JSON argument containing spaces whole as the last
            // word. For example, call ch m {"a": 1} splits into call, ch, m and the JSON.
            String[] words = line.split("\\s+", 4);
            step(words);
            // Draining the main looper runs the replies and callbacks that were posted before
            // services and notifications are checked.
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            printNotifications();
        }
        if (service != null) service.destroy();
    }

    private void step(String[] words) throws Exception {
        switch (words[0]) {
            case "launch":
                Intent launch = new Intent(Intent.ACTION_MAIN);
                // A URI word makes the launch a VIEW intent carrying that link. Without one, the
                // app starts as it would from the launcher.
                if (words.length > 1) launch = new Intent(Intent.ACTION_VIEW, Uri.parse(words[1]));
                activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
                break;
            case "newintent":
                activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
                break;
            case "call":
                String label = words[1] + " " + words[2];
                // The call goes through the engine's binary messenger, as a call from Dart would.
                // With no fourth word, the arguments are null.
                activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger().send(words[1],
                        new MethodCall(words[2], words.length > 3 ? arguments(words[3]) : null), reply(label));
                break;
            case "permission":
                // Answers the most recent permission request. Without an earlier request, request
                // is null and the step fails.
                ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
                boolean grant = words[1].equals("grant");
                // Granting also updates the application's permission state, so later permission
                // checks agree with the result.
                if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                // 0 grants and -1 denies, applied to every requested permission.
                Arrays.fill(results, grant ? 0 : -1);
                activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "biometric":
                if (words[1].equals("success")) {
                    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                } else {
                    // Any word other than success ends the current prompt with an error.
                    ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
                }
                break;
            case "wait":
                // Fractional seconds are allowed: 0.5 sleeps 500 ms of real time, so work on other
                // threads can go on.
                Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                break;
            case "alarm":
                AlarmManager alarms = app.getSystemService(AlarmManager.class);
                // Fires only the earliest scheduled alarm. With none set, the step just reports
                // that.
                if (shadowOf(alarms).peekNextScheduledAlarm() == null) {
                    System.out.println("no alarm is set");
                } else {
                    shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
                }
                break;
            case "broadcast":
                app.sendBroadcast(new Intent(words[1]));
                break;
            default:
                // An unknown command ends the run with an exception instead of skipping the line.
                throw new IllegalArgumentException("unknown script line: " + String.join(" ", words));
        }
    }

    /** A JSON object as the method call's arguments; the string under "bytes" becomes its bytes. */
    private static Map<String, Object> arguments(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        Map<String, Object> arguments = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            // JSON cannot hold a byte[], so only the bytes key is turned into UTF-8 bytes. Other
            // values stay as JSONObject parsed them.
            arguments.put(key, key.equals("bytes") ? ((String) value).getBytes(StandardCharsets.UTF_8) : value);
        }
        return arguments;
    }

    private static MethodChannel.Result reply(String label) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("reply " + label + ": " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("reply " + label + ": error " + errorCode + " (" + errorMessage + ")");
            }

            @Override
            public void notImplemented() {
                System.out.println("reply " + label + ": notImplemented");
            }
        };
    }

    /** Runs what the app started, as Android would: onStartCommand on the running instance. */
    private void runServices() {
        Intent started;
        // Takes every queued start request in order until none is left.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Start requests for other services are consumed and ignored.
            if (!started.getComponent().getClassName().equals(MonitorService.class.getName())) continue;
            System.out.println("host: MonitorService onStartCommand" + (started.getAction() == null ? "" : " " + started.getAction()));
            // The service is built once, and later requests reach the running instance, as on a
            // device.
            if (service == null) service = Robolectric.buildService(MonitorService.class, started).create();
            service.withIntent(started).startCommand(0, ++startId);
            // A service that stopped itself is destroyed and forgotten, so the next request builds
            // a fresh instance.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                System.out.println("host: MonitorService stopped");
            }
        }
    }

    private void printNotifications() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // put returns the notification previously stored under the id. If that is the same
            // object nothing changed, so only new or replaced notifications print.
            if (shown.put(posted.getId(), notification) == notification) continue;
            System.out.println("notification " + posted.getId() + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
