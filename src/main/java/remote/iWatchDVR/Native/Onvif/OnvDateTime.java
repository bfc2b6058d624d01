/*
 * Date and time value kept in native memory. Each constructor forwards to the matching nativeInit
 * overload, and the getters read fields natively. add returns a new instance instead of changing
 * this one. The native side is freed only when the garbage collector finalizes the object.
 */
package remote.iWatchDVR.Native.Onvif;

import remote.iWatchDVR.Native.NativeObject;

public class OnvDateTime extends NativeObject {

	public static final String TAG = "__DateTime__";
	
	
	public OnvDateTime() { nativeInit(); }
	public OnvDateTime(OnvDateTime datetime) { nativeInit(datetime); }
	private OnvDateTime(long datetime) { nativeInit(datetime); }
	/**
	 * The isSDK argument is not read. true is always passed to nativeInit.
	 */
	private OnvDateTime(long datetime, boolean isSDK) { nativeInit(datetime,true); }
	public OnvDateTime(int year, int month, int day, OnvPeer peer) { nativeInit(year, month, day, peer); }
	public OnvDateTime(int year, int month, int day, int hour,
			int minute, int second, OnvPeer peer) {
		nativeInit(year, month, day, hour, minute, second, peer);
	}
	protected OnvDateTime(OnvDateTime src, int seconds) { nativeInit(src, seconds); }

	/**
	 * Builds the result through the protected copy-with-offset constructor, from this value and
	 * the seconds given.
	 */
	public OnvDateTime add(int seconds) {
		return new OnvDateTime(this, seconds);
	}
	
	/**
	 * super.finalize runs first and nativeRelease after it. When the release happens depends on
	 * garbage collection timing.
	 */
	@Override
	protected void finalize()
		throws Throwable {
		
		super.finalize();
		nativeRelease();
	
	}

	protected native void nativeInit();
	protected native void nativeInit(OnvDateTime src);
	protected native void nativeInit(int year, int month, int day, OnvPeer peer);
	protected native void nativeInit(OnvDateTime src, int seconds);
	private native void nativeInit(long dateTime);
	private native void nativeInit(long dateTime, boolean isSDK);
	protected native void nativeInit(int year, int month, int day, int hour,
			int minute, int second, OnvPeer peer);
	@Override
	protected native void nativeRelease();

	public native int getDay();
	public native long getDST();
	public native int getHour();
	public native int getMinute();
	public native int getMonth();
	public native int getSecond();
	public native long getTZ();
	public native long getTime();
	public native int getWeekday();
	public native int getYear();
	
}
