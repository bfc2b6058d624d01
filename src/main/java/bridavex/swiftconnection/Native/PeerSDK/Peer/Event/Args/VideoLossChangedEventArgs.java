package bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args;

/**
 * The channels (0-based) whose video loss has just turned on (active) or off (deactive).
 */
public class VideoLossChangedEventArgs {
    private final int[] active;
    private final int[] deactive;

    public VideoLossChangedEventArgs(int[] active, int[] deactive) {
        this.active = active;
        this.deactive = deactive;
    }

    public int[] getActive() {
        return active;
    }

    public int[] getDeactive() {
        return deactive;
    }
}
