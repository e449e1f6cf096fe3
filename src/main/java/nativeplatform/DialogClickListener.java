package nativeplatform;

import android.content.DialogInterface;

import com.example.nuranet_mobile.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import runtime.BooleanFlag;

/**
 * Dialog button listener that forwards the click to {@link MainActivity}.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final BooleanFlag reply;

  public final MethodChannel.Result result;

  public DialogClickListener(BooleanFlag reply, MethodChannel.Result result) {
    this.reply = reply;
    this.result = result;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The reply flag and pending result go along with the dialog, so the activity can answer the
    // same method call.
    MainActivity.onCancelClicked(reply, result, dialog, which);
  }
}
