/*
 * Popup for choosing one of up to three relays and switching it on or off. The constructor makes
 * the first three children of relayRow selectors that store their position in mClicked and hides
 * the remaining children. The on and off buttons send PEERRELAY_SWITCH with mClicked in arg1 and 2
 * or 3 in arg2. Any exception during setup is logged and swallowed, which can leave the popup
 * partly wired. The channel status methods show or hide indicator views whose ids are computed by
 * adding offsets to resource ids.
 */
package bridavex.swiftconnection;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerRelay;
import bridavex.swiftconnection.widget.QuickAction.QuickAction;

public class PopupWindowRelayStatus extends QuickAction {
	public final static String TAG = "__PopupWindowRelayStatus__";
	public final static String CHANNEL = "channel";
	protected static final int UPDATE_CHANNEL_STAUTS = 160;
	
	/**
	 * Starts at 0, so pressing on or off before any relay is chosen targets relay 0.
	 */
	private int mClicked = 0;
	
	protected Handler mHandler;
	protected PeerRelay[] mRelays;

	public PopupWindowRelayStatus(final DisplayActivity context, int layoutID) {
		super(context, layoutID);

		try 
		{
			BridaVexApplication application = (BridaVexApplication) context.getApplication();

			ViewGroup relayRow = (ViewGroup)mRootView.findViewById(R.id.relayRow);
			int count = relayRow.getChildCount();
			for(int i=0;i<count;i++) {
				View relay = relayRow.getChildAt(i);
				// getChildAt returns null only for an out-of-range index; the break stops wiring
				// any later children.
				if(relay ==null) {
					Log.e(TAG,"ERROR: relay view NULL");
					break;
				}
				
				// With five children, for example, children 0 to 2 become selectors and children 3
				// and 4 are hidden.
				if(i>=3) {
					relay.setVisibility(View.GONE);
				}
				else {
					final int index = i;
					relay.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d(TAG,"relay onClick: "+index);
							// This lock is the anonymous listener instance, not the popup.
							synchronized(this){
								mClicked=index;
							}
						}
					});
				}
			}
			
	
			Button relayOn = (Button)mRootView.findViewById(R.id.button_relayOn);
			relayOn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupWindowRelayStatus.this.dismiss();
					Message msg = Message.obtain();
					msg.what = Event.PEERRELAY_SWITCH;
					// For example, after the second relay view is tapped, this sends arg1=1,
					// arg2=2.
					msg.arg1 = mClicked;
					msg.arg2 = 2; 
					context.getEvent().sendMessage(msg);
				}
			});
			Button relayOff = (Button)mRootView.findViewById(R.id.button_relayOff);
			relayOff.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupWindowRelayStatus.this.dismiss();
					Message msg = Message.obtain();
					msg.what = Event.PEERRELAY_SWITCH;
					msg.arg1 = mClicked;
					msg.arg2 = 3; 
					context.getEvent().sendMessage(msg);
				}
			});
		}
		catch (Exception e) {
			// Only the exception message is logged, not the stack trace.
			Log.e(TAG, "[PopupWindowRelayStatus] " + e.getMessage());
		}
	}
	public void InitializeRelay(boolean relayStat) {
	}
	
	protected void updateChannelStatusVisible(View parent, int i,boolean n,boolean l,boolean m) {
		// normal, video-loss and motion indicators lie 0x20 ids apart
		final int btn = R.id.button_status_ch00;
		// Depends on the three indicator ids for a channel sitting at fixed distances from
		// button_status_ch00. For example, i=4 gives btn+4, btn+0x24 and btn-0x1C. parent must
		// contain all three ids, or findViewById returns null and setVisibility throws.
		final int n_id = btn + i;
		final int l_id = btn + 0x20 + i;
		final int m_id = btn - 0x20 + i;
		
		parent.findViewById(n_id).setVisibility(n ? View.VISIBLE : View.INVISIBLE );
		parent.findViewById(l_id).setVisibility(l ? View.VISIBLE : View.INVISIBLE );
		parent.findViewById(m_id).setVisibility(m ? View.VISIBLE : View.INVISIBLE );
	}
	
	public void updateChannelVideoLossStatus(int[] active, int[] deactive) {
		final int btn = R.id.button__status_ch00;
		View v = null;

		int i,sz;
		sz = active.length;
		for(i=0;i<sz;i++) {
			// The channel number times four is both the offset used to find the container and the
			// i passed on. For example, channel 2 gives 8, so the container is
			// button__status_ch00+8 and its indicators are at button_status_ch00+8 and ±0x20.
			int index = active[i]*4;
			v = mRootView.findViewById(btn + index);
			// Lost channels show only the loss indicator; the motion indicator is hidden in both
			// loops.
			updateChannelStatusVisible(v,index,false,true,false);
		}
		sz = deactive.length;
		for(i=0;i<sz;i++) {
			// This loop runs after the active loop, so a channel listed in both arrays ends up
			// showing the normal indicator.
			int index = deactive[i]*4;
			v = mRootView.findViewById(btn + index);
			updateChannelStatusVisible(v,index,true,false,false);
		}
	}
	
}
