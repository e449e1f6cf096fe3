/*
 * Combines static APK scanning helpers with instance behaviour selected by an integer. getApkPaths
 * lists the base APK followed by any split APKs. findLibraryInApk and listSupportedAbis open each
 * of these in turn as a zip and look for lib/<abi>/<name> entries. The first returns the first
 * match with its zip still open, and the second gathers every matching ABI folder name. Instances
 * act as a ViewModel factory and as install diagnostics, and kind chooses the view model type and
 * whether results are logged.
 */
package profileinstaller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.fragment.app.FragmentManagerViewModel;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nativelibs.ApkLibraryEntry;

import profiling.InstallDiagnostics;

import viewmodels.DefaultViewModel;

/**
 * Kind 3 makes the factory build a FragmentManagerViewModel and kind 5 silences both diagnostics;
 * all other kinds get the default view model and logging.
 */
public final class ProfileInstallerHelper implements ViewModelProvider.Factory, InstallDiagnostics {
    /* Selects which behaviour this instance provides; kind 5 ignores diagnostics. */
    public final int kind;

    public ProfileInstallerHelper(int kind) {
        this.kind = kind;
    }

    /**
     * A null argument is ignored and an IOException from close is swallowed, so a failed close
     * never reaches the caller.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /* Searches the APKs for lib/<abi>/<libraryName>; the returned zip file is left open. */
    public static ApkLibraryEntry findLibraryInApk(Context context, String[] abis, String libraryName, NativeLibLoader nativeLibLoader) {
        String[] apkPaths = getApkPaths(context);
        for (String apkPath : apkPaths) {
            ZipFile zipFile = null;
            // Opening is tried up to five times. If every attempt throws, zipFile stays null and
            // that APK is skipped.
            for (int attempt = 0; attempt < 5; attempt++) {
                try {
                    zipFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
                    break;
                } catch (IOException e) {
                }
            }
            if (zipFile != null) {
                // Within each pass the ABIs are checked in the given order, so an earlier ABI
                // wins. With abis {arm64-v8a, armeabi-v7a} and both present, the arm64-v8a entry
                // is returned.
                for (int pass = 0; pass < 5; pass++) {
                    for (String abi : abis) {
                        char separatorChar = File.separatorChar;
                        // File.separatorChar is '/' on Android, which matches zip entry paths such
                        // as lib/arm64-v8a/libflutter.so.
                        String entryName = "lib" + separatorChar + abi + separatorChar + libraryName;
                        nativeLibLoader.log("Looking for %s in APK %s...", entryName, apkPath);
                        ZipEntry entry = zipFile.getEntry(entryName);
                        // On a match the open zip is handed to the caller inside the returned
                        // entry, and the caller then owns closing it.
                        if (entry != null) {
                            ApkLibraryEntry libraryEntry = new ApkLibraryEntry();
                            libraryEntry.zipFile = zipFile;
                            libraryEntry.zipEntry = entry;
                            return libraryEntry;
                        }
                    }
                }
                // With no match the zip is closed and the next APK is tried. A null result means
                // no APK held the library under any of the given ABIs.
                try {
                    zipFile.close();
                } catch (IOException e2) {
                }
            }
        }
        return null;
    }

    private final void clearState() {
    }

    private final void logResult(int resultCode, Serializable additionalData) {
    }

    /* Collects the ABI folder names under lib/ that contain the given library. */
    public static String[] listSupportedAbis(Context context, String libraryName) {
        ZipFile zipFile = null;
        char separatorChar = File.separatorChar;
        // With separator '/' and libraryName libflutter.so, the pattern is
        // lib/([^\/]*)/libflutter.so. So lib/x86_64/libflutter.so yields x86_64, and a deeper path
        // does not match because the group excludes the separator.
        Pattern pattern = Pattern.compile("lib" + separatorChar + "([^\\" + separatorChar + "]*)" + separatorChar + libraryName);
        // The set drops duplicates when the same ABI appears in several APKs, and the order of the
        // returned array is unspecified.
        HashSet<String> abis = new HashSet<>();
        String[] apkPaths = getApkPaths(context);
        for (String apkPath : apkPaths) {
            try {
                zipFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
            } catch (IOException e) {
                // An APK that cannot be opened is skipped after a single attempt.
                zipFile = null;
            }
            if (zipFile != null) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    Matcher matcher = pattern.matcher(entries.nextElement().getName());
                    if (matcher.matches()) {
                        abis.add(matcher.group(1));
                    }
                }
                closeQuietly(zipFile);
            }
        }
        // When nothing matches, the result is an empty array, not null.
        return abis.toArray(new String[abis.size()]);
    }

    /* The base APK followed by any split APKs. */
    public static String[] getApkPaths(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String[] splitSourceDirs = applicationInfo.splitSourceDirs;
        // A null or empty split list yields just the base path. With two splits the array has
        // three paths, base first.
        if (splitSourceDirs != null && splitSourceDirs.length != 0) {
            String[] paths = new String[splitSourceDirs.length + 1];
            paths[0] = applicationInfo.sourceDir;
            System.arraycopy(splitSourceDirs, 0, paths, 1, splitSourceDirs.length);
            return paths;
        }
        return new String[]{applicationInfo.sourceDir};
    }

    @Override
    public ViewModel create(Class cls) {
        switch (kind) {
            case 3:
                return new FragmentManagerViewModel(true);
            default:
                return new DefaultViewModel();
        }
    }

    @Override
    public void onResult(int resultCode, Serializable additionalData) {
        switch (kind) {
            case 5:
                break;
            default: {
                String message;
                switch (resultCode) {
                    case 1:
                        message = "RESULT_INSTALL_SUCCESS";
                        break;
                    case 2:
                        message = "RESULT_ALREADY_INSTALLED";
                        break;
                    case 3:
                        message = "RESULT_UNSUPPORTED_ART_VERSION";
                        break;
                    case 4:
                        message = "RESULT_NOT_WRITABLE";
                        break;
                    case 5:
                        message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                        break;
                    case 6:
                        message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                        break;
                    case 7:
                        message = "RESULT_IO_EXCEPTION";
                        break;
                    case 8:
                        message = "RESULT_PARSE_EXCEPTION";
                        break;
                    case 10:
                        message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                        break;
                    case 11:
                        message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                        break;
                    default:
                        message = "";
                        break;
                }
                // Codes 6, 7 and 8 log at error level with additionalData cast to Throwable, so
                // for them it must be a Throwable or null. Other codes log at debug level, and an
                // unlisted code such as 9 logs an empty message.
                if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
                    Log.d("ProfileInstaller", message);
                    break;
                }
                Log.e("ProfileInstaller", message, (Throwable) additionalData);
                break;
            }
        }
    }

    @Override
    public void onProfileCompressed() {
        // Kind 5 drops this diagnostic as well.
        switch (kind) {
            case 5:
                break;
            default:
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                break;
        }
    }
}
