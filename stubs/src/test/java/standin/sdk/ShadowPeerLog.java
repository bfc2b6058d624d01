package standin.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import bridavex.swiftconnection.Native.PeerSDK.Peer.LogList.PeerLog;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

/**
 * Stand-in for the peer SDK's native log entry (the vendor's native library can't be had here):
 * a Robolectric shadow holding one entry of the DVR's event log (standin.dvr.SdkHandler, /sdk/logs).
 */
@Implements(PeerLog.class)
public class ShadowPeerLog {
    static final class Entry {
        int type;
        int channel;
        String time;
        boolean playable;
    }

    private Entry entry;

    /** The entries of the DVR's answer, or null when there is none. */
    static PeerLog[] list(String json) {
        if (json == null) {
            return null;
        }
        Entry[] entries = ShadowPeer.GSON.fromJson(json, Entry[].class);
        PeerLog[] logs = new PeerLog[entries.length];
        for (int i = 0; i < logs.length; i++) {
            logs[i] = new PeerLog();
            ((ShadowPeerLog) Shadow.extract(logs[i])).entry = entries[i];
        }
        return logs;
    }

    @Implementation
    protected int getType() {
        return entry.type;
    }

    @Implementation
    protected boolean isPlayable() {
        return entry.playable;
    }

    @Implementation
    protected boolean hasChannel() {
        return entry.channel >= 0;
    }

    @Implementation
    protected int getChannel() {
        return entry.channel;
    }

    /** From "yyyy-MM-dd HH:mm:ss". */
    @Implementation
    protected DateTime getTime() {
        String[] f = entry.time.split("[- :]");
        return new DateTime(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), null);
    }
}
