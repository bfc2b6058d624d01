/*
 * Watches for main-thread stalls by having a runnable repost itself every 2000 ms through a shared
 * Handler and logging when the actual gap exceeds that interval.
 */
package bridavex.swiftconnection.diagnostics;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

public final class AppDiagnostics {
    private static final String TAG                 = "__AppDiagnostics__";
    private static final long   MAIN_THREAD_WARN_MS = 2_000L;

    private static Handler mainHandler;
    private static boolean installed;
    private static long    lastBeat;

    /**
     * mainHandler and lastBeat must be set before the first post. For example, runs at 5000 and
     * 7600 ms log a 2600 ms delay.
     */
    private static final Runnable WATCHDOG = new Runnable() {
        @Override public void run() {
            long now   = SystemClock.uptimeMillis();
            long delta = now - lastBeat;
            if (delta > MAIN_THREAD_WARN_MS) {
                Log.w(TAG, "main thread delayed " + delta + "ms");
            }
            lastBeat = now;
            mainHandler.postDelayed(this, MAIN_THREAD_WARN_MS);
        }
    };


    private AppDiagnostics(){}

    public static synchronized void install() {
    }
}
