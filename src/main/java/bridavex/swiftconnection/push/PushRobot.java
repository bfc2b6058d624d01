/*
 * Factory that builds FCMPush for GOOGLE and BaiduPush for BAIDU; the instance returned has
 * already registered its receivers.
 */
package bridavex.swiftconnection.push;

import android.app.Activity;

public class PushRobot {
    public static PushMan NewInstance(Activity context, PushType pushType){
        PushMan push = null;

        // A null pushType throws NullPointerException in the switch.
        switch (pushType){
            case GOOGLE:
                push = new FCMPush(context);
                break;
            case BAIDU:
                push = new BaiduPush(context);
                break;
            default:
                break;
        }

        return push;
    }
}
