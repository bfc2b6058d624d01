/*
 * Holds a Google push register ID in PushMan's shared state. The constructor registers a
 * GooglePushBroadcastReceiver for ACTION_GCM_REGISTER, not exported on Android 13 and later.
 * register() starts a background thread, and so does each regained connection while no ID is held.
 * Under m_lock, that thread returns early when an ID is already present or the network is down.
 */
package bridavex.swiftconnection.push;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public class GooglePush extends PushMan{
    static final String TAG = "__GooglePush__";

    /**
     * Action name for the receiver's filter; FCMPush registers its receiver for this same action.
     */
    public static String ACTION_GCM_REGISTER = "ACTION_GCM_REGISTER";
    /**
     * Extra key name for the ID; nothing in this class reads it.
     */
    public static String GCM_REGISTER_ID = "gcm_r_id";

    private Object m_lock = new Object();

    private Context m_context;
    /**
     * Initialized before the constructor body runs, so it already exists when the constructor
     * registers it.
     */
    private GooglePushBroadcastReceiver m_receiver = new GooglePushBroadcastReceiver(GooglePush.this);

    public GooglePush(Activity context){
        super(context);
        m_context = context;
        IntentFilter filter = new IntentFilter(ACTION_GCM_REGISTER);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            m_context.registerReceiver(m_receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            m_context.registerReceiver(m_receiver, filter);
        }
    }

    private void asyncFetchRegisterId(){
        new Thread(){
            @Override
            public void run(){
                Log.d(TAG, "[asyncFetchRegisterId] ");
                // Threads from register() and reconnects take turns here, so the two checks see a
                // consistent state.
                synchronized (m_lock){
                    if(m_registerId != null){
                        Log.w(TAG, "[asyncFetchRegisterId] registerId is ready");
                        return;
                    }

                    if(!isNetworkConnected()){
                        Log.w(TAG, "[asyncFetchRegisterId] network is disconnected");
                        return;
                    }

                    return;
                }
            }
        }.start();
    }

    @Override
    public void register(){
        Log.d(TAG, "[register]");
        asyncFetchRegisterId();
    }

    @Override
    public void unregister(){
        try {
            // Throws when not registered, for example on a repeated call; it is logged and
            // ignored.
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
        // Starts another thread only while no ID is held.
        if(getRegisterId()== null){
            asyncFetchRegisterId();
        }
    }
}
