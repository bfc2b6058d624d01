package bridavex.swiftconnection;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import bridavex.swiftconnection.widget.QuickAction.QuickAction;

/**
 * Control popup of the live view: push notification on or off for this device, the relay screen
 * and the PTZ screen.
 */
public class PopupWindowControl extends QuickAction
{
	public static final String TAG = "__PopupWindowControl__";

	final View mNotifyOn;
	final View mNotifyOff;
	final View mRelay;
	final View mPTZ;

	public PopupWindowControl(final BridaVexActivity context, int layoutID)
	{
		super(context, layoutID);

		mNotifyOn = mRootView.findViewById(R.id.button_control_notify_on);
		mNotifyOff = mRootView.findViewById(R.id.button_control_notify_off);
		mRelay = mRootView.findViewById(R.id.button_control_relay);
		mPTZ = mRootView.findViewById(R.id.button_control_ptz);

		mNotifyOn.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
				context.EnablePushNotification(true);
			}
		});
		mNotifyOff.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
				context.EnablePushNotification(false);
			}
		});
		mRelay.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
				context.startActivity(new Intent(context, RelayActivity.class));
			}
		});
		mPTZ.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
				context.startActivity(new Intent(context, PTZActivity.class));
			}
		});
	}

	/**
	 * "On" shows while not registered and "off" while registered; neither works when the device
	 * does not support push notification.
	 */
	public void InitializeNotificationButton(boolean supported, boolean registered)
	{
		mNotifyOn.setEnabled(supported);
		mNotifyOff.setEnabled(supported);
		mNotifyOn.setVisibility(registered ? View.GONE : View.VISIBLE);
		mNotifyOff.setVisibility(registered ? View.VISIBLE : View.GONE);
	}

	public void InitializeRelay(boolean permission)
	{
		mRelay.setEnabled(permission);
	}

	public void SetPTZEnable(boolean enable)
	{
		mPTZ.setEnabled(enable);
	}
}
