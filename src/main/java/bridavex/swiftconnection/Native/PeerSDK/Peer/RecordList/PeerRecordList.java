package bridavex.swiftconnection.Native.PeerSDK.Peer.RecordList;

import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Type.TimeSpan;

/**
 * Java handle to a native index of a peer's recordings, filled by Peer.createRecordList.
 * Months count from 1.
 */
public class PeerRecordList extends NativeBaseObject {
    public PeerRecordList() {
        nativeInit();
    }

    public void release() {
        nativeRelease();
    }

    public native int[] getRecordedDaysOfMonth(int year, int month);
    public native TimeSpan[] getRecordedMinutesOfDay(int year, int month, int day);
    protected native void nativeInit();
    @Override
    protected native void nativeRelease();
}
