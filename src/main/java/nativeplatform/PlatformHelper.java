package nativeplatform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.ColorSpace;
import android.view.View;

import com.example.nuranet_mobile.MainActivity;

import io.flutter.embedding.android.FlutterView;

import java.time.Duration;

/**
 * Static wrappers around newer platform APIs: notification channels and builders,
 * foreground service start, autofill, color space and duration.
 */
public abstract class PlatformHelper {

  /** No-op. */
  public static void touch() {
  }

  /** {@code NotificationChannel("nuranet_alerts", "Plant alerts", IMPORTANCE_HIGH)}. */
  public static NotificationChannel createAlertsChannel() {
    // Android keeps a channel's settings by id once it is created, so a later change of importance
    // here has no effect on an existing "nuranet_alerts" channel.
    return new NotificationChannel("nuranet_alerts", "Plant alerts", NotificationManager.IMPORTANCE_HIGH);
  }

  /** {@code new Notification.Builder(context, channelId)}. */
  public static Notification.Builder newNotificationBuilder(ContextWrapper context, String channelId) {
    // The channel id should name a channel that has already been registered with
    // NotificationManager.
    return new Notification.Builder(context, channelId);
  }

  /** {@code NotificationChannel("nuranet_monitor", "Plant monitoring", IMPORTANCE_LOW)}. */
  public static NotificationChannel createMonitorChannel() {
    // LOW importance shows the notification without sound, which fits an ongoing monitoring
    // notice.
    return new NotificationChannel("nuranet_monitor", "Plant monitoring", NotificationManager.IMPORTANCE_LOW);
  }

  /** {@code activity.startForegroundService(intent)}. */
  public static void startForegroundServiceFromActivity(MainActivity activity, Intent intent) {
    activity.startForegroundService(intent);
  }

  /** {@code context.startForegroundService(intent)}. */
  public static void startForegroundServiceFromContext(Context context, Intent intent) {
    // The started service must call startForeground within a few seconds or the system stops it.
    context.startForegroundService(intent);
  }

  /** Marks the view as important for autofill. */
  public static void enableAutofill(FlutterView view) {
    view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
  }

  /** {@code ColorSpace.get(ColorSpace.Named.SRGB)}. */
  public static ColorSpace getSrgbColorSpace() {
    return ColorSpace.get(ColorSpace.Named.SRGB);
  }

  /** {@code Duration.ofMinutes(10)}. */
  public static Duration getTenMinuteDuration() {
    // Ten minutes, which is 600 seconds.
    return Duration.ofMinutes(10L);
  }
}
