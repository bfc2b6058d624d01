/*
 * Holds the TUTK license key as one shared, system-wide static value.
 */
package bridavex.swiftconnection.util;

/**
 * 시스템에서 활용되는 상수값
 */
public class ConstantValue {
    /**
     * The field is not final, so any code can reassign it.
     */
    public static String TUTK_LICENSE_KEY = "YOUR_TUTK_LICENSE_KEY";

}
