package nativeplatform;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowInsets;

import com.example.nuranet_mobile.MonitorService;

/**
 * Static wrappers around newer platform APIs: insets, surfaces, image readers
 * and foreground service start.
 */
public abstract class SurfaceHelper {

  /** Returns Insets with only the given bottom inset. */
  public static Insets createBottomInsets(int bottom) {
    // Insets.of takes left, top, right, bottom, so createBottomInsets(48) gives (0, 0, 0, 48).
    return Insets.of(0, 0, 0, bottom);
  }

  /** {@code new WindowInsets.Builder(insets)}. */
  public static WindowInsets.Builder newWindowInsetsBuilder(WindowInsets insets) {
    return new WindowInsets.Builder(insets);
  }

  /** {@code new SurfaceControl.Transaction()}. */
  public static SurfaceControl.Transaction newSurfaceTransaction() {
    return new SurfaceControl.Transaction();
  }

  /** {@code new SurfaceControl.Builder()}. */
  public static SurfaceControl.Builder newSurfaceControlBuilder() {
    return new SurfaceControl.Builder();
  }

  /** {@code new Surface(control)}. */
  public static Surface createSurface(SurfaceControl control) {
    return new Surface(control);
  }

  /** {@code setFormat(PixelFormat.RGBA_8888)} on a {@code SurfaceControl.Builder}. */
  public static void setBufferFormatRgba(SurfaceControl.Builder builder) {
    // Format and buffer size take effect only when the builder is built.
    builder.setFormat(PixelFormat.RGBA_8888);
  }

  /** {@code setBufferSize(w, h)} on a {@code SurfaceControl.Builder}. */
  public static void setBufferSize(SurfaceControl.Builder builder, int width, int height) {
    builder.setBufferSize(width, height);
  }

  /** {@code setVisibility(control, true)} on a {@code SurfaceControl.Transaction}. */
  public static void showSurface(SurfaceControl.Transaction transaction, SurfaceControl control) {
    // Visibility, layer and other transaction changes take effect only when the transaction is
    // applied.
    transaction.setVisibility(control, true);
  }

  /** {@code setVisibility(control, false)} on a {@code SurfaceControl.Transaction}. */
  public static void hideSurface(SurfaceControl.Transaction transaction, SurfaceControl control) {
    transaction.setVisibility(control, false);
  }

  /** {@code setLayer(control, 1000)} on a {@code SurfaceControl.Transaction}. */
  public static void setLayerOrder(SurfaceControl.Transaction transaction, SurfaceControl control) {
    // A higher layer draws above sibling surfaces with lower layers, so 1000 places this surface
    // over siblings with lower values.
    transaction.setLayer(control, 1000);
  }

  /**
   * {@code startForeground(1001, notification,
   * FOREGROUND_SERVICE_TYPE_SPECIAL_USE)}.
   */
  public static void startForegroundCompat(MonitorService service, Notification notification) {
    // The notification id must not be 0. The special-use type must also be declared for the
    // service in the manifest, or the call fails on newer Android versions.
    service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
  }

  /**
   * {@code ImageReader.newInstance(w, h, RGBA_8888, 3,
   * USAGE_GPU_SAMPLED_IMAGE | USAGE_GPU_COLOR_OUTPUT)}.
   */
  public static ImageReader createRgbaImageReader(int w, int h) {
    // maxImages 3 limits how many images can be acquired at once. The OR-ed usage flags let the
    // buffers be both rendered into and sampled by the GPU.
    return ImageReader.newInstance(
        w, h, PixelFormat.RGBA_8888, 3,
        android.hardware.HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE
            | android.hardware.HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
  }

  /**
   * {@code ImageReader.newInstance(w, h, PRIVATE, 4, USAGE_GPU_SAMPLED_IMAGE)}.
   */
  public static ImageReader createPrivateImageReader(int w, int h) {
    // PRIVATE images cannot be read by the CPU, only passed on to GPU consumers. Up to 4 images
    // can be acquired at once.
    return ImageReader.newInstance(w, h, ImageFormat.PRIVATE, 4,
        android.hardware.HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
  }

  /**
   * {@code ImageReader.newInstance(w, h, PRIVATE, 7, USAGE_GPU_SAMPLED_IMAGE)}.
   */
  public static ImageReader createPrivateHighResImageReader(int w, int h) {
    // Same as createPrivateImageReader, but up to 7 images can be acquired at once.
    return ImageReader.newInstance(w, h, ImageFormat.PRIVATE, 7,
        android.hardware.HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
  }

  /** No-op. */
  public static void noop() {
  }
}
