package bridavex.swiftconnection.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Hands a new token, broadcast as ACTION_GCM_REGISTER with the GCM_REGISTER_ID extra, to its
 * PushMan.
 */
public class GooglePushBroadcastReceiver extends BroadcastReceiver{
    static final String TAG = "__GooglePushBroadcastReceiver__";

    private PushMan m_push;

    public GooglePushBroadcastReceiver(PushMan push){
        m_push = push;
    }

    @Override
    public void onReceive(Context context, Intent intent){
        String value = intent.getStringExtra(GooglePush.GCM_REGISTER_ID);
        Log.d(TAG, "[onReceive] "+value);
        m_push.setRegisterId(value);
    }
}
