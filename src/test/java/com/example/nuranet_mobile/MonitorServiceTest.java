/*
 * Runs MonitorService and BootReceiver against an in-process HTTP server on the loopback
 * interface. The server records every request and answers from volatile fields that tests change
 * between polls. Services are built with Robolectric and handed onStartCommand directly. Because
 * the service works on a worker Handler, each start or poll is followed by posting a marker to
 * that handler and waiting for it, so checks run only after the work. Tests then inspect the
 * recorded requests, the posted notifications, the stored preferences and the alarm the service
 * arms.
 */
package com.example.nuranet_mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** MonitorService and BootReceiver against a plant server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * The service's stored session, read to check saved tokens and that stop clears everything.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("nuranet_monitor", 0);
    /**
     * Written on the server thread and read on the test thread, hence the concurrent list. Each
     * entry holds the method, path, Authorization header and body.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String baseUrl;
    /**
     * Volatile because the server thread reads these while the test thread changes them between
     * polls.
     */
    private volatile String validToken = "access";
    private volatile String monitorJson = "[]";
    private volatile String messagesJson = "{\"messages\":[]}";
    /* The refresh endpoint's 200 answer; null answers 401. */
    private volatile String refreshAnswer;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // A missing Authorization header is recorded as the word null, which the expected
            // strings rely on.
            requests.add(exchange.getRequestMethod() + " " + path + " " + auth + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // Refresh requests get refreshAnswer whatever their header. Any other path needs
            // exactly "Bearer " plus validToken or gets null, meaning a 401. The monitor path gets
            // monitorJson and every other path messagesJson.
            String answer = path.equals("/api/v1/auth/refresh") ? refreshAnswer
                    : !("Bearer " + validToken).equals(auth) ? null
                    : path.equals("/api/v1/mobile/monitor") ? monitorJson : messagesJson;
            // A null answer becomes a 401 with an empty JSON object as body.
            byte[] body = (answer == null ? "{}" : answer).getBytes(UTF_8);
            exchange.sendResponseHeaders(answer == null ? 401 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Intent session(String token) {
        // The base URL ends in a slash, yet the expected request paths show a single slash. The
        // title extras become the notification texts checked below, and 600 is the interval in
        // seconds.
        return new Intent(app, MonitorService.class).putExtra("baseUrl", baseUrl + "/")
                .putExtra("token", token).putExtra("refreshToken", "refresh").putExtra("interval", 600)
                .putExtra("faultTitle", "Fault").putExtra("offlineTitle", "Offline")
                .putExtra("noContactTitle", "Silent").putExtra("recoveredTitle", "Recovered");
    }

    /**
     * Calls onStartCommand directly, then waits for the worker so the first poll is over before
     * the method returns.
     */
    private ServiceController<MonitorService> start(Intent intent) throws InterruptedException {
        ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class, intent).create();
        service.get().onStartCommand(intent, 0, 1);
        awaitWorker(service.get());
        return service;
    }

    private void poll(ServiceController<MonitorService> service) throws InterruptedException {
        // A bare poll intent with start id 2. The service must poll again without any session
        // extras.
        service.get().onStartCommand(new Intent(MonitorService.ACTION_POLL), 0, 2);
        awaitWorker(service.get());
    }

    /** Waits until the worker thread has run everything posted to it so far. */
    private static void awaitWorker(MonitorService service) throws InterruptedException {
        // Read by reflection. Null means no worker was started, as when the service stopped at
        // once, so there is nothing to wait for.
        Handler handler = ReflectionHelpers.getField(service, "handler");
        if (handler == null) return;
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs posts in order, so the marker runs only after everything posted before
        // it.
        handler.post(done::countDown);
        // The 20-second bound makes a stuck worker fail the test instead of blocking it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private Notification shown(String alertKey) {
        // Alert notifications are expected to use the String hashCode of the alert key as their
        // id, one per plant and alert kind.
        return shadowOf(notifications).getNotification(alertKey.hashCode());
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void pollNotifiesEachPlantsWorstAlertOnceAndItsRecovery() throws Exception {
        // 7 of 10 inverters online leaves 3 offline, the count that appears in the text below.
        String offline = "\"inverter_total_count\":10,\"inverter_online_count\":7";
        // The alarm contexts must not reach the notification; the fault text is just the title
        // given at start.
        String fault = "\"inverter_alarms\":[{\"context\":\"ignored\"},{\"context\":\" \"}]";
        // Plant a has a reading timestamp long past, b a fault and offline inverters, c offline
        // inverters only, and d a fault while paused.
        monitorJson = "[{\"id\":\"a\",\"name\":\"Silent\",\"latest\":{\"timestamp_utc\":\"2020-01-01T00:00:00\","
                + fault + "," + offline + "}},"
                + "{\"id\":\"b\",\"name\":\"Faulty\",\"latest\":{" + fault + "," + offline + "}},"
                + "{\"id\":\"c\",\"name\":\"Partial\",\"latest\":{" + offline + "}},"
                + "{\"id\":\"d\",\"name\":\"Paused\",\"status\":\"paused\",\"latest\":{" + fault + "}}]";
        ServiceController<MonitorService> service = start(session("access"));

        // Plant a shows only no-contact though it also has a fault and offline inverters, and b
        // shows the fault over its offline inverters: one notification per plant, for its worst
        // alert.
        assertEquals("Silent", text(shown("NO_CONTACT:a")));
        assertEquals("Fault", text(shown("FAULT:b")));
        // The offline title is followed by offline over total: 10 minus 7 online gives (3/10).
        assertEquals("Offline (3/10)", text(shown("INVERTER_OFFLINE:c")));
        assertEquals("Partial", shown("INVERTER_OFFLINE:c").extras.getString(Notification.EXTRA_TITLE));
        assertNull(shown("FAULT:a"));
        // A paused plant gets no alert.
        assertNull(shown("FAULT:d"));
        // Three alerts plus the service's ongoing notification.
        assertEquals(4, notifications.getActiveNotifications().length); // with the ongoing one

        Notification faulty = shown("FAULT:b");
        Notification silent = shown("NO_CONTACT:a");
        // Plant b loses its fault and offline data, so the next poll finds it healthy.
        monitorJson = monitorJson.replace("\"name\":\"Faulty\",\"latest\":{" + fault + "," + offline + "}",
                "\"name\":\"Faulty\",\"latest\":{}");
        poll(service);
        // An unchanged alert is not posted again, so the same Notification object is still shown.
        assertSame(silent, shown("NO_CONTACT:a"));
        // The recovery replaces b's fault notification under the same id, with the recovered title
        // as its text.
        assertNotSame(faulty, shown("FAULT:b"));
        assertEquals("Recovered", text(shown("FAULT:b")));
        assertEquals("Faulty", shown("FAULT:b").extras.getString(Notification.EXTRA_TITLE));
        Notification recovered = shown("FAULT:b");
        poll(service);
        // Recovery is announced once; a further healthy poll leaves it untouched.
        assertSame(recovered, shown("FAULT:b"));
        service.destroy();
    }

    @Test
    public void refusedTokenIsRefreshedOnceThenRetried() throws Exception {
        // The server now accepts only access-2, so the first request with the expired token gets a
        // 401.
        validToken = "access-2";
        refreshAnswer = "{\"access_token\":\"access-2\",\"refresh_token\":\"refresh-2\"}";
        ServiceController<MonitorService> service = start(session("expired").putExtra("deviceId", "phone"));

        // The 401 leads to one refresh with no Authorization header, sending the refresh token and
        // device id. The monitor request is then retried with the new token, and messages use it
        // as well.
        assertEquals(List.of(
                "GET /api/v1/mobile/monitor Bearer expired ",
                "POST /api/v1/auth/refresh null {\"refresh_token\":\"refresh\",\"device_id\":\"phone\"}",
                "GET /api/v1/mobile/monitor Bearer access-2 ",
                "GET /api/v1/mobile/messages Bearer access-2 "), requests);
        // Both new tokens are stored, so later starts use them.
        assertEquals("access-2", prefs.getString("token", null));
        assertEquals("refresh-2", prefs.getString("refreshToken", null));
        service.destroy();

        requests.clear();
        refreshAnswer = null;
        // No deviceId extra this time, yet the refresh body still carries phone, so the device id
        // is taken from storage.
        service = start(session("expired"));
        // With the refresh refused, the monitor request is not retried and messages still go out
        // with the expired token: one refresh attempt only.
        assertEquals(List.of(
                "GET /api/v1/mobile/monitor Bearer expired ",
                "POST /api/v1/auth/refresh null {\"refresh_token\":\"refresh\",\"device_id\":\"phone\"}",
                "GET /api/v1/mobile/messages Bearer expired "), requests);
        service.destroy();
    }

    @Test
    public void unreadMessagesAreAnnouncedOnceAcrossRestarts() throws Exception {
        // Message 3 is unread, 4 is already read, and the third has no id.
        messagesJson = "{\"messages\":[{\"id\":3,\"title\":\"News\",\"body\":\"Read me\"},"
                + "{\"id\":4,\"title\":\"Old\",\"read\":true},{\"title\":\"No id\"}]}";
        ServiceController<MonitorService> service = start(session("access"));
        // Message notifications use 700000 plus the message id.
        Notification news = shadowOf(notifications).getNotification(700_003);
        assertEquals("Read me", text(news));
        assertNull(shadowOf(notifications).getNotification(700_004));
        // The message without an id gets no notification, and id 0 is checked to confirm it.
        assertNull(shadowOf(notifications).getNotification(700_000));
        service.destroy();

        // Clears every notification, so a repeated announcement after the restart would show.
        notifications.cancelAll();
        // A null intent, as when the system restarts a service, makes the service use the stored
        // session.
        service = start(null);
        // Messages were fetched once per start, yet message 3 is not shown again, so announced ids
        // persist across restarts.
        assertEquals(2, requests.stream().filter(r -> r.startsWith("GET /api/v1/mobile/messages")).count());
        assertNull(shadowOf(notifications).getNotification(700_003));
        service.destroy();
    }

    @Test
    public void sessionIsRestoredUntilStopForgetsIt() throws Exception {
        start(session("access")).destroy();
        requests.clear();

        // With a null intent the first request still carries the stored token.
        ServiceController<MonitorService> restarted = start(null);
        assertEquals("GET /api/v1/mobile/monitor Bearer access ", requests.get(0));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Exactly one alarm is armed for the next poll.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        restarted.get().onStartCommand(new Intent(MonitorService.ACTION_STOP), 0, 3);
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
        // Stop clears every stored preference and cancels the alarm.
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        restarted.destroy();

        requests.clear();
        // With nothing stored, the service stops at once and sends no request.
        ServiceController<MonitorService> empty = start(null);
        assertTrue(shadowOf(empty.get()).isStoppedBySelf());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void eachPollRearmsTheAlarmAtTheInterval() throws Exception {
        // An interval of 0 must arm the alarm 60 seconds out, the minimum.
        ServiceController<MonitorService> service = start(session("access").putExtra("interval", 0));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The exact sum matches because the test clock has not moved since the alarm was armed.
        assertEquals(SystemClock.elapsedRealtime() + 60_000, alarm.getTriggerAtMs());
        service.destroy();

        // A start without extras, as after a boot, keeps the stored interval.
        start(session("access")).destroy();
        // No extras, so the 600 seconds stored by the previous start gives 600000 ms.
        service = start(new Intent(app, MonitorService.class));
        assertEquals(SystemClock.elapsedRealtime() + 600_000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // The alarm's PendingIntent carries the poll action, so firing it runs a poll.
        assertEquals(MonitorService.ACTION_POLL, shadowOf(alarms.peekNextScheduledAlarm().operation)
                .getSavedIntent().getAction());
        service.destroy();
    }

    @Test
    public void bootRestartsOnlyAStoredSession() {
        BootReceiver receiver = new BootReceiver();
        // With no stored session, even a boot broadcast starts nothing.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putString("baseUrl", baseUrl).putString("token", "access").commit();
        // Broadcasts other than boot and package replacement are ignored, even with a session
        // stored.
        receiver.onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertNull(shadowOf(app).getNextStartedService());
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // An app update restarts the service just as a boot does.
        receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
