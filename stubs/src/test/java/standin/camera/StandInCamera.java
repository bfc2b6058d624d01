// Stand-in for the phone's camera (a device that can't be had here): a Robolectric shadow of
// android.hardware.Camera that, while previewing, hands each requested preview frame (NV21, at the
// preview size, 640x480 unless set) showing the image it is pointed at (pointAt(file), or the
// system property standin.camera.image for a run); pointed at nothing it sees a blank grey scene.
package standin.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {
    /** About one frame time of a 10 fps preview. */
    private static final long FRAME_MS = 100;
    private static volatile File scene;

    @RealObject
    private Camera camera;
    private Camera.PreviewCallback continuous;
    private Camera.PreviewCallback oneShot;
    private boolean previewing;
    private boolean framePending;

    /** Points every stand-in camera at this image file (null: at nothing). */
    public static void pointAt(File image) {
        scene = image;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        Camera.Parameters parameters = getParameters();
        if (parameters.getPreviewSize() == null) {
            parameters.setPreviewSize(640, 480);
            setParameters(parameters);
        }
        previewing = true;
        scheduleFrame();
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        previewing = false;
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        continuous = callback;
        scheduleFrame();
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        oneShot = callback;
        scheduleFrame();
    }

    private void scheduleFrame() {
        if (!previewing || framePending || (continuous == null && oneShot == null)) {
            return;
        }
        framePending = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            framePending = false;
            if (previewing && !isReleased()) {
                Camera.Size size = getParameters().getPreviewSize();
                byte[] frame = frame(size.width, size.height);
                // A one-shot callback hears one frame only.
                Camera.PreviewCallback callback = oneShot != null ? oneShot : continuous;
                oneShot = null;
                if (continuous != null) {
                    scheduleFrame();
                }
                if (callback != null) {
                    callback.onPreviewFrame(frame, camera);
                }
            }
        }, FRAME_MS);
    }

    /** The scene scaled into the preview as an NV21 frame: luminance plane, then neutral chroma. */
    static byte[] frame(int width, int height) {
        BufferedImage view = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = view.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, width, height);
        File file = scene != null ? scene : (System.getProperty("standin.camera.image") != null
                ? new File(System.getProperty("standin.camera.image")) : null);
        if (file != null) {
            try {
                BufferedImage image = ImageIO.read(file);
                // Fitted into the frame, centred, as a camera held square to the picture sees it.
                double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
                int w = (int) (image.getWidth() * scale);
                int h = (int) (image.getHeight() * scale);
                g.drawImage(image, (width - w) / 2, (height - h) / 2, w, h, null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        g.dispose();
        byte[] nv21 = new byte[width * height * 3 / 2];
        view.getRaster().getDataElements(0, 0, width, height, nv21);
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }
}
