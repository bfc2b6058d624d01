package bridavex.swiftconnection.Native.PeerSDK.Type;

/**
 * A recorded minute of a day, as hours and minutes.
 */
public class TimeSpan {
    private final int hours;
    private final int minutes;

    public TimeSpan(int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }
}
