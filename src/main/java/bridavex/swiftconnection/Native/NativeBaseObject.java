/*
 * Native-backed subclasses such as MediaDispatcher extend this class. Every public set method only
 * forwards to a protected add hook. The hooks are empty here, so a listener given to a subclass
 * that does not override the matching hook is dropped. nativeRelease is abstract, so every
 * subclass must supply the step that frees its native side.
 */
package bridavex.swiftconnection.Native;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoLossChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoMotionChangedEventArgs;

/**
 * Base of the Java handles to native SDK objects. Each public setter hands its listener to a
 * protected hook, which a subclass overrides (as a native method) when it raises that event; the
 * hooks do nothing here.
 */
public abstract class NativeBaseObject {

    /**
     * Video and audio arrival pass only the sender; no frame data goes through these callbacks.
     */
    public interface VideoArrivedEventListener {
        void onVideoArrived(NativeBaseObject sender);
    }

    public interface AudioArrivedEventListener {
        void onAudioArrived(NativeBaseObject sender);
    }

    /**
     * The error args class has no fields, so a listener learns only that an error happened and on
     * which sender.
     */
    public interface ErrorOccurredListener {
        void onErrorOccurred(NativeBaseObject sender, ErrorOccurredEventArgs args);
    }

    public interface VideoLossChangedListener {
        void onVideoLossChanged(NativeBaseObject sender, VideoLossChangedEventArgs args);
    }

    public interface VideoMotionChangedListener {
        void onVideoMotionChanged(NativeBaseObject sender, VideoMotionChangedEventArgs args);
    }

    /**
     * Completion carries no arguments beyond the sender.
     */
    public interface CompletedListener {
        void onCompleted(NativeBaseObject sender);
    }

    public interface BackupProgressChangedListener {
        // progress in percent, 0 to 100
        void onBackupProgressChanged(NativeBaseObject sender, int progress);
    }

    // only named by the Z-Wave hooks; nothing in the app listens for Z-Wave messages
    public interface ZWaveMessageOccurredListener {
    }

    /**
     * Although named set, this only delegates to add; whether a second call replaces or adds a
     * listener depends on the subclass override.
     */
    public void setVideoArrivedEventListener(VideoArrivedEventListener listener) {
        addVideoArrivedEventListener(listener);
    }

    public void setAudioArrivedEventListener(AudioArrivedEventListener listener) {
        addAudioArrivedEventListener(listener);
    }

    public void setErrorOccurredListener(ErrorOccurredListener listener) {
        addErrorOccurredListener(listener);
    }

    public void setVideoLossChangedListener(VideoLossChangedListener listener) {
        addVideoLossChangedListener(listener);
    }

    public void setVideoMotionChangedListener(VideoMotionChangedListener listener) {
        addVideoMotionChangedListener(listener);
    }

    public void setCompletedListener(CompletedListener listener) {
        addCompletedListener(listener);
    }

    public void setBackupProgressChangedListener(BackupProgressChangedListener listener) {
        addBackupProgressChangedListener(listener);
    }

    /**
     * Empty defaults: a subclass that raises the event overrides its hook, usually as a native
     * method.
     */
    protected void addVideoArrivedEventListener(VideoArrivedEventListener listener) {
    }

    protected void addAudioArrivedEventListener(AudioArrivedEventListener listener) {
    }

    protected void addErrorOccurredListener(ErrorOccurredListener listener) {
    }

    protected void addVideoLossChangedListener(VideoLossChangedListener listener) {
    }

    protected void addVideoMotionChangedListener(VideoMotionChangedListener listener) {
    }

    protected void addCompletedListener(CompletedListener listener) {
    }

    protected void addBackupProgressChangedListener(BackupProgressChangedListener listener) {
    }

    /**
     * The Z-Wave hooks are protected and have no public setter, so only subclasses can reach them.
     */
    protected void addZWaveMessageOccurredListener(ZWaveMessageOccurredListener listener) {
    }

    protected void removeZWaveMessageOccurredListener(ZWaveMessageOccurredListener listener) {
    }

    /**
     * MediaDispatcher implements this natively and calls it from its public release().
     */
    protected abstract void nativeRelease();
}
