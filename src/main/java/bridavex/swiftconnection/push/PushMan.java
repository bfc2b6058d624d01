/*
 * Abstract base for push providers that also serves as the connectivity receiver. The constructor
 * registers the instance for CONNECTIVITY_ACTION. onReceive then sends each change to
 * onNetworkConnected or onNetworkDisconnected, which subclasses override to retry their fetch.
 * m_registerId is the state shared with subclasses. setRegisterId and getRegisterId synchronize on
 * the instance, a different lock from any subclass m_lock.
 */
package bridavex.swiftconnection.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public abstract class PushMan extends BroadcastReceiver{
    final String TAG = "__PushMan__";
    protected Activity m_context;
    protected ConnectivityManager m_cm;
    protected String m_registerId;

    protected PushMan(Activity context){
        m_context = context;
        m_cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Runs for every instance, before the subclass constructor body.
        m_context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public abstract void register();
    public abstract void unregister();
    public abstract PushType getType();

    /**
     * Locks on this instance, not on a subclass m_lock.
     */
    protected synchronized void setRegisterId(String value){
        Log.d(TAG, "[setRegisterId] "+value);
        m_registerId = value;
    }

    public synchronized String getRegisterId(){
        return m_registerId;
    }

    protected void onNetworkConnected(){
    }

    protected void onNetworkDisconnected(){
    }

    public boolean isNetworkConnected(){
        NetworkInfo activeNetwork = m_cm.getActiveNetworkInfo();
        // Also counts a connection still being set up, while onReceive requires isConnected().
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent){
        // Guards the equals call below against a null intent or action.
        if(intent == null || intent.getAction() == null)
            return;

        if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(
                    ConnectivityManager.EXTRA_NETWORK_INFO);
            // Without the deprecated extra, the active network tells the state.
            if (networkInfo == null)
                networkInfo = m_cm.getActiveNetworkInfo();

            // When neither the extra nor the active network gives any info, the change counts as a
            // disconnect.
            if (networkInfo != null && networkInfo.isConnected()) {
                onNetworkConnected();
            }
            else {
                onNetworkDisconnected();
            }
        }
    }
}
