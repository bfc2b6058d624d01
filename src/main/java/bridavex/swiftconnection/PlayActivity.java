/*
 * Plays back recorded video from a connected peer, starting at a time and channel set taken from
 * the launching intent. Stream commands (play, pause, speed, step, seek, channel mask) are queued
 * as messages to an Event worker, while UI changes (progress ring, seek bar, channel name, stream
 * buttons) are posted to mHandler. On PEER_INIT_AND_CONNECT the worker builds the audio renderer
 * and MediaDispatcher, creates a recorded PeerStream at mPlayTime and starts it. The first video
 * frame of each stream hides the progress ring. A seek releases the stream and creates a new one
 * at the chosen time. The m_stopping flag makes sure PEER_NATIVEOBJECT_RELEASE is queued at most
 * once, from either the home button or onDestroy.
 */
package bridavex.swiftconnection;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;
import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;
import bridavex.swiftconnection.Native.PeerSDK.Type.TimeSpan;

/**
 * Class of Play Activity.
 * Plays the recorded video of the peer channels.
 */
public class PlayActivity extends DisplayActivity
{
	public static final String TAG = "__PlayActivity__";
	
	/**
	 * Keys of the intent extras read by InitializePlay when the activity is not opened from a
	 * notification. The month value gets 1 added before the DateTime is built.
	 */
	public static final String PLAY_DATETIME_YEAR   = "Y";
	public static final String PLAY_DATETIME_MONTH  = "M";
	public static final String PLAY_DATETIME_DAY    = "D";
	public static final String PLAY_DATETIME_HOUR   = "H";
	public static final String PLAY_DATETIME_MINUTE = "m";
	public static final String PLAY_DATETIME_SENCOND = "S";
	public static final String PLAY_DIVIDE          = "divide";
	public static final String PLAY_CHANNEL         = "channel";
	public static final String PLAY_VISUALID        = "visualID";

	/**
	 * PEERSTREAM_SEEK_PLAY is sent to the Event worker. The other three codes are handled by
	 * mHandler on the UI thread.
	 */
	public static final int PEERSTREAM_SEEK_PLAY  = 0xe2;
	public static final int UPDATE_SEEKBAR        = 0xcd;
	public static final int HANDLE_STREAM_SETACTIVE = 0xcc;
	protected static final int MESSAGE_NO_RECORDED_DATA = 0xd1;
	
	Peer mPeer;
	/**
	 * Start time of the current stream. InitializePlay, StreamCreate and RecvRecordList replace it
	 * inside synchronized(this), and the seek bar maps its range around it.
	 */
	DateTime mPlayTime;
	/**
	 * True while the play button is visible and the pause button hidden. Pause, rewind and forward
	 * set it; play clears it. onConfigurationChanged uses it to restore the buttons.
	 */
	Boolean mPlayShow = false;
	AudioRender  mAudioRender = null;
	GLPanel      mGLView = null;
	/**
	 * Signed playback multiplier. Positive values play forward and negative values rewind. It is
	 * sent to the stream as an int in arg1.
	 */
	double mPlaySpeed = 1.0;
	/**
	 * 1 shows the main-stream button and 0 shows the sub-stream button. StreamStart also passes it
	 * to setActive.
	 */
	int mStreamActive = 0;
	/**
	 * Set when the intent carries a notification id. PeerNativeObjectInitialize then snaps
	 * mPlayTime to a recorded minute before creating the stream.
	 */
	boolean mIsNotifyPlay = false;
	/**
	 * Remembers whether audio was playing, so onResume restarts it only in that case.
	 */
	boolean mAudioPlaying = false;
	
	PopupWindowStream mStreamPopup;
	PopupWindowDivision mDvisionPopup;
	PopupWindowBackup mBackupPopup;
		
	/**
	 * Set by the first video frame of a stream. If it is still false, the home button waits an
	 * extra 1.5 s before releasing.
	 */
	private boolean m_bIsFirstFrame = false;
	private boolean m_stopping = false;
	
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		InitScreenshot();
		
		BridaVexApplication thisApp = (BridaVexApplication)getApplication();
		// mPeer must be set before InitializePlay, because the DateTime built there takes the
		// peer.
		mPeer = thisApp.getPeer();
    	thisApp.m_bForceNoDisconnect = false;
    	
    	InitializePlay();    	
    	
    	// init. UI
    	setContentView(R.layout.page_play);
		
    	// Must follow setContentView, because the GLPanel is looked up in the inflated layout.
    	InitializeGLView();
    	
		// process event thread
    	mEvent = new Event(this, true)
    	{	
    		@Override
			public void HandleMessage(Message msg)
			{
				// Every case runs on the Event worker. Only PEERSTREAM_SET_ACTIVE checks mStream
				// for null, so the other stream commands need a live stream.
				switch (msg.what) 
				{
				case PEER_INIT_AND_CONNECT:
					Log.i("__Event__","PEER_INIT_AND_CONNECT");
					PeerNativeObjectInitialize(true);
					// Runs after PeerNativeObjectInitialize, which has already handed mGLView to
					// the new dispatcher. It lays out the panel for the channel count, divide and
					// video channel mask.
					mGLView.initializeVisual(mPeer.getChannels().length, mPreference.getDivide(), mPreference.getVideoChbits());
					break;							
	    		case PEER_NATIVEOBJECT_RELEASE:
					Log.i("__Event__","PEER_NATIVEOBJECT_RELEASE");
					PeerNativeObjectRelease();
					break;
				case PEERSTREAM_PLAY:
					Log.i("__Event__","PEERSTREAM_PLAY");
					mStream.play();
					break;  
				case PEERSTREAM_PAUSE:
					Log.i("__Event__","PEERSTREAM_PAUSE");
					mStream.pause();
					break;
				case PEERSTREAM_STEP:
					Log.i("__Event__","PEERSTREAM_STEP");
					mStream.step();
					break;				
				case PEERSTREAM_SET_CHANNELS_MASK:
					Log.i("__Event__","Play_PEERSTREAM_SET_CHANNELS_MASK: videoMask=" + msg.arg1 + ", audioMask=" + msg.arg2);
					mStream.setChannelMask(msg.arg1, msg.arg2);
					break;
				case PEERSTREAM_SET_SPEED:
					Log.i("__Event__","PEERSTREAM_SET_SPEED=" + Integer.toString(msg.arg1));
					mStream.setSpeed(msg.arg1);
					break;
				case PEERSTREAM_SET_ACTIVE:
					Log.i("__Event__","PEERSTREAM_SET_ACTIVE=" + msg.arg1);
					if (mStream != null)
					{
						// The active stream index goes to the stream and to the dispatcher's HQ
						// setting, and is stored for later StreamStart calls. It is then echoed to
						// the UI thread so the main/sub buttons can swap.
						mStream.setActive(msg.arg1);
						mDispatcher.setHQ(msg.arg1);
						updateStreamActive(msg.arg1);
						PlayActivity.this.sendUIMessage(HANDLE_STREAM_SETACTIVE, msg.arg1);
					}
					break;
	    		case AUDIO_PLAY:
	    			Log.i("__Event__","AUDIO_PLAY");
	    			if (mAudioRender != null)
	    			{
	    				mAudioPlaying = true;
	    				mAudioRender.play();
	    			}
	    			break;	    			
	    		case AUDIO_PAUSE:
	    			Log.i("__Event__","AUDIO_PAUSE");
	    			if (mAudioRender != null)
	    			{
	    				mAudioPlaying = false;
	    				mAudioRender.pause();
	    			}
	    			break;
	    		case PEERSTREAM_SEEK_PLAY:
	    			Log.i("__Event__", "play, PEERSTREAM_SEEK_PLAY");
	    			// msg.obj holds the boxed mSeektimeValue in seconds, as queued by
	    			// onStopTrackingTouch.
	    			StreamSeekPlay((Long)msg.obj);
	    			break;
	    		}
				
			}
    	};
    	
    	// Cleared before the first stream exists, so a home press before any frame arrives takes
    	// the longer wait.
    	m_bIsFirstFrame = false;
    	// The UI handler must exist before the panel is set up and before the worker starts,
    	// because both post to mHandler.
    	InitialzeAndHandleMessage();
		InitializePanel();
		mHandler.sendEmptyMessage(PROGRESS_SHOW);
		// Starts the chain: the worker builds the native objects, creates the stream and starts
		// playback.
		mEvent.sendEmptyMessage(Event.PEER_INIT_AND_CONNECT);

		Log.d(TAG, "[onCreate] end" );
	}
	
	/**
	 * @brief set Zoomable
	 */
	public void setZoomable(boolean value)
	{
		// Does nothing until InitializeGLView has set the panel.
		if (mGLView == null)
			return;
		
		mGLView.setZoomable(value);
	}
	
	/** Activity lifecycle - On resume */
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // Audio resumes only if it was playing when onPause paused it.
	    if (mAudioRender != null && mAudioPlaying)
	    	mAudioRender.play();

	    String sNotification = getIntent().getStringExtra("NSender");
	    
	    // The confirmation runs when the current intent has no NSender extra and a notification is
	    // pending. The flag is cleared first, so it runs only once.
	    if (sNotification == null && mHasNotification)
	    {	    
	    	mHasNotification = false;
	    	onNotificationConfirm(getIntent(), this);
	    }
	    
	  }
	
	/** GL Activity Lifecycle - Pause */
	@Override 
	public void onPause() 
	{
		super.onPause();
		if (mAudioRender != null)
			mAudioRender.pause();
		// The GL panel is told about the pause, along with the audio renderer.
		mGLView.OnAppPaused();
	}
	
	@Override
	public void onDestroy()
	{
		// Release is queued here only when the home button has not already queued it.
		super.onDestroy();
		// remove all the messages still in the queue.
		mHandler.removeCallbacksAndMessages(null);
		// release the resources of the activity in the Event process thread.
		if (!m_stopping) mEvent.sendEmptyMessage(Event.PEER_NATIVEOBJECT_RELEASE);
	}	
	
	@Override 
	public void onBackPressed()
	{
		// Forbid event of back key pressed
	}
	
	/** 
	 * Change view while orientation is changed  
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Re-inflating the layout replaces every view, so the GL panel reference, the listeners
		// and the popups' dismissal are all redone. The seek bar is recentred by InitializePanel.
		setContentView(R.layout.page_play);
		InitializeGLView();
		InitializePanel();
		// Restores the play/pause buttons from mPlayShow, because the new layout shows its default
		// visibilities.
		findViewById(R.id.button_play_pause).setVisibility(mPlayShow ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.button_play_play).setVisibility(!mPlayShow ? View.INVISIBLE : View.VISIBLE);
		// Refills the channel name in the new TextView.
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
	}  	
	
	/**
	 * Initialize play data (channel, divide, play buttons, video time...)
	 */
	private void InitializePlay()
	{
		// A fresh Preference holds this activity's divide, visual id and channel masks. It is
		// separate from the application's Preference used in doNotification.
		mPreference = new Preference();
		Bundle extras = getIntent().getExtras();
		if (extras != null)	
		{			
			// A negative or missing NId means the activity was not opened from a notification. The
			// time and channels then come from the PLAY_* extras.
			int id = extras.getInt("NId", -1);
			if (id < 0)
			{
				synchronized (this) {
					//when remote dvr  or switch activity causes play activity live-up. 
					//or any activity cause play activity live-up without notification, 
					mPlayTime = new DateTime(extras.getInt(PLAY_DATETIME_YEAR), (extras.getInt(PLAY_DATETIME_MONTH) + 1), extras.getInt(PLAY_DATETIME_DAY),
								 extras.getInt(PLAY_DATETIME_HOUR), extras.getInt(PLAY_DATETIME_MINUTE), extras.getInt(PLAY_DATETIME_SENCOND), mPeer);
				}
				mIsNotifyPlay = false;
				// Passing -1 for divide or visual id makes SetChannel derive them from the
				// channel.
				SetChannel(extras.getInt(PLAY_CHANNEL), extras.getInt(PLAY_DIVIDE), extras.getInt(PLAY_VISUALID));
			}
			else
			{
				//when notification causes play activity live-up,
				Calendar calendar = Calendar.getInstance();
				// NDateTime is in epoch seconds, so it is scaled to milliseconds. Calendar then
				// splits it in the default time zone, and its zero-based month gets 1 added.
				calendar.setTimeInMillis(extras.getLong("NDateTime") * 1000);
				try
				{
					synchronized (this) {
						mPlayTime = new DateTime(calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DAY_OF_MONTH),
									 calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), mPeer);
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "ERROR in InitializePlay");
					e.printStackTrace();
				}
				mIsNotifyPlay = true;
				SetChannelNotification(extras.getInt("NChannel"));
			}
		}
		// The seek value starts at the play time in seconds, matching what convertToFormattedTime
		// and StreamCreate expect.
		mSeektimeValue = mPlayTime.getTime();
	}	
	
	/**
	 * Initialize all panels (play buttons, seek bar, home button...)
	 */
	private void InitializePanel()
	{
		// Home button
		ImageButton home = (ImageButton) findViewById(R.id.button_home);
		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				// Runs on the UI thread, so the sleeps below block the UI while the worker begins
				// releasing.
				if (!m_bIsFirstFrame)
				{
					Log.w(TAG, "leave play but first frame is not ready....");
					try {Thread.sleep(1500);} catch (Exception e) {}
				}
				
				// m_stopping ensures PEER_NATIVEOBJECT_RELEASE is queued at most once between this
				// button and onDestroy. Once it is set, StreamStart and the channel-name update do
				// nothing. If no frame has arrived yet, the handler first waits 1.5 s.
				if (!m_stopping)
				{
					mEvent.sendEmptyMessage(Event.PEER_NATIVEOBJECT_RELEASE);
					m_stopping = true;
				}
				
				// wait for 1 second before finishing
				try {Thread.sleep(1000);}
				catch (Exception e)
				{	e.printStackTrace();	}
				
				// Finishing triggers onDestroy, which does not queue a second release because
				// m_stopping is now set.
				finish();
			}
		});
		
		ImageButton snapshot = (ImageButton) findViewById(R.id.button_snapshot);
		snapshot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final long nCurTime = System.nanoTime();
				
				// Debounces snapshots. A click is dropped if it comes within m_nClickThreshold
				// milliseconds, converted to nanoseconds, of the last accepted click. For example,
				// with a 500 ms threshold, a click 300 ms after the last accepted one is ignored.
				if ( ( 0 != m_nPreviousTime ) && 
					 ((nCurTime - m_nPreviousTime) <= (m_nClickThreshold * 1000000)) )
					return;
				
				// Shows a flash overlay that fades from opaque to transparent over
				// m_nAnimDuration, then is hidden in onAnimationEnd.
				PlayActivity.this.findViewById(R.id.pnlFlash).setVisibility(View.VISIBLE);
				AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(m_nAnimDuration);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						PlayActivity.this.findViewById(R.id.pnlFlash).setVisibility(View.GONE);
					}

					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
				});
				PlayActivity.this.findViewById(R.id.pnlFlash).startAnimation(anim);
				// Only accepted clicks move the debounce reference time.
				m_nPreviousTime = nCurTime;
				
				// m_screenshotConf is the configuration prepared by InitScreenshot in onCreate.
				mGLView.DoSnapshot(m_screenshotConf);
			}
		});
		
		// Display buttons
		TextView rewind = (TextView) findViewById(R.id.button_play_rewind);
		TextView pause = (TextView) findViewById(R.id.button_play_pause);
		TextView play = (TextView) findViewById(R.id.button_play_play);
		TextView forward = (TextView) findViewById(R.id.button_play_forward);
		TextView step = (TextView) findViewById(R.id.button_play_step);
		TextView backup = (TextView) findViewById(R.id.button_play_backup);
		TextView mainStream = (TextView) findViewById(R.id.button_play_mainStream);
		TextView subStream = (TextView) findViewById(R.id.button_play_subStream);
		TextView seek = (TextView) findViewById(R.id.button_play_seek);
		
		// Pause play
		pause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The pause runs on the worker. The button swap happens right away, without
				// waiting for the stream.
				Message msg = Message.obtain();
				msg.what = Event.PEERSTREAM_PAUSE;
				mEvent.sendMessage(msg);
				
				v.setVisibility(View.INVISIBLE);
				findViewById(R.id.button_play_play).setVisibility(View.VISIBLE);
				mPlayShow = true;
			}
		});
		
		// Normal play
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Message msg = Message.obtain();
				// At any speed other than normal, this sends SET_SPEED with 1 instead of PLAY. For
				// example, at -4x it resets to 1x forward.
				if (mPlaySpeed != 1)
				{
					mPlaySpeed = 1;
					msg.what = Event.PEERSTREAM_SET_SPEED;
					msg.arg1 = (int)mPlaySpeed;
				}
				else
					msg.what = Event.PEERSTREAM_PLAY;
				mEvent.sendMessage(msg);
				
				v.setVisibility(View.INVISIBLE);
				findViewById(R.id.button_play_pause).setVisibility(View.VISIBLE);
				mPlayShow = false;
			}
		});
		
		// Fast-rewind to play
		rewind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Message msg = Message.obtain();
				msg.what = Event.PEERSTREAM_SET_SPEED;
				// Rewind speed cycles 1 → -2 → -4 → -8 → -16 → -32 → -2. From a forward speed
				// other than 1, it flips the sign, so 8 becomes -8.
				if (mPlaySpeed < 0)
					mPlaySpeed = (mPlaySpeed != -32) ? mPlaySpeed * 2 : -2;
				else
					mPlaySpeed = (mPlaySpeed != 1) ? -mPlaySpeed : -2;
				msg.arg1 = (int)mPlaySpeed;
				mEvent.sendMessage(msg);
				
				Toast.makeText(v.getContext(), Double.toString(mPlaySpeed) + "x", Toast.LENGTH_LONG);
				// Any speed change shows the play button and hides pause, marking the state for
				// onConfigurationChanged.
				if (findViewById(R.id.button_play_play).getVisibility() != View.VISIBLE)
				{
					findViewById(R.id.button_play_play).setVisibility(View.VISIBLE);
					findViewById(R.id.button_play_pause).setVisibility(View.INVISIBLE);
					mPlayShow = true;
				}

				Toast.makeText(v.getContext(), Double.toString(mPlaySpeed) + " x", Toast.LENGTH_LONG).show();
			}
		});
		// Fast-forward to play
		forward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
						
				Message msg = Message.obtain();
				msg.what = Event.PEERSTREAM_SET_SPEED;
				// Forward speed cycles 2 → 4 → 8 → 16 → 32 → 2, and 1 goes to 2. A rewind speed is
				// turned positive, so -16 becomes 16.
				if (mPlaySpeed > 0)
					mPlaySpeed = (mPlaySpeed != 32) ? mPlaySpeed * 2 : 2;
				else
					mPlaySpeed = -mPlaySpeed;
				msg.arg1 = (int)mPlaySpeed;	
				mEvent.sendMessage(msg);
				
				if (findViewById(R.id.button_play_play).getVisibility() != View.VISIBLE)
				{
					findViewById(R.id.button_play_play).setVisibility(View.VISIBLE);
					findViewById(R.id.button_play_pause).setVisibility(View.INVISIBLE);
					mPlayShow = true;
				}

				Toast.makeText(v.getContext(), Double.toString(mPlaySpeed) + " x", Toast.LENGTH_LONG).show();
			}
		});
		// Next frame
		step.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Message msg = Message.obtain();
				// Advances one frame on the worker without touching the buttons or mPlaySpeed.
				msg.what = Event.PEERSTREAM_STEP;
				mEvent.sendMessage(msg);
			}
		});
		
		// Backup popup
		backup.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				mBackupPopup.show(v);
			}
		});
		
		// Main- or Sub-Stream Switch popup
		mainStream.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mStreamPopup != null) 
					mStreamPopup.show(v);
			}
		});
		// Only one of the main/sub buttons is visible, chosen by mStreamActive. Both open the same
		// stream popup.
		mainStream.setVisibility((mStreamActive == 1) ? View.VISIBLE : View.INVISIBLE);
		subStream.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mStreamPopup != null) 
					mStreamPopup.show(v);
				
			}
		});
		subStream.setVisibility((mStreamActive == 0) ? View.VISIBLE : View.INVISIBLE);
		
		// switch to seek layout
		seek.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes true when the normal row is showing, so each press toggles between the
				// normal and seek rows.
				switchToSeekLayout(findViewById(R.id.normalRow).getVisibility() == View.VISIBLE);
			}
		});
		
		// set seekbar parameters
		final TextView seekTime = (TextView)findViewById(R.id.tv_play_seekTime);
		SeekBar seekbar = (SeekBar)findViewById(R.id.seekbar_play_seek);
		// The thumb starts in the middle, and onProgressChanged maps the middle to mPlayTime
		// itself.
		seekbar.setProgress(seekbar.getMax() / 2);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar sb) {
				// mSeeking is set here, before the seek is queued, and the UPDATE_SEEKBAR with
				// arg1 = 1 disables the bar. The first video frame of the new stream sends arg1 = 0
				// to enable it again.
				mSeeking = true;
				Message msgNotify = Message.obtain();
				msgNotify.what = UPDATE_SEEKBAR;
				msgNotify.obj = mSeektimeValue;
				msgNotify.arg1 = 1;
				mHandler.sendMessage(msgNotify);
				
				// Queues the new stream at the time last computed in onProgressChanged.
				Message msg = Message.obtain();
				msg.what = PEERSTREAM_SEEK_PLAY;
				msg.obj = mSeektimeValue;
				mEvent.sendMessage(msg);
				
				// Recentres the thumb. StreamCreate moves mPlayTime to the seek time, so the next
				// drag covers ±1200 s around the new position.
				sb.setProgress(sb.getMax() / 2);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) 
			{
				// Shows the time the bar currently stands for before the thumb moves.
				seekTime.setText(convertToFormattedTime(mSeektimeValue));
			}
			
			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean arg2) 
			{
				// Maps progress linearly onto mPlayTime ± 1200 s. The formula reduces to
				// playTime_min + progress * 2400 / getMax(). For example, with getMax() = 100 and
				// progress 75, the result is mPlayTime - 1200 + 1800 = mPlayTime + 600.
				long shift = sb.getMax() / 2;
				long min = -shift;
				long max = sb.getMax() - shift;
				long interval = 1200; //seconds
				long playTime_min = mPlayTime.getTime() - interval;
				long playTime_max = mPlayTime.getTime() + interval;
			
				try
				{
					// map the progress range linearly onto [playTime_min, playTime_max]
					long time = playTime_min + (((progress - shift) - min) * (playTime_max - playTime_min)) / (max - min);
					String timeText = convertToFormattedTime(time);
					mSeektimeValue = time;
					seekTime.setText(timeText);
				}
				catch (ArithmeticException e)
				{
					e.printStackTrace();
					Log.e(TAG, "[ERROR] scale progress to play time");
				}
			}
		});
		// extend each button size for landscape mode
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			ViewGroup normalRow = (ViewGroup)findViewById(R.id.normalRow);
	    	DisplayMetrics displaymetrics = new DisplayMetrics();
	        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	        int sh = displaymetrics.heightPixels;
	        int sw = displaymetrics.widthPixels;
	        
	        Log.d(TAG, "sh="+sh+", sw= "+sw);
	        
	        // Splits the screen width into one slot more than the row has children. For example, a
	        // width of 1920 with 7 children gives 240 px slots and a 1680 px row.
	        int nAvgWidth = sw / (normalRow.getChildCount() + 1);
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(normalRow.getChildCount() * nAvgWidth, FrameLayout.LayoutParams.WRAP_CONTENT);	            
            normalRow.setLayoutParams(frameParams);

            Log.d(TAG, "..............2");
            
            // The seek button gets one slot's width, matching the row's average slot.
            LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams(nAvgWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            seek.setLayoutParams(buttonLayoutParam);
		}
		// Runs after the layout is built, because the popup listeners are attached to views found
		// in it.
		InitializePopup();
	}
	
	/**
	 * Initialize multi-divide selecting and backup popups
	 */
	private void InitializePopup()
	{
		// Switch Stream popup
		if (mStreamPopup == null) 
		{
			mStreamPopup = new PopupWindowStream(this, R.layout.popup_stream);
			mStreamPopup.enableTwoway(false);
		}
		
		if (mDvisionPopup == null)
			mDvisionPopup = new PopupWindowDivision(this, R.layout.popup_division);
		
		if (mBackupPopup == null)
			mBackupPopup = new PopupWindowBackup(this, R.layout.popup_backup, mPlayTime);
		
		if (mDvisionPopup.isShowing()) mDvisionPopup.dismiss();
		if (mBackupPopup.isShowing())  mBackupPopup.dismiss();
		if (mStreamPopup.isShowing())  mStreamPopup.dismiss();
		
		
		// Division button
		TextView division = (TextView) findViewById(R.id.button_play_division);
		division.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				mDvisionPopup.show(v);
			}			
		});
		
		// Backup button
		TextView backup = (TextView) findViewById(R.id.button_play_backup);
		backup.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				mBackupPopup.show(v);
			}			
		});
	}
	
	private void InitializeGLView()
	{
		mGLView = (GLPanel) findViewById(R.id.glpanel);
	}
	
	private void switchToSeekLayout(boolean isShow){
		// In portrait, forward, step and backup are hidden too while the seek row is shown.
		findViewById(R.id.normalRow).setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.seekRow).setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			findViewById(R.id.normalRow).setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
			findViewById(R.id.seekRow).setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
			
			findViewById(R.id.button_play_forward).setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
			findViewById(R.id.button_play_step).setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
			findViewById(R.id.button_play_backup).setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
		}
	}
	
	private void InitialzeAndHandleMessage()
	{
		// Created on the UI thread in onCreate, so the Handler uses the main looper. Messages
		// posted from the worker or from stream callbacks run on the UI thread.
		mHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				switch(msg.what)
				{
				case CHANNELNAME_SET:
					Log.i(TAG, "CHANNELNAME_SET");
					// After the home button starts stopping, the channel name is no longer
					// updated.
					if (m_stopping)
						break;
					TextView channelName = (TextView)findViewById(R.id.text_channelName);
					channelName.setText(getChannelName(mPreference.getDivide(), mPreference.getVisualID()));
					break;
				case PROGRESS_SHOW:
					Log.i(TAG, "PROGRESS_SHOW");
					findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					break;
				case PROGRESS_DISMISS:
					Log.i(TAG, "PROGRESS_DISMISS");
					findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					break;
				case HANDLE_STREAM_SETACTIVE:
					Log.i(TAG, "HANDLE_STREAM_SETACTIVE");
					// Matches the buttons to the stream index just set on the worker: 1 shows
					// main, 0 shows sub.
					findViewById(R.id.button_play_mainStream).setVisibility((msg.arg1 == 1) ? View.VISIBLE : View.INVISIBLE);
					findViewById(R.id.button_play_subStream).setVisibility((msg.arg1 == 0) ? View.VISIBLE : View.INVISIBLE);
					break;
				case UPDATE_SEEKBAR:
					Log.i(TAG, "UPDATE_SEEKBAR");
					// arg1 == 1 means a seek is running, so the bar is disabled. arg1 == 0
					// enables it and clears mSeeking.
					boolean seeking = (msg.arg1 == 1);
					findViewById(R.id.seekbar_play_seek).setEnabled(!seeking);
					TextView seekTime = (TextView)findViewById(R.id.tv_play_seekTime);
					seekTime.setText("");
					mSeeking = seeking;
					break;
				case MESSAGE_NO_RECORDED_DATA:
					Log.i(TAG, "MESSAGE_NO_RECORD_DATA");
					// Sent when a notification's day has no recorded minutes. The activity closes
					// instead of playing.
					finish();
					break;
				default:
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Initialize channel data 
	 * @param nChannel
	 */
	void SetChannel(int nChannel, int nDivide, int nVisualID)
	{
		// When divide or visual id is -1, both are derived. A non-negative channel means a single
		// view. A negative channel picks a divide from the peer's channel count: 4 gives 4, 8 or 9
		// give 9, and 10 to 32 give 16. Other counts leave nDivide unchanged and log an error.
		if (-1 == nDivide || -1 == nVisualID)
		{
			if (nChannel >= 0)
				nDivide = 1;
			else
			{
				int count = ((BridaVexApplication)getApplication()).getPeer().getChannels().length;
				switch (count)
				{
				case 4:
					nDivide = 4;
					break;
				
				case 8:
				case 9:
					nDivide = 9;
					break;
					
				case 10:
				case 16:
					nDivide = 16;
					break;
					
				case 20:
				case 24:
				case 25:
				case 32:
					nDivide = 16;
					break;
				
				default:
					Log.e(TAG, "unspport multi-divide");
					break;
				}
			}
			mPreference.setDivide(nDivide);
			switch(mPreference.getDivide())
			{
			case 1:
				// Single view plays one channel for both video and audio. For example, channel 3
				// gives the mask 1 << 3 = 8.
				int nVideoChBits = 1 << nChannel;
				mPreference.setVisualID(nChannel);
				mPreference.setVideoChbits(nVideoChBits);
				mPreference.setAudioChBits(nVideoChBits);
				break;
			default:
				// play all the channel. --> set the visual 0.
				mPreference.setVisualID(0);
				// set the all bits to record map. --> which means play all channel of DVR.
				int nDivideChBits = 0;
				// Sets one bit per channel. For example, 8 channels give 0xFF.
				for (int i = 0; i < ((BridaVexApplication)getApplication()).getPeer().getChannels().length; i++)
					nDivideChBits |= (1 << i);
				mPreference.setVideoChbits(nDivideChBits);
				break;
			}
		}
		else
		{
			// With an explicit divide and visual id, nChannel is used directly as the video
			// channel mask. Audio is kept only in single view.
			mPreference.setDivide(nDivide);
			mPreference.setVisualID(nVisualID);
			mPreference.setVideoChbits(nChannel);
			
			if (nDivide == 1)
				mPreference.setAudioChBits(nChannel);
			else
				mPreference.setAudioChBits(0);
		}
	}
	
	/**
	 * Initialize notification data 
	 * @param nChannel
	 */
	void SetChannelNotification(int nChannel)
	{
		// Mirrors the derived branch of SetChannel. Because nDivide starts at 0, an unlisted
		// channel count takes the default case and plays all channels with visual id 0.
		int nDivide = 0;
		
		if (nChannel >= 0)
			nDivide = 1;
		else
		{
			int count = ((BridaVexApplication)getApplication()).getPeer().getChannels().length;
			switch (count)
			{
			case 4:
				nDivide = 4;
				break;
			
			case 8:
			case 9:
				nDivide = 9;
				break;
				
			case 10:
			case 16:
				nDivide = 16;
				break;
				
			case 20:
			case 24:
			case 25:
			case 32:
				nDivide = 16;
				break;
			
			default:
				Log.e(TAG, "unspport multi-divide");
				break;
			}
		}
		mPreference.setDivide(nDivide);
		switch(mPreference.getDivide())
		{
		case 1:
			// For example, notification channel 2 gives the mask 4 for both video and audio.
			int nVideoChBits = 1 << nChannel;
			mPreference.setVisualID(nChannel);
			mPreference.setVideoChbits(nVideoChBits);
			mPreference.setAudioChBits(nVideoChBits);
			break;
		default:
			// play all the channel. --> set the visual 0.
			mPreference.setVisualID(0);
			// set the all bits to record map. --> which means play all channel of DVR.
			int nDivideChBits = 0;
			for (int i = 0; i < ((BridaVexApplication)getApplication()).getPeer().getChannels().length; i++)
				nDivideChBits |= (1 << i);
			mPreference.setVideoChbits(nDivideChBits);
			break;
		}
	}
	

	/**
	 * Callback for get selected cell
	 */
	@Override 
	public int getOnTouchChannel(int x, int y)
	{ 
		// Returns -1 in single view, because there is no grid cell to pick.
		if (mPreference.getDivide() == 1)
			return -1;
		else
		{
			return mGLView.getTouchChannel(mPreference.getDivide(), mPreference.getVisualID(), x, y); 
		} 
	}
	

	@Override
	public void gotoNextVisaul(int divide, int startChannel)
	{
		// The channel name is refreshed only when the panel reports that it moved to another
		// visual.
		if (mGLView.nextVisual(divide, startChannel))
			mHandler.sendEmptyMessage(CHANNELNAME_SET);
	}
	
	@Override
	public void gotoNextVisual(int divide)
	{
		mGLView.nextVisual(divide);
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
	}
	
	/**
	 * Initialize native data object before connection
	 */
	@Override
	public boolean PeerNativeObjectInitialize(boolean bConnect)
	{
		// Runs on the Event worker. The progress ring stays up until the first video frame
		// arrives.
		mHandler.sendEmptyMessage(PROGRESS_SHOW);
		mAudioRender	= new AudioRender();
		int nCPUCount = BridaVexApplication.GetAvailableProcessorNumber();
		// The dispatcher receives the GL panel and audio renderer and one slot per peer channel.
		// StreamCreate attaches it to each new stream.
		mDispatcher = new MediaDispatcher(mPeer.getChannels().length, nCPUCount, mGLView, mAudioRender);
		// For a notification, RecvRecordList snaps mPlayTime to a recorded minute before the
		// stream is created. If that day has no recorded minutes, the activity finishes through
		// MESSAGE_NO_RECORDED_DATA instead of starting.
		if (mIsNotifyPlay && !RecvRecordList())
			mHandler.sendEmptyMessage(MESSAGE_NO_RECORDED_DATA);
		else
		{
			StreamCreate(mPlayTime.getTime());
			StreamStart();
		}
		// Always returns true, even when the activity is about to finish for lack of records.
		return true;
	}
	
	// Error Occurred Event
	void DoErrorOccurred() {
		((BridaVexApplication)getApplication()).m_bErrOccurred = true;
		((BridaVexApplication)getApplication()).OnErrorOccured();
	}
    
	/**
	 * Release all data before disconnection
	 */
	@Override
	public void PeerNativeObjectRelease()
	{
		// The stream is released before the dispatcher it feeds. Each field is set to null, so a
		// repeated call skips objects that are already released.
		StreamRelease();
		
		if (mDispatcher != null)
		{
			mDispatcher.release();
			mDispatcher = null;
		}
		if (mAudioRender != null)
		{
			mAudioRender.release();
			mAudioRender = null;
		}	
		if (mEvent != null)
		{
			mEvent.release();
			mEvent = null;
		}
		// Asks the UI thread to close any open dialog once the native objects are gone.
		mHandler.sendEmptyMessage(MESSAGE_DIALOG_DISMISS);
	}
	
    /**
     * Initialize PeerStream's audio and video data, and call peerstream play
     */
    protected void StreamStart()
    {
    	// The active stream and channel masks are set before start, so the first frames already
    	// use them. Once stopping has begun, nothing is started.
    	if (!m_stopping)
    	{
			mStream.setActive(mStreamActive);
			mStream.setChannelMask(mPreference.getVideoChbits(), mPreference.getAudioChBits());
			mStream.start();
			
			mHandler.sendEmptyMessage(CHANNELNAME_SET);
			// The progress ring is dismissed when the first video frame arrives.
    	}
    }
    
    protected void StreamCreate(long timeSeconds)
    {
    	Log.d(TAG, "StreamCreate");
    	
    	// A seek replaces the stream, so the old one is released first.
    	if (mStream != null)
    		StreamRelease();
    	
    	mStream = new PeerStream();
    	
    	synchronized (this) {
	    	// mPlayTime is moved to the requested time by its offset. For example, a play time of
	    	// 1000 and a seek to 1600 give an offset of 600. The offset is cast to int before add.
	    	long timeOffsetSeconds = timeSeconds - mPlayTime.getTime();
			mPlayTime  = mPlayTime.add((int)timeOffsetSeconds);
			
			Log.d(TAG, "st= "+mSeektimeValue+", shift= "+timeOffsetSeconds+", pt= "+mPlayTime.getTime());
    	}
		// The stream is bound to the updated mPlayTime before the dispatcher and listeners are
		// attached.
		mEvent.Peer().createRecordedStream(mPlayTime, mStream);
		mStream.setDispatcher(mDispatcher);
		mStream.setVideoArrivedEventListener(new NativeBaseObject.VideoArrivedEventListener() {
			@Override
			public void onVideoArrived(NativeBaseObject obj)
			{
				PeerStream s = (PeerStream)obj;
				// firstFrameGot belongs to each PeerStream, so every new stream, including after a
				// seek, dismisses the progress ring once.
				if (!s.firstFrameGot)
				{
					s.firstFrameGot = true;
					mHandler.sendEmptyMessage(PROGRESS_DISMISS);
					m_bIsFirstFrame = true;
					
					// After a seek, the first frame re-enables the seek bar through UPDATE_SEEKBAR
					// with arg1 = 0.
					if (mSeeking)
					{
						Message msg = Message.obtain();
						msg.what = UPDATE_SEEKBAR;
						msg.arg1 = 0;
						mHandler.sendMessage(msg);
					}
				}
			}
		});
		mStream.setAudioArrivedEventListener(new NativeBaseObject.AudioArrivedEventListener() {
			@Override
			public void onAudioArrived(NativeBaseObject obj) {
			}
		});
		mStream.setErrorOccurredListener(new NativeBaseObject.ErrorOccurredListener() {
			@Override
			public void onErrorOccurred(NativeBaseObject obj, ErrorOccurredEventArgs args) {
				Log.i(TAG,"onErrorOccurred !!!!!!!!!!!!!!!!!!!!!");
				DoErrorOccurred();
			}
		});
    }
    
    /**
     * Release PeerStream
     */
    protected void StreamRelease()
    {
    	if (mStream != null)
    	{
    		Log.d(TAG, "StreamRelease");
    		
    		// Listeners are detached before release, so no callback reaches this activity for a
    		// stream being freed.
    		mStream.deleteStreamListener();
    		mStream.release();
    		mStream = null;
    	}
    }
    
    /**
     * Seek to specific video frame
     * @param timeSeconds
     */
    protected void StreamSeekPlay(long timeSeconds)
    {
    	Log.d(TAG, "StreamSeekPlay");
    	// Explicitly ask for progress-ring to show while seeking.
    	mHandler.sendEmptyMessage(PROGRESS_SHOW);
		StreamCreate(timeSeconds);
		StreamStart();
    }
    
    protected boolean RecvRecordList()
    {
    	boolean findRecord = false;
    	PeerRecordList recordList = new PeerRecordList();
    	mEvent.Peer().createRecordList(recordList);
		
		// Month and day are taken from mPlayTime, which already holds the one-based month.
		TimeSpan[] timeMinute = recordList.getRecordedMinutesOfDay(mPlayTime.getYear(), mPlayTime.getMonth(), mPlayTime.getDay());
		if (timeMinute.length > 0)
		{
			// For example, for 10:25 (625) with records at 09:00, 10:10 and 11:00, the differences
			// are 85, 15 and -35. The 10:10 entry is chosen, with seconds set to 0. If every entry
			// is after the requested minute, none passes the test and index 0 is used.
			int minuteOfDay = mPlayTime.getHour() * 60 + mPlayTime.getMinute();
			int interval = Integer.MAX_VALUE;
			int recordTime = 0;
			int tempInterval = 0;
			// pick the closest recorded minute not after the requested time
			for (int i = 0; i < timeMinute.length; i++)
			{
				// minuteOfDay holds minutes since midnight, and so does each entry. A negative
				// difference means the recording lies after the requested time.
				tempInterval = minuteOfDay - (timeMinute[i].getHours() * 60 + timeMinute[i].getMinutes());
				if (tempInterval >= 0 && tempInterval < interval)
				{
					interval = tempInterval;
					recordTime = i;
				}
			}
			synchronized (this) {
				mPlayTime = new DateTime(mPlayTime.getYear(), mPlayTime.getMonth(), mPlayTime.getDay(), timeMinute[recordTime].getHours(), timeMinute[recordTime].getMinutes(), 0, mEvent.Peer());
			}
			// The record list is released on both paths, once the matching minute has been copied
			// into mPlayTime.
			findRecord = true;
			recordList.release();
		}
		else
			recordList.release();
    	
    	return findRecord;
    }

    /**
     * process push notification
     */
    @Override
    public void doNotification(Intent intent)
    {
    	Preference pref = ((BridaVexApplication)getApplication()).getPreference();
    	Intent newIntent;
    	// Same host and port reopen this activity. Otherwise BridaVexActivity gets the
    	// credentials to connect elsewhere, with connectDVR as the default method.
    	if (pref.getHost().compareTo(intent.getStringExtra("host")) == 0 && pref.getPort().compareTo(intent.getStringExtra("port")) == 0 ){
	  	     newIntent = new Intent(this, PlayActivity.class);
    	} else {
	    	newIntent = new Intent(this, BridaVexActivity.class);	    		
    		newIntent.putExtra("_id", intent.getStringExtra("_id"));
    		newIntent.putExtra("user", intent.getStringExtra("user"));
    		newIntent.putExtra("password", intent.getStringExtra("password"));
    		newIntent.putExtra("host", intent.getStringExtra("host"));
    		newIntent.putExtra("port", intent.getStringExtra("port"));
    		String sMethod = intent.getStringExtra("method");
    		if (sMethod != null && !sMethod.equals(""))
    			newIntent.putExtra("method", sMethod);
    		else
    			newIntent.putExtra("method", getResources().getString(R.string.connectDVR));
    			
    	}

		// CLEAR_TOP with SINGLE_TOP removes activities above the target. If the target is already
		// on top, it receives the intent instead of a new instance.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	// NSender marks the intent as coming from a notification hand-off. onResume runs the
    	// confirmation only when NSender is absent.
    	newIntent.putExtra("NSender", getComponentName().getShortClassName());
    	// The notification id is copied as is, or -1 if missing. InitializePlay uses that value to
    	// choose between notification and normal start.
    	newIntent.putExtra("NId", intent.getIntExtra("NId", -1));
    	startActivity(newIntent);		 		
    }
    
    /**
     * Called from the Event worker, while InitializePanel reads the value on the UI thread.
     */
    private synchronized void updateStreamActive(int value){
    	mStreamActive = value;
    }
    /**
     * Seek target in epoch seconds. It is written by onProgressChanged and sent with each seek.
     */
    long mSeektimeValue = 0;
    /**
     * Read inside the video-arrived listener and written from UI-thread code, so it is volatile.
     */
    volatile boolean mSeeking = false;
    
    private String convertToFormattedTime(long time)
    {
    	// Converts seconds to milliseconds and formats the result in the device's default time
    	// zone.
    	Date date = new Date(time * 1000);
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	sdf.setTimeZone(TimeZone.getDefault());
    	return sdf.format(date);
    }
    
    /** Provide callback when a permission is denied or grant */
	@Override 
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		// The two-way on request leads to DoTwoWayStart and the off request to DoTwoWayStop. Each
		// runs only when the first result is granted.
		if (requestCode == PopupWindowStream.REQUEST_PERMISSION_REACORD_ADUIO_TWOWAY_ON) {
			// Checking permissions.length first keeps grantResults[0] from being read on an empty
			// result, which can happen when the request is interrupted.
			if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mStreamPopup.DoTwoWayStart(this);
			}
		} else if (requestCode == PopupWindowStream.REQUEST_PERMISSION_REACORD_ADUIO_TWOWAY_OFF) {
			if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mStreamPopup.DoTwoWayStop(this);
			}
		}
	}
}
