package bridavex.swiftconnection.Native.LibMedia;

import bridavex.swiftconnection.AudioRender;
import bridavex.swiftconnection.GLPanel;
import bridavex.swiftconnection.Native.NativeBaseObject;

/**
 * Java handle to the native media dispatcher: it takes a stream's decoded frames and hands video
 * to the GL panel and sound to the audio render.
 */
public class MediaDispatcher extends NativeBaseObject {
    public MediaDispatcher(int channels, int cores, GLPanel glview, AudioRender audio) {
        nativeInit(channels, cores, glview, audio);
    }

    public void release() {
        nativeRelease();
    }

    public native void setHQ(int hq);
    public native void setGLView(GLPanel glview);
    protected native void nativeInit(int channels, int cores, GLPanel glview, AudioRender audio);
    @Override
    protected native void nativeRelease();
}
