package bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args;

/**
 * What an ErrorOccurredListener receives when a stream fails.
 */
public class ErrorOccurredEventArgs {
}
