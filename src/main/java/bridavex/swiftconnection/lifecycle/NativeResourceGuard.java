/*
 * Runs a release action at most once until reset is called, and logs each outcome under tag. The
 * flag is set before the action runs, so an action that throws still counts as done and later
 * calls return false without retrying. Both methods are synchronized, so concurrent callers take
 * turns.
 */
package bridavex.swiftconnection.lifecycle;

public final class NativeResourceGuard {
  public interface ReleaseAction {
    void release() throws Exception;
  }

  private final String tag;
  private boolean released;

  public NativeResourceGuard(String tag) {
    this.tag = tag;
  }

  public synchronized boolean releaseOnce(String name, ReleaseAction action) {
    if (released) {
      android.util.Log.i(tag, name + " release already completed");
      return false;
    }
    released = true;

    try {
      action.release();
      android.util.Log.i(tag, name + " release completed");
      return true;
    } catch (Exception e) {
      android.util.Log.w(tag, name + " release failed", e);
      return false;
    }
  }

  public synchronized void reset() {
    released = false;
  }
}
