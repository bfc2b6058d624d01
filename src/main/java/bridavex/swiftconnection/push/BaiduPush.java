/*
 * Gets a push register ID from the Baidu push service and keeps it in PushMan's shared
 * m_registerId. The constructor and register() register a receiver for ACTION_ONBIND. register()
 * then starts a background fetch that calls PushManager.startWork with the manifest API key. The
 * ID arrives later in a broadcast, and ConnectionStatusReceiver stores it. Each regained
 * connection retries the fetch while no ID is held.
 */
package bridavex.swiftconnection.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;

public class BaiduPush extends PushMan{
    private static final String TAG = "__BaiduPush__";
    /**
     * Extra key read from the ACTION_ONBIND broadcast; its value becomes the register ID, or null
     * when the extra is absent.
     */
    public static final String REGISTER_ID = "registerId";
    /**
     * Action the status receiver listens for; on Android 13 and later only broadcasts from this
     * app reach it.
     */
    public static final String ACTION_ONBIND = "bridavex.swiftconnection.BaiduPush.ACTION_ONBIND";

    /**
     * Serializes fetch threads started by register() and reconnects, so their checks and startWork
     * run one at a time.
     */
    private Object m_lock = new Object();
    private ConnectionStatusReceiver m_statusReceiver;

    public BaiduPush(Activity context){
        super(context);

        // The field has no initializer, so this test always passes here; register() uses the same
        // guard to rebuild the receiver after unregister().
        if(m_statusReceiver == null){
            m_statusReceiver = new ConnectionStatusReceiver();
            registerStatusReceiver();
        }
    }

    private void registerStatusReceiver(){
        IntentFilter filter = new IntentFilter(ACTION_ONBIND);
        // Android 13 added the exported flag to registerReceiver; RECEIVER_NOT_EXPORTED keeps
        // other apps from delivering ACTION_ONBIND.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            m_context.registerReceiver(m_statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            m_context.registerReceiver(m_statusReceiver, filter);
        }
    }

    /**
     * Returns at once; the result is not returned here but comes back through
     * ConnectionStatusReceiver.
     */
    private void asyncFetchRegisterId(){
        Log.d(TAG, "[asyncFetchRegisterId]");
        new Thread(){
            @Override
            public void run(){
                synchronized (m_lock){
                    // Stops once an ID exists, so repeated connectivity events do not call
                    // startWork again.
                    if(m_registerId != null){
                        Log.w(TAG, "[asyncFetchRegisterId] registerId is ready");
                        return;
                    }

                    // A failed attempt is dropped; the next onNetworkConnected starts a new one.
                    if(!isNetworkConnected()){
                        Log.w(TAG, "[asyncFetchRegisterId] network is disconnected");
                        return;
                    }

                    try{
                        // Null when the manifest has no api_key, and it is passed on as is.
                        String sApiKey = GetBaiduAPIKey(m_context);
                        // login type 0: authenticate with the API key
                        PushManager.startWork(m_context.getApplicationContext(), 0, sApiKey);

                        Log.d(TAG, "[asyncFetchRegisterId] .....");

                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    return;
                }
            }
        }.start();
    }

    @Override
    public void register(){
        if(m_statusReceiver == null){
            m_statusReceiver = new ConnectionStatusReceiver();
            registerStatusReceiver();
        }

        asyncFetchRegisterId();
    }

    @Override
    public void unregister(){
        // Clearing the field lets a later register() create and register a fresh receiver.
        if(m_statusReceiver != null){
            m_context.unregisterReceiver(m_statusReceiver);
            m_statusReceiver = null;
        }
    }

    @Override
    public PushType getType(){
        return PushType.BAIDU;
    }

    /**
     * Returns null when the package lookup fails, the app has no meta-data, or the api_key entry
     * is missing.
     */
    private String GetBaiduAPIKey(Context context){
        String sApiKey = null;
        Bundle metaData = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai)
                metaData = ai.metaData;
            if (null != metaData)
                sApiKey = metaData.getString("api_key");
        } catch (PackageManager.NameNotFoundException e) {}

        return sApiKey;
    }

    public class ConnectionStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            Log.d(TAG, "[onReceive] "+intent.getAction());
            // A missing extra stores null, which makes the next reconnect fetch again.
            m_registerId = intent.getStringExtra(REGISTER_ID);
            setRegisterId(m_registerId);
        }
    }

    @Override
    protected void onNetworkConnected(){
        super.onNetworkConnected();
        Log.d(TAG, "[onNetworkConnected]");

        // Retries only while no ID is held, for example after a fetch that found no network.
        if(getRegisterId() == null){
            asyncFetchRegisterId();
        }
    }

    @Override
    protected void onNetworkDisconnected(){
        Log.d(TAG, "[onNetworkDisconnected]");
    }
}
