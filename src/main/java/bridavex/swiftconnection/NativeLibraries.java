/*
 * Loads the app's JNI libraries once per process, in a fixed order, and either reports or enforces
 * success.
 */
package bridavex.swiftconnection;

import android.util.Log;

import bridavex.swiftconnection.diagnostics.PerformanceTrace;

public final class NativeLibraries {
    private static final String TAG = "__NativeLibraries__";

    /**
     * Loaded in this order, and loading stops at the first library that fails.
     */
    private static final String[] LIBRARIES = new String[]{
            "TUTKGlobalAPIs",
            "IOTCAPIs",
            "RDTAPIs",
            "P2PTunnelAPIs",
            "peersdk-jni",
    };

    /**
     * Read and written only inside the synchronized ensureLoaded, and set only after every library
     * has loaded.
     */
    private static boolean loaded;

    private NativeLibraries() {
    }

    public static synchronized boolean ensureLoaded() {
        if (loaded) {
            return true;
        }
        PerformanceTrace.mark("native_lib_load_start");
        for (String library : LIBRARIES) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Failed to load native library: " + library, e);
                PerformanceTrace.mark("native_lib_load_failed");
                // Leaves loaded false, so the next call retries from the first library.
                return false;
            }
        }
        loaded = true;
        PerformanceTrace.mark("native_lib_load_end");
        return true;
    }

    /**
     * Throwing form for callers that cannot continue without the native code.
     */
    public static void requireLoaded() {
        if (!ensureLoaded()) {
            throw new IllegalStateException("Native libraries are unavailable.");
        }
    }
}
