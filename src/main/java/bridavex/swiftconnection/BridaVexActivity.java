package bridavex.swiftconnection;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.sP2PTunnelSessionInfo;

import java.io.IOException;
import java.net.Socket;
import java.util.Locale;

import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoLossChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoMotionChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerPTZ;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;
import bridavex.swiftconnection.p2p.IP2PApi;
import bridavex.swiftconnection.p2p.P2PApi;
import bridavex.swiftconnection.p2p.P2PRobot;
import bridavex.swiftconnection.push.PushMan;
import bridavex.swiftconnection.push.PushRobot;
import bridavex.swiftconnection.push.PushType;

/**
 * Main live-view screen: connects to one device (directly or through a P2P tunnel), shows its
 * channels in a GL panel and hosts the layout, stream, status and control popups. Message codes
 * share two handlers: the 0xc0–0xf1 constants below go to mHandler together with CHANNELNAME_SET,
 * PANEL_INIT, NOTIFICATION_PLAY_CONFIRM and the dialog and progress codes, while mEvent takes
 * the codes named in Event. New codes must not collide with either set.
 */
public class BridaVexActivity extends DisplayActivity {
	
	// MESSAGE
	protected final static int			HANDLE_EVENT_VLOSS			= 0xc0;
	/**
	 * Posted by the motion listener registered in CreatePeer, with the VideoMotionChangedEventArgs
	 * in obj. HANDLE_EVENT_VLOSS above is posted the same way by the video-loss listener, so both
	 * reach mHandler with their args attached.
	 */
	protected final static int			HANDLE_EVENT_MOTION			= 0xc1;
	/**
	 * Sent by the PEERSTREAM_SET_ACTIVE event after the stream and dispatcher take the new
	 * quality. mHandler then shows the main or sub stream button from mStreamActive.
	 */
	protected final static int			HANDLE_STREAM_SETACTIVE		= 0xc2;
	/**
	 * Used in two roles. As arg1 of PEER_CREATE_AND_CONNECT it asks for the playback screen once
	 * the connect succeeds. As an mHandler code it runs DoNotificationPlay with the message's
	 * bundle.
	 */
	protected final static int			NOTIFICATION_PLAY			= 0xc3;
	/**
	 * DoConnect sets this as arg1 for the LIVE watch type. mHandler handles it by calling
	 * DoNotificationLive with the message's bundle.
	 */
	protected final static int			NOTIFICATION_LIVE			= 0xc4;
	/**
	 * Posted by EnableNotification so the control popup's notification button is redrawn from the
	 * two push flags.
	 */
	protected final static int			NOTIFICATION_VIEW_UPDATE	= 0xc5;
	/**
	 * Handled by calling gotoLoginPage, which opens TabsActivity for a result.
	 */
	protected final static int			GOTO_LOGINPAGE				= 0xd0;
	/**
	 * HAVE_PLAYBACK and DONT_HAVE_PLAYBACK both act on m_NotificationBundle, the extras that
	 * doNotification stored. The first opens playback and the second switches the live view.
	 */
	protected final static int			HAVE_PLAYBACK				= 0xf0;
	protected final static int			DONT_HAVE_PLAYBACK			= 0xf1;
	
	/**
	 * The stop counterpart of this request is
	 * PopupWindowStream.REQUEST_PERMISSION_REACORD_ADUIO_TWOWAY_OFF.
	 */
	protected static final int			REQUEST_PERMISSION_RECORD_AUDIO	= 170;
	
	/**
	 * Application object shared across activities. It owns the peer, stream, dispatcher, the
	 * m_bConnected flag and the m_sLast* strings of the last connection. onDestroy reassigns it
	 * before checking isExit.
	 */
	BridaVexApplication				mApp;
	/**
	 * Stream quality selector, written only through updateStreamActive. A value of 1 shows the
	 * main-stream button and 0 shows the sub-stream button. PEERSTREAM_SET_CHANNELS_MASK applies
	 * it to the stream before every mask change.
	 */
	int									mStreamActive				= 0;
	/**
	 * Created in PeerNativeObjectInitialize when a stream is built. A new connect, PeerDisconnect,
	 * resource release and native release each release it and set it to null.
	 */
	AudioRender							mAudioRender				= null;
	/**
	 * Bound again after every setContentView through InitialGLView, because a rotation reloads the
	 * layout and replaces the view.
	 */
	GLPanel								mGLView						= null;
	/**
	 * Set to true on every successful connect. ReInitializePopupRelatedDVR clears it together with
	 * the registered flag before the next device.
	 */
	boolean								mIsPushNotificationSupported= false;
	/**
	 * Read from the peer at connect time through IsPushNotificationRegistered, and later kept
	 * current by EnableNotification. The control popup draws its button from this flag.
	 */
	boolean								mIsPushNotificationRegistered= false;
	/**
	 * Filled from mPeer.hasPermission(0) after a connect. It is read only when the control popup
	 * is first created.
	 */
	boolean								mHasRelayPemission			= false;
	/**
	 * Checked in onPostResume, where a true value finishes the activity instead of going to the
	 * login page.
	 */
	boolean								mPeerError					= false;
	/**
	 * Remembers whether audio was last switched on through AUDIO_PLAY or off through AUDIO_PAUSE.
	 * onResume restarts the renderer only when it is true.
	 */
	boolean								 isplaymusic				= false;
	/**
	 * Set by TWOWAY_START and cleared by TWOWAY_STOP. onPause and asycReleaseResource stop two-way
	 * audio through the stream popup only while it is set.
	 */
	boolean								m_bTwoWayActive				= false;
    /**
     * Consumed once in onConfigurationChanged, which clears it and returns the orientation to
     * sensor control.
     */
    boolean                             m_bFromZoomMode             = false;
    String                              m_sAppName                  = "";
	
	/**
	 * Popups are created lazily in InitializePopupExceptControl with page counts derived from the
	 * channel count. Each orientation keeps its own status, 1x1 and 2x2 instance.
	 * ReInitializePopupRelatedDVR nulls every popup except search and stream, so those are rebuilt
	 * for the next device's channel count.
	 */
	PopupWindowSearch					mSearchPopup;
	PopupWindowStream					mStreamPopup;
	PopupWindowStatus					mStatusPopupPort;
	PopupWindowStatus					mStatusPopupLand;
	PopupWindow1x1Channel				m1x1PopupPort;
	PopupWindow1x1Channel				m1x1PopupLand;
	PopupWindow2x2Channels				m2x2PopupPort;
	PopupWindow2x2Channels				m2x2PopupLand;
	PopupWindow3x3Channels				m3x3Popup;
	PopupWindow4x4Channels				m4x4Popup;
	PopupWindowControl					mControlPopup;
	PopupWindowRelayStatus        		mRelayStatusPopup;
	/**
	 * Encoder that sends microphone audio to the peer once Twoway_Send starts it. Twoway_Stop
	 * stops it, and so does onDestroy when the application exits.
	 */
	ADPCMAudioEncoder 					AAE;
	/**
	 * Created and registered in onCreate and unregistered in onDestroy. Its register id is what
	 * gets registered with the device and compared against it.
	 */
	PushMan pushMan;
	
	/**
	 * Recomputed on every connect from the host string. It decides whether a tunnel is built,
	 * whether a failed DVR connect may fall back to ONVIF, and whether release clears the channel
	 * mask.
	 */
	private boolean 					m_isP2PConnection 			= false;
	/**
	 * Replaced by InitializeP2P, which destroys any previous robot first. The tunnel callback also
	 * destroys it before reconnecting.
	 */
	private P2PRobot 					m_p2pRobot 					= null;
	/**
	 * Blocks a second home click until the release posted by the first one finishes.
	 * asycReleaseResourceDone clears it on the UI thread, and onResume clears it again.
	 */
	private boolean						m_asycReleasing				= false;
	/**
	 * Mirrors the last updateStatusButton call so InitializePanel can show the same status icon
	 * after the layout is rebuilt.
	 */
	private boolean						m_statusIconNormal			= true;
    
    /**
     * Text placed in tv_debuginfo by initDebugInfo whenever the panel is built.
     */
    String                              m_debuginfo                 = "";
	
    /**
     * Set once the peer has been disconnected here, so DoDeleteIfNeeded does not disconnect a
     * second time; ReInitialize clears it for the next connection.
     */
    private boolean                     m_bIsTempPaused = false;
    /**
     * Reset in onCreate and in every onResume, so the mobile-data prompt in checkConnectionStatus
     * appears again after the activity comes back.
     */
    private boolean                     m_bMobileDataAccepted = false;
    
    /**
     * Record of the device being connected: _id, name, host, port, user, password, method and
     * uuid. DoConnect stores it only on its first pass. The connect handler rewrites host and port
     * for a tunnel and method after a fallback, and SaveChangedConnectionMethod writes it to the
     * database.
     */
    private Bundle m_Bundle;
    /**
     * Extras of the last playback notification handled by doNotification. HAVE_PLAYBACK and
     * DONT_HAVE_PLAYBACK read them later.
     */
    Bundle m_NotificationBundle;
    /**
     * Watch type kept across the mobile-data prompt so the second DoConnect pass receives the same
     * value as the first.
     */
    private int m_nNotif;

    static {
        // Loaded once when the class is initialized, so the native methods used by the peer,
        // stream and tunnel classes resolve before any of them runs. A missing library throws
        // UnsatisfiedLinkError while the class loads.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("P2PTunnelAPIs");
        System.loadLibrary("PPPP_API");
        System.loadLibrary("peersdk-jni");
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		DismissDialog();
		setContentView(R.layout.main);

		mApp = (BridaVexApplication) getApplication();
		mPreference = mApp.getPreference();
        m_sAppName = getResources().getString(R.string.appName);

		// The push backend is chosen by a resource integer. Registration starts here so the
		// register id can be ready by the first connect. Until then IsPushNotificationRegistered
		// logs and returns false.
		pushMan = PushRobot.NewInstance(this, PushType.fromInteger(getResources().getInteger(R.integer.pushType)));
		pushMan.register();

		
		// mHandler is built before mEvent because the Event handler posts PROGRESS_DISMISS, dialog
		// and panel codes to it. InitializeStreamConfig sets mStreamActive before any panel reads
		// it.
		InitialGLView();
		InitializeActionBar();
		InitialzeAndHandleMessage(this);
		InitializeStreamConfig();
		InitialzeEvent();
        InitScreenshot();

        m_bMobileDataAccepted = false;
		// One encoder for the activity's lifetime. Twoway_Send starts it for each session and
		// Twoway_Stop stops it.
		AAE = new ADPCMAudioEncoder(); 

	}
	
	public static final String TAG = "__BridaVexActivity__";
	
	@Override
	public void onResume() {
		super.onResume();

        // Clearing this lets the home button work again after returning from TabsActivity.
        m_asycReleasing = false;
        m_bMobileDataAccepted = false;

        // getIntent returns the launch intent or whatever setIntent stored last. The empty intent
        // set near the end of this method keeps a handled notification from being replayed on the
        // next resume.
        Intent intent = getIntent();
        if (intent == null) {
            Log.e(TAG, "[onResume] intent is NULL");
            return;
        }

		try {
			// Audio is resumed only if it was playing when onPause paused it, as recorded by
			// isplaymusic.
			if (mAudioRender != null && isplaymusic == true){
				mAudioRender.play();
			}
		} catch (Exception e) { }
        
		try {			
			// mEvent is rebuilt when the application reports an error or when
			// PeerNativeObjectRelease has set it to null, so the messages below always have a
			// handler.
			if(((BridaVexApplication) getApplication()).m_bErrOccurred)
			{
				((BridaVexApplication) getApplication()).m_bErrOccurred = false;
				InitialzeEvent();
			}
			else if (mEvent == null) {
				InitialzeEvent();
			}			
			
			// NId defaults to -1, which marks a resume that did not come from a notification. Any
			// value of 0 or more takes the notification branch below.
			int nId = intent.getIntExtra("NId", -1);
			android.util.Log.i(TAG, "NId="+nId);
			// A notification asking to finish sends the user to the login page through mHandler.
			// This only happens when mHasNotification is already set.
			if (intent.getBooleanExtra("NFinish", false) && mHasNotification == true) {
				Log.w(TAG, "Finish application due to peer error!!!!!!!!!!!!");
				SetGotoLoginPage(false);
            	mHandler.sendEmptyMessage(GOTO_LOGINPAGE);
			}
			// Without a notification id, the extras decide between a reconnect, error recovery and
			// a normal resume.
			if (nId < 0) {
				// A reconnect request is honoured only for direct connections. A P2P session is
				// left to its tunnel callback instead.
				if (intent.getBooleanExtra("NReconnect", false)==true && m_isP2PConnection == false) {
					SetPreparing(true);
					Log.d(TAG, "[onResume] rc:reconnect");
                    this.DoConnect(intent.getExtras(), intent.getIntExtra("NType", 0), false);
				}
                else if (intent.getBooleanExtra("NPeerError", false)==true) {
					// With NlCoud set, the intent is treated as a notification confirmation,
					// handled only when connected and no connect is running. Otherwise the error
					// triggers a fresh connect.
					if (intent.getBooleanExtra("NlCoud", false)==true) {
						if (mApp.m_bConnected == true && Preparing() == false) {
							onNotificationConfirm(intent, this);
						}
					}
					else {
						Log.d(TAG, "[onResume] rc:error");
						SetPreparing(true);
						this.DoConnect(intent.getExtras(), intent.getIntExtra("NType", 0), false);
					}
				}
				else {
					// Reconnects when the application has no stream but an earlier device record
					// exists and no connect is running, for example after DoDeleteIfNeeded has
					// released the peer.
					if( mApp.mStream==null && m_Bundle != null && 
						Preparing() == false) {
						Log.d(TAG, "[onResume] rc:stream_null");
						SetPreparing(true);
						this.DoConnect(intent.getExtras(), intent.getIntExtra("NType", 0), false);
					}

					// set channels mask
					Message msg = Message.obtain();
					// Sent on every normal resume to undo the zero mask that PEERSTREAM_PAUSE set
					// in onPause. If DoConnect queued a connect first, the mask is applied after
					// it. If the mobile-data prompt is still open, the mask handler finds no
					// stream, waits 2000 ms once and skips.
					msg.what = Event.PEERSTREAM_SET_CHANNELS_MASK;
					msg.arg1 = mPreference.getVideoChbits();
					msg.arg2 = mPreference.getAudioChBits();
					mEvent.sendMessage(msg);

					Log.w(TAG, "[onResume] Normal connect, has no notification");
				}
			} 
			else {
				SetGotoLoginPage(false);

				// An activity reopened from the recent-apps list carries the old notification
				// extras again, so they are ignored in that case.
				int flags = intent.getFlags();
				boolean launchedFromHistory = ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

				// An intent launched fresh with a notification id takes one of three paths, chosen
				// from the peer and the sender extra.
				if (!launchedFromHistory) {
					BridaVexApplication app = (BridaVexApplication)getApplication();

					Peer peer = app.getPeer();
					String notificationSender = intent.getStringExtra("NSender");

					// With no peer yet, the notification extras are used as the device record. The
					// PLAYBACK type makes the connect forward to the playback screen once it
					// succeeds.
					if (peer == null) {
						Log.d(TAG, "[onResume] rc:notification");
						SetPreparing(true);
						this.DoConnect(intent.getExtras(), PushNotificationWatchType.PLAYBACK, false);
					}
					else if (notificationSender != null && notificationSender.length() > 0) {
						// A notification that names a sender goes through doNotification, which
						// decides whether to reconnect or to act on the current device.
						Log.d(TAG, "[onResume] doNotification");
						this.doNotification(intent);
					}
					else {
						if (mApp.m_bConnected == true && Preparing() == false) {
                            Log.d(TAG, "[onResume] onNotificationConfirm");
							onNotificationConfirm(intent, this);
						}
						// Clears the stored intent so this notification is not handled again on
						// the next resume.
						setIntent(new Intent());
					}
				}
			}
		} catch(Exception e) { 
			e.printStackTrace();
		}
	}
	
	/**
	 * The three getters below read the current video channel bits, grid size and selected visual
	 * straight from the preference.
	 */
	int getCurrentChbits(){
		return mPreference.getVideoChbits();
	}
	
	int getCurrentDivide(){
		return mPreference.getDivide();
	}
	
	int getCurrentVisualID(){
		return mPreference.getVisualID();
	}
	
	@Override 
	protected void onPostResume(){
		// Any open dialog is dismissed first. A peer error then finishes the activity; otherwise a
		// pending login-page request is consumed once.
		super.onPostResume();
		
		DismissDialog();
		if( mPeerError ) {
			finish(); 
		} else
		if( GetGotoLoginPage() ) {
			SetGotoLoginPage(false);
			mHandler.sendEmptyMessage(GOTO_LOGINPAGE);
		}
	}

	/**
	 * Pausing sends PEERSTREAM_PAUSE, which pauses the stream and clears its channel mask so no
	 * media arrives while hidden. It also stops an active two-way session, pauses audio and tells
	 * the GL panel the app is paused.
	 */
	@Override
	public void onPause() {
        Log.d(TAG, "[onPause]");
		super.onPause();


		// pause the stream
		mEvent.sendEmptyMessage(Event.PEERSTREAM_PAUSE);

		// Two-way audio is stopped through the stream popup so its UI and the encoder stop
		// together.
		if (mStreamPopup != null && m_bTwoWayActive == true) 
			mStreamPopup.DoTwoWayStop(this);
		
		if (mAudioRender != null)
			mAudioRender.pause();
		if (mGLView != null)
		{
			mGLView.OnAppPaused();
		}
	}

    /**
     * Disconnects the peer at most once per connection. It does nothing when there is no peer,
     * when the peer is already disconnected here, or when the application sets
     * m_bForceNoDisconnect.
     */
    public void DoDeleteIfNeeded() {
        if (mApp.getPeer() != null && !m_bIsTempPaused && !mApp.m_bForceNoDisconnect){
            PeerDisconnect();
            m_bIsTempPaused = true;
        }
    }

	/**
	 * The push manager is unregistered on every destroy. The stream mask, tunnel, native objects
	 * and encoder are torn down only when the application reports it is exiting; otherwise the
	 * peer held in mApp outlives this instance.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
				
		mApp = (BridaVexApplication) getApplication();
		pushMan.unregister();
		
		if (mApp.isExit()){
			try{
                if (mStream != null)
				    mStream.setChannelMask(0, 0);
			}catch(Exception e){
				e.printStackTrace();
			}
            if (m_p2pRobot != null)
                m_p2pRobot.tunnelDestroy();
			
			PeerNativeObjectRelease();
			
			AAE.stop();
			
		}
		
	}

	/**
	 * While disconnected and idle, back leaves the screen and flags the login page. Otherwise back
	 * acts like the home button and starts the release. runOnUiThread runs the pressed-state
	 * update at once here because back arrives on the UI thread.
	 */
	@Override
	public void onBackPressed() {

		if( mApp.m_bConnected == false && Preparing() == false) {
            mApp.setGotoLoginPage(true);
			super.onBackPressed();
        }

		else 
		{
			ImageButton button = (ImageButton) findViewById(R.id.button_home);
			if(button!=null)
			{
				runOnUiThread(new Runnable() {  
                    public void run() {
                              ImageButton button = (ImageButton) findViewById(R.id.button_home);
                              button.setPressed(true);
                    }  
                });
				// performClick runs the home listener, which guards against a release that is
				// already in progress.
				button.performClick();				
			}
	        else
				super.onBackPressed();
		}
		
	}
	
	/**
	 * Any RESULT_OK result whose intent has extras starts a new connection from those extras,
	 * whatever the request code. gotoLoginPage starts TabsActivity with code 1, and its result
	 * arrives here.
	 */
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

	    // A cancelled or empty return from the login page leaves the current state untouched.
	    if(data == null || data.getExtras() == null){
	        Log.e(TAG, "[onActivityResult] intent is null");
	        return;
	    }
	    
		if (resultCode != RESULT_OK){
			Log.e(TAG, "[onActivityResult] result code is not ok");
			return;
		}
		int rc = data.getIntExtra("NType", 0);
		Log.i(this.TAG, "[onActivityResult] rc= "+rc);
		// Preparing is set before DoConnect so notifications and resume logic treat a connect as
		// running.
		SetPreparing(true);
		this.DoConnect(data.getExtras(), data.getIntExtra("NType", 0), false);
   
	 }

	/**
	 * Rotation is handled by the activity itself. The layout is reloaded and the GL view bound
	 * again, and the panel, popups and channel name are rebuilt through mHandler only when a peer
	 * exists. Any failure sends the user to the login page.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "[onConfigurationChanged]");
		
		try {
			setContentView(R.layout.main);
			InitialGLView();
			InitializeActionBar();
			
	    	if (mApp.getPeer() == null)
	    	{
	    		Log.e(TAG, "[onConfigurationChanged] NO PEER !!!!");
	    	}
	    	else
	    	{
				// PANEL_INIT is posted before CHANNELNAME_SET, so the panel exists before the name
				// is written.
				mHandler.sendEmptyMessage(PANEL_INIT);
				mHandler.sendEmptyMessage(CHANNELNAME_SET);
		    	// zoom mode on
		    	if(m_bFromZoomMode){
			    	// A rotation that came from zoom mode returns the orientation to the sensor
			    	// once and clears the flag.
			    	m_bFromZoomMode = false;	    	
			    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		    	}
	    	}
		} catch(Exception e) {
			Log.e(TAG, "init main entering catch");
			e.printStackTrace();
			gotoLoginPage();
		}
	}
	
	/**
	 * Re-binds mGLView after setContentView and carries the previous view's zoom flag over to the
	 * view that was just found.
	 */
	private void InitialGLView() {
		GLPanel previous = mGLView;
		mGLView = (GLPanel)findViewById(R.id.glpanel);
		// On the first call previous is null, so zoom starts disabled.
		mGLView.setZoomable( previous != null && previous.isZoomable() );
	}
	
	/**
	 * Ignored when no GL view is bound yet.
	 */
	public void setZoomable(boolean bStatus){
		if (mGLView != null)
			mGLView.setZoomable(bStatus);
	}
	
	/**
	 * Marks the application as disconnected, hides the progress bar and shows the connetFailed
	 * dialog. Both steps are posted through mHandler, so they run on that handler's thread.
	 */
	private void FailToConnect(){
        android.util.Log.i(TAG, "connect error -_-");
        updateDebugInfo("connect error -_-");
		mApp.m_bConnected = false;
        mHandler.sendEmptyMessage(PROGRESS_DISMISS);
        Message m = Message.obtain();
        m.what = MESSAGE_DIALOG_SHOW;
        m.arg1 = R.string.connetFailed;
        mHandler.sendMessage(m);
	}
	
	/**
	 * Tears down in this order: clear the stream mask so the device stops sending, drop the
	 * stream, clear the panel, release audio, then dispose everything in the application. An
	 * exception stops the remaining steps and is only printed.
	 */
	private void PeerDisconnect(){
        try{
		    if (mStream != null){
		    	mStream.setChannelMask(0, 0);
		    	mStream = null;
		    }
			mGLView.clean();
			android.util.Log.i(TAG, "PeerDisconnect Release audio render and call dispose all");
			
			if (mAudioRender != null) {
	    		mAudioRender.release();
				mAudioRender = null;
			}
			mApp.asynDisposeAll();
        }catch(Exception e){
            e.printStackTrace();
        }
	}
	
	/**
	 * Replaces mEvent with a new Event whose HandleMessage switch carries out connect, stream,
	 * audio, two-way, release and push requests posted by this activity.
	 */
	private void InitialzeEvent() { 		
		mEvent = new Event(this) {
			@Override
			public void HandleMessage(Message msg) {			
				
				switch(msg.what) {
				// Connect flow: resolve the endpoint from the bundle or the last connection, set
				// up a tunnel for P2P ids, probe the socket, create the peer with a DVR/ONVIF
				// fallback, then build the stream and report back through mHandler.
				case PEER_CREATE_AND_CONNECT: {
					Bundle data = msg.getData();
					
					Log.i("__Event__", "PEER_CREATE_AND_CONNECT=" +
							data.getString("_id") + ", " +
							data.getString("user") + ":" +
							"****" + "@" +
							data.getString("host") + ":" +
							data.getString("port") +
							" method : " + 
							data.getString("method")
							);
					// The flag stays false for the whole attempt, so back presses and
					// notifications treat the device as not connected until success.
					mApp.m_bConnected = false;
					// A record without _id cannot be saved or reported, so the attempt fails at
					// once.
					if(data.getString("_id") == null)
                    {
                        FailToConnect();
                        break;
                    }
						// The previous session's renderer is released before a new one is created
						// in PeerNativeObjectInitialize.
						if (mAudioRender != null){
						mAudioRender.release();
						mAudioRender = null;
					}
						
	        		// An existing peer is disposed asynchronously. The 500 ms sleep gives that
	        		// dispose thread time before a new peer is created.
	        		if (mPeer != null) {
				        mApp.asynDisposeAll();
	        			try {
	        				android.util.Log.i("__Event__", "Waiting dispose thread peer, Sleep 500 ms");
	            			Thread.sleep(500);
		        		} catch (Exception e) { e.printStackTrace(); }
	        		}					            						

					// Defaults: id 0 and port 80, used when the record leaves them blank.
					boolean connect = false;
					Integer nID = 0;
		        	Integer nPort = 80;
		        	String sHost = data.getString("host");
		        	String sUser = data.getString("user");
		        	String sPass = data.getString("password");
		        	String sName = data.getString("name");
		        	String sMethod = data.getString("method");
		        	
		        	// A reconnect reuses the application's last-connection strings. If parsing
		        	// fails, for example because m_sLastID is null, the bundle is used instead and
		        	// copied back into those strings.
		        	if(data.getBoolean("NReconnect", false) == true)
		        	{
		        		try{
		        			nID = Integer.parseInt(((BridaVexApplication)getApplication()).m_sLastID);
			        		nPort = Integer.parseInt(((BridaVexApplication)getApplication()).m_sLastPort);
			        		sHost = ((BridaVexApplication)getApplication()).m_sLastHost;
			        		sUser = ((BridaVexApplication)getApplication()).m_sLastUser;
			        		sPass = ((BridaVexApplication)getApplication()).m_sLastPass;
			        		sName = ((BridaVexApplication)getApplication()).m_sLastName;
			        		sMethod = ((BridaVexApplication)getApplication()).m_sLastMethod;
		        		}
		        		catch(Exception e)
		        		{
		        			//error occur, use push notification bundle.
		        			String sTempID = data.getString("_id");
		        			String sTempPort = data.getString("port");
				        	// A blank or missing id becomes 0 and a blank or missing port becomes
				        	// 80. For example, port "" gives 80 and port "8080" gives 8080.
				        	nID = (sTempID==null||sTempID.equals(""))?0:Integer.parseInt(data.getString("_id"));
				        	nPort = (sTempPort==null||sTempPort.equals(""))?80:Integer.parseInt(data.getString("port"));
				        	sHost = data.getString("host");
				        	sUser = data.getString("user");
				        	sPass = data.getString("password");
				        	sName = data.getString("name");
				        	sMethod = data.getString("method");
				        	// A blank method defaults to the connectDVR string and is written back
				        	// into the bundle, so later DetermineDeviceType calls see DVR rather
				        	// than the ONVIF that a blank would map to.
				        	if (sMethod==null||sMethod.equals("")) {
				        		sMethod = getResources().getString(R.string.connectDVR);
				        		data.putString("method", sMethod);
				        	}

	        				((BridaVexApplication)getApplication()).m_sLastID = nID.toString();
	        				((BridaVexApplication)getApplication()).m_sLastHost = sHost;
	        				((BridaVexApplication)getApplication()).m_sLastName = sName;
	        				((BridaVexApplication)getApplication()).m_sLastPort = nPort.toString();
	        				((BridaVexApplication)getApplication()).m_sLastUser = sUser;
	        				((BridaVexApplication)getApplication()).m_sLastPass = sPass;
	        				((BridaVexApplication)getApplication()).m_sLastMethod = sMethod;
		        		}
		        		
		        	}else{		        				        	
			        	// _id is known to be non-null here because of the check above.
			        	String sTempID = data.getString("_id");
			        	String sTempPort = data.getString("port");
			        	nID = sTempID.equals("")?0:Integer.parseInt(data.getString("_id"));
			        	nPort = sTempPort.equals("")?80:Integer.parseInt(data.getString("port"));
			        	sHost = data.getString("host");
			        	sUser = data.getString("user");
			        	sPass = data.getString("password");
			        	sName = data.getString("name");
			        	sMethod = data.getString("method");
			        	if (sMethod==null||sMethod.equals("")) {
			        		sMethod = getResources().getString(R.string.connectDVR);
			        		data.putString("method", sMethod);
			        	}

        				((BridaVexApplication)getApplication()).m_sLastID = nID.toString();
        				((BridaVexApplication)getApplication()).m_sLastHost = sHost;
        				((BridaVexApplication)getApplication()).m_sLastName = sName;
        				((BridaVexApplication)getApplication()).m_sLastPort = nPort.toString();
        				((BridaVexApplication)getApplication()).m_sLastUser = sUser;
        				((BridaVexApplication)getApplication()).m_sLastPass = sPass;
        				((BridaVexApplication)getApplication()).m_sLastMethod = sMethod;
		        	}

                    // a host without a dot is treated as a p2p id
                    m_isP2PConnection = false;
                    if (sHost != null && sHost.indexOf(".") <= 0){
                        m_isP2PConnection = true;
                    }
                    
                    if (m_isP2PConnection) {
						// The tunnel library comes from a resource. With ALL, a trimmed id of
						// exactly 12 characters selects O2M and any other length selects TUTK.
						P2PApi use_type = P2PApi.fromInteger(getResources().getInteger(R.integer.p2p));
                        if (use_type == P2PApi.ALL) {
                        	if (sHost.trim().length() == 12) use_type = P2PApi.O2M; else use_type = P2PApi.TUTK;
                        }
                    	
                        InitializeP2P(use_type);
                        updateDebugInfo("start p2p connection....");
                        // Initialization is tried once and reinitialization once more. The connect
                        // is then tried once and a reconnect once more if the session id is still
                        // negative.
                        if (!m_p2pRobot.isInitialized()){
                            m_p2pRobot.tunnelInit();
                        }

                        if (!m_p2pRobot.isInitialized()){
                            m_p2pRobot.tunnelReinit();
                        }

                        if (m_p2pRobot.isInitialized()){
                            updateDebugInfo("tunnelInit done");
                            m_p2pRobot.tunnelConnect(sHost);

                            if (m_p2pRobot.getSid() < 0)
                                m_p2pRobot.tunnelReconnect();
                            
                            if (m_p2pRobot.getSid() > -1){
                                updateDebugInfo("tunnelConnect done");
                                // With O2M the robot reports the device's HTTP port, which
                                // replaces the port from the record.
                                if (m_p2pRobot.getType() == P2PApi.O2M) {
                                	nPort = m_p2pRobot.getHttpPort();
                                }
                                
                                m_p2pRobot.tunnelSetBufSize(P2PRobot.DEFAULT_BUFFER_SIZE);
                                updateDebugInfo("tunnelSetBufSize done");
                                m_p2pRobot.tunnelPortMapping(nPort);
                                updateDebugInfo("tunnelPortMapping done");
                                sHost = "127.0.0.1";
                                nPort = m_p2pRobot.getLocalPort();
            		        	m_Bundle.putString("host", sHost);
            		        	m_Bundle.putString("port", Integer.toString(nPort));
                            }
                        }
                    }

					// A plain TCP probe runs before any peer is created. A P2P attempt without a
					// session counts as failed without probing.
					boolean bTestConnection = false;
					if (m_isP2PConnection) {
	                	if (m_p2pRobot.getSid() > -1){
	                        bTestConnection = SocketConnectionTest(sHost, nPort);
	                    }
	                    else{
	                        bTestConnection = false;
	                    }
					}
                    else {
                		bTestConnection = SocketConnectionTest(sHost, nPort);
            		}

					boolean bNeedToChangeConnection = false;
					if (bTestConnection){
                        // special for ipcamera/onvif
                        sMethod = data.getString("method");
                        // A present but empty method is replaced with connectDVR. A null method is
                        // left as it is and classifies as ONVIF below.
                        if (sMethod != null && sMethod.length() == 0){
                        	sMethod = getResources().getString(R.string.connectDVR);
        		        	data.putString("method", sMethod);
                        }

						// ONVIF records try ONVIF first and fall back to DVR. DVR records fall
						// back to ONVIF only on direct connections. A successful fallback writes
						// the new method into m_Bundle and is saved after the stream is set up.
						if ( DetermineDeviceType(sMethod) == DeviceType.ONVIF ){						
							Log.i("__Event__", "device type is onvif....");
							connect = CreateOnvPeer(sHost, nPort, sUser, sPass, DeviceType.ONVIF, false, DeviceType.ONVIF);

                            // ONVIF connection failed, try DVR connection
                            if (!connect){
                                // The failed peer is disposed before the second attempt creates
                                // another one.
                                mApp.disposePeer();

                                connect = CreatePeer(sHost, nPort, sUser, sPass, DeviceType.DVR, false);
                                if (connect){
						        	m_Bundle.putString("method", DeviceType.DVR.toString());
                                    bNeedToChangeConnection = true;
                                }
                            }
                        }
                        else {							
							Log.i("__Event__", "device type is dvr....");
                            updateDebugInfo("create peer....");
                            
                            connect = CreatePeer(sHost, nPort, sUser, sPass, DeviceType.DVR, false);
                            // DVR connection failed, try ONVIF connection
                            if (!connect && !(m_isP2PConnection)){
                                mApp.disposePeer();

                                Log.i("__Event__", "build dvr connection failed, try onvif....");
                                connect = CreateOnvPeer(sHost, nPort, sUser, sPass, DeviceType.ONVIF, false, DeviceType.ONVIF);
                                if (connect){
						        	m_Bundle.putString("method", DeviceType.ONVIF.toString());
                                    bNeedToChangeConnection = true;
                                }
                            }
                        }
                    }
					
					if (connect){
						// connect successful
						mApp.m_bConnected = true;
						// Registered
						mIsPushNotificationSupported = true;
						// Registration is checked against the device only now, because it needs
						// the connected peer and the push register id.
						mIsPushNotificationRegistered = IsPushNotificationRegistered();
						mHasRelayPemission = mPeer.hasPermission(0);
                        
                        DismissDialog();
                        updateDebugInfo("connect ok ^_^");
						Log.i("__Event__", "connect ok ^_^, notify: supported="+Boolean.toString(mIsPushNotificationSupported) +
							", registered="+Boolean.toString(mIsPushNotificationRegistered)+
							", relay permission="+Boolean.toString(mHasRelayPemission));
	
						// doNotification compares incoming host and port with these to decide
						// whether a reconnect is needed. For P2P they hold the tunnel's loopback
						// host and local port.
						mPreference.setHost(sHost);
						mPreference.setPort(nPort.toString());

						// Writes the channel count, firmware version and uuid into this device's
						// row so the device list can show them.
						if (nID >= 0 && mPeer != null) {
							updateDVRListIconAndVersionAndUuid(nID, mPeer.getChannels().length, mPeer.getVersion(),mPeer.getDeviceUUID());
						}
						
						// special for ipcamera/onvif
						// (set before the stream, panel and channel name read the layout)
                        if ( DetermineDeviceType(sMethod) == DeviceType.ONVIF ){
							mPreference.setPreferenceForIPCam();
						}
						
						// Initialization returns false only when the application has no peer. In
						// that case the peer is disconnected, marked so DoDeleteIfNeeded skips it,
						// and the login page opens.
						if (!PeerNativeObjectInitialize(true)){
							PeerDisconnect();
							m_bIsTempPaused = true;			// avoid recycle for no stream
							Log.i("__Event__", "peer failed to init deleted temp");

							// something wrong
							gotoLoginPage();
						}

						
						// initialize visual orders
						mGLView.initializeVisual(
								mPeer.getChannels().length,
								mPreference.getDivide(), 
								mPreference.getVideoChbits());

						// Zoom is allowed only in single-channel view, where divide is 1.
						setZoomable(mPreference.getDivide() == 1);
						
						// Clearing Preparing ends the wait loop in asycReleaseResource and lets
						// notification confirmations run.
						SetPreparing(false);

	                    // save host, user and password for two-way audio
						mPeer.save_peer_host = sHost;
	                    // Credentials are stored on the peer so Twoway_Start can open the two-way
	                    // channel without the bundle.
	                    mPeer.save_peer_pass = sPass;
	                    mPeer.save_peer_port = nPort;
	                    
	                    if (sUser != null){
	                    	// The user name is lower-cased and stripped of whitespace for two-way
	                    	// use, so " Admin User" becomes "adminuser". The password is stored
	                    	// unchanged.
	                    	String sTempUsrName = sUser.toLowerCase(Locale.getDefault());        						
	                    	sTempUsrName = sTempUsrName.replaceAll("\\s", "");
	                    	mPeer.save_peer_user = sTempUsrName;
	                    }

						// Only a method changed by the fallback above triggers the database
						// update.
						if (bNeedToChangeConnection) {
							SaveChangedConnectionMethod();
						}
					}
					else{
						FailToConnect();
					}

					// When playback was requested and the connect succeeded, the bundle goes to
					// the activity handler as NOTIFICATION_PLAY. Otherwise the progress bar is
					// dismissed here.
					if (msg.arg1 == NOTIFICATION_PLAY && connect){
						Message m = Message.obtain();
						m.what = NOTIFICATION_PLAY;
						m.setData(data);
						mContext.getHandler().sendMessage(m);
					}
					else{				
						mHandler.sendEmptyMessage(PROGRESS_DISMISS);
					}
				}	// case
				break;
				// Applies the quality to the stream and dispatcher, stores it in mStreamActive and
				// the preference, then lets mHandler update the buttons. Without a stream, nothing
				// changes.
				case PEERSTREAM_SET_ACTIVE:
					Log.i("__Event__", "PEERSTREAM_SET_ACTIVE=" + msg.arg1);
					if (mStream != null){
						mStream.setActive(msg.arg1);
						mDispatcher.setHQ(msg.arg1);
						updateStreamActive(msg.arg1);
						mContext.getHandler().sendEmptyMessage(HANDLE_STREAM_SETACTIVE);
					}
					break;
				case PEERSTREAM_SET_CHANNELS_MASK:
					try {
					    android.util.Log.i("__Event__", "BridaVex SET_CHANNELS_MASK, PEERSTREAM_SET_CHANNELS_MASK: videoMask="+msg.arg1+", audioMask="+msg.arg2);
					    // The panel is cleared before the mask changes so frames from channels
					    // being removed do not linger.
					    mGLView.clean();
						
					    // If the stream is missing or not yet connected, the handler waits 2000 ms
					    // once to give a running connect time, then checks again below.
					    if( mStream != null && mApp.m_bConnected == true ) {	// peer is connected
					    } else {
					        android.util.Log.w("__Event__", "stream is NULL or not connected");
					        Thread.sleep(2000);
					    }
					    
					    if (mStream != null && mApp.m_bConnected == true){	// peer is connected
					        // The active quality is applied before the mask so newly enabled
					        // channels arrive in the chosen stream.
					        mStream.setActive(mStreamActive);
							mStream.setChannelMask(msg.arg1, msg.arg2);
						}
					} catch (Exception e) { 
						e.printStackTrace();
					}
				break;
				case PEER_NATIVEOBJECT_RELEASE:
					Log.i("__Event__", "PEER_NATIVEOBJECT_RELEASE");
					PeerNativeObjectRelease();
				break;
				// isplaymusic records the choice even without a renderer, so onResume can honour
				// it later.
				case AUDIO_PLAY:
					Log.i("__Event__", "AUDIO_PLAY");
					isplaymusic = true;
					if (mAudioRender != null){
						mAudioRender.play();
					}
					break;
				case AUDIO_PAUSE:
					Log.i("__Event__", "AUDIO_PAUSE");
					isplaymusic = false;
					if (mAudioRender != null){
						mAudioRender.pause();
					}
					break;
				case TWOWAY_START:
					Log.i("__Event__", "TWOWAY_START");
					try {
						// The flag is set before starting, so an exception during start still
						// leaves it true and a later pause or release will still try to stop
						// two-way audio.
						m_bTwoWayActive = true;
						Twoway_Start();
						Twoway_Send();
					} catch (Exception e) { 
						e.printStackTrace();
					}
					break;
				case TWOWAY_STOP:
					Log.i("__Event__", "TWOWAY_STOP");
					try {
						m_bTwoWayActive = false;
						Twoway_Stop();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
                // Pausing also zeroes the mask so the device stops sending. onResume sends a new
                // mask.
                case PEERSTREAM_PAUSE:
                    Log.i("__Event__", "PEERSTREAM_PAUSE");
                    if (mStream != null){
                        Log.d("__Event__", "PEERSTREAM_PAUSE: stream is not null");
                        mStream.pause();
                        mStream.setChannelMask(0, 0);
                    }
                    break;
				// Release runs first, then asycReleaseResourceDone opens the login page on the UI
				// thread and clears m_asycReleasing.
				case ASYC_RELESE_RESOURCE:            	
                    Log.i("__Event__", "ASYC_RELESE_RESOURCE");
                    asycReleaseResource();
                    asycReleaseResourceDone();
                	break;
				// msg.obj carries a Boolean, posted by EnablePushNotification.
				case PEER_NOTIFICATION_ENABLE:
					Log.i("__Event__", "NOTIFICATION_ENABLE="+Boolean.toString((Boolean)msg.obj));
					EnableNotification((Boolean)msg.obj);
					break;
				default:
					Log.i("__Event__", "Unsupport Event=" + msg.what);
					break;
				}
			}
		};			
	}

	/**
	 * Values are stored as strings. The row URI comes from the application by id, and the update
	 * passes no selection, so only that row is changed.
	 */
	private void updateDVRListIconAndVersionAndUuid(int id, int channelCount, String version,String uuid) {
		ContentValues values = new ContentValues();
		values.put("channel", Integer.toString(channelCount));
		values.put("version", version);
		android.util.Log.i(TAG, "uuid = "+uuid);
		values.put("uuid",uuid);
		Uri uri = mApp.getURIById(id);
		getContentResolver().update(uri, values, null, null);
	}

    /**
     * Binds the home and snapshot buttons. It runs on create and after each rotation because the
     * layout is reloaded.
     */
    private void InitializeActionBar() {

        // -----------------top bar--------------------
        ImageButton homeButton = (ImageButton) findViewById(R.id.button_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	// A release is already running, so this click is ignored until
            	// asycReleaseResourceDone clears the flag.
            	if (m_asycReleasing) {
                    Log.i(TAG, "Asyc releasing.......");
                    return;
            	}

            	// Progress is shown and the flag set before the release is posted, so a quick
            	// second click is rejected.
            	mHandler.sendEmptyMessage(PROGRESS_SHOW);
            	resetDebugInfo();
            	m_asycReleasing = true;
            	mEvent.sendEmptyMessage(Event.ASYC_RELESE_RESOURCE);
            	
            }
        });
        
        ImageButton snapShotButton = (ImageButton) findViewById(R.id.button_snapshot);
        snapShotButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
                // If shutter click too fast, just skip.
                long nCurTime = System.nanoTime();
                // Debounce: m_nClickThreshold is in milliseconds and is multiplied by 1,000,000 to
                // compare with nanoTime. With a threshold of 500, a second click 300 ms later is
                // skipped. A previous time of 0 means no snapshot was taken yet.
                if (0 != m_nPreviousTime && (nCurTime - m_nPreviousTime) <= (m_nClickThreshold*1000000))
                    return;
                // The flash overlay is shown and fades from fully opaque to clear over
                // m_nAnimDuration, then is hidden when the animation ends.
                findViewById(R.id.pnlFlash).setVisibility(View.VISIBLE);  
			    AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
				fade.setDuration(m_nAnimDuration);
				fade.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
				                findViewById(R.id.pnlFlash).setVisibility(View.GONE);
					}
				});
				findViewById(R.id.pnlFlash).startAnimation(fade);

                // The timestamp is updated only for accepted clicks, so a burst of clicks measures
                // from the last snapshot actually taken.
                m_nPreviousTime = nCurTime;

                mGLView.DoSnapshot(m_screenshotConf);
                if (getResources().getBoolean(R.bool.showSanpshotToast))
                	Toast.makeText(BridaVexActivity.this, R.string.snapshotDone, Toast.LENGTH_LONG).show();
        	}
        });
            
    }
    
    /**
     * Runs on PANEL_INIT. It builds the popups, binds the grid buttons, enables them by channel
     * count, wires the search, control, stream and status buttons, and disables the controls ONVIF
     * devices lack.
     */
    private void InitializePanel() {

        InitializePopupExceptControl();
        InitializePopupControl();
        
        // -----------------bot bar--------------------
        InitDivide();
        
    	// -----------------debug info--------------------
    	initDebugInfo();        

        try{
        	// modify buttons depend on channels
        	if( mApp != null && mApp.getPeer() != null ) {
        	// Channel count decides the grid buttons. 1 disables 2x2, 3x3 and 4x4; 4 disables 3x3
        	// and 4x4; 8 or 9 enables 3x3 only; 10, 16, 20 or 32 enable both. Other counts leave
        	// the buttons as they are.
        	if( mApp.getPeer() != null )
	        switch (mApp.getPeer().getChannels().length)
	        {
	        case 1:
	        	Init1Channels();
	        	break;
	        case 4:
	        	Init4Channels();
	        	break;
	        case 9:
	        case 8:
	        	Init8Channels();
	        	break;
	        case 10:
	        	Init10Channels();
	        	break;
	        case 16:
	        	Init16Channels();
	        	break;
	        case 20:
	        	Init20Channels();
	        	break;
	        case 32:
	        	Init32Channels();
	        	break;
	        }
        	}
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        // search
        TextView searchButton = (TextView) findViewById(R.id.button_search);
        // Popups may still be null when no peer existed at panel build time, so each click checks
        // before showing.
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSearchPopup != null){
                    mSearchPopup.show(v);
                }
            }
        });

        // control
        TextView controlButton = (TextView) findViewById(R.id.button_control);  
        controlButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mControlPopup != null)
                    mControlPopup.show(v);
            }
        });
        
        
        // streaming
        TextView main = (TextView) findViewById(R.id.button_mainStream);
        // Both stream buttons open the same popup. Only one is visible at a time: 1 shows main and
        // 0 shows sub.
        TextView sub = (TextView) findViewById(R.id.button_subStream);        
        
        sub.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mStreamPopup != null) {              
                    mStreamPopup.show(v);
                }
            }
        });
        
        main.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mStreamPopup != null) {              
                    mStreamPopup.show(v);
                }
            }
        });
        
        main.setVisibility(mStreamActive==1?View.VISIBLE:View.INVISIBLE);        
        sub.setVisibility(mStreamActive==0?View.VISIBLE:View.INVISIBLE);
        
        // status
        TextView statusButton = (TextView) findViewById(R.id.button_status);
        // The two status buttons open the same popup, chosen by current orientation. Which one is
        // visible shows the normal or the event state.
        TextView statusEventButton = (TextView) findViewById(R.id.button_status_event);
        statusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int currentOrientation = getResources().getConfiguration().orientation;
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT && mStatusPopupPort != null) {
                    mStatusPopupPort.show(v);
                }
                else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && mStatusPopupLand != null) {
                    mStatusPopupLand.show(v);
                }
            }
        });

        // Long clicks are consumed and do nothing, so the click listener stays the only action.
        statusButton.setOnLongClickListener(new View.OnLongClickListener() {
		        public boolean onLongClick(View v) {
		            return true;
		        }
        });
        statusEventButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int currentOrientation = getResources().getConfiguration().orientation;
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT && mStatusPopupPort != null) {
                    mStatusPopupPort.show(v);
                }
                else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && mStatusPopupLand != null) {
                    mStatusPopupLand.show(v);
                }
            }
        });

        statusEventButton.setOnLongClickListener(new View.OnLongClickListener() {
		        public boolean onLongClick(View v) {
		            return true;
		        }
        });
        
        // Restores the status icon chosen by the last updateStatusButton call.
        statusButton.setVisibility(m_statusIconNormal?View.VISIBLE:View.INVISIBLE);
        statusEventButton.setVisibility(!m_statusIconNormal?View.VISIBLE:View.INVISIBLE);
        
        // ONVIF devices have these buttons disabled
        boolean enable = (DetermineDeviceType(m_Bundle.getString("method")) != DeviceType.ONVIF);

        // The method read from the bundle decides this, and a null method counts as ONVIF here.
        if (findViewById(R.id.button_2x2) != null)
            findViewById(R.id.button_2x2).setEnabled(enable);
        searchButton.setEnabled(enable);
        statusButton.setEnabled(enable);
        statusEventButton.setEnabled(enable);
        
        // For the sound controls, a missing method becomes the connectDVR string before it is
        // classified.
        String sMethod = m_Bundle.getString("method");
    	if (sMethod==null) {
    		sMethod = getResources().getString(R.string.connectDVR);
    	}
        
        if (mStreamPopup != null)
        	mStreamPopup.DoSoundUI(DetermineDeviceType(sMethod));
    }

    /**
     * Each of the three grid buttons is null-checked here before it is disabled. The other
     * InitNChannels methods look their buttons up without checks.
     */
    private void Init1Channels() {
        if (findViewById(R.id.button_2x2) != null)
            findViewById(R.id.button_2x2).setEnabled(false);
        if (findViewById(R.id.button_3x3) != null)
            findViewById(R.id.button_3x3).setEnabled(false);
        if (findViewById(R.id.button_4x4) != null)
            findViewById(R.id.button_4x4).setEnabled(false);
    }
    
    /**
     * The InitNChannels variants below differ only in which of the 3x3 and 4x4 buttons they
     * enable. The 2x2 button keeps the state set by InitializePanel.
     */
    private void Init4Channels() {
        findViewById(R.id.button_3x3).setEnabled(false);
        findViewById(R.id.button_4x4).setEnabled(false);
    }

    private void Init8Channels() {
        findViewById(R.id.button_3x3).setEnabled(true);
        findViewById(R.id.button_4x4).setEnabled(false);
    }
    
    private void Init10Channels() {
        findViewById(R.id.button_3x3).setEnabled(true);
        findViewById(R.id.button_4x4).setEnabled(true);
    }
    
    private void Init16Channels() {
        findViewById(R.id.button_3x3).setEnabled(true);
        findViewById(R.id.button_4x4).setEnabled(true);
    }
    
    private void Init20Channels() {
        findViewById(R.id.button_3x3).setEnabled(true);
        findViewById(R.id.button_4x4).setEnabled(true);
    }
    
    private void Init32Channels() {
        findViewById(R.id.button_3x3).setEnabled(true);
        findViewById(R.id.button_4x4).setEnabled(true);
    }
    
    /**
     * A click on a grid button switches layout through gotoNextVisual with 1, 4, 9 or 16. A long
     * press opens that grid's channel picker. Clicks do nothing until the control popup exists.
     */
    private void InitDivide() {
        TextView _1x1 = (TextView) findViewById(R.id.button_1x1);
        TextView _1x1_ptz = (TextView) findViewById(R.id.button_1x1_ptz);
        TextView _2x2 = (TextView) findViewById(R.id.button_2x2);       
        TextView _3x3 = (TextView) findViewById(R.id.button_3x3);       
        TextView _4x4 = (TextView) findViewById(R.id.button_4x4); 
        
        _1x1.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (m1x1PopupPort != null)
                    m1x1PopupPort.show(v);
                return true;
            }
        });
        
        _1x1.setOnClickListener(new View.OnClickListener() {
        	
            public void onClick(View v) {
                if (mControlPopup != null)
                	gotoNextVisual(1);
            }
        });
        
        _1x1_ptz.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (m1x1PopupPort != null)
                    m1x1PopupPort.show(v);
                return true;
            }
        });
        
        _1x1_ptz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mControlPopup != null)
                	gotoNextVisual(1);
            }
        });
        
        // The PTZ capability comes from the selected channel's video for DVRs and from the peer
        // for ONVIF. The visual id is checked against the channel count first so the array index
        // stays in range.
        try {
			// disable or visible PTZ panel
        	if (mApp!=null && mApp.getPeer() != null && mPreference.getVisualID() < mApp.getPeer().getChannels().length) 
        	{
	        	Peer mPeer = mApp.getPeer();
	        	PeerPTZ ptzCap = null;
	    		if(DetermineDeviceType(m_Bundle.getString("method")) != DeviceType.ONVIF)
	    		{
		    		ptzCap = mPeer.getChannels()[mPreference.getVisualID()].getVideo().getPTZ();
	    		}
	    		else
	    		{
	    			ptzCap = mPeer.getPTZ();
	    		}
	    		if (ptzCap != null) {
		        	// Enabled PTZ shows the PTZ variant of the 1x1 button and hides the plain one.
		        	// PTZ control is enabled only when the grid is single view.
		        	_1x1.setVisibility(ptzCap.getEnabled()?View.INVISIBLE:View.VISIBLE);
		        	_1x1_ptz.setVisibility(ptzCap.getEnabled()?View.VISIBLE:View.INVISIBLE);
		        	mControlPopup.SetPTZEnable((mPreference.getDivide() == 1)&ptzCap.getEnabled());
	    		}
        	}
        } catch (Exception e) { Log.e(TAG, e.getMessage()==null?"mPreference null":e.getMessage()); }
        
        _2x2.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (m2x2PopupPort != null)
                    m2x2PopupPort.show(v);
                return true;
            }
        });
        
        _2x2.setOnClickListener(new View.OnClickListener() {
        	
            public void onClick(View v) {
                if (mControlPopup != null)
                	gotoNextVisual(4);
            }
        });
        
        _3x3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mControlPopup != null)
                	gotoNextVisual(9);
            }
        });
        
        _3x3.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (m3x3Popup != null)
                	m3x3Popup.show(v);
                return true;
            }
        });
        
        _4x4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mControlPopup != null)
                	gotoNextVisual(16);
            }
        });
        _4x4.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (m4x4Popup != null)
                	m4x4Popup.show(v);
                return true;
            }
        });
    }
    
	/**
	 * Clears per-device popups and push flags so the next connect rebuilds them for its own
	 * channel count. The search and stream popups are kept.
	 */
	private void ReInitializePopupRelatedDVR() {
		mStatusPopupPort = null;
		mStatusPopupLand = null;
		m1x1PopupPort = null;
		m1x1PopupLand = null;
		m2x2PopupPort = null;
		m2x2PopupLand = null;
		m3x3Popup = null;
		m4x4Popup = null;
		mControlPopup = null;
		mRelayStatusPopup = null;
		mIsPushNotificationRegistered = false;
		mIsPushNotificationSupported = false;
	}
    
    /**
     * The control popup is built once with the push and relay flags known at that moment. Later
     * flag changes reach it through NOTIFICATION_VIEW_UPDATE.
     */
    private void InitializePopupControl() {
    	if(mControlPopup == null){
	        mControlPopup = new PopupWindowControl(this, R.layout.popup_control);
	        mControlPopup.InitializeNotificationButton(mIsPushNotificationSupported, mIsPushNotificationRegistered);
	        mControlPopup.InitializeRelay(mHasRelayPemission);
    	}
        if (mControlPopup.isShowing())
        	mControlPopup.dismiss();
    }
    
	/**
	 * Builds missing popups and dismisses any that are open. It runs synchronized on the activity
	 * because both mHandler cases and InitializePanel call it. Without a peer, nothing is built
	 * and the fields stay null.
	 */
	private void InitializePopupExceptControl() {

    	synchronized(this) {
		
    		// The channel count defaults to 1 when the peer reports no channel array.
    		int chs = 1;
	    	Peer peer = mApp.getPeer();	    	
	    	if (mApp.getPeer() != null)
	    	{
	    		if (peer.getChannels() != null) chs = peer.getChannels().length;
	    		if (mSearchPopup == null) {        	
			        mSearchPopup = new PopupWindowSearch(this, R.layout.popup_search);
	    		}
	    		
	    		if (mStreamPopup == null) {        	
	    			mStreamPopup = new PopupWindowStream(this, R.layout.popup_stream);
	    		}
	    		
	    		if (mStatusPopupPort == null) {        	
	    			mStatusPopupPort = new PopupWindowStatus(this, R.layout.popup_status, chs);
	    		}
	    		
	    		if (mStatusPopupLand == null) {
	    			mStatusPopupLand = new PopupWindowStatus(this, R.layout.popup_status, chs);
	    		}
	    		
	    		if (m1x1PopupPort == null) {        	
	    			m1x1PopupPort = new PopupWindow1x1Channel(this, R.layout.popup_1x1, chs);
	    		}
	    		
	    		if (m1x1PopupLand == null) {        	
	    			m1x1PopupLand = new PopupWindow1x1Channel(this, R.layout.popup_1x1, chs);
	    		}
	    		
	    		if (m2x2PopupPort == null) {        	
	    			// Page counts round up. With 10 channels the 2x2 popup gets 3 pages, the 3x3
	    			// popup 2 pages of 8 (popup_8ch) and the 4x4 popup 1 page.
	    			m2x2PopupPort = new PopupWindow2x2Channels(this, R.layout.popup_2x2, (int) Math.ceil(chs / 4.0));
	    		}
	    		
	    		if (m2x2PopupLand == null) {        	
	    			m2x2PopupLand = new PopupWindow2x2Channels(this, R.layout.popup_2x2, (int) Math.ceil(chs / 4.0));
	    		}
	    		
	    		if (m3x3Popup == null) {
	    			m3x3Popup = new PopupWindow3x3Channels(this, R.layout.popup_8ch, (int) Math.ceil(chs / 8.0));
	    		}
	    		
	    		if (m4x4Popup == null) {
	    			m4x4Popup = new PopupWindow4x4Channels(this, R.layout.popup_4x4, (int) Math.ceil(chs / 16.0));
	    		}
	    		
	    		if (mSearchPopup.isShowing())
	    			mSearchPopup.dismiss();
	
	    		if (mStatusPopupPort.isShowing())
	    			mStatusPopupPort.dismiss();
	    		if (mStatusPopupLand.isShowing())
	    			mStatusPopupLand.dismiss();
	    		
	    		if (m1x1PopupPort.isShowing())
	    			m1x1PopupPort.dismiss();
	    		if (m1x1PopupLand.isShowing())
	    			m1x1PopupLand.dismiss();
	
	    		if (m2x2PopupPort.isShowing())
	    			m2x2PopupPort.dismiss();
	    		if (m2x2PopupLand.isShowing())
	    			m2x2PopupLand.dismiss();
	
	    		if (m3x3Popup.isShowing())
	    			m3x3Popup.dismiss();
	    		
	    		if (m4x4Popup.isShowing())
	    			m4x4Popup.dismiss();	    		
	    	}
    	}
    }

    /**
     * Started for a result. A RESULT_OK return with extras makes onActivityResult connect to the
     * chosen device.
     */
    private void gotoLoginPage() {
    	Intent intent = new Intent(this, TabsActivity.class);
		startActivityForResult(intent, 1);		
    }
    
    /**
     * The login-page flag lives in the application, so it survives this activity being recreated.
     */
    private void SetGotoLoginPage(boolean value){
    	mApp.setGotoLoginPage(value);
    }
    
    private boolean GetGotoLoginPage(){
    	return mApp.getGotoLoginPage();
    }
	
	/**
	 * mHandler is created without an explicit looper, so it uses the looper of the thread running
	 * onCreate and does the UI work. The callback returns true for every code, including unknown
	 * ones.
	 */
	private void InitialzeAndHandleMessage(final Context context) {
		
		mHandler = new Handler(new Handler.Callback(){
			
			public boolean handleMessage(Message msg) {
				
				switch(msg.what) {
				case PANEL_INIT:
					Log.i(TAG, "PANEL_INIT");
					InitializePanel();
				break;
				case PROGRESS_SHOW:
					Log.i(TAG, "PROGRESS_SHOW");
					if (findViewById(R.id.progressBar)!=null) {
				        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					}
				break;
				case PROGRESS_DISMISS:
					Log.i(TAG, "PROGRESS_DISMISS");
					if (findViewById(R.id.progressBar)!=null) {
				        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					}
				break;
				case CHANNELNAME_SET:
					Log.i(TAG, "CHANNELNAME_SET");
					// The name depends on both grid size and selected visual, so it is refreshed
					// after every layout change.
					TextView name = (TextView) findViewById(R.id.text_channelName);
		            name.setText(getChannelName(
		            		mPreference.getDivide(), 
		            		mPreference.getVisualID()));
				break;
				case MESSAGE_DIALOG_SHOW:
					Log.i(TAG, "MESSAGE_DIALOG_SHOW");
					ShowDialog(msg.arg1);
				break;
				case MESSAGE_DIALOG_DISMISS:
					Log.i(TAG, "MESSAGE_DIALOG_DISMISS");
					DismissDialog();
				break;
				case MESSAGE_DIALOG_SET_MESSAGE:
					Log.i(TAG, "MESSAGE_DIALOG_SET_MESSAGE");
					SetDialogMessage(msg.arg1);
				break;
				
				case HANDLE_EVENT_VLOSS:	
					Log.i(TAG, "HANDLE_EVENT_VLOSS");
					try {

						// Status popups are created on demand because motion and video-loss events
						// can arrive before PANEL_INIT. If no peer exists yet they stay null and
						// the exception is printed.
						if (mStatusPopupPort == null || mStatusPopupLand==null)
		                    InitializePopupExceptControl();

						// When either popup is open the normal icon stays. Otherwise the event
						// icon is shown to mark an unseen change.
						updateStatusButton(mStatusPopupPort.isShowing()||mStatusPopupLand.isShowing()?true:false);
                        
						VideoLossChangedEventArgs vlArgs = (VideoLossChangedEventArgs)msg.obj;
						if (vlArgs == null){
							Log.e(TAG, "VideoLossChangedEventArgs is NULL");
							break;
						}
						// Both orientation popups are updated so the state is current whichever
						// one is opened next.
						mStatusPopupPort.updateChannelVideoLossStatus(vlArgs.getActive(), vlArgs.getDeactive());
						mStatusPopupLand.updateChannelVideoLossStatus(vlArgs.getActive(), vlArgs.getDeactive());

					} catch (Exception e) {
						e.printStackTrace();
					}
				break;
				
				case HANDLE_EVENT_MOTION:
					Log.i(TAG, "HANDLE_EVENT_MOTION");
					try {

						if (mStatusPopupPort == null || mStatusPopupLand==null)
		                    InitializePopupExceptControl();
                        
						updateStatusButton(mStatusPopupPort.isShowing()||mStatusPopupLand.isShowing()?true:false);
                        
						VideoMotionChangedEventArgs vmArgs = (VideoMotionChangedEventArgs)msg.obj;
						if (vmArgs == null){
							Log.e(TAG, "VideoMotionChangedEventArgs is NULL");
							break;
						}
						mStatusPopupPort.updateChannelMotionStatus(vmArgs.getActive(), vmArgs.getDeactive());
						mStatusPopupLand.updateChannelMotionStatus(vmArgs.getActive(), vmArgs.getDeactive());
		
					} catch (Exception e) {
						
						e.printStackTrace();
						
					}				
				break;
				case HANDLE_STREAM_SETACTIVE:
					Log.i(TAG, "HANDLE_STREAM_SETACTIVE");
					findViewById(R.id.button_mainStream).setVisibility(mStreamActive==1?View.VISIBLE:View.INVISIBLE);
					findViewById(R.id.button_subStream).setVisibility(mStreamActive==0?View.VISIBLE:View.INVISIBLE);
				break;
				case NOTIFICATION_PLAY:
					Log.i(TAG, "NOTIFICATION_PLAY");
					DoNotificationPlay(msg.getData());
				break;
				case NOTIFICATION_LIVE:
					Log.i(TAG, "NOTIFICATION_LIVE");
					DoNotificationLive(msg.getData());
				break; 
				case NOTIFICATION_VIEW_UPDATE:
					Log.i(TAG, "NOTIFICATION_VIEW_UPDATE");
					if(mControlPopup != null){
						mControlPopup.InitializeNotificationButton(mIsPushNotificationSupported, mIsPushNotificationRegistered);
					}
				break;
				case GOTO_LOGINPAGE:
					Log.i(TAG, "GOTO_LOGINPAGE");
					gotoLoginPage();
				break;
				// These two codes rely on m_NotificationBundle from doNotification.
				case HAVE_PLAYBACK:		// 240
					Log.i(TAG, "GOTO_PLAYBACK");
					DoNotificationPlay(m_NotificationBundle);
				break;
				case DONT_HAVE_PLAYBACK:// 241
					Log.i(TAG, "GOTO_LIVE");
					DoNotificationLive(m_NotificationBundle);
				break;
				// The Intent travels in obj. It is acted on only while connected and idle.
				case NOTIFICATION_PLAY_CONFIRM:
					Log.i(TAG, "NOTIFICATION_PLAY_CONFIRM");
					if (mApp.m_bConnected == true && Preparing() == false){
						onNotificationConfirm((Intent)msg.obj, context);
					}
				break;

				}
				return true;
			}
		});
	}

	
	/**
	 * Uses the host, port, user and password stored on the peer by the connect handler.
	 * Initialization must precede twowayBegin.
	 */
	protected void Twoway_Start() {
		Log.d(TAG, "[Twoway_Start]");
		Peer mypeer = mApp.getPeer();		
		String two_addr = mypeer.save_peer_host;
		String two_user = mypeer.save_peer_user;
		String two_pass = mypeer.save_peer_pass;
		int two_port = mypeer.save_peer_port;
		Log.i(TAG, TAG+two_addr);
		Log.i(TAG, TAG+two_user);
		Log.i(TAG, TAG+"****");
		Log.i(TAG, TAG+Integer.toString(two_port));
		mypeer.twowayInit(two_addr, two_port, two_user, two_pass);
		mypeer.twowayBegin();
	}
	
	/**
	 * Starts the encoder on the current peer. Called right after Twoway_Start by the TWOWAY_START
	 * event.
	 */
	protected void Twoway_Send(){
		 Log.i(TAG, "Twoway_Send()");
		 Peer peer = mApp.getPeer();
		 
		 AAE.start(peer);
	}
	
	/**
	 * The encoder is stopped before the peer's two-way session ends. Any exception is printed and
	 * the method returns normally.
	 */
	protected void Twoway_Stop() throws InterruptedException{
		Log.i(TAG, "Twoway_Stop()");
		if (AAE != null) {
			try {
				if (AAE != null) {
				    AAE.stop();
				    if (mApp != null) {
				        Peer peer = mApp.getPeer();
					    peer.twowayEnd();
				    }
				}
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clears the live mask so live video stops while PlayActivity runs, then passes the
	 * notification extras to it.
	 */
	protected void DoNotificationPlay(Bundle data)
	{
		Log.d(TAG, "[DoNotificationPlay]");
		
		if (mStream != null)
			mStream.setChannelMask(0, 0);

		Intent intent = new Intent(BridaVexActivity.this, PlayActivity.class);

		intent.putExtras(data);

		
		startActivity(intent);		
	}

	/**
	 * A channel of 0 or more opens that channel in single view. getInt returns 0 when NChannel is
	 * missing, so channel 0 is used. A negative value shows a grid sized to the channel count,
	 * capped at 16: 20 channels give 16 and 4 give 4.
	 */
	protected void DoNotificationLive(Bundle data)
	{
		
		Log.d(TAG, "[DoNotificationLive]");
		// ----parse notification
		
		int nChannel = data.getInt("NChannel");  
		
		if( nChannel >= 0 ) {
            gotoNextVisaul( 1, nChannel );
		} else {
		    if( mApp.getPeer() != null && mApp.getPeer().getChannels() != null )
		    {
		        int nMax = mApp.getPeer().getChannels().length;
		        if( nMax > 16 ) nMax = 16;

                gotoNextVisual( nMax );
		    }
		}
	}
	
	public boolean IsSupportPushNotification()
	{
		return (mApp.getPeer() != null && mApp.getPeer().isSupportedPushNotification());
	}
	
	/**
	 * Returns false when the register id is not yet available or no peer exists. Otherwise the
	 * peer decides whether that id is registered.
	 */
	public boolean IsPushNotificationRegistered()
	{
		
		boolean r = false;
		
		String registerId = pushMan.getRegisterId();
		if( registerId == null )
		{
			android.util.Log.e(TAG, "[IsPushNotificationRegistered] pushman's registerId is NULL ");
		}
		else if ((mApp.getPeer() != null) && mApp.getPeer().isPushNotificationRegistered(pushMan.getRegisterId()))
		{
			r = true;
		}
		
		return r;
	}	
	
	/**
	 * Posts the request to the Event handler. EnableNotification then does the peer calls.
	 */
	public void EnablePushNotification(boolean p_bEnable)
	{
		Message msg = Message.obtain();
		msg.what = Event.PEER_NOTIFICATION_ENABLE;
		msg.obj = p_bEnable;
		mEvent.getHandler().sendMessage(msg);
	}

	protected void EnableNotification(boolean p_bEnable) {
        boolean r1 = mIsPushNotificationRegistered;

        try{
            // Returns when the requested state already holds. With registered true and enable
            // true, true^true is false and the negation is true, so nothing is done.
            if (!(r1 ^ p_bEnable)) {
                return;
            }
            if (p_bEnable) {
                String gcmId = pushMan.getRegisterId();
                if(gcmId != null && gcmId.length() > 0) {
	                // The device is registered under the Bluetooth adapter's name, or the app name
	                // when there is no adapter or no name.
	                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	                String sName = (adapter != null) ? adapter.getName() : null;

					if (sName == null)
						sName = getResources().getString(R.string.appName);

                    r1 = mApp.getPeer().registerPushNotification(pushMan.getRegisterId(), sName);
                    mIsPushNotificationRegistered  = r1; // true if succeeds
                    Log.d(TAG, "[EnableNotification] r1 : "+mIsPushNotificationRegistered);
                }
                else {
					Toast.makeText(BridaVexActivity.this, "GCM registration hasn't done, please retry a few moments later", Toast.LENGTH_LONG).show();
                }
            }
            else{
                r1 = mApp.getPeer().unregisterPushNotification(pushMan.getRegisterId());
                // Unregistering clears the flag only on success, so a failed unregister still
                // shows as registered.
                mIsPushNotificationRegistered  = (r1 == true) ? false : true; // true if fails
                Log.d(TAG, "[EnableNotification] r2 : "+mIsPushNotificationRegistered);
            }

            // Posted on both branches so the control popup shows the result.
            mHandler.sendEmptyMessage(NOTIFICATION_VIEW_UPDATE);
        }
        catch(Exception e){
            Log.e(TAG, "[EnableNotification] ERROR: registerPushNotification "+e.getMessage());
            e.printStackTrace();
        }
    }
    
	/**
	 * Runs at the start of every DoConnect pass. It gives a fresh preference, allows
	 * DoDeleteIfNeeded to disconnect again, resets the GL panel and drops per-device popups.
	 */
	protected void ReInitialize(){
		
		mPreference = mApp.createPreference();				
		m_bIsTempPaused = false;
		
		if (mGLView != null)
			mGLView.reset();

		
		ReInitializePopupRelatedDVR();
	}
	
	/**
	 * Connects at once when there is no ConnectivityManager, when Wi-Fi is connected, or when the
	 * user already agreed. Otherwise it asks first.
	 */
	protected void checkConnectionStatus(){
		ConnectivityManager conMan = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(conMan == null){
			DoConnect(m_Bundle, m_nNotif, true);
		}
		else{
			NetworkInfo info = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Once accepted, mobile data stays accepted until the next onResume resets the flag.
			if( info.isConnected() ||
				m_bMobileDataAccepted){
				DoConnect(m_Bundle, m_nNotif, true);
			}
			else{
				// show agree dialog before connection
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				String sMessage = getResources().getString(R.string.alert3G);
				String	sYes = getResources().getString(R.string.ok);
    			String	sNo = getResources().getString(R.string.cancel);
		        				        
		        alert.setMessage(sMessage)
		        	 .setCancelable(false)
			         .setPositiveButton(
			        		 sYes, new DialogInterface.OnClickListener() {
			        		 	public void onClick(DialogInterface dialog, int id) {
			        		 			DoConnect(m_Bundle, m_nNotif, true);
			        		 			// Set after DoConnect posts the connect, so retries within
			        		 			// this resume skip the prompt.
			        		 			m_bMobileDataAccepted = true;
			        		 	}
			        		 }
			         )
			        	 
				     .setNegativeButton(
				    		 sNo, new DialogInterface.OnClickListener() {
				    		 	public void onClick(DialogInterface dialog, int id) {
				    		 		dialog.cancel();
				    		 		m_bMobileDataAccepted = false;
				    		 	}
				    		 }
				     );
	        		
				AlertDialog mAlert = alert.create();
	    		mAlert.show();
			}
		}
	}
	
	/**
	 * With no flag or false, it stores the bundle and watch type and runs the network check, which
	 * calls back with true. With true, it shows progress and posts PEER_CREATE_AND_CONNECT. LIVE
	 * maps to NOTIFICATION_LIVE, PLAYBACK to NOTIFICATION_PLAY, and any other type leaves arg1 0.
	 */
	protected void DoConnect(Bundle data, int nNotificationWatchType, Boolean... wifiChecked) {
		
		// Because this runs on both passes, a connect that goes through the network check
		// reinitializes twice.
		ReInitialize();
		
		boolean bWifiAlreadyChecked = false;
		if(wifiChecked.length > 0){
			bWifiAlreadyChecked = wifiChecked[0];
		}
		
		if(!bWifiAlreadyChecked){
			m_Bundle = data;
			m_nNotif = nNotificationWatchType;
			
			checkConnectionStatus();
		}
		else{
	        // connect
			resetDebugInfo();
	        Message msg = Message.obtain();
	        msg.what = PROGRESS_SHOW;
	        mHandler.sendMessage(msg);
	        
	        msg = Message.obtain();
	        msg.what = Event.PEER_CREATE_AND_CONNECT;
			msg.setData(data);
	        
	        switch (nNotificationWatchType)
	        {
	            case PushNotificationWatchType.LIVE:
	                msg.arg1 = NOTIFICATION_LIVE;
	                break;
	            case PushNotificationWatchType.PLAYBACK:
	                msg.arg1 = NOTIFICATION_PLAY;
	                break;
	        }
			mEvent.sendMessage(msg);
		}
		
	}

    
	// create and init peer
	protected boolean CreatePeer(String host, int port, String user, String password, DeviceType method, boolean bSecure) {
		// Creates the peer in the application and registers video-loss and motion listeners that
		// store the state in the preference and post it to mHandler. It then connects; on success
		// mEvent is bound to the new peer.
		Log.d(TAG, "[CreatePeer] "+user+":****@"+host+":"+port);
		mApp.createPeer();
			
		mApp.getPeer().setVideoLossChangedListener(new NativeBaseObject.VideoLossChangedListener() {
			public void onVideoLossChanged(NativeBaseObject peer, VideoLossChangedEventArgs args) {
				mPreference.setVideoLossState(args);
				Message msg = Message.obtain();
				msg.what = HANDLE_EVENT_VLOSS;
				msg.obj = args;
				mHandler.sendMessage(msg);
			}
		});

		mApp.getPeer().setVideoMotionChangedListener(new NativeBaseObject.VideoMotionChangedListener() {
			public void onVideoMotionChanged(NativeBaseObject peer, VideoMotionChangedEventArgs args) {
				mPreference.setVideoMotionState(args);
				Message msg = Message.obtain();
				msg.what = HANDLE_EVENT_MOTION;
				msg.obj = args;
				mHandler.sendMessage(msg);
			}
		});

		if (mApp.getPeer().connect(host, port, user, password, method.getModule(), true)==false) {
		    return false;
		} else {
			mEvent.setPeerObject();
		}

		return true;
	}
	
	/**
	 * Copies the device record from the bundle as strings, including _id, for a database update.
	 */
	protected ContentValues GenDateBaseContentItem(Bundle bundle) {
		ContentValues values = new ContentValues();
		values.put("_id", bundle.getString("_id"));
		values.put("name", bundle.getString("name"));
		values.put("host", bundle.getString("host"));
		values.put("port", bundle.getString("port"));
		values.put("user", bundle.getString("user"));
		values.put("password", bundle.getString("password"));
		values.put("method", bundle.getString("method"));
		values.put("uuid", bundle.getString("uuid"));
		return values;
	}
	
	/**
	 * The row id is parsed from _id and the whole record is written, so host, port and the changed
	 * method are all saved.
	 */
	private void SaveChangedConnectionMethod() {
	    Uri uri = ((BridaVexApplication)getApplication()).getURI();		    		
		int mId = Integer.parseInt(m_Bundle.getString("_id"));			
	    Uri _uri = ContentUris.withAppendedId(uri, mId);
		getContentResolver().update(_uri, GenDateBaseContentItem(m_Bundle), null, null);
	}		
	
	/**
	 * A null or empty method maps to ONVIF, a string DeviceType does not recognise maps to
	 * UNKNOWN, and any other string maps to its own type.
	 */
	private DeviceType DetermineDeviceType(String sMethod){
		
		DeviceType t;
		DeviceType.getTotal();
        if (sMethod == null || sMethod.length() == 0){
        	t = DeviceType.ONVIF;
        }
        else{
        	t = DeviceType.fromString(sMethod);
	        if (t == null){
	            t = DeviceType.UNKNOWN;
	        }
        }
        
		return t;
	}	
	
	/**
	 * Creates the peer through the method-specific factory. No video-loss or motion listeners are
	 * registered, so ONVIF sessions post no status events.
	 */
	protected boolean CreateOnvPeer(String host, int port, String user, String password, DeviceType method, boolean bSecure, DeviceType nMethod) {
		Log.d(TAG, "[CreateOnvPeer] "+user+":****@"+host+":"+port);
		mApp.createPeer(nMethod);
		
		if (mApp.getPeer().connect(host, port, user, password, method.getModule(), true)==false) {
			 return false;
		} else {
			mEvent.setPeerObject();
		}

		return true;
	}
	
	/**
	 * Switches to the given grid and visual. Before the view and popups exist, without channels,
	 * or for ONVIF devices it does nothing, and it also stops if the GL view rejects the change.
	 * In single view it picks the channel's PTZ, or the peer's when the channel is null, and
	 * updates the 1x1 buttons.
	 */
	@Override
	public void gotoNextVisaul(int divide, int visualID){
		if( mGLView == null || mApp == null || mHandler == null || mControlPopup == null ) return;
		
		if( mApp.getPeer() == null || mApp.getPeer().getChannels() == null || mApp.getPeer().getChannels().length <= 0 ) return;
		
		if (DetermineDeviceType(m_Bundle.getString("method")) == DeviceType.ONVIF) return;

		PeerChannel[] chs = mApp.getPeer().getChannels();
		
        if (!mGLView.nextVisual(divide, visualID)) {
            Log.w(TAG, "[gotoNextVisaul] do nothing");
            return;
        }
        
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
		
		if (divide == 1) {
			int id = visualID;
			// Out-of-range ids wrap: with 4 channels, visual 4 becomes 0 and visual -1 becomes 3.
			if( visualID >= chs.length ) id = 0;	// exceed max channels limit
			else if( visualID < 0 ) id = chs.length - 1;	// exceed min channels limit
			
			PeerPTZ ptzCap = null;
    		PeerChannel pCh = chs[id];
    		
			if (pCh != null) {
	    		ptzCap = pCh.getVideo().getPTZ();
			} else
			ptzCap = mApp.getPeer().getPTZ();
			
			if (ptzCap != null) {
				findViewById(R.id.button_1x1).setVisibility(ptzCap.getEnabled()?View.INVISIBLE:View.VISIBLE);
				findViewById(R.id.button_1x1_ptz).setVisibility(ptzCap.getEnabled()?View.VISIBLE:View.INVISIBLE);
				mControlPopup.SetPTZEnable(ptzCap.getEnabled());
			} else {
				findViewById(R.id.button_1x1).setVisibility(View.VISIBLE);
				findViewById(R.id.button_1x1_ptz).setVisibility(View.INVISIBLE);
				mControlPopup.SetPTZEnable(false);				
			}
		} else mControlPopup.SetPTZEnable(false);
	}
	
	/**
	 * The preference's visual id is read after nextVisual, so the PTZ check uses the newly
	 * selected channel. A null capability leaves the buttons as they were, and any grid larger
	 * than 1 disables PTZ.
	 */
	@Override
	public void gotoNextVisual(int divide){
		mGLView.nextVisual(divide);
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
		
		if (divide == 1 && mApp!=null && mApp.getPeer() != null && mApp.getPeer().getChannels().length > mPreference.getVisualID()) 
		{
			PeerPTZ ptzCap = null;	    		
    		if(DetermineDeviceType(m_Bundle.getString("method")) != DeviceType.ONVIF)
    		{
	    		ptzCap = mApp.getPeer().getChannels()[mPreference.getVisualID()].getVideo().getPTZ();
    		}
    		else
    		{
    			ptzCap = mApp.getPeer().getPTZ();
    		}
			
			if (ptzCap != null) {

				mControlPopup.SetPTZEnable(ptzCap.getEnabled());
				findViewById(R.id.button_1x1).setVisibility(ptzCap.getEnabled()?View.INVISIBLE:View.VISIBLE);
				findViewById(R.id.button_1x1_ptz).setVisibility(ptzCap.getEnabled()?View.VISIBLE:View.INVISIBLE);
			}
		} else 
			mControlPopup.SetPTZEnable(false);
	}
	
	/**
	 * Returns -1 in single view. In a grid, the panel maps the touch point to a channel using the
	 * current divide and visual.
	 */
	@Override
	public int getOnTouchChannel(int x, int y){
		return mPreference.getDivide() == 1 ? -1 : mGLView.getTouchChannel(mPreference.getDivide(), mPreference.getVisualID(), x, y);
	}
	
	/**
	 * Steps 1 to 4 and 4 to 9. Any other divide returns -1.
	 */
	@Override
	public int getNextDivide() {
		int ret = -1;
        switch (mPreference.getDivide()) {
            case 1:
            	ret = 4;
                break;
            case 4:
            	ret = 9;
                break;
      }
        
    return ret;
	}

	@Override
	public Preference getPreference() {
		return mPreference;
	}
	
	/**
	 * Stays on the current device when the notification's host and port match the preference. It
	 * connects only when disconnected, idle and the device differs; otherwise it shows live or
	 * playback on the current connection by watch type.
	 */
	@Override
	public void doNotification(Intent intent) {

		Log.d(TAG, "[doNotification]");

		String host = intent.getStringExtra("host");
		String port = intent.getStringExtra("port");		
		int rc = intent.getIntExtra("NType", 0);

		boolean reconnect = true;
		if ((mPreference!= null) && !(host.compareTo(mPreference.getHost())!=0) && !(port.compareTo(mPreference.getPort())!=0)) {
			reconnect = false;
		}

		// When connected to a different device, this condition fails and the notification is
		// handled on the current connection.
		if (mApp.m_bConnected == false && Preparing() == false && reconnect == true) {
			SetPreparing(true);
			Log.d(TAG, "[doNotification] rc");
			this.DoConnect(intent.getExtras(), rc, false);
		} else {
			switch (rc){
				case PushNotificationWatchType.LIVE:
					DoNotificationLive(intent.getExtras());
					break;
				case PushNotificationWatchType.PLAYBACK:
					m_NotificationBundle = intent.getExtras();
					if (m_NotificationBundle != null)
						DoNotificationPlay(m_NotificationBundle);
					else {
						Log.e(TAG, "[doNotification] bundle is NULL");
					}
					break;
				default:
					Log.e(TAG,"[doNotification] unknown PushNotificationWatchType= "+rc);
					return;
			}
		}
	}

	/**
	 * With a new stream, it creates the renderer, a live stream for the device type and a
	 * dispatcher sized by channel and CPU counts, using the preference masks. Otherwise it reuses
	 * the application's stream with the last active masks. Listeners are set and the mask applied
	 * before start, then the name and panel updates are posted.
	 */
	@Override
	public boolean PeerNativeObjectInitialize(boolean bCreateStream) {
		
		int nCpus = BridaVexApplication.GetAvailableProcessorNumber();
		if( mApp.getPeer() == null ){
			android.util.Log.e(TAG, "[PeerNativeObjectInitialize] peer is null");
			return false;
		}
        
		BridaVexApplication app = (BridaVexApplication)getApplication();
		int nVideoChannelMask, nAudioChannelMask;

		if( bCreateStream ) {
			mAudioRender = new AudioRender();

			app.createLiveStream(DetermineDeviceType(m_Bundle.getString("method")));
			app.createMediaDispatcher(
							mApp.getPeer().getChannels().length,
							nCpus,
							mGLView, 
							mAudioRender);

			nVideoChannelMask = mPreference.getVideoChbits();
			nAudioChannelMask = mPreference.getAudioChBits();
		} else {
			nVideoChannelMask = mPreference.getLastActiveVideoChbits();
			nAudioChannelMask = mPreference.getLastActiveAudioChbits();
		}
		
		mStream = app.getStream();
		mDispatcher = app.getDispatcher();
		mStream.setDispatcher(mDispatcher);
		
		final BridaVexActivity activity = this;
		mStream.setVideoArrivedEventListener(new NativeBaseObject.VideoArrivedEventListener() {
			public void onVideoArrived(final NativeBaseObject stream) {
				PeerStream s = (PeerStream)stream;
				// The flag lives on the stream, so progress is dismissed only on its first frame.
				if (s.firstFrameGot==false){
					s.firstFrameGot=true;
					activity.sendUIMessage(PROGRESS_DISMISS);
				}
	        }
	    });
		
		mStream.setAudioArrivedEventListener(new NativeBaseObject.AudioArrivedEventListener() {
			public void onAudioArrived(final NativeBaseObject stream) {
	        }
	    });

		// The mask is applied before start, so the stream begins with the intended channels.
		mStream.setChannelMask(nVideoChannelMask, nAudioChannelMask);

		if( bCreateStream ) {
			mStream.start();
		}
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
		mHandler.sendEmptyMessage(PANEL_INIT);
		
		
		return true;
	}

	/**
	 * Disposes the event with its peer and sets mEvent to null, which makes onResume build a new
	 * one. It then drops the stream and dispatcher references and releases audio.
	 */
	@Override
	public void PeerNativeObjectRelease() {
		try{
			if (mEvent != null){
				mEvent.DisposePeerAndSelf();
				mEvent = null;
			}
				
			if( mStream != null ) mStream = null;
			if( mDispatcher != null ) mDispatcher = null;
			
			if (mAudioRender != null) {
		    		mAudioRender.release();
				mAudioRender = null;
			}
		} catch (Exception e){
			e.printStackTrace();
			
		}		
	}
	
	/**
	 * A null library choice falls back to TUTK. On a tunnel status change the callback restores
	 * the last real host and port into the bundle for that one error code, destroys the robot and
	 * reconnects as LIVE. Passing true skips the mobile-data prompt.
	 */
	private void InitializeP2P(P2PApi p2p) {

        if (p2p==null) {
        	Log.w(TAG, "[InitializeP2P] unknown p2p, user TUTK as default");
        	p2p = P2PApi.TUTK;
        }
        
		if (m_p2pRobot != null) {
			m_p2pRobot.tunnelDestroy();
		}
		
		
		m_p2pRobot = P2PRobot.NewInstance(this,
											p2p,
											new IP2PApi.TunnelStateChangeCallback(){
												public void onTunnelStatusChanged(int nErrCode, int nSID) {
													Log.i(TAG,"[onTunnelStatusChanged]: SID[ "+nSID+"] ErrorCode["+nErrCode+"]");
													if (nErrCode == -30006){
	                                                    m_Bundle.putString("port", ((BridaVexApplication)getApplication()).m_sLastPort);
	                                                    m_Bundle.putString("host", ((BridaVexApplication)getApplication()).m_sLastHost);
	                                                }
													
													m_p2pRobot.tunnelDestroy();
													
	                                                DoConnect( m_Bundle, PushNotificationWatchType.LIVE, true);
												}
											    
												public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sSessionInfo) {
													Log.i(TAG,"[onTunnelSessionInfoChanged] SID["+sSessionInfo.getSID()+"] Port["+sSessionInfo.getRemotePort()+"], localPort["+m_p2pRobot.getLocalPort() + "]");
												}
										}
		);
	}

	/**
	 * Synchronized because the Event handler and InitializeStreamConfig both write the field and
	 * the preference.
	 */
	private synchronized void updateStreamActive(int streamActive) {
		mStreamActive = streamActive;
		mPreference.setStreamActive(streamActive);
	}

	/**
	 * A missing or unreadable resource falls back to quality 0, the sub stream.
	 */
	protected void InitializeStreamConfig() {
		try {
			int nActive = getResources().getInteger(R.integer.initialStreamQuality);
			updateStreamActive(nActive);
		}catch(Exception e){
			updateStreamActive(0);
		}
	}

	/**
	 * Waits for a running connect with at most three 300 ms sleeps. If still preparing on the
	 * fourth check, it only disconnects the tunnel and returns. Otherwise it disconnects the
	 * tunnel, stops two-way audio, clears the mask for direct connections, releases audio, removes
	 * the stream listener and disconnects the peer.
	 */
	private void asycReleaseResource() {

		try {
			int nRetry = 0;
		    while (Preparing()){		// wait prepare done
		    	if (nRetry >= 3) {
                    if (m_p2pRobot != null)
                        m_p2pRobot.tunnelDisconnenct();                                    
		    		return;
		    	}

		    	android.util.Log.i(TAG, "BridaVex, Waiting for connection finish");		        		
		    	nRetry++;
		    	System.gc();
		    	Thread.sleep(300);
		    }

	    	android.util.Log.i(TAG, "P2PTunnelAgent DestroyTUTK 0-1");
            if (m_p2pRobot != null)		    // disconnect
                m_p2pRobot.tunnelDisconnenct();

		    if (m_bTwoWayActive == true && mStreamPopup != null ) 
		    	mStreamPopup.DoTwoWayStop(this);
		    	
		    if (mStream != null && m_isP2PConnection == false) {
        		android.util.Log.i(TAG, "BridaVex, PEERSTREAM_SET_CHANNELS_MASK: videoMask=0, audioMask=0");
		    	mStream.setChannelMask(0, 0);
		    }

	        android.util.Log.i(TAG, "Release audio render and call dispose all");
		    
			if (mAudioRender != null) {
	    		mAudioRender.release();
				mAudioRender = null;
			}

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();				        				
		}
		
		try {
			if (mStream != null)
				mStream.deleteStreamListener();
			// DoDeleteIfNeeded skips the disconnect when the peer was already released for this
			// connection or the application forbids it.
			DoDeleteIfNeeded();
		} catch (Exception e) { e.printStackTrace(); }
	}        
	
	/**
	 * Posted to the UI thread because the release path runs from the Event handler, and starting
	 * an activity and clearing the home-button guard belong on the UI thread.
	 */
	private void asycReleaseResourceDone() {
		
			runOnUiThread(new Runnable() {
	                public void run() {
	                	gotoLoginPage();
	                	m_asycReleasing = false;
	                }
	        });	
	}
	
	/**
	 * Success means a TCP connect to host and port completed. Socket's constructor connects
	 * without an explicit timeout here. An unknown host or refused connection returns false, and
	 * so does a failure closing the socket.
	 */
	static boolean SocketConnectionTest(String host, int port) {
		
    	boolean bResult = true;
    	Socket socket = null;
        try{
        	socket = new Socket(host, port);
        }catch(IOException e){
        	e.printStackTrace();
        	bResult = false;
        }finally{
        	if(socket != null){
        		try{
        			socket.close();
        		}catch(IOException e){
        			e.printStackTrace();
        			return false;
        		}
        	}
        }
        
        return bResult;
	}
	
	/**
	 * A missing debug view is ignored, because any exception is swallowed.
	 */
	private void initDebugInfo() {
		try {

			TextView tv = (TextView) findViewById(R.id.tv_debuginfo);

			tv.setText(m_debuginfo);

		} catch(Exception e) { }
	}

	private void resetDebugInfo() {
	}

	private void updateDebugInfo(String info) {
	}
	
	/**
	 * True shows the normal status icon and false the event icon. The value is stored so
	 * InitializePanel can restore it after a rotation.
	 */
	public void updateStatusButton(boolean status) {
		// if normal status
        try {
	        m_statusIconNormal = status;
	        findViewById(R.id.button_status).setVisibility(status?View.VISIBLE:View.INVISIBLE);
	        findViewById(R.id.button_status_event).setVisibility(!status?View.VISIBLE:View.INVISIBLE);
        } catch (NullPointerException e) { e.printStackTrace(); android.util.Log.e(TAG, "[updateStatusButton] "+e.getMessage()); }
	}
	
	/**
	 * The length check matters because Android delivers empty arrays when a permission request is
	 * interrupted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		Log.d(TAG, "[onRequestPermissionsResult]");
	    // Only the first grant result is checked. This code starts two-way audio, the other stops it.
	    if (requestCode == REQUEST_PERMISSION_RECORD_AUDIO) {
	        if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            mStreamPopup.DoTwoWayStart(this);
	    } else if (requestCode == PopupWindowStream.REQUEST_PERMISSION_REACORD_ADUIO_TWOWAY_OFF) {
	    	if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	    		mStreamPopup.DoTwoWayStop(this);
	    }
	}
}
