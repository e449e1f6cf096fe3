package nativeplatform;

import com.example.nuranet_mobile.MonitorService;

/**
 * Runnable that runs one of two {@link MonitorService} steps, chosen by {@code kind}.
 */
public final class MonitorServiceTask implements Runnable {

  public final MonitorService service;
  public final int kind;

  public MonitorServiceTask(MonitorService service, int kind) {
    this.kind = kind;
    this.service = service;
  }

  @Override
  public final void run() {
    // Kind 0 polls soon. Any other kind schedules the next run.
    switch (kind) {
      case 0:
        MonitorService.runPollSoon(service);
        return;
    }
    MonitorService.runScheduleNext(service);
  }
}
