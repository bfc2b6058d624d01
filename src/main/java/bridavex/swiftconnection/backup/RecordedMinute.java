/*
 * Holds one minute of the day as a single int and derives hour and minute from it; a static
 * factory turns an int array into time spans.
 */
package bridavex.swiftconnection.backup;

/**
 * A minute of the day, clamped to 0..1439.
 */
public final class RecordedMinute implements ITimeSpan {
    private final int minuteOfDay;
    public RecordedMinute(int minuteOfDay) {
        // Out-of-range input is clamped rather than rejected, so -5 becomes 0 and 1500 becomes
        // 1439.
        minuteOfDay = Math.max(0, Math.min(1439, minuteOfDay));
        this.minuteOfDay = minuteOfDay;
    }

    public int getHours() {
        // For 615, hours is 10 and getMinutes gives 15.
        return this.minuteOfDay / 60;
    }

    public int getMinutes() {
        return this.minuteOfDay  % 60;
    }

    public int getMinuteOfDay() {
        return this.minuteOfDay;
    }

    public static ITimeSpan[] fromMinuteValues(int[] minuteValues) {
        // Null or empty input gives an empty array, never null.
        if (minuteValues == null || minuteValues.length == 0) {
            return new ITimeSpan[0];
        } else {
            ITimeSpan[] segments = new ITimeSpan[minuteValues.length];

            for(int i = 0; i < minuteValues.length; ++i) {
                segments[i] = new RecordedMinute(minuteValues[i]);
            }

            return segments;
        }
    }
}
