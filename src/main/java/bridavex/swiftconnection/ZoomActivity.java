/*
 * Zoomable single-channel display screen built on DisplayActivity. It shows a GLPanel with zooming
 * turned on, plus three overlay images that mark the zoomed region. Two message paths do the work.
 * mEvent runs peer initialization and applies channel masks to the shared stream. mHandler, which
 * runs on the main thread, sets up the panel, refreshes the channel-name label and moves the
 * overlays. onCreate builds mHandler before it posts PEER_INIT. onResume reapplies the saved
 * masks. updateRect lets any thread pass a new rectangle to mHandler.
 */
package bridavex.swiftconnection;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;

public class ZoomActivity extends DisplayActivity {

	public static final String TAG = "__ZoomActivity__";
	GLPanel mGLView;
	ImageView mRect;
	ImageView mRectPointCenter;
	ImageView mRectScaleCenter;
	/**
	 * The what code used by updateRect and handled in mHandler. It carries the eight rectangle
	 * values in the message data.
	 */
	static final int UPDATE_RECT = 187;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.page_zoom);
		InitialGLView();
		mGLView.setZoomable(true); /* enable panel zooming for moving display region by user */
		
		// mHandler must exist before PEER_INIT runs, because PeerNativeObjectInitialize posts
		// PANEL_INIT and CHANNELNAME_SET to it.
		InitialzeAndHandleMessage();
		BridaVexApplication app = (BridaVexApplication)this.getApplication();
		mPreference = app.getPreference();
				
		// PEER_INIT runs this activity's initializer. PEERSTREAM_SET_CHANNELS_MASK passes the
		// video mask in arg1 and the audio mask in arg2 to mStream. Other codes are ignored.
		mEvent = new Event(this, true) {
			@Override
			public void HandleMessage(Message msg) {
				switch (msg.what) {
				case PEER_INIT:
					Log.i("__Event__","PEER_INIT");
					ZoomActivity.this.PeerNativeObjectInitialize(true);
					break;
				case PEERSTREAM_SET_CHANNELS_MASK:
					Log.i("__Event__","PEERSTREAM_SET_CHANNELS_MASK: videoMask="+msg.arg1);
					ZoomActivity.this.mStream.setChannelMask(msg.arg1, msg.arg2);
					break;
				}

			}
		};
		// Initialization is queued through mEvent rather than run inline, so it happens when Event
		// dispatches the message.
		Message msg = Message.obtain();
		msg.what = Event.PEER_INIT;
		mEvent.sendMessage(msg);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before onNotificationConfirm runs, so a later resume does not act on
		// the same notification again.
		if(mHasNotification) {
			mHasNotification = false;
			onNotificationConfirm(getIntent(), this);
		}
		// The live view under this screen cleared the stream's masks when it paused.
		Message msg = Message.obtain();
		msg.what = Event.PEERSTREAM_SET_CHANNELS_MASK;
		msg.arg1 = mPreference.getVideoChbits();
		msg.arg2 = mPreference.getAudioChBits();
		mEvent.sendMessage(msg);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mGLView.OnAppPaused(); /* notify GLPanel the calling onPause() */
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mEvent.release();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Setting the layout again creates new views, so InitialGLView has to fetch mGLView and
		// the overlay images again. Without it they would point at detached views.
		setContentView(R.layout.page_zoom);
		InitialGLView();
		InitializePanel();
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
	}
	
	private void InitialGLView() {
		mGLView = (GLPanel) findViewById(R.id.glpanel);		
		mRect = (ImageView) findViewById(R.id.zoom_rect);
		mRectPointCenter = (ImageView) findViewById(R.id.zoom_rect_point_center);
		mRectScaleCenter = (ImageView) findViewById(R.id.zoom_rect_scale_center);
	}
	
	private void InitialzeAndHandleMessage() {
		// The Handler is created with no Looper, so it binds to the thread that runs onCreate, the
		// main thread. That is why its cases can touch views. Returning true marks every message
		// as handled, including unknown codes.
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what) {
				case PANEL_INIT:
					Log.i(TAG, "PANEL_INIT");
					InitializePanel();
					break;
				case CHANNELNAME_SET:
					((TextView) findViewById(R.id.text_channelName)).setText(getChannelName(mPreference.getDivide(), mPreference.getVisualID()));
					break;
				case UPDATE_RECT:
					// The array order is left, top, width, height, scale-center x and y, then
					// point-center x and y. Fewer than eight entries throws
					// ArrayIndexOutOfBoundsException.
					int[] r = msg.getData().getIntArray("rect");
					doUpdateRect(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]);
					break;
				}
				return true;
			}
			
		});
	}
	
	private void InitializePanel() {

	}
	
	/**
	 * A name comes back only when divide is 1. Any other divide logs and returns an empty string.
	 * A null entry gives "CH01". For example, with divide 1 and visualID 2, the name comes from
	 * chs[2]. visualID must be below the array length.
	 */
	protected String getChannelName(int divide, int visualID) {
		BridaVexApplication app = (BridaVexApplication) getApplication();
		Peer peer = app.getPeer();
		String name = "";
		PeerChannel[] chs = peer.getChannels();
		if (divide == 1) {
			name = chs[visualID]!=null ? chs[visualID].getName(): "CH01";				
		}
		else {
			Log.i(TAG,"unsupport multiple name divde="+divide);
		}
		return name;
	}
	
		/**
		 * Margins and sizes are set on the RelativeLayout parameters. The two center markers are
		 * only moved, never resized. This must run on the UI thread, which it does when reached
		 * through UPDATE_RECT.
		 */
		protected void doUpdateRect(int l,int t,int w,int h,int sx,int sy,int px,int py) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRect.getLayoutParams();
			params.leftMargin = l;
			params.topMargin = t;
			params.width = w;
			params.height = h;
			mRect.setLayoutParams(params);
			
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mRectScaleCenter.getLayoutParams();
			params2.leftMargin = sx;
			params2.topMargin = sy;
			mRectScaleCenter.setLayoutParams(params2);
			
			RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) mRectPointCenter.getLayoutParams();
			params3.leftMargin = px;
			params3.topMargin = py;
			mRectPointCenter.setLayoutParams(params3);
			
		}
		
		/**
		 * Safe to call from a worker thread. For example, {10,20,100,80,60,60,55,55} places the
		 * rectangle at 10,20 with size 100 by 80, the scale center at 60,60 and the point center
		 * at 55,55.
		 */
		public void updateRect(int[] rect) {
		
			Message msg = Message.obtain();
			msg.what = UPDATE_RECT;
			Bundle data = new Bundle();
			data.putIntArray("rect", rect);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
		
		
	@Override
	public void gotoNextVisual(int divide) {
		mGLView.nextVisual(divide); /* shift to next visual */
		// The label is refreshed after the panel changes visual, so it shows the channel for the
		// new visual.
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
	}
	
	@Override
	public boolean PeerNativeObjectInitialize(boolean doCreate) {
		BridaVexApplication app = (BridaVexApplication) getApplication();
		
		// The stream, dispatcher and preference come from the application, so this screen shares
		// them with other screens instead of creating its own.
		mStream = app.getStream();
		mDispatcher = app.getDispatcher();
		mPreference = app.getPreference();
		
		// PANEL_INIT is queued before CHANNELNAME_SET so the panel is set up before it is refreshed.
		// doCreate is not read, and the result is always true.
		mHandler.sendEmptyMessage(PANEL_INIT);
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
		return true;
	}
	
	@Override
	public void doNotification(Intent intent) {
		Intent startupIntent = new Intent(this, BridaVexActivity.class);
		// getExtras must not return null, or the putString call below throws NullPointerException.
		Bundle bundle = intent.getExtras();
		// CLEAR_TOP with SINGLE_TOP reuses an existing BridaVexActivity and finishes the
		// activities above it, instead of stacking a new instance.
		startupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Tells BridaVexActivity which screen sent it here by using this activity's short class
		// name.
		bundle.putString("NSender", this.getComponentName().getShortClassName());
		startupIntent.putExtras(bundle);
		startActivity(startupIntent);
	}

	
}
