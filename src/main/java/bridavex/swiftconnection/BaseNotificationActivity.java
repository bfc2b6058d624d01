/*
 * Handles notification intents for screens that extend it: onNewIntent stores the new intent and
 * marks a pending notification, and onPause swaps in an empty intent so the same extras are not
 * handled again. onNotificationConfirm shows a confirmation dialog, the cloud one when the NlCoud
 * extra is true, and keeps it in mNotifications so onDestroy can dismiss any still showing. The
 * cloud dialog's OK calls doNotification, which is empty here, so subclasses supply the action.
 */
package bridavex.swiftconnection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class BaseNotificationActivity extends AppCompatActivity implements INotification 
{
	protected static final String TAG = "__" + 
			BaseNotificationActivity.class.getSimpleName() + "__"; 
	
	public static final int MESSAGE_DIALOG_SHOW = 0xb0;
    public static final int MESSAGE_DIALOG_DISMISS = 0xb1; 
    public static final int MESSAGE_DIALOG_SET_MESSAGE = 0xb2;
    public static final int PROGRESS_SHOW = 0xb3; 
    public static final int PROGRESS_DISMISS = 0xb4;

	public static final int NOTIFICATION_PLAY_CONFIRM = 0x1105; 

	@SuppressWarnings("FieldCanBeLocal") 

	protected boolean mHasNotification = false;

	// The prompt dialogs this screen has shown, so onDestroy can dismiss them.
	protected List<AlertDialog> mNotifications = new ArrayList<AlertDialog>();
	
	@Override 
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		
		try
		{
			if (intent != null) 
				setIntent(intent);
			// Set even when intent is null, so the next onPause still resets the activity's
			// intent.
			mHasNotification = true; 
		} 
		catch(Exception ex) 
		{
			ex.printStackTrace();
			mHasNotification = false; 
		}
	} 
	
	@Override
	protected void onPause() 
	{
		super.onPause();

        if (mHasNotification) 
        {
        	mHasNotification = false;
            // After this, getIntent no longer carries the notification extras.
            setIntent(new Intent()); 
        } 
	} 

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Only dialogs still on screen are dismissed; the list is then emptied.
		for(int i=0;i<mNotifications.size();i++) 
		{ 
			AlertDialog dlg = mNotifications.get(i);
			if(dlg.isShowing())
				dlg.dismiss(); 
		}
		
		mNotifications.clear();
	}
	
	@Override
	public void onNotificationConfirm(Intent intent, Context context) 
	{ 
		AlertDialog dlg = null; 
		
		// getExtras returns null for an intent without extras, so callers must pass an intent that
		// has them.
		Bundle bundle = intent.getExtras();
		boolean nlCoud = bundle.getBoolean("NlCoud");
		if (nlCoud) 
			dlg = createDialog4Cloud(context, intent); 
		else
			dlg = createDialog4Peer(context);
		
		try
		{
			// A null dialog, from a null context or a failed build, is not recorded.
			if (mNotifications != null)
				if (dlg != null)
					mNotifications.add(dlg);
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void doNotification(Intent intent) 
	{ 
	}
	
	public AlertDialog createDialog4Cloud(Context context, final Intent intent)
	{
		Bundle bundle = intent.getExtras();

		try 
		{
			if (context != null) 
			{ 
	     		AlertDialog.Builder bdialog = new AlertDialog.Builder(context);
	     		// Each extra falls back to a placeholder string resource when absent.
	     		String sAlert=intent.getStringExtra("NAlert") != null?bundle.getString("NAlert"):getString(R.string.emptyMess);
	     		String sHost = intent.getStringExtra("host") != null? bundle.getString("host"): getString(R.string.emptyHost); 
	     		String sPort =  intent.getStringExtra("port") != null? bundle.getString("port") : getString(R.string.emptyPort);
	     		StringBuilder sb = new StringBuilder();
	     		sb.append(sAlert);
	     		// The question line is added only when the showDefaultNotifiation flag is set,
	     		// giving the alert, a newline, then connectTo followed by host:port and a question
	     		// mark.
	     		if (getResources().getBoolean(R.bool.showDefaultNotifiation))
	     			sb.append("\n").append(getString(R.string.connectTo)).append(sHost).append(":").append(sPort).append("?");  
	     		bdialog.setMessage(sb.toString());
	     		bdialog.setTitle(getString(R.string.notification));
	     		bdialog.setPositiveButton(getString(R.string.ok), 
	     				new DialogInterface.OnClickListener() 
	     			{ 

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The captured intent is handed to doNotification before the dialog
							// closes.
							doNotification(intent);
							dialog.dismiss(); 
						}
	     			});
	     		bdialog.setNegativeButton(getString(R.string.cancel), 
	     				new DialogInterface.OnClickListener()
	     		{  
						@Override 
						public void onClick(DialogInterface dialog,
								int which)
						{
							dialog.dismiss();
						} 
	     		});
    			AlertDialog dialog = bdialog.create();
	 			dialog.show();
				return dialog;
			} 
		}
		catch (Exception ex)
		{ 
			ex.printStackTrace();
		} 
		return null; 
	} 

	/**
	 * OK starts BridaVexActivity with NFinish set to true.
	 */
	public AlertDialog createDialog4Peer(final Context context)
	{
 		// Unlike the cloud dialog, this one has no cancel button and no try block, so errors reach
 		// the caller.
 		AlertDialog.Builder bdialog = new AlertDialog.Builder(context);
 		String msg = context.getString(R.string.errorOccured);
 		bdialog.setMessage(msg);
 		bdialog.setTitle(getString(R.string.notification));
 		AlertDialog.Builder b =bdialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
 		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent();
				intent.setClass(context, BridaVexActivity.class);
				intent.putExtra("NFinish", true);
				startActivity(intent);
			} 
 		});
		AlertDialog dialog = b.create();
		dialog.show();
		return dialog; 
	} 

}
