package nativeplatform;

import android.app.Activity;
import android.content.ContextWrapper;

import com.example.nuranet_mobile.MonitorService;

import lambdas.ValueProducer;

/**
 * Kind 0 returns the monitor service's preferences; any other kind reports
 * the activity as fully drawn.
 */
public final class ServiceOrActivitySupplier implements ValueProducer {

  public final ContextWrapper context;
  public final int kind;

  public ServiceOrActivitySupplier(ContextWrapper context, int kind) {
    this.kind = kind;
    this.context = context;
  }

  @Override
  public final Object produce() {
    // For kind 0 the context must be a MonitorService. For any other kind it must be an Activity.
    switch (kind) {
      case 0:
        return MonitorService.prefsFromService((MonitorService) context);
    }
    ((Activity) context).reportFullyDrawn();
    // For any kind other than 0 the result is always null.
    return null;
  }
}
