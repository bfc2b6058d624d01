/*
 * Message-driven worker thread bound to a DisplayActivity. Constructing it starts the thread,
 * whose run prepares a Looper and creates a Handler that passes each message to the subclass's
 * HandleMessage, then loops until released. Callers post requests through sendMessage or
 * sendEmptyMessage, which block until run has created the handler, so the work runs on this thread
 * and not the caller's. The peer is read from the application object, either at construction or
 * later through setPeerObject. The integer constants are the what codes that subclasses switch on.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

abstract class Event extends Thread {
	public final static String TAG = "__Event__";
	protected Handler mHandler;

	protected DisplayActivity mContext;
	Peer mPeer = null;
	/**
	 * Set only by the two-argument constructor; otherwise it stays false.
	 */
	boolean mPeerNotDispose = false;

	public static final int PEER_INIT_AND_CONNECT = 0x0011;
	public static final int PEER_CREATE_AND_CONNECT = 0x0010;
	public static final int PEER_INIT = 0x0013;
	public static final int PEER_GET_LOGLIST = 0x0014;
	public static final int PEER_NOTIFICATION_ENABLE = 0x0016;

	public static final int PEER_DISCONNECT = 0x0018;
	public static final int ONVPEER_CREATE_AND_CONNECT = 0x0019;

	// libmedia 模块的接口消息ID
	public static final int PEERRELAY_SWITCH = 0x0061;

	public static final int PEER_NATIVEOBJECT_RELEASE = 0x0040;

	// msg_id heirarchy for different types of Events...
	// */peerPTZ/
	public static final int PEERPTZ_MOVE = 0x0050;
	public static final int PEERPTZ_ZOOMIN = 0x0051;
	public static final int PEERPTZ_ZOOMOUT = 0x0052;
	public static final int PEERPTZ_IRISOPEN = 0x0053;
	public static final int PEERPTZ_IRISCLOSE = 0x0054;
	public static final int PEERPTZ_FOCUSIN = 0x0055;
	public static final int PEERPTZ_FOCUSOUT = 0x0056;
	public static final int PEERPTZ_GOPRESET = 0x0057;
	public static final int PEERPTZ_SETPRESET = 0x0058;
	public static final int PEERPTZ_STOP = 0x0059;

	public static final int PEERPTZ_DOENTER = 0x0060;

	public static final int PEERRELAY_ACTIVATE = 0x0060;

	// */peerStream/*
	public static final int PEERSTREAM_CREATE_LIVESTREAM = 0x0022;
	public static final int PEERSTREAM_CREATE_RECORDSTREAM = 0x0023;
	public static final int PEERSTREAM_SET_ACTIVE = 0x0024;
	public static final int PEERSTREAM_SET_CHANNELS_MASK = 0x0025;
	public static final int PEERSTREAM_START = 0x0026;
	public static final int PEERSTREAM_PLAY = 0x0027;
	public static final int PEERSTREAM_PAUSE = 0x0028;
	public static final int PEERSTREAM_STEP = 0x0029;
	public static final int PEERSTREAM_SET_SPEED = 0x002C;
	public static final int PEERSTREAM_BACKUP_CALCULATE_REQUIREDSPACE = 0x002D;
	public static final int PEERSTREAM_BACKUP_DOWNLOAD = 0x002E;

	public static final int ASYC_RELESE_RESOURCE = 0x0070;

	public static final int AUDIO_PLAY = 0x0080;
	public static final int AUDIO_PAUSE = 0x0081;
	public static final int TWOWAY_START = 0x0082;
	public static final int TWOWAY_STOP = 0x0083;

	/**
	 * The context must be a DisplayActivity or the cast throws ClassCastException. This form
	 * leaves mPeer null until setPeerObject is called.
	 */
	Event(Context context) {
		mContext = (DisplayActivity) context;
		start();
	}

	Event(Context context, boolean PeerNotDispose) {
		mContext = (DisplayActivity) context;
		mPeerNotDispose = PeerNotDispose;
		// The peer is fetched before start, so HandleMessage never sees it unset when this
		// constructor is used.
		InitPeer();
		start();
	}

	protected void InitPeer() {
		BridaVexApplication app = (BridaVexApplication) mContext
				.getApplication();
		mPeer = app.getPeer();
	}

	@Override
	public void run() {
		Looper.prepare();
		// The handler is created and notifyAll is called under the same lock the senders wait on,
		// so a sender that found mHandler null is woken once the handler exists.
		synchronized (this) {
			mHandler = new Handler(new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					HandleMessage(msg);
					return true;
				}

			});
			this.notifyAll();
		}
		try {
			// Blocks here, dispatching messages, until release quits the looper.
			Looper.loop();
		} catch (Exception e) {// 捕捉诸如 QUIT 引起的异常
			e.printStackTrace();
		}

	}

	public void setPeerObject() {
		BridaVexApplication app = (BridaVexApplication) mContext
				.getApplication();
		mPeer = app.getPeer();
	}

	Handler getHandler() {
		return mHandler;
	}

	public void sendMessage(Message msg) {
		synchronized (this) {
			if (mHandler == null) {
				try {
					this.wait();// wait until run() has created the handler
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}

		mHandler.sendMessage(msg);
	}

	public void sendEmptyMessage(int what) {

		synchronized (this) {
			if (mHandler == null) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}

		mHandler.sendEmptyMessage(what);
	};

	protected void DisposePeer() {
		// The application is asked to dispose only when this event holds a peer reference; mPeer
		// itself is not cleared.
		if (mPeer != null) {
			BridaVexApplication app = (BridaVexApplication) mContext
					.getApplication();
			app.disposePeer();
		}
	};

	public void DisposePeerAndSelf() {
		Log.d(TAG, "[DisposePeerAndSelf]");
		// This thread's looper is stopped first, and then all disposal is handed to the
		// application to run asynchronously.
		release();
		BridaVexApplication app = (BridaVexApplication) mContext
				.getApplication();
		app.asynDisposeAll();

	}

	abstract public void HandleMessage(Message msg);

	public void release() {
		synchronized (this) {
			// Quitting lets Looper.loop return, so run and the thread end; any messages still
			// queued are discarded.
			if (mHandler != null)
				mHandler.getLooper().quit();
		}
	}

	public Peer Peer() {
		return mPeer;
	}

}
