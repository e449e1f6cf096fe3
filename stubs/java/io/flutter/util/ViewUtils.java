// Stand-in for Flutter's view utilities: the visitor type and the view class check.
package io.flutter.util;

import android.view.View;

public final class ViewUtils {
    public interface ViewVisitor {
        boolean run(View view);
    }

    /** True when the view is an instance of one of the classes. */
    public static boolean isViewOfType(Class<?>[] viewTypes, View view) {
        for (Class<?> viewType : viewTypes) {
            if (viewType.isInstance(view)) return true;
        }
        return false;
    }
}
