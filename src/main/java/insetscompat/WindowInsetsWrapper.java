/*
 * Keeps a platform WindowInsets in a final public field. wrap ignores its view argument, so the
 * wrapper holds the insets alone.
 */
package insetscompat;

import android.view.View;
import android.view.WindowInsets;

/** Wraps the platform WindowInsets. */
public final class WindowInsetsWrapper {
    public final WindowInsets insets;

    private WindowInsetsWrapper(WindowInsets insets) {
        this.insets = insets;
    }

    /** The view is not needed to keep the insets, so it may be null. */
    public static WindowInsetsWrapper wrap(WindowInsets insets, View view) {
        return new WindowInsetsWrapper(insets);
    }
}
