/*
 * Kinds of push provider.
 */
package bridavex.swiftconnection.push;

public enum  PushType{
    GOOGLE,
    BAIDU;

    /**
     * Maps 0 to GOOGLE and 1 to BAIDU, matching their ordinals; any other integer yields null.
     */
    public static PushType fromInteger(int nType){
        PushType eType = null;

        switch (nType){
            case 0:
                eType = GOOGLE;
                break;
            case 1:
                eType = BAIDU;
                break;
            default:
                break;
        }

        return eType;
    }
}
