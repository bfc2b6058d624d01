/*
 * Logs timing points into a shared tag-to-time map. mark records a time and reports the gap since
 * the same tag's last mark, while span reports the time elapsed since another tag's mark.
 */
package bridavex.swiftconnection.diagnostics;

import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PerformanceTrace {
    private static final String TAG   = "__PerformanceTrace__";
    private static final Map<String, Long> MARKS = new ConcurrentHashMap<>();

    private PerformanceTrace(){}


    public static void mark(String tag) {
        long now = SystemClock.elapsedRealtime();
        // put returns the previous time, so marks at 1000 and 1350 log delta=350ms. The first mark
        // of a tag logs only its time.
        Long prev = MARKS.put(tag, now);
        if (prev == null) Log.i(TAG, tag + " @" + now);
        else           Log.i(TAG, tag + " @" + now + " delta=" + (now - prev) + "ms");
    }

    public static void span(String tag, String start) {
        long end   = SystemClock.elapsedRealtime();
        // span never writes to the map, so the start mark stays in place and can be measured
        // again.
        Long begin = MARKS.get(start);
        if (begin == null) {
            Log.i(TAG, tag + " @" + end + " start_missing=" + start);
        } else {
            Log.i(TAG, tag + " duration=" + (end - begin) + "ms");
        }
    }
}
