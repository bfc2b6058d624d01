/*
 * Shows live video on a GLPanel and lets the user switch split layouts, page through channels and
 * drive the device's relays. Work goes through two queues: mEvent handles peer-side messages
 * (init, relay activate and switch, channel masks, pause), while mHandler, built in onCreate on
 * the main thread, does the UI work (panel build, channel label, failure toasts). Startup runs
 * onCreate, then PEER_INIT, then PeerNativeObjectInitialize, which loads the stream, dispatcher,
 * preference and relays and queues PANEL_INIT and CHANNELNAME_SET. onPause clears the stream's
 * channel masks and onResume sends them again.
 */
package bridavex.swiftconnection;

import android.content.Intent;
import android.content.res.Configuration;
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

import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerRelay;

public class RelayActivity extends DisplayActivity
{
	public static final String TAG = "__RelayActivity__";
	/**
	 * Message id for mHandler only; arg1 carries the string resource of the toast text.
	 */
	private static final int SHOW_RELAY_ACTED_FAILED_MESSAGE = 221;

	/**
	 * Created once by InitializePopup and reused after configuration changes; portrait and
	 * landscape instances are built alike and picked by the current orientation on long-press.
	 */
	PopupWindow1x1Channel m1x1PopupPort;
	PopupWindow1x1Channel m1x1PopupLand;
	PopupWindow2x2Channels m2x2PopupPort;
	PopupWindow2x2Channels m2x2PopupLand;
	PopupWindow3x3Channels m3x3Popup;
	PopupWindow4x4Channels m4x4Popup;
	PopupWindowRelay mRelayPopup;

	GLPanel mGLView;

	/**
	 * Index of the relay whose button was tapped last, derived from the button id and read through
	 * getIndex.
	 */
	int mIndex;
	/**
	 * Filled only in PeerNativeObjectInitialize. The panel setup that reads it is queued from
	 * there (PANEL_INIT), so it never runs against a null array.
	 */
	PeerRelay[] mRelays;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_relay);

		InitialGLView();
		InitScreenshot();
		// Must come before PEER_INIT is sent, because PeerNativeObjectInitialize posts to
		// mHandler.
		InitialzeAndHandleMessage();

		BridaVexApplication app = (BridaVexApplication)getApplication();
		mPreference = app.getPreference();

		// create event 
		mEvent = new Event(this, true)
		{
			@Override
			public void HandleMessage(Message msg)
			{
				// Relay messages carry the relay index in arg1 and a second value in arg2 (seconds
				// for activation); failures are posted to mHandler, so the toast is shown by the
				// main-thread handler.
				switch (msg.what)
				{
					case PEER_INIT:
					{
						Log.i("__Event__", "PEER_INIT");
						PeerNativeObjectInitialize(true);
					}
					break;
					case PEERRELAY_ACTIVATE:
					{
						Log.i("__Event__", "PEERRELAY_ACTIVATE, index=" + msg.arg1 + ", seconds=" + msg.arg2);
						if (!mRelays[msg.arg1].activate(msg.arg2))
						{
							ShowupRelayActedFailMessage(R.string.relayActivationFailed);
						}
					}
					break;
					case PEERRELAY_SWITCH:
					{
						Log.i("__Event__", "PEERRELAY_SWITCH, inddex=" + msg.arg1);
						if (!mRelays[msg.arg1].doSwitch(msg.arg2))
						{
							ShowupRelayActedFailMessage(R.string.relaySwitchFailed);
						}
					}
					break;
					case PEERSTREAM_SET_CHANNELS_MASK:
					{

						Log.d("__Event__", "[PEERSTREAM_SET_CHANNELS_MASK]");

						try
						{

							Log.i("__Event__", "BridaVex SET_CHANNELS_MASK, PEERSTREAM_SET_CHANNELS_MASK: videoMask=" + msg.arg1 + ", audioMask=" + msg.arg2);

							// The GL view is cleared before the active stream and masks change;
							// any exception in this block is only printed.
							mGLView.clean();

							if (mStream != null)
							{
								// The active stream index comes from the preference, replacing the
								// 0 set when the application created the stream.
								mStream.setActive(mPreference.getStreamActive());
								mStream.setChannelMask(msg.arg1, msg.arg2);
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					break;
					case PEERSTREAM_PAUSE:
					{
						Log.i("__Event__", "PEERSTREAM_PAUSE");
						if (mStream != null)
						{
							Log.d("__Event__", "PEERSTREAM_PAUSE: stream is not null");

							// Pausing also zeroes both masks. onResume sends PEERSTREAM_SET_CHANNELS_MASK with the saved
							// masks to restore them.
							mStream.pause();

							mStream.setChannelMask(0, 0);
						}
					}
					break;
				}
			}
		};

		// initialize
		Message msg = Message.obtain();
		msg.what = Event.PEER_INIT;
			// Peer setup is queued on mEvent, not run inline; everything that needs mRelays waits
			// for the PANEL_INIT posted from there.
			mEvent.sendMessage(msg);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// A pending notification is handled once: the flag is cleared before onNotificationConfirm
		// runs with the intent that started this activity.
		if (mHasNotification)
		{
			mHasNotification = false;
			onNotificationConfirm(getIntent(), this);
		}

		// Pairs with PEERSTREAM_PAUSE in onPause, which clears the masks.
		Message msg = Message.obtain();
		msg.what = Event.PEERSTREAM_SET_CHANNELS_MASK;
		// The masks come from the preference, so the channels shown before onPause are requested
		// again.
		msg.arg1 = mPreference.getVideoChbits();
		msg.arg2 = mPreference.getAudioChBits();
		mEvent.sendMessage(msg);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Queued, so the stream pause runs on mEvent after onPause returns; the GL view is told
		// about the pause directly.
		mEvent.sendEmptyMessage(Event.PEERSTREAM_PAUSE);

		mGLView.OnAppPaused();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		mEvent.release();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Inflating the layout again replaces every view, so mGLView is looked up anew and
		// InitializePanel rebinds all listeners; it is called directly because mRelays is already
		// loaded, and the existing popups are reused but dismissed.
		setContentView(R.layout.page_relay);

		InitialGLView();

		InitializePanel();

		mHandler.sendEmptyMessage(CHANNELNAME_SET);
	}

	@Override
	public void doNotification(Intent intent)
	{
		Intent notify = new Intent(this, BridaVexActivity.class);
		Bundle data = intent.getExtras();

		// CLEAR_TOP with SINGLE_TOP brings an existing BridaVexActivity forward, finishing
		// activities above it, and hands it the intent instead of creating a new instance.
		notify.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// "NSender" lets BridaVexActivity know which screen forwarded the notification.
		data.putString("NSender", getComponentName().getShortClassName());
		notify.putExtras(data);

		startActivity(notify);
	}

	// -----------------------------------------------------
	private void InitialGLView()
	{
		mGLView = (GLPanel)findViewById(R.id.glpanel);
	}

	private void InitialzeAndHandleMessage()
	{
		// Built on the thread running onCreate, so its callback runs on the main thread and may
		// touch views; returning true marks every message as handled, unknown ids included.
		mHandler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case CHANNELNAME_SET:
					{
						Log.i(TAG, "CHANNELNAME_SET");

						TextView channelName = (TextView)findViewById(R.id.text_channelName);
						channelName.setText(getChannelName(mPreference.getDivide(), mPreference.getVisualID()));
					}
					break;
					case SHOW_RELAY_ACTED_FAILED_MESSAGE:
					{
						Log.i(TAG, "SHOW_RELAY_ACTED_FAILED_MESSAGE");
						DoShowupRelayActedFailMessage(msg.arg1);
					}
					break;
					case PANEL_INIT:
					{
						Log.i(TAG, "PANEL_INIT");
						InitializePanel();
					}
					break;
				}
				return true;
			}
		});
	}

	// -----------------------------------------------------
	private void InitializePanel()
	{
		ImageButton home = (ImageButton)findViewById(R.id.button_home);
		home.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		ImageButton snapshot = (ImageButton)findViewById(R.id.button_snapshot);
		snapshot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				long nCurTime = System.nanoTime();
				// A zero m_nPreviousTime means no snapshot yet; otherwise the nanosecond gap must
				// exceed the threshold times 1,000,000, so the threshold is in milliseconds, e.g.
				// 500 allows one snapshot per half second.
				if (0 == m_nPreviousTime || (nCurTime - m_nPreviousTime) > (m_nClickThreshold * 1000000))
				{
					// The flash panel is shown, faded from opaque to transparent and hidden when
					// the animation ends, while the GL view saves the frame.
					findViewById(R.id.pnlFlash).setVisibility(View.VISIBLE);
					AlphaAnimation fadeAnimation = new AlphaAnimation(1, 0);
					fadeAnimation.setDuration(m_nAnimDuration);
					fadeAnimation.setAnimationListener(new Animation.AnimationListener()
					{
						public void onAnimationEnd(Animation animation)
						{
							findViewById(R.id.pnlFlash).setVisibility(View.GONE);
						}

						public void onAnimationRepeat(Animation animation)
						{
						}

						public void onAnimationStart(Animation animation)
						{
						}
					});
					findViewById(R.id.pnlFlash).startAnimation(fadeAnimation);
					m_nPreviousTime = nCurTime;
					mGLView.DoSnapshot(m_screenshotConf);
				}
			}
		});

		// Popups are built before the buttons that show them; InitializePopup also reads mRelays
		// for the relay popup.
		InitializePopup();
		InitDivide();

		// Only the channel count matters: 4 disables 3x3 and 4x4, 8 or 9 disables 4x4, and 10, 16,
		// 20, 32 or any unlisted count leave every layout button enabled.
		int channels = ((BridaVexApplication)getApplication()).getPeer().getChannels().length;
		switch (channels)
		{
			case 4:
			{
				Init4Channels();
			}
			break;
			case 8:
			case 9:
			{
				Init8Channels();
			}
			break;
			case 10:
			{
				Init10Channels();
			}
			break;
			case 16:
			{
				Init16Channels();
			}
			break;
			case 20:
			{
				Init20Channels();
			}
			break;
			case 32:
			{
				Init32Channels();
			}
			break;
		}

		Log.i(TAG, "relay count=" + mRelays.length);
		// There are four relay buttons, addressed as button_relay_1 plus an offset, so their ids
		// must be consecutive; with two relays, buttons 3 and 4 are hidden and the first two get
		// listeners.
		for (int i = 0, imax = 4; i < imax; i++)
		{
			TextView relay = (TextView)findViewById(R.id.button_relay_1 + i);
			if (i >= mRelays.length)
			{
				relay.setVisibility(View.GONE);
			}
			else
			{
				Log.i(TAG, "relay index= " + i + ", pole= " + mRelays[i].getPole());
				relay.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(final View v)
					{
						synchronized (this)
						{
							// The tapped view's id offset gives the relay index, e.g. the third
							// button yields 2, which the relay popup reads through getIndex.
							mIndex = v.getId() - R.id.button_relay_1;
						}
						mRelayPopup.show(v);
					}
				});
			}
		}
	}

	private void Init4Channels()
	{
		findViewById(R.id.button_relay_3x3).setEnabled(false);
		findViewById(R.id.button_relay_4x4).setEnabled(false);
	}

	private void Init8Channels()
	{
		findViewById(R.id.button_relay_4x4).setEnabled(false);
	}

	private void Init10Channels()
	{
	}

	private void Init16Channels()
	{
	}

	private void Init20Channels()
	{
	}

	private void Init32Channels()
	{
	}

	private void InitDivide()
	{
		TextView _1x1 = (TextView)findViewById(R.id.button_relay_1x1);
		TextView _2x2 = (TextView)findViewById(R.id.button_relay_2x2);
		TextView _3x3 = (TextView)findViewById(R.id.button_relay_3x3);
		TextView _4x4 = (TextView)findViewById(R.id.button_relay_4x4);

		_1x1.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Orientations other than portrait and landscape show no popup but still consume
				// the long click.
				switch (getResources().getConfiguration().orientation)
				{
					case Configuration.ORIENTATION_PORTRAIT:
					{
						m1x1PopupPort.show(v);
					}
					break;
					case Configuration.ORIENTATION_LANDSCAPE:
					{
						m1x1PopupLand.show(v);
					}
					break;
				}
				return true;
			}
		});

		_2x2.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				switch (getResources().getConfiguration().orientation)
				{
					case Configuration.ORIENTATION_PORTRAIT:
					{
						m2x2PopupPort.show(v);
					}
					break;
					case Configuration.ORIENTATION_LANDSCAPE:
					{
						m2x2PopupLand.show(v);
					}
					break;
				}
				return true;
			}
		});

		_1x1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each layout button passes the tile count of its grid: 1, 4, 9 or 16.
				gotoNextVisual(1);
			}
		});
		_2x2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gotoNextVisual(4);
			}
		});

		_3x3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gotoNextVisual(9);
			}
		});
		_3x3.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				m3x3Popup.show(v);
				return true;
			}
		});
		_4x4.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gotoNextVisual(16);
			}
		});
		_4x4.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				m4x4Popup.show(v);
				return true;
			}
		});
	}

	private void InitializePopup()
	{
		synchronized (this)
		{
			PeerChannel[] chs = ((BridaVexApplication)getApplication()).getPeer().getChannels();
			if (chs != null)
			{
				// Page counts round up; with 10 channels the 1x1 popup gets 10, 2x2 gets 3, the
				// 3x3 popup (built on the 8-channel layout and dividing by 8) gets 2, and 4x4 gets
				// 1.
				int ch = chs.length;

				if (m1x1PopupPort == null)
				{
					m1x1PopupPort = new PopupWindow1x1Channel(this, R.layout.popup_1x1, ch);
				}
				if (m1x1PopupLand == null)
				{
					m1x1PopupLand = new PopupWindow1x1Channel(this, R.layout.popup_1x1, ch);
				}
				if (m2x2PopupPort == null)
				{
					m2x2PopupPort = new PopupWindow2x2Channels(this, R.layout.popup_2x2, (int)Math.ceil(ch / 4.0));
				}
				if (m2x2PopupLand == null)
				{
					m2x2PopupLand = new PopupWindow2x2Channels(this, R.layout.popup_2x2, (int)Math.ceil(ch / 4.0));
				}
				if (m3x3Popup == null)
				{
					m3x3Popup = new PopupWindow3x3Channels(this, R.layout.popup_8ch, (int)Math.ceil(ch / 8.0));
				}
				if (m4x4Popup == null)
				{
					m4x4Popup = new PopupWindow4x4Channels(this, R.layout.popup_4x4, (int)Math.ceil(ch / 16.0));
				}
				if (mRelayPopup == null && mRelays.length > 0)
				{
					// The first relay's pole picks the layout: 0 selects popup_relay_second, any
					// other value popup_relay_pole; with no relays no relay popup is made.
					mRelayPopup = new PopupWindowRelay(this, mRelays[0].getPole() == 0 ? R.layout.popup_relay_second : R.layout.popup_relay_pole);
				}

				// Any popup still open is dismissed, so none stays over a rebuilt panel.
				if (m1x1PopupPort.isShowing())
				{
					m1x1PopupPort.dismiss();
				}
				if (m1x1PopupLand.isShowing())
				{
					m1x1PopupLand.dismiss();
				}
				if (m2x2PopupPort.isShowing())
				{
					m2x2PopupPort.dismiss();
				}
				if (m2x2PopupLand.isShowing())
				{
					m2x2PopupLand.dismiss();
				}
				if (m3x3Popup.isShowing())
				{
					m3x3Popup.dismiss();
				}
				if (m4x4Popup.isShowing())
				{
					m4x4Popup.dismiss();
				}
				if (mRelayPopup != null && mRelayPopup.isShowing())
				{
					mRelayPopup.dismiss();
				}
			}
		}
	}

	public int getIndex()
	{
		return mIndex;
	}

	private void ShowupRelayActedFailMessage(int res)
	{
		// Callable from any thread; the toast itself is shown by the mHandler callback.
		mHandler.sendMessage(mHandler.obtainMessage(SHOW_RELAY_ACTED_FAILED_MESSAGE, res, 0));
	}

	private void DoShowupRelayActedFailMessage(int res)
	{
		Toast.makeText(this, res, Toast.LENGTH_LONG).show();
	}

	@Override
	public int getOnTouchChannel(int x, int y)
	{
		// A 1x1 layout has no tile to pick, so -1 is returned; other layouts map the point through
		// the GL view using the current divide and visual id.
		return (mPreference.getDivide() == 1) ? -1 : mGLView.getTouchChannel(mPreference.getDivide(), mPreference.getVisualID(), x, y);
	}

	@Override
	public void gotoNextVisaul(int divide, int visual)
	{
		// Both layout changes post CHANNELNAME_SET so the label matches the new view.
		mGLView.nextVisual(divide, visual);
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
	}

	@Override
	public void gotoNextVisual(int divide)
	{
		mGLView.nextVisual(divide);
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
	}

	@Override
	public boolean PeerNativeObjectInitialize(boolean isInitial)
	{
		BridaVexApplication app = (BridaVexApplication)getApplication();

		// Takes the stream, dispatcher and preference the application holds, replacing the
		// preference read in onCreate.
		mStream = app.getStream();
		mDispatcher = app.getDispatcher();
		mPreference = app.getPreference();

		// Relays are read here, before PANEL_INIT builds the panel that uses them. CHANNELNAME_SET then sets the
		// channel label.
		mRelays = mEvent.Peer().getRelays();

		mHandler.sendEmptyMessage(PANEL_INIT);
		mHandler.sendEmptyMessage(CHANNELNAME_SET);

		return true;
	}
}
