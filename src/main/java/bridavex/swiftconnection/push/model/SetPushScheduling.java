/*
 * Body of a schedule change: token, push type and editType, followed by the same entry fields that
 * GetPushSchedulingResponseItem has. A read entry can therefore be copied field by field into a
 * change.
 */
package bridavex.swiftconnection.push.model;

public class SetPushScheduling
{
    public String deviceToken;
    public String pushType;
    public String editType;
    public int id;
    public boolean enable;
    public String name;
    public int weekDay;
    public long begin;
    public long end;
    public int system;
    public int vLoss;
    public int motion;
    public int sensor;
    public int tamper;
    public int home;
    public int night;
    public int alarm;
    public int rulesLine;
    public int rulesField;
    public int countingIn;
    public int countingOut;
}
