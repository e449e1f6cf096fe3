/*
 * Runs a foreground Android service that polls a plant-monitoring HTTP API on a timer and turns
 * what it finds into notifications. onStartCommand merges stored settings with the intent's
 * extras, saves them, posts the ongoing notification and starts a HandlerThread. pollSoon runs
 * each cycle on that thread under a wake lock, then scheduleNext arms both a wakeup alarm and an
 * in-process fallback; each of these leads back to a poll. Each poll fetches plant state,
 * refreshing the access token once on a 401, and then inbox messages. Credentials, texts, the
 * interval, announced alert keys and message ids all live in one SharedPreferences file, so a
 * restarted service carries on where it stopped.
 */
package com.example.nuranet_mobile

import common.AppHelper
import nativeplatform.InverterStatus
import nativeplatform.PlatformHelper
import nativeplatform.SurfaceHelper
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class MonitorService : Service() {
    /**
     * The handler is bound to this thread's looper, so every poll and fallback callback runs here
     * and never on the main thread.
     */
    private var worker: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Written on the main thread and read on the worker, so it is volatile; once it is false, a
     * poll that finishes does not re-arm.
     */
    @Volatile private var running = false
    /**
     * Trailing slashes are trimmed when set from an extra, so appending "/api/..." never yields a
     * double slash.
     */
    private var baseUrl = ""
    private var token = ""      // current access token
    private var refreshToken = ""
    private var deviceId = ""
    private var faultTitle = "Fault detected"
    private var offlineTitle = "Inverter offline"
    private var noContactTitle = "No contact with the plant"
    private var recoveredTitle = "Back to normal"
    private var ongoingText = "Monitoring active"
    /**
     * Kept in milliseconds here, but extras and preferences hold it in seconds; the default is 300
     * s.
     */
    private var intervalMs = 300_000L
    // Alerts already announced, so each notifies once when it starts and once
    // when it clears — not on every poll.
    private val seenAlerts = HashSet<String>()

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Explicit stop: clear the persisted credentials so a restart cannot
        // resurrect the session, then tear down - including the
        // system-scheduled alarm.
        if (intent?.action == ACTION_STOP) {
            forget()
            stopMonitoring()
            return START_NOT_STICKY
        }
        // Started by the system alarm while already running: poll at once.
        if (intent?.action == ACTION_POLL && running) {
            pollSoon()
            return START_STICKY
        }
        // Otherwise recover credentials from disk — the service may have been
        // restarted without them (a null intent lands here).
        restore()
        // An extra replaces the restored value only when it is present, so a partial intent keeps
        // every other stored setting.
        intent?.let {
            baseUrl = it.getStringExtra("baseUrl")?.trimEnd('/') ?: baseUrl
            token = it.getStringExtra("token") ?: token
            refreshToken = it.getStringExtra("refreshToken") ?: refreshToken
            deviceId = it.getStringExtra("deviceId") ?: deviceId
            faultTitle = it.getStringExtra("faultTitle") ?: faultTitle
            offlineTitle = it.getStringExtra("offlineTitle") ?: offlineTitle
            noContactTitle = it.getStringExtra("noContactTitle") ?: noContactTitle
            recoveredTitle = it.getStringExtra("recoveredTitle") ?: recoveredTitle
            ongoingText = it.getStringExtra("ongoing") ?: ongoingText
            // The extra is in seconds; without it (a restart after boot) the restored one stays.
            intervalMs = AppHelper.normalizeInterval(
                it.getIntExtra("interval", (intervalMs / 1000L).toInt())
            ) * 1000L
            // The merged result is saved so a later null-intent restart recovers the same session.
            remember()
        }
        if (baseUrl.isEmpty() || token.isEmpty()) {
            // No credentials could be recovered: a foreground service with
            // nothing to do must not linger.
            Log.w(TAG, "no credentials after restore; stopping")
            stopMonitoring()
            return START_NOT_STICKY
        }

        // On API 26 and up, channels must exist before a notification can be posted to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            if (manager != null) {
                manager.createNotificationChannel(
                    PlatformHelper.createAlertsChannel()
                )
                manager.createNotificationChannel(
                    PlatformHelper.createMonitorChannel()
                )
            }
        }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PlatformHelper.newNotificationBuilder(this, "nuranet_monitor")
        } else {
            Notification.Builder(this)
        }
        val notification: Notification = builder
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("NuraNet")
            .setContentText(ongoingText)
            .setOngoing(true)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            SurfaceHelper.startForegroundCompat(
                this,
                notification,
            )
        } else {
            // 1001 is the id of the ongoing notification.
            startForeground(1001, notification)
        }
        // A no-op when already running, so repeated start commands only refresh settings and the
        // notification without adding another worker thread.
        startMonitoring()
        return START_STICKY
    }

    /**
     * The running flag makes this idempotent: one HandlerThread per service lifetime until
     * stopMonitoring clears it.
     */
    private fun startMonitoring() {
        if (running) return
        running = true
        val thread = HandlerThread("NuraNetMonitor").apply { start() }
        worker = thread
        handler = Handler(thread.looper)
        pollSoon()
    }

    // One poll cycle, holding a partial wake lock for its whole duration so
    // the CPU cannot sleep between the fetch and the re-arm.
    private fun pollSoon() {
        // After stopMonitoring the handler is null, so the request is silently dropped.
        val worker = handler ?: return
        worker.post {
            val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
            val wakeLock = powerManager?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "NuraNet:monitor",
            )
            try {
                // The 90 s timeout releases the lock by itself even if the finally block is never
                // reached.
                wakeLock?.acquire(90_000)
                poll()
            } catch (e: Exception) {
                Log.w(TAG, "poll failed: ${e.message}")
            } finally {
                try {
                    if (wakeLock?.isHeld == true) {
                        wakeLock.release()
                    }
                } catch (e: Exception) {
                }
                // This sits in finally, so a failed poll still re-arms; a stop that lands during
                // the poll ends the chain here.
                if (running) scheduleNext()
            }
        }
    }

    /**
     * The same request code 1 and action build a matching PendingIntent on every call, so the new
     * alarm replaces the previous one instead of stacking another.
     */
    private fun scheduleNext() {
        val manager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        val pending = PendingIntent.getService(
            this,
            1,
            Intent(this, MonitorService::class.java).setAction(ACTION_POLL),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // elapsedRealtime keeps counting in deep sleep, so with 300 s the alarm is due 300 s of
        // wall time from now.
        val triggerAt = SystemClock.elapsedRealtime() + intervalMs
        try {
            // setAndAllowWhileIdle may be batched with other alarms, but it
            // also runs during Doze.
            manager?.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                pending,
            )
        } catch (e: Exception) {
            Log.w(TAG, "alarm refused: ${e.message}")
        }
        // In-process fallback so an app kept alive still polls promptly.
        handler?.removeCallbacksAndMessages(FALLBACK_TOKEN)
        // uptimeMillis stops during deep sleep, so this only fires if the process stays awake;
        // with 300 s it is due after 360 s of awake time, which leaves the alarm a 60 s head
        // start.
        handler?.postAtTime(
            { if (running) pollSoon() },
            FALLBACK_TOKEN,
            SystemClock.uptimeMillis() + intervalMs + 60_000L,
        )
    }

    private fun stopMonitoring() {
        running = false
        // Without this the system alarm outlives the service and keeps
        // polling.
        cancelAlarm()
        // A null token removes every pending callback, the fallback included.
        handler?.removeCallbacksAndMessages(null)
        worker?.quitSafely()
        worker = null
        handler = null
        // true removes the ongoing notification as well.
        stopForeground(true)
        stopSelf()
    }

    /**
     * FLAG_NO_CREATE returns the PendingIntent scheduleNext created, or null when none exists, in
     * which case there is nothing to cancel.
     */
    private fun cancelAlarm() {
        val manager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        val pending = PendingIntent.getService(
            this,
            1,
            Intent(this, MonitorService::class.java).setAction(ACTION_POLL),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
        ) ?: return
        manager?.cancel(pending)
    }

    private fun poll() {
        // Without both values no request can be made, so the cycle does nothing.
        if (baseUrl.isEmpty()) return
        if (token.isEmpty()) return
        // A 401 means the access token expired: try the refresh token once,
        // then retry.
        if (fetchAndEvaluate() == 401 && refreshAccessToken()) {
            fetchAndEvaluate()
        }
        fetchMessages()
    }

    /**
     * Returns the HTTP status, or -1 when the request, JSON parsing or evaluate throws; only a 200
     * body is evaluated.
     */
    private fun fetchAndEvaluate(): Int {
        val connection = (
            URL(baseUrl + "/api/v1/mobile/monitor")
                .openConnection() as HttpURLConnection
            ).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-App-Integrity", AppHelper.integrityHeader(this@MonitorService))
        }
        return try {
            val code = connection.responseCode
            if (code == 200) {
                val body = connection.inputStream.bufferedReader().use {
                    it.readText()
                }
                // A start command on the main thread replaces seenAlerts in restore().
                synchronized(seenAlerts) { evaluate(JSONArray(body)) }
            }
            code
        } catch (e: Exception) {
            Log.w(TAG, "fetch failed: ${e.message}")
            -1
        } finally {
            connection.disconnect()
        }
    }

    /// In-app inbox messages. Each id is announced once — the announced set
    /// is kept on disk so a service restart cannot replay old messages.
    private fun fetchMessages() {
        val connection = (
            URL(baseUrl + "/api/v1/mobile/messages")
                .openConnection() as HttpURLConnection
            ).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-App-Integrity", AppHelper.integrityHeader(this@MonitorService))
        }
        try {
            if (connection.responseCode != 200) return
            val body = connection.inputStream.bufferedReader().use {
                it.readText()
            }
            // The body must be an object holding a "messages" array; anything else yields no
            // notifications.
            val messages = JSONObject(body).optJSONArray("messages") ?: return
            val announced = getPrefs().getStringSet(KEY_ANNOUNCED, emptySet())
                ?.toMutableSet() ?: mutableSetOf()
            var changed = false
            for (i in 0 until messages.length()) {
                val message = messages.getJSONObject(i)
                // A missing id reads as 0 and is skipped, as are read messages; id 12 gets
                // notification id 700012 and is stored as the string "12".
                val id = message.optInt("id", 0)
                val read = message.optBoolean("read", false)
                if (id > 0 && !read && !announced.contains(id.toString())) {
                    AppHelper.showNotification(
                        this,
                        MESSAGE_ID_BASE + id,
                        message.optString("title", "NuraNet"),
                        message.optString("body", ""),
                    )
                    announced.add(id.toString())
                    changed = true
                }
            }
            if (changed) {
                // Written only when something new was announced, which avoids a disk write on
                // every poll.
                getPrefs().edit().putStringSet(KEY_ANNOUNCED, announced).apply()
            }
        } catch (e: Exception) {
            Log.w(TAG, "messages failed: ${e.message}")
        } finally {
            connection.disconnect()
        }
    }

    /// Swap the expired access token for a new one (POST /api/v1/auth/refresh).
    /// Returns false when the refresh does not succeed.
    private fun refreshAccessToken(): Boolean {
        // Without a refresh token nothing can be swapped, so the caller skips the retry.
        if (refreshToken.isEmpty()) return false
        val connection = (
            URL(baseUrl + "/api/v1/auth/refresh")
                .openConnection() as HttpURLConnection
            ).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 20_000
            // Needed to send a request body; this call carries no Authorization header and relies
            // on the refresh token in the body.
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-App-Integrity", AppHelper.integrityHeader(this@MonitorService))
        }
        return try {
            // The body reads {"refresh_token": ..., "device_id": ...}, and device_id is left out
            // when empty.
            val payload = JSONObject().put("refresh_token", refreshToken)
            if (deviceId.isNotEmpty()) {
                payload.put("device_id", deviceId)
            }
            connection.outputStream.writer().use {
                it.write(payload.toString())
            }
            // On any non-200 response the old tokens stay untouched.
            if (connection.responseCode != 200) return false
            val body = connection.inputStream.bufferedReader().use {
                it.readText()
            }
            val json = JSONObject(body)
            val newToken = json.optString("access_token")
            if (newToken.isEmpty()) return false
            token = newToken
            val newRefresh = json.optString("refresh_token")
            // The refresh token is replaced only when the server returns a new one, so a response
            // without it keeps the old one.
            if (newRefresh.isNotEmpty()) refreshToken = newRefresh
            // Persisted at once so that a restart uses the new tokens and not the expired ones.
            remember()
            true
        } catch (e: Exception) {
            Log.w(TAG, "token refresh failed: ${e.message}")
            false
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Added to each site's sync interval before a plant counts as silent.
     */
    private val silenceGraceMinutes = 3

    // What is worst right now for this plant (null = everything normal).
    // No-contact (older than the site's sync interval + grace) outranks an
    // active fault, which outranks an offline inverter (only counted while
    // production is expected).
    private fun worstAlert(plant: JSONObject, status: String): InverterStatus? {
        // An empty status counts as active; any other status that is not "active" (ignoring case)
        // suppresses every alert for the plant.
        if (status.isNotEmpty() && !status.equals("active", ignoreCase = true)) {
            return null
        }
        val latest = plant.optJSONObject("latest") ?: return null
        // With 15 and the 3-minute grace, NO_CONTACT starts at 19 minutes of silence, because
        // toMinutes truncates 18 min 59 s to 18. A missing or unparsable timestamp skips this
        // check.
        val syncMinutes = latest.optInt("sync_interval_minutes", 15).coerceAtLeast(1)
        val silentFor = silentForMinutes(latest.optString("timestamp_utc", ""))
        if (silentFor != null && silentFor > syncMinutes + silenceGraceMinutes) {
            return InverterStatus.NO_CONTACT
        }
        val alarms = latest.optJSONArray("inverter_alarms")
        if (alarms != null) {
            for (i in 0 until alarms.length()) {
                // A non-object entry or one with a blank context counts as a fault; entries with a
                // non-blank context are passed over.
                val alarm = alarms.optJSONObject(i) ?: return InverterStatus.FAULT
                if (alarm.optString("context", "").isBlank()) {
                    return InverterStatus.FAULT
                }
            }
        }
        // With total 4 and online 3 this gives 1; a negative difference is clamped to 0.
        val offline = (latest.optInt("inverter_total_count", 0) -
            latest.optInt("inverter_online_count", 0)).coerceAtLeast(0)
        val productionExpected = latest.optBoolean("production_expected", true)
        if (offline > 0 && productionExpected) {
            return InverterStatus.INVERTER_OFFLINE
        }
        return null
    }

    /**
     * Runs under the seenAlerts lock. Keys look like "FAULT:42", so a plant that moves from FAULT
     * to NO_CONTACT gets a recovery notice for the old key and a fresh alert for the new one.
     */
    private fun evaluate(plants: JSONArray) {
        val current = HashSet<String>()
        for (i in 0 until plants.length()) {
            val plant = plants.optJSONObject(i) ?: continue
            val id = plant.optString("id")
            val name = plant.optString("name", "Plant")
            val worst = worstAlert(plant, plant.optString("status", "active")) ?: continue
            val latest = plant.optJSONObject("latest")
            val key = worst.name + ":" + id
            current.add(key)
            // add returns false when the key was already present, so a persisting alert is
            // announced only once.
            if (!seenAlerts.add(key)) continue // already announced this alert
            val total = latest?.optInt("inverter_total_count", 0) ?: 0
            val offline = total -
                (latest?.optInt("inverter_online_count", 0) ?: 0)
            val text = when (worst) {
                InverterStatus.NO_CONTACT -> noContactTitle
                InverterStatus.FAULT -> faultTitle
                // For example, "Inverter offline (1/4)".
                InverterStatus.INVERTER_OFFLINE -> "$offlineTitle (${offline.coerceAtLeast(0)}/$total)"
            }
            AppHelper.showNotification(this, key.hashCode(), name, text)
        }
        // Alerts that cleared since the last poll: one recovery notice each.
        for (gone in seenAlerts.toList()) {
            if (gone in current) continue
            seenAlerts.remove(gone)
            // Enum names cannot contain ':', so everything after the first colon is the plant id.
            val plantId = gone.substringAfter(':')
            var plantName = "Plant"
            // A plant missing from this response keeps the name "Plant".
            for (i in 0 until plants.length()) {
                val plant = plants.optJSONObject(i) ?: continue
                if (plant.optString("id") == plantId) {
                    plantName = plant.optString("name", "Plant")
                    break
                }
            }
            // The same key string gives the same hashCode, so the recovery notice reuses the
            // alert's notification id.
            AppHelper.showNotification(this, gone.hashCode(), plantName, recoveredTitle)
        }
        // Saved after every evaluation so a restarted service neither re-announces nor loses
        // alerts.
        rememberSeen()
    }

    /**
     * Clears the whole file, including the seen alerts and the announced message ids; the fields
     * in memory are left as they are.
     */
    private fun forget() {
        getPrefs().edit().clear().apply()
    }

    /**
     * Created on first use, from whichever thread reaches it first.
     */
    private val preferences: SharedPreferences by lazy {
        getSharedPreferences(PREFS, MODE_PRIVATE)
    }

    private fun getPrefs(): SharedPreferences = preferences

    /**
     * Stores the interval in seconds; the seen alerts and the announced ids are written
     * separately.
     */
    private fun remember() {
        getPrefs().edit()
            .putString("baseUrl", baseUrl)
            .putString("token", token)
            .putString("refreshToken", refreshToken)
            .putString("deviceId", deviceId)
            .putString("faultTitle", faultTitle)
            .putString("offlineTitle", offlineTitle)
            .putString("noContactTitle", noContactTitle)
            .putString("recoveredTitle", recoveredTitle)
            .putString("ongoing", ongoingText)
            .putInt("interval", (intervalMs / 1000L).toInt())
            .apply()
    }

    /**
     * Stores a snapshot copy and not the live set, which keeps changing on the worker thread.
     */
    private fun rememberSeen() {
        getPrefs().edit()
            .putStringSet(KEY_SEEN, HashSet(seenAlerts))
            .apply()
    }

    /**
     * Each stored value falls back to the current field, so keys that are absent leave the
     * defaults in place.
     */
    private fun restore() {
        val prefs = getPrefs()
        baseUrl = prefs.getString("baseUrl", baseUrl) ?: baseUrl
        token = prefs.getString("token", token) ?: token
        refreshToken = prefs.getString("refreshToken", refreshToken) ?: refreshToken
        deviceId = prefs.getString("deviceId", deviceId) ?: deviceId
        faultTitle = prefs.getString("faultTitle", faultTitle) ?: faultTitle
        offlineTitle = prefs.getString("offlineTitle", offlineTitle) ?: offlineTitle
        noContactTitle = prefs.getString("noContactTitle", noContactTitle) ?: noContactTitle
        recoveredTitle = prefs.getString("recoveredTitle", recoveredTitle) ?: recoveredTitle
        ongoingText = prefs.getString("ongoing", ongoingText) ?: ongoingText
        intervalMs = AppHelper.normalizeInterval(
            prefs.getInt("interval", (intervalMs / 1000L).toInt())
        ) * 1000L
        // Locked because the worker thread may be inside evaluate while a start command runs this.
        synchronized(seenAlerts) {
            seenAlerts.clear()
            seenAlerts.addAll(
                prefs.getStringSet(KEY_SEEN, emptySet()) ?: emptySet()
            )
        }
    }

    /**
     * Appends "Z" when the string has neither "Z" nor "+", so it parses as UTC. Returns whole
     * minutes, negative for a future time, or null for an empty or unparsable string.
     */
    private fun silentForMinutes(iso: String): Long? {
        if (iso.isEmpty()) return null
        return try {
            val normalized = if (
                iso.endsWith("Z") || iso.indexOf("+") >= 0
            ) iso else "${iso}Z"
            Duration.between(
                Instant.parse(normalized),
                Instant.now(),
            ).toMinutes()
        } catch (e: Exception) {
            null
        }
    }

    override fun onDestroy() {
        // Clearing the flag first keeps an in-flight poll from re-arming once it finishes.
        running = false
        handler?.removeCallbacksAndMessages(null)
        worker?.quitSafely()
        super.onDestroy()
    }

    companion object {
        /**
         * The action of the alarm's intent; onStartCommand turns it into an immediate poll while
         * running.
         */
        const val ACTION_POLL = "com.example.nuranet_mobile.POLL_MONITOR"
        const val ACTION_STOP = "com.example.nuranet_mobile.STOP_MONITOR"
        private const val TAG = "NuraNetMonitor"
        private const val PREFS = "nuranet_monitor"
        private const val KEY_SEEN = "seen_alerts"
        private const val KEY_ANNOUNCED = "announced_messages"
        // Inbox-message notifications share the id space with plant
        // notifications by being offset far outside it.
        private const val MESSAGE_ID_BASE = 700_000
        // Token for the fallback post, so scheduleNext can replace a pending
        // fallback before posting a new one.
        private val FALLBACK_TOKEN = Any()

        // Entry points for MonitorServiceTask and ServiceOrActivitySupplier.
        @JvmStatic fun runPollSoon(service: MonitorService) = service.pollSoon()

        /**
         * Arms both the system alarm and the in-process fallback for the next cycle.
         */
        @JvmStatic fun runScheduleNext(service: MonitorService) = service.scheduleNext()

        /**
         * Exposes the same lazily created preferences instance that the service uses.
         */
        @JvmStatic fun prefsFromService(service: MonitorService) = service.getPrefs()
    }
}
