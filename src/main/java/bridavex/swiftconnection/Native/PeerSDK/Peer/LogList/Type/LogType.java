/*
 * Maps a log entry's numeric type to its localized text. The type constants index the string table
 * directly, and any type outside the table reads as unknown.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.LogList.Type;

import android.content.Context;

import bridavex.swiftconnection.R;

/**
 * The types of a peer's log entries (PeerLog.getType()) and their texts.
 */
public class LogType {
    public static final int VideoLoss = 0;
    public static final int Motion = 1;
    public static final int Alarm = 2;
    public static final int UserLogin = 3;
    public static final int UserLogout = 4;

    /**
     * Order must match the constants: TEXTS[2] is the alarm text because Alarm is 2.
     */
    private static final int[] TEXTS = {
            R.string.log_type_video_loss,
            R.string.log_type_motion,
            R.string.log_type_alarm,
            R.string.log_type_user_login,
            R.string.log_type_user_logout,
    };

    public static String tostring(Context context, int type) {
        if (type < 0 || type >= TEXTS.length) {
            return context.getString(R.string.log_type_unknown);
        }
        return context.getString(TEXTS[type]);
    }
}
