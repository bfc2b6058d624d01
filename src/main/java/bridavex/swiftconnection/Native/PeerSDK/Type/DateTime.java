package bridavex.swiftconnection.Native.PeerSDK.Type;

import java.util.Calendar;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

/**
 * A moment on the DVR's clock, kept to the second in this device's time zone. Months count
 * from 1.
 */
public class DateTime {
    private final Calendar calendar = Calendar.getInstance();

    public DateTime(int year, int month, int day, int hour, int minute, int second, Peer peer) {
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
    }

    private DateTime(long seconds) {
        calendar.setTimeInMillis(seconds * 1000);
    }

    /**
     * Returns a new DateTime shifted by the given seconds; this one is left unchanged.
     */
    public DateTime add(int seconds) {
        return new DateTime(getTime() + seconds);
    }

    /** Seconds since the epoch. */
    public long getTime() {
        return calendar.getTimeInMillis() / 1000;
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return calendar.get(Calendar.SECOND);
    }
}
