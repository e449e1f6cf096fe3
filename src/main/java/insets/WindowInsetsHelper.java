/*
 * Reads the insets of the current window from the window manager's current window metrics and
 * returns them wrapped in a WindowInsetsWrapper, through one shared INSTANCE.
 */
package insets;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import insetscompat.WindowInsetsWrapper;

import runtime.NullChecks;

public final class WindowInsetsHelper {
    public static final WindowInsetsHelper INSTANCE = new WindowInsetsHelper();

    /* The current window's insets. */
    public final WindowInsetsWrapper getWindowInsets(Context context) {
        NullChecks.checkParameterNotNull(context, "context");
        WindowManager systemService = context.getSystemService(WindowManager.class);
        // getCurrentWindowMetrics exists only from Android API level 30, so this path needs such a
        // device.
        WindowMetrics currentWindowMetrics = systemService.getCurrentWindowMetrics();
        WindowInsets windowInsets = currentWindowMetrics.getWindowInsets();
        // The insets go through NullChecks, with a description of the producing expression, before
        // wrapping.
        NullChecks.checkExpressionNotNull(windowInsets, "context.getSystemService\u2026indowMetrics.windowInsets");
        return WindowInsetsWrapper.wrap(windowInsets, null);
    }
}
