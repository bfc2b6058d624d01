package standin.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;

/**
 * Stand-in for the native media dispatcher (the vendor's native library can't be had here): a
 * Robolectric shadow that keeps the GL panel and audio render it is given and the quality asked
 * for, and counts the frames the streams hand it.
 */
@Implements(MediaDispatcher.class)
public class ShadowMediaDispatcher {
    private Object glview;
    private Object audio;
    private int hq;
    private int frames;

    @Implementation
    protected void nativeInit(int channels, int cores, Object glview, Object audio) {
        this.glview = glview;
        this.audio = audio;
    }

    @Implementation
    protected void setHQ(int hq) {
        this.hq = hq;
    }

    @Implementation
    protected void setGLView(Object glview) {
        this.glview = glview;
    }

    static void frame(MediaDispatcher dispatcher) {
        ShadowMediaDispatcher shadow = Shadow.extract(dispatcher);
        shadow.frames++;
    }
}
