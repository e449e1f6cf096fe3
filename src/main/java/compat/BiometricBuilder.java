/*
 * Returns the framework BiometricPrompt.Builder for a context. prepare has an empty body, so
 * calling it has no effect.
 */
package compat;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

/** Creates the platform BiometricPrompt builder. */
public final class BiometricBuilder {
    private BiometricBuilder() {
    }

    /** No-op. */
    public static void prepare() {
    }

    /** {@code new BiometricPrompt.Builder(context)}. */
    public static BiometricPrompt.Builder builderFor(Context context) {
        return new BiometricPrompt.Builder(context);
    }
}
