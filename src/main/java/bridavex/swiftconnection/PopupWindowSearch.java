/*
 * Search popup with two entries. Each entry dismisses the popup and then, unless the activity
 * reports Preparing(), starts another activity. The time-search entry passes a play type plus the
 * activity's current channel bits, divide and visual id. The log-search entry passes no extras.
 */
package bridavex.swiftconnection;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import bridavex.swiftconnection.widget.QuickAction.QuickAction;

public class PopupWindowSearch extends QuickAction {
	
	public final static String TAG = "__PopoupWindowSearch__";
	
	public PopupWindowSearch(final DisplayActivity context, final int layoutID) {
		super(context, layoutID);
		
		TextView timeSearch = (TextView) mRootView.findViewById(R.id.button_search_time_search);
		TextView logSearch = (TextView) mRootView.findViewById(R.id.button_search_log_search);
		
		// The context must be a BridaVexActivity, or construction throws ClassCastException.
		final BridaVexActivity activity = (BridaVexActivity) context;
		
		timeSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupWindowSearch.this.dismiss();	
				// While Preparing() is true, a tap only closes the popup.
				if (!activity.Preparing()) {
					Intent intent = new Intent();
					intent.putExtra("type", TimeSearchActivity.TimeSearch_Play);
					intent.setClass(activity, TimeSearchActivity.class);
					// These values are read when the entry is tapped, so they reflect the
					// activity's state at that moment.
					intent.putExtra("channel", activity.getCurrentChbits());
					intent.putExtra("divide", activity.getCurrentDivide());
					intent.putExtra("visualid", activity.getCurrentVisualID());

					// The activity is started through the inherited mContext, while the intent's
					// target class was set using the cast activity.
					mContext.startActivity(intent);
				}
			}
		});
		logSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupWindowSearch.this.dismiss();	
				if (!activity.Preparing()) {
					Intent intent = new Intent();
					intent.setClass(activity, LogSearchActivity.class);
					mContext.startActivity(intent);
				}
			}
		});
	}
}
