/*
 * Relay popup that turns button taps into messages for the activity's event handler. The
 * constructor picks which buttons to wire from the layout id: the pole layout gets switch buttons,
 * the second layout gets activation buttons, and any other layout gets no listeners. Each listener
 * first dismisses the popup, then reads the current relay index from the activity and posts a
 * pooled Message whose arg1 is that index and whose arg2 is the button's fixed code.
 */
package bridavex.swiftconnection;

import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import bridavex.swiftconnection.widget.QuickAction.QuickAction;

public class PopupWindowRelay extends QuickAction {
	
	public final static String TAG = "__PopupWindowRelay__";
	
	/**
	 * Holds the context typed as RelayActivity so getIndex and getEvent can be called; it hides
	 * the inherited mContext field but refers to the same object.
	 */
	protected RelayActivity mContext;
	
	public PopupWindowRelay(final DisplayActivity context, int layoutID) {
		super(context, layoutID);
		
		// Throws ClassCastException unless the DisplayActivity passed in is also a RelayActivity.
		mContext = (RelayActivity)context;
		
		// Case labels on R.layout ids compile only if those ids are constants, as they are in an
		// application module's R class.
		switch(layoutID) {
			case R.layout.popup_relay_pole : {
				InitRelayPole();
				break;
			}
			case R.layout.popup_relay_second : {
				InitRelaySecond();
				break;
			}
			// Unknown layouts still show a popup, but tapping in it does nothing.
			default : {
				break;
			}
		}
	}
	/**
	 * Each button sends PEERRELAY_ACTIVATE with the relay index in arg1 and the button's own value
	 * in arg2: 1, 3, 5 or 8.
	 */
	protected void InitRelaySecond() {
		TextView _1sec = (TextView) mRootView.findViewById(R.id.button_relay_1sec);
		_1sec.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupWindowRelay.this.dismiss();
				// The index is read at tap time, not at construction, so it follows the relay the
				// activity currently has selected.
				int index = mContext.getIndex();
				// Message.obtain reuses a pooled instance; once sendMessage hands it to the
				// handler, the handler owns it and it must not be touched here.
				Message msg = Message.obtain();
				msg.what = Event.PEERRELAY_ACTIVATE;
				msg.arg1 = index;
				// For example, tapping this button while the activity's index is 2 sends
				// what=PEERRELAY_ACTIVATE, arg1=2, arg2=1.
				msg.arg2 = 1; 
				mContext.getEvent().sendMessage(msg);
			}
		});
		TextView _3sec = (TextView) mRootView.findViewById(R.id.button_relay_3sec);
		_3sec.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupWindowRelay.this.dismiss();
				int index = mContext.getIndex();
				Message msg = Message.obtain();
				msg.what = Event.PEERRELAY_ACTIVATE;
				msg.arg1 = index;
				msg.arg2 = 3; 
				mContext.getEvent().sendMessage(msg);
			}
		});
		TextView _5sec = (TextView) mRootView.findViewById(R.id.button_relay_5sec);
		_5sec.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupWindowRelay.this.dismiss();
				int index = mContext.getIndex();
				Message msg = Message.obtain();
				msg.what = Event.PEERRELAY_ACTIVATE;
				msg.arg1 = index;
				msg.arg2 = 5; 
				mContext.getEvent().sendMessage(msg);
			}
		});
		TextView _8sec = (TextView) mRootView.findViewById(R.id.button_relay_8sec);
		_8sec.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupWindowRelay.this.dismiss();
				int index = mContext.getIndex();
				Message msg = Message.obtain();
				msg.what = Event.PEERRELAY_ACTIVATE;
				msg.arg1 = index;
				msg.arg2 = 8; 
				mContext.getEvent().sendMessage(msg);
			}
		});
	}
	/**
	 * Sends PEERRELAY_SWITCH with the relay index in arg1. arg2 is 2 for no, 3 for nc and 1 for
	 * auto, which is not the order of the buttons.
	 */
	protected void InitRelayPole() {
		// If the layout lacks any of these ids, findViewById returns null and setting the listener
		// throws NullPointerException during construction.
		TextView no = (TextView) mRootView.findViewById(R.id.button_relay_no);
		no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupWindowRelay.this.dismiss();
				int index = mContext.getIndex();
				Message msg = Message.obtain();
				msg.what = Event.PEERRELAY_SWITCH;
				msg.arg1 = index;
				// For example, tapping "no" while the index is 0 sends what=PEERRELAY_SWITCH,
				// arg1=0, arg2=2.
				msg.arg2 = 2; 
				mContext.getEvent().sendMessage(msg);
			}
		});
		TextView nc = (TextView) mRootView.findViewById(R.id.button_relay_nc);
		nc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupWindowRelay.this.dismiss();
				int index = mContext.getIndex();
				Message msg = Message.obtain();
				msg.what = Event.PEERRELAY_SWITCH;
				msg.arg1 = index;
				msg.arg2 = 3; 
				mContext.getEvent().sendMessage(msg);
			}
		});
		TextView auto = (TextView) mRootView.findViewById(R.id.button_relay_auto);
		auto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupWindowRelay.this.dismiss();
				int index = mContext.getIndex();
				Message msg = Message.obtain();
				msg.what = Event.PEERRELAY_SWITCH;
				msg.arg1 = index;
				msg.arg2 = 1; 
				mContext.getEvent().sendMessage(msg);
			}
		});
	}
}
