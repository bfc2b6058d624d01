/*
 * Holds one stream's lifecycle state behind synchronized methods and logs every change under tag.
 * transition accepts any next state from any current state, so the order is left to callers.
 */
package bridavex.swiftconnection.lifecycle;

public final class StreamSession {
  public enum State {
    Idle,
    Creating,
    Starting,
    Streaming,
    Releasing,
    Released,
    Error
  }

  private final String tag;
  private State state = State.Idle;

  public StreamSession(String tag) {
    this.tag = tag;
  }

  public synchronized State getState() {
    return state;
  }

  public synchronized boolean isReleasingOrReleased() {
    return state == State.Releasing || state == State.Released;
  }

  public synchronized void transition(State next) {
    android.util.Log.i(tag, "stream session " + state + " -> " + next);
    state = next;
  }
}
