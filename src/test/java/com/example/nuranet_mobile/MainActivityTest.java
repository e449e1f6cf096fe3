/*
 * Exercises the activity's method channels under Robolectric. Each test sends a MethodCall through
 * the Flutter engine's binary messenger, as Dart would, and records every answer in a Reply. After
 * each call the main looper is drained. The test then checks the answer list and the Android state
 * the handler touched: notification channels, content resolver rows, started activities and
 * services, and permission requests. The list also shows that each call gets exactly one answer,
 * or none while it waits on the user.
 */
package com.example.nuranet_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

/** The method channels of MainActivity, called as the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Records every answer a method call gets. */
    static final class Reply implements MethodChannel.Result {
        /**
         * Answers in arrival order: a call answered twice shows two entries, and a pending one an
         * empty list.
         */
        final List<Object> answers = new ArrayList<>();

        @Override
        public void success(Object result) {
            answers.add(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Only the code is kept, so tests compare with strings such as "error no_bytes".
            answers.add("error " + errorCode);
        }

        @Override
        public void notImplemented() {
            answers.add("notImplemented");
        }
    }

    private void launch(Intent intent) {
        // setup runs the activity's lifecycle callbacks before any call is sent.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Arguments come as alternating keys and values; for example ("id", 12) gives {id=12}. An odd
     * count throws ArrayIndexOutOfBoundsException on the missing value. The map is never null,
     * only possibly empty.
     */
    private Reply call(String channel, String method, Object... keysAndValues) {
        // The first call launches with no intent, so tests needing a link or another intent launch
        // beforehand.
        if (activity == null) launch(null);
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send(channel, new MethodCall(method, arguments), reply);
        // Runs what the handler posted to the main looper, so an answer given there is recorded
        // before the test reads it. Answers waiting on later events stay pending.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void launchCreatesBothNotificationChannels() {
        launch(null);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // After launch alone, the alert channel is expected to be high importance and the monitor
        // channel low.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel("nuranet_alerts").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                manager.getNotificationChannel("nuranet_monitor").getImportance());
    }

    private ShadowBiometricManager biometrics() {
        // The shadow lets a test set what canAuthenticate reports.
        return Shadow.extract(activity.getSystemService(BiometricManager.class));
    }

    @Test
    public void biometricIsAvailableFollowsTheBiometricManager() {
        launch(null);
        // isAvailable must follow the manager each time it is asked, not a value captured earlier.
        biometrics().setCanAuthenticate(true);
        assertEquals(List.of(true), call("nuranet/biometric", "isAvailable").answers);
        biometrics().setCanAuthenticate(false);
        assertEquals(List.of(false), call("nuranet/biometric", "isAvailable").answers);
    }

    @Test
    public void authenticateAnswersOnceWithTheOutcome() {
        // The title and cancel arguments become the prompt's title and negative button text.
        Reply success = call("nuranet/biometric", "authenticate", "title", "Sign in", "cancel", "No");
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Sign in", prompt.getTitle());
        assertEquals("No", prompt.getNegativeButtonText());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The looper is drained again so any answer posted from the prompt's callback gets
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), success.answers);

        // Even without title or cancel arguments a prompt starts. An authentication error must
        // answer false.
        Reply error = call("nuranet/biometric", "authenticate");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "lockout");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), error.answers);

        Reply cancelled = call("nuranet/biometric", "authenticate");
        // The shadow cannot press the negative button, so its listener and executor are read from
        // the prompt's internal fields.
        Object button = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        Executor executor = ReflectionHelpers.getField(button, "executor");
        executor.execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
        // The success arriving after the cancel must add no answer. The list holds one false, so
        // the first outcome decides.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), cancelled.answers);
    }

    @Test
    public void saveToDownloadsStoresTheBytes() throws Exception {
        // The bytes of a small CSV file, which must be read back through the stored Uri.
        byte[] bytes = "kWh;42".getBytes(StandardCharsets.UTF_8);
        Reply reply = call("nuranet/files", "saveToDownloads", "bytes", bytes, "name", "r.csv", "mime", "text/csv");
        // The answer is the saved file's path relative to the storage root.
        assertEquals(List.of("Download/r.csv"), reply.answers);
        Uri stored = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri();
        // The row goes into the MediaStore Downloads collection.
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, stored);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The activity is expected to start a chooser whose wrapped intent has the new file's Uri
        // as its data.
        Uri file = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        try (InputStream in = activity.getContentResolver().openInputStream(file)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        // Without a bytes argument, the call answers with the no_bytes error code.
        assertEquals(List.of("error no_bytes"), call("nuranet/files", "saveToDownloads", "name", "x").answers);
    }

    @Test
    public void initialLinkIsReplacedOnlyByANewLink() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nuranet://plant/7")));
        assertEquals(List.of("nuranet://plant/7"), call("nuranet/deeplink", "getInitialLink").answers);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nuranet://plant/8")));
        // An intent without data, such as ACTION_MAIN, keeps the last link. Only the VIEW intent
        // before it replaced the link.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(List.of("nuranet://plant/8"), call("nuranet/deeplink", "getInitialLink").answers);
    }

    @Test
    public void showPostsTheNotification() {
        // show answers true, and the id argument becomes the notification id.
        assertEquals(List.of(true), call("nuranet/notifications", "show", "id", 12, "title", "T", "body", "B").answers);
        // Without a title, the notification falls back to the default title checked below.
        call("nuranet/notifications", "show", "id", 13, "body", "untitled");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification(12);
        assertEquals("nuranet_alerts", shown.getChannelId());
        assertEquals("T", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("NuraNet", shadowOf(manager).getNotification(13).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void requestPermissionIsAnsweredWhenTheUserDecides() {
        String[] permissions = {"android.permission.POST_NOTIFICATIONS"};
        // The call must request POST_NOTIFICATIONS and hold its answer until the user decides.
        Reply granted = call("nuranet/notifications", "requestPermission");
        assertEquals(Arrays.asList(permissions),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // A result with another request code is ignored, so the call stays unanswered.
        activity.onRequestPermissionsResult(1, permissions, new int[] {0});
        assertEquals(List.of(), granted.answers);
        activity.onRequestPermissionsResult(8891, permissions, new int[] {0});
        // Only results for code 8891 answer the call. The duplicate result adds no second answer,
        // so the list holds a single true.
        activity.onRequestPermissionsResult(8891, permissions, new int[] {0});
        assertEquals(List.of(true), granted.answers);

        Reply interrupted = call("nuranet/notifications", "requestPermission");
        // An empty result, as when the request is interrupted, answers false.
        activity.onRequestPermissionsResult(8891, new String[0], new int[0]);
        assertEquals(List.of(false), interrupted.answers);
    }

    @Test
    public void headerIsTheSigningCertificateDigest() {
        launch(null);
        // Gives the package one certificate of known bytes so the header has a fixed input.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        // The expected answer is 64 lowercase hex characters, the form integrityHeader produces
        // for a SHA-256 digest.
        assertEquals(List.of("039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81"),
                call("nuranet/integrity", "header").answers);
    }

    @Test
    public void monitorStartAndStopReachTheService() {
        // start must hand its arguments to MonitorService as intent extras of the same names.
        assertEquals(List.of(true), call("nuranet/monitor", "start", "baseUrl", "http://127.0.0.1:1",
                "token", "a", "refreshToken", "r", "ongoing", "On").answers);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1", started.getStringExtra("baseUrl"));
        assertEquals("r", started.getStringExtra("refreshToken"));
        assertEquals("On", started.getStringExtra("ongoing"));
        // Arguments left out, such as deviceId, are absent from the intent.
        assertNull(started.getStringExtra("deviceId"));
        // With no interval argument, 300 seconds is sent.
        assertEquals(300, started.getIntExtra("interval", 0));

        assertEquals(List.of(true), call("nuranet/monitor", "stop").answers);
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals(MonitorService.class.getName(), stop.getComponent().getClassName());
        // stop is sent as a start request carrying the stop action, so the running service handles
        // its own shutdown.
        assertEquals(MonitorService.ACTION_STOP, stop.getAction());
    }

    @Test
    public void batteryExemptionAsksOnce() {
        launch(null);
        PowerManager power = activity.getSystemService(PowerManager.class);
        // Before the exemption the call answers false and opens the system request screen for this
        // package.
        assertEquals(List.of(false), call("nuranet/monitor", "batteryExemption").answers);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", asked.getAction());
        assertEquals("package:" + activity.getPackageName(), asked.getDataString());
        // A second call answers false again but opens nothing, so the screen appears only once.
        assertEquals(List.of(false), call("nuranet/monitor", "batteryExemption").answers);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the power manager reports the exemption, the call answers true.
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertEquals(List.of(true), call("nuranet/monitor", "batteryExemption").answers);
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // Every channel must answer an unknown method with notImplemented, not with an error or
        // silence.
        for (String channel : new String[] {"nuranet/biometric", "nuranet/files", "nuranet/deeplink",
                "nuranet/notifications", "nuranet/integrity", "nuranet/monitor"}) {
            assertEquals(List.of("notImplemented"), call(channel, "nope").answers);
        }
    }
}
