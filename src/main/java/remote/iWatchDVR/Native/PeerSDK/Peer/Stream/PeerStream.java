/*
 * Wraps a native stream object so that Java code can drive playback, speed, seeking and backup.
 * Each constructor hands a handler to nativeInit, and nearly every operation is a native method,
 * including the listener hooks that override the base class. The only Java-side state is two
 * public fields, and nothing in this class updates them.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Stream;

import remote.iWatchDVR.Native.LibMedia.MediaDispatcher;
import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

public class PeerStream extends NativeBaseObject
{
    /**
     * Starts false and is never set here, so the code that handles arriving frames must set it.
     */
    public boolean firstFrameGot = false;
    /**
     * Holds one of the StreamConntectStatus values and starts at None, which is 0.
     */
    public int connectStatus = StreamConntectStatus.None;
    // region Enum
    public class StreamConntectStatus
    {
        /**
         * These are plain int constants rather than an enum, so connectStatus can take any int.
         * Only 0 to 3 are defined.
         */
        public static final int None = 0;
        public static final int Prepare = 1;
        public static final int Streaming = 2;
        public static final int Error = 3;
    }
    // endregion

    // region Native method

    protected native void nativeInit(int handler);

    public PeerStream()
    {
        // When no handler is given, 0 is passed in its place.
        nativeInit(0);
    }

    public PeerStream(int handler)
    {
        nativeInit(handler);
    }

    @Override
    protected native void nativeRelease();

    /**
     * Gives callers public access to the protected native cleanup.
     */
    public void release()
    {
        nativeRelease();
    }

    public native void setDispatcher(MediaDispatcher dispatcher);

    public native boolean dispose();

    public native boolean setDownloadLimit(long downLoadLimit);

    public native long getDownloadLimit();

    public native long getDownloadRate();

    public native boolean getCanSeek();

    public native int getActive();

    public native boolean setActive(int active);

    public native int getAvailable();

    public native boolean setChannelMask(int chlMask, int audioChlMask);

    public native boolean start();

    public native boolean play();

    public native boolean pause();

    public native boolean step();

    public native double getSpeed();

    public native boolean setSpeed(double speed);

    public native boolean seek(DateTime time);

    public native void doBackup(String savePath, String dumpPath, String rateUnit);

    public native long calculateRequiredSpace();

    @Override
    protected native void addAudioArrivedEventListener(AudioArrivedEventListener listener);

    @Override
    protected native void addVideoArrivedEventListener(VideoArrivedEventListener listener);

    @Override
    protected native void addErrorOccurredListener(ErrorOccurredListener listener);

    @Override
    protected native void addCompletedListener(CompletedListener listener);

    @Override
    protected native void addBackupProgressChangedListener(BackupProgressChangedListener listener);
    // endregion
}
