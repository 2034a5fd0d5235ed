// Stand-in for the device camera. Instead of preview frames it hands on one still frame: the image
// file that the system property "camera.frame" names. With none set (or none readable) it delivers
// nothing, as a camera with nothing in view. A still image needs no focus and no light, so the
// auto-focus and flash settings are taken and left unused.
package de.brileno.smarthome.qrscanner.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

public class CameraSource {

    /** Receives the camera's frames on the main thread. */
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public CameraSource(boolean autoFocus, boolean useFlash) {
    }

    public void start(final FrameListener listener) {
        String path = System.getProperty("camera.frame");
        final Bitmap frame = path == null ? null : BitmapFactory.decodeFile(path);
        if (frame == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFrame(frame);
            }
        });
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
