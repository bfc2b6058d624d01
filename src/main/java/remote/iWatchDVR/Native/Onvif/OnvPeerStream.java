/*
 * Native stream handle. The constructor allocates it and release frees it. Play, pause, channel
 * selection, dispatcher wiring and the listener hooks are all native calls.
 */
package remote.iWatchDVR.Native.Onvif;

import remote.iWatchDVR.Native.LibMedia.MediaDispatcher;
import remote.iWatchDVR.Native.NativeBaseObject;

public class OnvPeerStream extends NativeBaseObject {

	/**
	 * Public flag for callers. It is set false at construction and nothing in this class changes
	 * it afterward.
	 */
	public boolean firstFrameGot;

	/**
	 * The flag is cleared before nativeInit, so it is already false when native setup starts.
	 */
	public OnvPeerStream() { firstFrameGot = false; nativeInit(); }
	public void release() { nativeRelease(); }
	
	public native int getActive();
	public native int getAvailable();
	public native boolean pause();
	public native boolean play();
	public native boolean setActive(int channel);
	public native void setDispatcher(MediaDispatcher dispatcher);
	public native boolean start();
	@Override
	protected native void addAudioArrivedEventListener		(AudioArrivedEventListener listener); 
	@Override
	protected native void addErrorOccurredListener			(ErrorOccurredListener listener); 
	@Override
	protected native void addVideoArrivedEventListener		(VideoArrivedEventListener listener); 
	public native boolean dispose();
	protected native void nativeInit();
	@Override
	protected native void nativeRelease();

}
