package bridavex.swiftconnection;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerPTZ;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

/**
 * Live view of the current channel alone. Dragging on the panel moves the channel's camera
 * (PEERPTZ_MOVE with the unit direction), lifting the finger stops it (PEERPTZ_STOP).
 */
public class PTZActivity extends GLViewActivity
{
	public static final String TAG = "__PTZActivity__";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_ptz);
		mGLView = (GLPanel) findViewById(R.id.glpanel);

		BridaVexApplication app = (BridaVexApplication) getApplication();
		mPreference = app.getPreference();
		mHandler = new Handler(new Handler.Callback()
		{
			public boolean handleMessage(Message msg)
			{
				if (msg.what == CHANNELNAME_SET)
					((TextView) findViewById(R.id.text_channelName)).setText(getChannelName(1, mPreference.getVisualID()));
				return true;
			}
		});

		mEvent = new Event(this, true)
		{
			@Override
			public void HandleMessage(Message msg)
			{
				switch (msg.what)
				{
				case PEER_INIT:
					PeerNativeObjectInitialize(true);
					break;
				case PEERPTZ_MOVE:
				{
					PeerPTZ ptz = getPTZ();
					PointF direction = (PointF) msg.obj;
					if (ptz != null)
						ptz.move(direction.x, direction.y);
				}
					break;
				case PEERPTZ_STOP:
				{
					PeerPTZ ptz = getPTZ();
					if (ptz != null)
						ptz.stop();
				}
					break;
				case PEERSTREAM_SET_CHANNELS_MASK:
					if (mStream != null)
					{
						mStream.setActive(mPreference.getStreamActive());
						mStream.setChannelMask(msg.arg1, msg.arg2);
					}
					break;
				case PEERSTREAM_PAUSE:
					if (mStream != null)
					{
						mStream.pause();
						mStream.setChannelMask(0, 0);
					}
					break;
				default:
					Log.i(TAG, "Unsupport Event=" + msg.what);
					break;
				}
			}
		};
		mEvent.sendEmptyMessage(Event.PEER_INIT);
	}

	/**
	 * The PTZ of the channel the live view showed alone.
	 */
	PeerPTZ getPTZ()
	{
		Peer peer = mEvent.Peer();
		if (peer == null || peer.getChannels() == null || mPreference.getVisualID() >= peer.getChannels().length)
			return null;
		return peer.getChannels()[mPreference.getVisualID()].getVideo().getPTZ();
	}

	@Override
	public boolean PeerNativeObjectInitialize(boolean bCreateStream)
	{
		BridaVexApplication app = (BridaVexApplication) getApplication();
		mStream = app.getStream();
		mDispatcher = app.getDispatcher();
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
		return true;
	}

	/**
	 * The live view under this screen cleared the stream's masks when it paused; they are set
	 * again here, and cleared while this screen is away, as the live view does.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Message msg = Message.obtain();
		msg.what = Event.PEERSTREAM_SET_CHANNELS_MASK;
		msg.arg1 = mPreference.getVideoChbits();
		msg.arg2 = mPreference.getAudioChBits();
		mEvent.sendMessage(msg);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mEvent.sendEmptyMessage(Event.PEERSTREAM_PAUSE);
		mGLView.OnAppPaused();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mEvent.release();
	}
}
