package bridavex.swiftconnection.backup;

/**
 * A time of day to the minute, as hours and minutes.
 */
public interface ITimeSpan {
    int getHours();

    int getMinutes();
}
