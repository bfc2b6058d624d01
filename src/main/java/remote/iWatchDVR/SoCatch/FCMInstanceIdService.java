/*
 * Whenever the messaging library issues a new registration token, saves it in PushPreference and
 * then broadcasts it with the GooglePush.ACTION_GCM_REGISTER action.
 */
package remote.iWatchDVR.SoCatch;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import bridavex.swiftconnection.push.GooglePush;
import bridavex.swiftconnection.push.PushPreference;

/**
 * To receive FCM registered ID callback
 */
public class FCMInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e("[FCMInstanceIdService]", "refresh token:" + refreshedToken);

        // save on preference
        PushPreference pp = new PushPreference(this);
        pp.setRegisterId(refreshedToken);

        // notifiy to the activity
        Intent i = new Intent(GooglePush.ACTION_GCM_REGISTER);
        // Receivers read the token from the GCM_REGISTER_ID extra; it is the same value just
        // saved, so the stored value and the listeners agree.
        i.putExtra(GooglePush.GCM_REGISTER_ID, refreshedToken);
        sendBroadcast(i);
    }
}
