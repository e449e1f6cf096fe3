package nativeplatform;

import android.hardware.biometrics.BiometricPrompt;

import com.example.nuranet_mobile.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import runtime.BooleanFlag;

/**
 * Biometric prompt callback that replies to the pending method call with
 * {@code false} on error and {@code true} on success.
 */
public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {

  public final BooleanFlag reply;
  public final MethodChannel.Result result;

  public BiometricAuthCallback(BooleanFlag reply, MethodChannel.Result result) {
    super();
    this.reply = reply;
    this.result = result;
  }

  @Override
  public final void onAuthenticationError(int errorCode, CharSequence errString) {
    // Errors include the user cancelling the prompt, and all of them reply false.
    MainActivity.replyOnce(reply, result, false);
  }

  @Override
  public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
    // onAuthenticationFailed is not overridden, so a single unrecognised attempt sends no reply
    // and the prompt stays open.
    MainActivity.replyOnce(reply, result, true);
  }
}
