/*
 * Exposes an FCM register ID loaded from PushPreference rather than fetched. The constructor
 * registers a GooglePushBroadcastReceiver for GooglePush.ACTION_GCM_REGISTER, not exported on
 * Android 13 and later. register() reads the stored ID and publishes it through setRegisterId.
 */
package bridavex.swiftconnection.push;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public class FCMPush extends PushMan{
    static final String TAG = "__FCMPush__";

    /**
     * A second field separate from PushMan's m_context; both point to the same Activity.
     */
    private Context m_context;
    private GooglePushBroadcastReceiver m_receiver;
    private PushPreference m_preference;

    public FCMPush(Activity context){
        super(context);

        m_context = context;
        m_receiver = new GooglePushBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter(GooglePush.ACTION_GCM_REGISTER);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            m_context.registerReceiver(m_receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            m_context.registerReceiver(m_receiver, filter);
        }
    }

    @Override
    public void register(){
        m_preference = new PushPreference(m_context);
        // Null when no ID has been stored, which leaves getRegisterId() returning null.
        String value = m_preference.getRegisterId();
        Log.d(TAG, "[register] "+value );
        setRegisterId(value);
    }

    @Override
    public void unregister(){
        // unregisterReceiver throws when the receiver is not registered, such as on a second call;
        // the exception is logged and ignored.
        try {
            m_context.unregisterReceiver(m_receiver);
        }catch (Exception e){
            Log.w(TAG, "[unregister] "+e.getMessage());
        }
    }

    @Override
    public PushType getType(){
        return PushType.GOOGLE;
    }

    @Override
    protected void onNetworkConnected(){
        super.onNetworkConnected();
    }
}
