/*
 * Robolectric shadows, registered in FloatWindowServiceTest's Config, that let the service get a
 * projection and a virtual display without a device. Manager builds a MediaProjection through the
 * empty constructor that Projection puts in place. Projection's createVirtualDisplay then posts a
 * single main-looper task that paints the static screen bitmap, scaled, into the caller's surface.
 */
package top.answer.assistant.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test shadows for the platform's screen capture, a device that Robolectric lacks: a granted
 * projection's virtual display shows {@link #screen}, drawn once into the surface it is given after the display is made.
 */
public final class ScreenCapture {
    /**
     * Set by the tests before a window starts and read only when the posted frame runs, so it must
     * be non-null by then.
     */
    static Bitmap screen;

    @Implements(MediaProjectionManager.class)
    public static class Manager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // Only an OK result with a data intent grants a projection; anything else yields null.
            if (resultCode != android.app.Activity.RESULT_OK || data == null) return null;
            // The real constructor is replaced by Projection's empty one, so the null binder and
            // display manager are never touched.
            return ReflectionHelpers.callConstructor(MediaProjection.class,
                    ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()), ClassParameter.from(IMediaProjection.class, null),
                    ClassParameter.from(DisplayManager.class, null));
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // as on a device, the first frame comes after the display is made
            new Handler(android.os.Looper.getMainLooper()).post(() -> {
                // A hardware canvas needs the native graphics mode the tests configure; each
                // display gets exactly this one frame.
                Canvas canvas = surface.lockHardwareCanvas();
                canvas.drawBitmap(Bitmap.createScaledBitmap(screen, width, height, true), 0, 0, null);
                surface.unlockCanvasAndPost(canvas);
            });
            // A VirtualDisplay over the given surface, with no display or callback behind it.
            return ReflectionHelpers.callConstructor(VirtualDisplay.class,
                    ClassParameter.from(DisplayManagerGlobal.class, null), ClassParameter.from(android.view.Display.class, null),
                    ClassParameter.from(IVirtualDisplayCallback.class, null), ClassParameter.from(Surface.class, surface));
        }

        @Implementation
        protected void stop() {
        }
    }
}
