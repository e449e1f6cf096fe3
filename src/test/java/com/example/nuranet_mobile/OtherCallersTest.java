/*
 * Robolectric tests of public helpers: small zip files laid out like APKs drive
 * ProfileInstallerHelper's APK listing, ABI discovery and library lookup, and the other tests
 * check NativeLibLoader's file name and logging, ProfileInstallerHelper's logging and view-model
 * choice by constructor kind, and WindowInsetsHelper's insets.
 */
package com.example.nuranet_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManagerViewModel;

import insets.WindowInsetsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nativelibs.ApkLibraryEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import profileinstaller.NativeLibLoader;
import profileinstaller.ProfileInstallerHelper;

import viewmodels.DefaultViewModel;

/** The public parts that nothing in the app calls yet. */
@RunWith(RobolectricTestRunner.class)
public class OtherCallersTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a zip in the temporary folder with one empty entry per given name, in order, and
     * returns its path; newFile throws if the name was already used in the same test.
     */
    private String apk(String name, String... entries) throws IOException {
        File file = folder.newFile(name);
        // Closing the stream writes the zip's central directory, so the path is returned only once
        // the archive is complete.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.closeEntry();
            }
        }
        return file.getPath();
    }

    @Test
    public void nativeLibraryIsFoundInTheBaseAndSplitApks() throws IOException {
        // The assertions below rely on the helpers reading these paths from this same
        // ApplicationInfo object, edited in place.
        ApplicationInfo info = app.getApplicationInfo();
        info.sourceDir = apk("base.apk", "lib/x86/libflutter.so", "lib/x86_64/libflutter.so", "lib/mips/libapp.so");
        info.splitSourceDirs = new String[] {apk("split.apk", "lib/arm64-v8a/libflutter.so")};
        assertArrayEquals(new String[] {info.sourceDir, info.splitSourceDirs[0]},
                ProfileInstallerHelper.getApkPaths(app));
        // Set.of on both sides ignores order but would throw on a duplicate ABI; mips is left out
        // because only libapp.so sits under it.
        assertEquals(Set.of("x86", "x86_64", "arm64-v8a"),
                Set.of(ProfileInstallerHelper.listSupportedAbis(app, "libflutter.so")));

        NativeLibLoader loader = new NativeLibLoader();
        // The ABI array sets the preference: x86_64 comes first, so its entry wins though an x86
        // copy is in the same APK.
        ApkLibraryEntry found = ProfileInstallerHelper.findLibraryInApk(
                app, new String[] {"x86_64", "x86"}, "libflutter.so", loader);
        assertEquals("lib/x86_64/libflutter.so", found.zipEntry.getName());
        assertEquals(info.sourceDir, found.zipFile.getName());
        // arm64-v8a exists only in the split, so the lookup also searches split APKs.
        found = ProfileInstallerHelper.findLibraryInApk(app, new String[] {"arm64-v8a"}, "libflutter.so", loader);
        assertEquals(info.splitSourceDirs[0], found.zipFile.getName());
        // No given ABI holds libflutter.so, so the result is null rather than an exception.
        assertNull(ProfileInstallerHelper.findLibraryInApk(app, new String[] {"mips"}, "libflutter.so", loader));
    }

    @Test
    public void loaderNamesTheLibraryFileAndLogsOnlyToItsLogger() {
        NativeLibLoader loader = new NativeLibLoader();
        assertEquals(new File(app.getDir("lib", 0), "libflutter.so"), loader.getLibraryFile(app));
        // With no logger set this call must not throw, and the one-entry list below shows it is
        // not replayed later.
        loader.log("lost %d", 1);
        List<String> logged = new ArrayList<>();
        loader.logger = logged::add;
        Locale before = Locale.getDefault();
        // A German default would print 1.5 as 1,5, so the expected text shows numbers are
        // formatted without the default locale; finally restores it for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            loader.log("Looking for %s after %.1f s", "libflutter.so", 1.5);
        } finally {
            Locale.setDefault(before);
        }
        assertEquals(List.of("Looking for libflutter.so after 1.5 s"), logged);
    }

    @Test
    public void diagnosticsAreLoggedUnlessKindFive() {
        IOException failure = new IOException("disk");
        // Five calls but three log lines: the helpers built with 5 log neither the error result
        // nor the diagnostic.
        new ProfileInstallerHelper(1).onResult(1, null);
        new ProfileInstallerHelper(1).onResult(7, failure);
        new ProfileInstallerHelper(1).onProfileCompressed();
        new ProfileInstallerHelper(5).onResult(7, failure);
        new ProfileInstallerHelper(5).onProfileCompressed();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProfileInstaller");
        assertEquals(3, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("RESULT_INSTALL_SUCCESS", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals("RESULT_IO_EXCEPTION", logs.get(1).msg);
        assertSame(failure, logs.get(1).throwable);
        assertEquals("DIAGNOSTIC_PROFILE_IS_COMPRESSED", logs.get(2).msg);
    }

    @Test
    public void factoryCreatesTheViewModelOfItsKind() {
        // The kind given to the constructor, not the class asked for, picks the type: 3 gives
        // FragmentManagerViewModel and 0 gives DefaultViewModel.
        assertTrue(new ProfileInstallerHelper(3).create(DefaultViewModel.class) instanceof FragmentManagerViewModel);
        assertTrue(new ProfileInstallerHelper(0).create(FragmentManagerViewModel.class) instanceof DefaultViewModel);
    }

    @Test
    public void windowInsetsAreTheCurrentWindows() {
        // setup takes the activity through create, start and resume, so it has a window whose
        // metrics can be read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets(),
                WindowInsetsHelper.INSTANCE.getWindowInsets(activity).insets);
    }
}
