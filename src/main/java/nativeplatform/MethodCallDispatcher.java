/*
 * Serves two roles depending on what target holds. As a method channel handler it forwards each
 * call and its result to the MainActivity handler picked by the selector integer. As a view
 * visitor it tests a view against an array of classes. The target's type must match the role in
 * use, because each path casts it.
 */
package nativeplatform;

import android.view.View;

import com.example.nuranet_mobile.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.util.ViewUtils;

/**
 * Routes method channel calls to the {@link MainActivity} handler chosen by
 * {@code selector}, or checks a view against an array of view classes.
 */
public final class MethodCallDispatcher implements MethodChannel.MethodCallHandler, ViewUtils.ViewVisitor {

  public final int selector;
  public final Object target;

  public MethodCallDispatcher(Object target, int selector) {
    this.selector = selector;
    this.target = target;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Selectors 0 to 4 map to the biometric, files, deep link, notifications and integrity
    // handlers. Any other value goes to the monitor handler, including negatives, so selector 7
    // reaches onMonitorCall.
    switch (selector) {
      case 0:
        MainActivity.onBiometricCall((MainActivity) target, call, result);
        break;
      case 1:
        MainActivity.onFilesCall((MainActivity) target, call, result);
        break;
      case 2:
        MainActivity.onDeepLinkCall((MainActivity) target, call, result);
        break;
      case 3:
        MainActivity.onNotificationsCall((MainActivity) target, call, result);
        break;
      case 4:
        MainActivity.onIntegrityCall((MainActivity) target, call, result);
        break;
      default:
        MainActivity.onMonitorCall((MainActivity) target, call, result);
    }
  }

  @Override
  public boolean run(View view) {
    // Here target must be a Class array; a MainActivity target would fail the cast with
    // ClassCastException.
    return ViewUtils.isViewOfType((Class[]) target, view);
  }
}
