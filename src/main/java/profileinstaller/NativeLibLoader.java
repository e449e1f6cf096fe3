/*
 * Builds the path of the Flutter native library inside the app's private lib directory, and
 * formats log messages for an optional logger. It also holds a set of pending library names and
 * two ProfileInstallerHelper instances, of kinds 1 and 0.
 */
package profileinstaller;

import android.content.Context;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

import logging.LoadLogger;

/**
 * Locates the Flutter native library file and logs loading steps.
 */
public final class NativeLibLoader {
    /* name of the Flutter native library */
    private static final String LIBRARY_NAME = "flutter";

    public LoadLogger logger;
    public final HashSet pendingLibraries;
    public final ProfileInstallerHelper primaryInstaller;
    public final ProfileInstallerHelper secondaryInstaller;

    public NativeLibLoader() {
        this.pendingLibraries = new HashSet();
        this.primaryInstaller = new ProfileInstallerHelper(1);
        this.secondaryInstaller = new ProfileInstallerHelper(0);
    }

    public final File getLibraryFile(Context context) {
        // mapLibraryName adds the platform prefix and suffix, so "flutter" becomes "libflutter.so"
        // on Android.
        String libName = System.mapLibraryName(LIBRARY_NAME);
        return new File(context.getDir("lib", Context.MODE_PRIVATE), libName);
    }

    public final void log(String format, Object... args) {
        // Locale.US keeps number formatting the same whatever the device locale is. The message is
        // formatted even when no logger is set, and is then dropped.
        String message = String.format(Locale.US, format, args);
        if (this.logger != null) {
            this.logger.log(message);
        }
    }
}
