/*
 * Builds a popup of stream controls in which each button posts a Message to the display activity's
 * event handler. Main and sub stream both send PEERSTREAM_SET_ACTIVE. Each mute button sends
 * AUDIO_PAUSE or AUDIO_PLAY, then hides itself and shows its partner, so only one of the pair is
 * visible at a time. The two-way buttons first check the RECORD_AUDIO permission. If it is
 * missing, they request it with one of two request codes and dismiss the popup. If it is granted,
 * they call DoTwoWayStart or DoTwoWayStop, which post the event and swap the pair on the UI
 * thread. DoSoundUI and enableTwoway let callers enable, disable or remove the audio controls.
 */
package bridavex.swiftconnection;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import bridavex.swiftconnection.widget.QuickAction.QuickAction;

public class PopupWindowStream extends QuickAction
{
    public static final String TAG = "__PopupWindowStream__";

    /**
     * These codes come back with the activity's permission result, so the handler can tell whether
     * two-way start or stop was interrupted.
     */
    public static final int REQUEST_PERMISSION_REACORD_ADUIO_TWOWAY_ON = 170;
    public static final int REQUEST_PERMISSION_REACORD_ADUIO_TWOWAY_OFF = 171;

    public PopupWindowStream(final DisplayActivity context, int layoutID) 
    {
        super(context, layoutID);
        
        View mainStream = mRootView.findViewById(R.id.button_stream_mainStream);
        View subStream = mRootView.findViewById(R.id.button_stream_subStream);
        final View muteOn = mRootView.findViewById(R.id.button_stream_muteon);
        final View muteOff = mRootView.findViewById(R.id.button_stream_muteoff);
        final View twowayon = mRootView.findViewById(R.id.button_stream_twowayon);
        final View twowayoff = mRootView.findViewById(R.id.button_stream_twowayoff);
        
        //set listener for stream setup.
        mainStream.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v)
            {
                // Message.obtain takes a message from the pool. After sendMessage the handler owns
                // it, so a fresh one is obtained for each click.
                Message msg = Message.obtain();
                // Main and sub stream share PEERSTREAM_SET_ACTIVE and differ only in arg1, 1 for main
                // and 0 for sub.
                msg.what = Event.PEERSTREAM_SET_ACTIVE;
                msg.arg1 = 1;//high
                
                context.getEvent().sendMessage(msg);
            }
        });
        
        subStream.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v)
            {
                Message msg = Message.obtain();
                msg.what = Event.PEERSTREAM_SET_ACTIVE;
                msg.arg1 = 0;//low
                
                context.getEvent().sendMessage(msg);
            }
        });
        
        //definition of related audio.
        muteOn.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v)
            {
                Message msg = Message.obtain();
                msg.what = Event.AUDIO_PAUSE;
                msg.arg1 = 0;
                
                context.getEvent().sendMessage(msg);

                // muteOn and muteOff are final locals so each listener can show its partner.
                v.setVisibility(View.INVISIBLE);
                muteOff.setVisibility(View.VISIBLE);
            }
        });
        
        muteOff.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v)
            {
                Message msg = Message.obtain();
                msg.what = Event.AUDIO_PLAY;
                msg.arg1 = 0;
                
                context.getEvent().sendMessage(msg);
                
                v.setVisibility(View.INVISIBLE);
                muteOn.setVisibility(View.VISIBLE);
            }
        });
        
        twowayon.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                if (ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // When permission is missing, two-way is neither started nor stopped here.
                    // Only the request code records which action was wanted.
                    requestPermission(Manifest.permission.RECORD_AUDIO, REQUEST_PERMISSION_REACORD_ADUIO_TWOWAY_ON);
                    dismiss();//隐藏dialog
                } else {
                    DoTwoWayStart(context);
                }
            }

        });

        twowayoff.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                if (ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    dismiss();
                    requestPermission(Manifest.permission.RECORD_AUDIO, REQUEST_PERMISSION_REACORD_ADUIO_TWOWAY_OFF);
                } else
                    DoTwoWayStop(context);
            }

        });
    }

    /**
     * Sends TWOWAY_STOP first, then swaps the buttons through runOnUiThread, so this may be called
     * from a non-UI thread.
     */
    public void DoTwoWayStop (final DisplayActivity context) {
        Log.d(TAG, "[DoTwoWayStop]");

        Message msg = Message.obtain();
        msg.what = Event.TWOWAY_STOP;
        msg.arg1 = 0;

        context.getEvent().sendMessage(msg);

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The views are looked up again from mRootView inside the runnable, so it relies
                // only on this popup's root view.
                final View twowayon = mRootView.findViewById(R.id.button_stream_twowayon);
                final View twowayoff = mRootView.findViewById(R.id.button_stream_twowayoff);

                twowayoff.setVisibility(View.INVISIBLE);
                twowayon.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sends TWOWAY_START and shows only the stop button. This mirrors DoTwoWayStop.
     */
    public void DoTwoWayStart (final DisplayActivity context) {
        Log.d(TAG, "[DoTwoWayStart]");
        Message msg = Message.obtain();
        msg.what = Event.TWOWAY_START;
        msg.arg1 = 0;

        context.getEvent().sendMessage(msg);

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View twowayon = mRootView.findViewById(R.id.button_stream_twowayon);
                final View twowayoff = mRootView.findViewById(R.id.button_stream_twowayoff);

                twowayon.setVisibility(View.INVISIBLE);
                twowayoff.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Only DeviceType.DVR enables the four audio buttons. Any other value, including null,
     * disables them. Visibility is left unchanged, so a hidden button stays hidden.
     */
    public void DoSoundUI(DeviceType method) {

        final View twowayon = mRootView.findViewById(R.id.button_stream_twowayon);
        final View twowayoff = mRootView.findViewById(R.id.button_stream_twowayoff);
        final View muteOn = mRootView.findViewById(R.id.button_stream_muteon);
        final View muteOff = mRootView.findViewById(R.id.button_stream_muteoff);

        if(method == DeviceType.DVR){
            twowayon.setEnabled(true);
            twowayoff.setEnabled(true);
            muteOn.setEnabled(true);
            muteOff.setEnabled(true);
        }
        else{
            twowayon.setEnabled(false);
            twowayoff.setEnabled(false);
            muteOn.setEnabled(false);
            muteOff.setEnabled(false);
        }
    }

    public void enableTwoway(boolean enable) {
        final View twowayon = mRootView.findViewById(R.id.button_stream_twowayon);
        final View twowayoff = mRootView.findViewById(R.id.button_stream_twowayoff);

        // GONE removes both buttons from the layout, unlike the INVISIBLE swaps. Enabling makes
        // both visible at once until the next start or stop swaps them again.
        twowayon.setVisibility(enable ? View.VISIBLE : View.GONE);
        twowayoff.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * The repeated check makes this a no-op when permission is already granted. The cast requires
     * mContext to be an Activity.
     */
    public void requestPermission(final String permission, int request) {
        if (ContextCompat.checkSelfPermission(mContext, permission)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions((Activity) mContext,
                    new String[]{permission},
                    request);

        }
    }
}
