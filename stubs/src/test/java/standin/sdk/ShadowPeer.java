/*
 * Sign-in through connectDVR or connectOnvif comes first: login keeps the connection and the
 * parsed Info, builds the channel and relay shadows from its lists, and starts a daemon thread
 * that polls the events command with the session number until nativeRelease sets released or a
 * read fails. The calls that talk to the DVR use the connection from that sign-in. Two-way talk
 * has a connection of its own, set by twowayInit before twowayBegin, and twowaySendbuffer sends
 * only while the last twowayBegin answered true. The ADPCM encoder keeps its predictor and step
 * index from one ADPCMEncoderProcess call to the next, and ADPCMEncoderInit resets both to zero.
 */
package standin.sdk;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoLossChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoMotionChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerPTZ;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerRelay;
import bridavex.swiftconnection.Native.PeerSDK.Peer.LogList.PeerLog;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

/**
 * Stand-in for the peer SDK's native Peer (the vendor's native library can't be had here): a
 * Robolectric shadow of Peer's native methods that signs in to the DVR at the host and port given
 * and does each call over the stand-in protocol (standin.dvr.SdkHandler). After sign-in a thread
 * waits for the DVR's video-loss and motion events and hands them to the listeners.
 */
@Implements(Peer.class)
public class ShadowPeer {
    static final Gson GSON = new Gson();

    static final class Info {
        int session;
        String uuid;
        String version;
        boolean pushSupported;
        List<Integer> permissions;
        List<Channel> channels;
        List<Integer> relays;
    }

    static final class Channel {
        String name;
        boolean ptz;
    }

    static final class Event {
        String kind;
        int[] active;
        int[] deactive;
    }

    private SdkConnection conn;
    private Info info;
    private PeerChannel[] channels;
    private PeerRelay[] relays;
    private volatile boolean released;
    private volatile NativeBaseObject.VideoLossChangedListener videoLoss;
    private volatile NativeBaseObject.VideoMotionChangedListener motion;
    private SdkConnection twoway;
    private boolean twowayOpen;
    private int adpcmPredictor;
    private int adpcmIndex;

    @RealObject
    private Peer peer;

    @Implementation
    protected void nativeInit(int method) {
    }

    @Implementation
    protected boolean connectDVR(String host, int port, String user, String pass, String format, boolean start) {
        return login(new SdkConnection(host, port, user, pass));
    }

    @Implementation
    protected boolean connectOnvif(String host, int port, String user, String pass, String format, boolean start) {
        return login(new SdkConnection(host, port, user, pass));
    }

    private boolean login(SdkConnection c) {
        String answer = c.get("login", null);
        if (answer == null) {
            return false;
        }
        conn = c;
        info = GSON.fromJson(answer, Info.class);
        channels = new PeerChannel[info.channels.size()];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = ShadowPeerChannel.create(conn, i, info.channels.get(i).name, info.channels.get(i).ptz);
        }
        relays = new PeerRelay[info.relays.size()];
        for (int i = 0; i < relays.length; i++) {
            relays[i] = ShadowPeerRelay.create(conn, i, info.relays.get(i));
        }
        Thread events = new Thread(this::events, "peer SDK events");
        events.setDaemon(true);
        events.start();
        return true;
    }

    private void events() {
        while (!released) {
            List<Event> list;
            try {
                HttpURLConnection c = conn.open("GET", "events", "session=" + info.session);
                try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                    list = GSON.fromJson(in, new TypeToken<List<Event>>() { }.getType());
                }
            } catch (IOException e) {
                return;
            }
            for (Event e : list) {
                if (released) {
                    return;
                }
                if (e.kind.equals("vloss") && videoLoss != null) {
                    videoLoss.onVideoLossChanged(peer, new VideoLossChangedEventArgs(e.active, e.deactive));
                } else if (e.kind.equals("motion") && motion != null) {
                    motion.onVideoMotionChanged(peer, new VideoMotionChangedEventArgs(e.active, e.deactive));
                }
            }
        }
    }

    @Implementation
    protected void addVideoLossChangedListener(NativeBaseObject.VideoLossChangedListener listener) {
        videoLoss = listener;
    }

    @Implementation
    protected void addVideoMotionChangedListener(NativeBaseObject.VideoMotionChangedListener listener) {
        motion = listener;
    }

    @Implementation
    protected void nativeRelease() {
        if (conn != null && !released) {
            released = true;
            conn.post("logout", "session=" + info.session);
        }
        released = true;
    }

    @Implementation
    protected PeerChannel[] getChannels() {
        return channels;
    }

    @Implementation
    protected String getVersion() {
        return info == null ? null : info.version;
    }

    @Implementation
    protected String getDeviceUUID() {
        return info == null ? null : info.uuid;
    }

    @Implementation
    protected boolean hasPermission(int item) {
        return info != null && info.permissions.contains(item);
    }

    /** An ONVIF camera has one PTZ, its first channel's. */
    @Implementation
    protected PeerPTZ getPTZ() {
        return channels == null || channels.length == 0 ? null : channels[0].getVideo().getPTZ();
    }

    @Implementation
    protected PeerRelay[] getRelays() {
        return relays;
    }

    @Implementation
    protected int getRelayMode(int index) {
        return relay(index).get("mode").intValue();
    }

    @Implementation
    protected int getRelayContinueTime(int index) {
        return relay(index).get("continueTime").intValue();
    }

    private Map<String, Double> relay(int index) {
        String answer = conn.get("relay", "index=" + index);
        return GSON.fromJson(answer, new TypeToken<Map<String, Double>>() { }.getType());
    }

    @Implementation
    protected boolean setRelayMode(int index, int mode, int seconds) {
        return "true".equals(conn.post("relay", "index=" + index + "&mode=" + mode + "&seconds=" + seconds));
    }

    @Implementation
    protected boolean setManualRelayDuration(int index, int seconds) {
        return "true".equals(conn.post("relay", "index=" + index + "&manual=" + seconds));
    }

    @Implementation
    protected boolean isSupportedPushNotification() {
        return info != null && info.pushSupported;
    }

    @Implementation
    protected boolean isPushNotificationRegistered(String token) {
        return "true".equals(conn.get("push", "token=" + encode(token)));
    }

    @Implementation
    protected boolean registerPushNotification(String token, String name) {
        return "true".equals(conn.post("push", "token=" + encode(token) + "&name=" + encode(name)));
    }

    @Implementation
    protected boolean unregisterPushNotification(String token) {
        return "true".equals(conn.post("push", "token=" + encode(token) + "&remove=1"));
    }

    @Implementation
    protected PeerLog[] getLogList() {
        return ShadowPeerLog.list(conn.get("logs", null));
    }

    @Implementation
    protected void createRecordList(PeerRecordList records) {
        ((ShadowPeerRecordList) Shadow.extract(records)).fill(conn.get("records", null));
    }

    @Implementation
    protected boolean createLiveStream(PeerStream stream) {
        return ((ShadowPeerStream) Shadow.extract(stream)).open(conn, "kind=live");
    }

    @Implementation
    protected boolean createRecordedStream(DateTime start, PeerStream stream) {
        return ((ShadowPeerStream) Shadow.extract(stream)).open(conn, "kind=recorded&start=" + start.getTime());
    }

    @Implementation
    protected boolean createRecordedStream(DateTime start, DateTime end, PeerStream stream) {
        return ((ShadowPeerStream) Shadow.extract(stream)).open(conn,
                "kind=recorded&start=" + start.getTime() + "&end=" + end.getTime());
    }

    @Implementation
    protected void twowayInit(String ip, int port, String user, String pass) {
        twoway = new SdkConnection(ip, port, user, pass);
    }

    @Implementation
    protected boolean twowayBegin() {
        twowayOpen = "true".equals(twoway.post("twoway", "op=begin"));
        return twowayOpen;
    }

    @Implementation
    protected boolean twowaySendbuffer(byte[] buffer, int num) {
        byte[] bytes = new byte[num];
        System.arraycopy(buffer, 0, bytes, 0, num);
        return twowayOpen && twoway.post("twoway", null, bytes) != null;
    }

    @Implementation
    protected void twowayEnd() {
        twowayOpen = false;
        twoway.post("twoway", "op=end");
    }

    private static final int[] ADPCM_INDEX = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    private static final int[] ADPCM_STEP = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
            37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279,
            307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707,
            1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845,
            8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794,
            32767};

    @Implementation
    protected void ADPCMEncoderInit(int channels, int sampleRate, int bitRate) {
        adpcmPredictor = 0;
        adpcmIndex = 0;
    }

    /** IMA ADPCM: 4 bits a sample, two samples a byte, the first in the low nibble. */
    @Implementation
    protected void ADPCMEncoderProcess(short[] in, int insize, byte[] out, int outsize) {
        for (int i = 0; i < insize && i / 2 < outsize; i++) {
            int diff = in[i] - adpcmPredictor;
            int code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            int step = ADPCM_STEP[adpcmIndex];
            int delta = step >> 3;
            for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
                if (diff >= step) {
                    code |= bit;
                    diff -= step;
                    delta += step;
                }
            }
            adpcmPredictor = Math.max(-32768, Math.min(32767, adpcmPredictor + ((code & 8) != 0 ? -delta : delta)));
            adpcmIndex = Math.max(0, Math.min(88, adpcmIndex + ADPCM_INDEX[code]));
            if (i % 2 == 0) {
                out[i / 2] = (byte) code;
            } else {
                out[i / 2] |= (byte) (code << 4);
            }
        }
    }

    static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
