package standin.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import bridavex.swiftconnection.AudioRender;
import bridavex.swiftconnection.GLPanel;
import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;

/**
 * Stand-in for the native media dispatcher (the vendor's native library can't be had here): a
 * Robolectric shadow that hands each frame a stream receives to the GL panel (GLPanel.doRender)
 * and its sound, 8 kHz 16-bit PCM, to the audio render.
 */
@Implements(MediaDispatcher.class)
public class ShadowMediaDispatcher {
    private volatile GLPanel glview;
    private AudioRender audio;
    private volatile boolean released;

    @Implementation
    protected void nativeInit(int channels, int cores, GLPanel glview, AudioRender audio) {
        this.glview = glview;
        this.audio = audio;
    }

    @Implementation
    protected void setGLView(GLPanel glview) {
        this.glview = glview;
    }

    @Implementation
    protected void nativeRelease() {
        released = true;
    }

    static void frame(MediaDispatcher dispatcher, short[] pcm) {
        ShadowMediaDispatcher shadow = Shadow.extract(dispatcher);
        if (shadow.released) {
            return;
        }
        GLPanel view = shadow.glview;
        if (view != null) {
            view.doRender();
        }
        if (pcm.length > 0 && shadow.audio != null) {
            shadow.audio.write(pcm, pcm.length);
        }
    }
}
