/*
 * Asks the user to confirm deleting one notification. A caller creates it with newInstance,
 * passing a listener, then calls show with the list position and notification id. Those values are
 * stored as fragment arguments. OK reads them back and passes them to the listener; cancel only
 * dismisses.
 */
package bridavex.swiftconnection.notification;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class NotificationOptionFragment extends DialogFragment {
	private NotificationOptionListener m_listener;
	
	public static NotificationOptionFragment newInstance(NotificationOptionListener listener){
		NotificationOptionFragment frag = new NotificationOptionFragment();
		// The listener is held in a plain field and not in the arguments bundle.
		frag.m_listener = listener;
		
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = 
				new AlertDialog.Builder(getActivity())
				.setTitle("Notification")
				.setMessage("Are you sure to delete this notification?")
		.setNegativeButton("cancel", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//dismiss the dialog
				dialog.dismiss();
			}    		
    	})
    	.setPositiveButton("ok", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// These arguments exist only because show(FragmentManager, int, int) set them
				// before showing.
				Bundle bundle = getArguments();
				int pos = bundle.getInt("pos");
	    		int nid = bundle.getInt("nid");
	    		
	    		// With no listener, OK just closes the dialog.
	    		if(m_listener != null)
	    			m_listener.onNotificationDelete(pos, nid);
				
				//finally always dismiss the dialog
				dialog.dismiss();
			}
    		
    	}).create();
    	
		return dialog;
	}
	
	@Override
    public void onCancel(DialogInterface dialog){
        super.onCancel(dialog);
    }
	
	/**
	 * The arguments must be set before the fragment is shown, which is why they are bundled here
	 * first. The tag used is the class's simple name.
	 */
	public void show(FragmentManager fm, int pos, int notificationId){
		Bundle bundle = new Bundle();
		bundle.putInt("pos", pos);
		bundle.putInt("nid", notificationId);
		setArguments(bundle);
		
		show(fm, NotificationOptionFragment.class.getSimpleName());
	}
	
	/**
	 * pos is the row's list position and notificationId is its "_id" in the notification provider.
	 */
	public interface NotificationOptionListener{
		void onNotificationDelete(int pos, int notificationId);
	}
}
