/*
 * Java face of a native peer connection to a recording device. Each constructor hands a method id
 * to nativeInit, and release frees the native side through nativeRelease. Almost every operation
 * is a native call. The one Java method with logic, connect, chooses between the DVR and Onvif
 * native connects by looking at the video format string. The public connectStatus and save_peer_*
 * fields hold state for callers, and this class itself never reads or writes them after their
 * initial values.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer;

import bridavex.swiftconnection.DeviceType;
import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerPTZ;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerRelay;
import bridavex.swiftconnection.Native.PeerSDK.Peer.LogList.PeerLog;
import bridavex.swiftconnection.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

public class Peer extends NativeBaseObject {
	
	public static final String TAG = "__Peer__";
	/**
	 * Starts at None. Its values come from the ConnectStatus constants, which run from 10 to 13.
	 */
	public int connectStatus = Peer.ConnectStatus.None;
	/**
	 * Saved connection parameters. connect does not fill them, so whoever uses them must set them.
	 */
	public String save_peer_host;
	public int save_peer_port;
	public String save_peer_user;
	public String save_peer_pass;
	
	/**
	 * Non-static inner class used only as a holder of int constants. Because the values start at
	 * 10, a status of 0 is never one of them.
	 */
	public	class ConnectStatus {
		public	static	final	int	None		=	10;
		public	static	final	int	Connecting	=	11;
		public	static	final	int	Connected	=	12;
		public	static	final	int	Disconnected=	13;
	}

	/**
	 * The default is the DVR method, passed as its DeviceType id. The int constructor expects the
	 * same id encoding.
	 */
	public Peer() { nativeInit(DeviceType.DVR.getId()); }
	
	public Peer(int nMethod) { 
		nativeInit(nMethod); 
		}

	public void release() { 
		nativeRelease(); 
		}

	/**
	 * Only an exact, case-sensitive match of "Maya_Mobile" goes to connectDVR. Any other string,
	 * including "maya_mobile" or an empty string, goes to connectOnvif, and a null video_format
	 * throws NullPointerException. bSecondTry is passed on as the native bstart argument.
	 */
	public boolean connect(String host, int port, String user, String pass, String video_format, boolean bSecondTry) {

		if (video_format.equals("Maya_Mobile")) {
			/* if protocol is DVR */
			return connectDVR(host, port, user, pass, video_format, bSecondTry);
		} else {
			/* if protocol is Onvif */
			return connectOnvif(host, port, user, pass, video_format, bSecondTry);
		}
	}
	/**
	 * Static and tied to no instance, so they act on process-wide native state rather than on one
	 * peer.
	 */
	public static native void cleanup();
	public static native void startup();
	public native void ADPCMEncoderInit(int channels, int sampleRate, int bitRate);
	/**
	 * insize and outsize are passed separately, so the native encoder is told the usable lengths
	 * of indata and outdata rather than reading the array lengths.
	 */
	public native void ADPCMEncoderProcess(short[] indata, int insize, byte[] outdata, int outsize);
	public native void ack();
	/**
	 * The listener add and remove hooks override the base class and are carried out natively.
	 */
	@Override
	protected native void addErrorOccurredListener		 	(ErrorOccurredListener listener);
	@Override
	protected native void addVideoLossChangedListener	 	(VideoLossChangedListener listener);
	@Override
	protected native void addVideoMotionChangedListener	 	(VideoMotionChangedListener listener);
	@Override
	protected native void addZWaveMessageOccurredListener 	(ZWaveMessageOccurredListener listener);
    /**
     * Public, so callers can reach either protocol directly and skip the format check in connect.
     */
    public native boolean  connectDVR(String host, int port, String user, String pass, String video_format,boolean bstart);
    public native boolean  connectOnvif(String host, int port, String user, String pass, String video_format,boolean bstart);
	public native void createRecordList(PeerRecordList records);
	public native boolean createLiveStream(PeerStream stream);
	/**
	 * One overload plays from start with no end, and the other is bounded by start and end.
	 */
	public native boolean createRecordedStream(DateTime start, PeerStream stream);
	public native boolean createRecordedStream(DateTime start, DateTime end, PeerStream stream);
	public native PeerChannel[] getChannels();
	public native String getDeviceUUID();
	public native PeerLog[] getLogList();
	public native int getOutputVideoFormat();
	public native PeerRelay[] getRelays();
	public native String getVersion();
	public native PeerPTZ getPTZ();
	public native int getRelayMode(int index);
	public native int getRelayContinueTime(int index);
	/**
	 * Relay calls address a relay by index. The set calls report success as a boolean.
	 */
	public native boolean setRelayMode(int index, int mode, int seconds);
	public native boolean setManualRelayDuration(int index, int seconds);
	public native int getVideoFormatDetectMethod();
	public native boolean hasPermission(int item);
	public native boolean isAvailableVideoFormatDetection(int method);
	public native boolean isPushNotificationRegistered(String token);
	public native boolean isSupportedDeviceUUID();
	public native boolean isSupportedPushNotification();
	public native boolean isSupportedZWave();
	protected native void nativeInit(int nMethod);
	@Override
	protected native void nativeRelease();
	public native boolean registerPushNotification(String token, String name);
	@Override
	protected native void removeZWaveMessageOccurredListener (ZWaveMessageOccurredListener listener);
	public native void setVideoFormatDetectMethod(int method);
	public native boolean unregisterPushNotification(String token);
	public native String Type();
	/**
	 * twowayInit takes its own host, port and credentials, apart from the ones given to connect.
	 */
	public native boolean twowayBegin();
	public native void twowayEnd();
	public native boolean twowaySendbuffer(byte[] frag_buffer, int num);
	public native boolean twowayIsstop();
	public native void twowayInit(String ip,int port,String usr,String pass);
}
