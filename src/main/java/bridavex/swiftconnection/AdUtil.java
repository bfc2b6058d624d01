/*
 * Holds a class-name log tag and an enum of four ad kinds.
 */
package bridavex.swiftconnection;

public class AdUtil {
    public static final String TAG = AdUtil.class.getName();

    public enum AdType {
        BannerAd,
        InterstitialAd,
        RewardedAd,
        NativeAd;
    }
}
