package bridavex.swiftconnection;

import android.view.View;
import android.view.View.OnClickListener;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.widget.QuickAction.QuickAction;

/**
 * Popup of the playback layouts, 1x1, 2x2, 3x3 and 4x4: a pick switches the activity's layout.
 * As in the live view, 3x3 needs more than four channels and 4x4 more than nine.
 */
public class PopupWindowDivision extends QuickAction
{
	public static final String TAG = "__PopupWindowDivision__";

	public PopupWindowDivision(final DisplayActivity context, int layoutID)
	{
		super(context, layoutID);

		int[] ids = {R.id.button_division_1x1, R.id.button_division_2x2, R.id.button_division_3x3, R.id.button_division_4x4};
		int[] divides = {1, 4, 9, 16};
		int[] minChannels = {1, 2, 5, 10};

		Peer peer = ((BridaVexApplication) context.getApplication()).getPeer();
		int channels = (peer != null && peer.getChannels() != null) ? peer.getChannels().length : 0;

		for (int i = 0; i < ids.length; i++)
		{
			final int divide = divides[i];
			View button = mRootView.findViewById(ids[i]);
			button.setEnabled(channels >= minChannels[i]);
			button.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					PopupWindowDivision.this.dismiss();
					context.gotoNextVisual(divide);
				}
			});
		}
	}
}
