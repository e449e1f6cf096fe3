/*
 * A plain holder with two mutable public fields, both null until a caller assigns them.
 */
package nativelibs;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A native library found in an APK: the open APK and the library's entry in it. */
public final class ApkLibraryEntry {
    public ZipFile zipFile;
    public ZipEntry zipEntry;
}
