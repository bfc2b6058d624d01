/*
 * Java side of a native playback stream, whose control, seek, speed, download-limit, channel-mask
 * and backup calls are all native methods. The constructor passes a method id to nativeInit. The
 * overridden add…Listener hooks from NativeBaseObject forward event listeners to native code, and
 * setDispatcher attaches a MediaDispatcher for media output. A caller builds the stream, drives it
 * with start, play, pause or step, and ends it with release; deleteStreamListener detaches
 * listeners separately.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.Stream;

import bridavex.swiftconnection.DeviceType;
import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;
import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

public class PeerStream extends NativeBaseObject {
    public boolean firstFrameGot = false;
    /**
     * Holds one of the StreamConntectStatus values and starts at None (0).
     */
    public int connectStatus = StreamConntectStatus.None;
    /**
     * nativeInit runs right after the base constructor, so the native side is set up with nMethod
     * before any other native call on this object.
     */
    public PeerStream(int nMethod)
    {
       super();
       nativeInit(nMethod);
    }

    // defaults to the DVR method
    public PeerStream()
    {
        this(DeviceType.DVR.getId());
    }

    /**
     * Hands teardown to nativeRelease.
     */
    public void release()
    {
        nativeRelease();
    }

    /**
     * Detaches listeners through native code without releasing the stream itself.
     */
    public void deleteStreamListener(){
        deleteListener();
    }

    public native int getAvailable();
    public native int getActive();
    public native boolean setActive(int nActive);

    public native double getSpeed();
    public native boolean setSpeed(double speed);
    public native boolean getCanSeek();
    public native boolean seek(DateTime startTime);

    public native long getDownloadRate();//得到下载速度
    public native long getDownloadLimit();
    public native boolean setDownloadLimit(long downSpeed);
    public native boolean setChannelMask(int channel, int mask);

    public native boolean start();
    public native boolean pause();
    public native boolean play();
    public native boolean step();
    public native boolean dispose();

    public native long calculateRequiredSpace();
    public native void doBackup(String dest, String type, String op);

    public native void setDispatcher(MediaDispatcher dispatcher);
    protected native void nativeInit(int nMethod);
    @Override
    protected native void nativeRelease();
    protected native void deleteListener();

    @Override
    protected native void addAudioArrivedEventListener(AudioArrivedEventListener audioArrivedEventListener);

    @Override
    protected native void addVideoArrivedEventListener(VideoArrivedEventListener videoArrivedEventListener);

    @Override
    protected native void addErrorOccurredListener(ErrorOccurredListener errorOccurredListener);

    @Override
    protected native void addCompletedListener(CompletedListener completedListener);


    @Override
    protected native void addBackupProgressChangedListener(BackupProgressChangedListener backupProgressChangedListener);


    /**
     * Plain int codes 0 to 3 rather than an enum, so connectStatus accepts any int; keep new codes
     * distinct from these four.
     */
    public class StreamConntectStatus{
        public static final int None = 0;
        public static final int Prepare = 1;
        public static final int Streaming= 2;
        public static final int Error = 3;
    }
}
