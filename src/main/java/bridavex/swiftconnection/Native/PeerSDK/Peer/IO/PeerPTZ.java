package bridavex.swiftconnection.Native.PeerSDK.Peer.IO;

/**
 * Java handle to a native PTZ (pan, tilt, zoom) control of a camera.
 */
public class PeerPTZ {
    public native boolean getEnabled();
    // moves toward the unit direction (x, y) until stop()
    public native boolean move(float x, float y);
    public native boolean stop();
}
