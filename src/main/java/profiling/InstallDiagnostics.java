/*
 * A callback with two events: onResult carries a code and optional data, and onProfileCompressed
 * carries nothing.
 */
package profiling;

import java.io.Serializable;

/** Receives the results of a profile install. */
public interface InstallDiagnostics {
    void onResult(int resultCode, Serializable additionalData);

    void onProfileCompressed();
}
