package standin.dvr;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in DVR's plain model, read from standin-dvr.json (see StandInDvr). Dates are given as
 * days before today, so the data always falls in the recent past. The fields below "what the DVR
 * received" are not in the data file: the SDK handler (SdkHandler) fills them as the app talks.
 */
public final class DvrModel {
    public String name;
    public String user;
    public String password;
    public String uuid;
    public String version;
    public List<Channel> channels = new ArrayList<>();
    public List<Relay> relays = new ArrayList<>();
    /** Permission items the user has (Peer.hasPermission); 0 is relay control. */
    public List<Integer> permissions = new ArrayList<>();
    public boolean pushSupported;
    /** Push tokens registered with the DVR (Peer.registerPushNotification). */
    public List<String> pushTokens = new ArrayList<>();
    public List<LogEntry> logs = new ArrayList<>();
    public List<RecordDay> records = new ArrayList<>();

    // what the DVR received
    public List<Stream> streams = new ArrayList<>();
    /** Two-way audio bytes received. */
    public int twowayBytes;
    public boolean twowayOpen;

    public static final class Channel {
        public String name;
        public boolean ptz;
        public boolean videoLoss;
        public boolean motion;
        /** Direction of the PTZ move in progress, or null when the camera stands still. */
        public float[] ptzMove;
        public int ptzMoves;
        public int ptzStops;
    }

    public static final class Relay {
        public int pole;
        /** 0 auto, 1 on, 2 off, 3 manual (Peer.setRelayMode) */
        public int mode;
        public int continueTime;
        /** Seconds of the last pulse (PeerRelay.activate), 0 if none. */
        public int activatedSeconds;
        /** Last PeerRelay.doSwitch mode: 1 auto, 2 normally open, 3 normally closed; 0 if none. */
        public int switchMode;
        /** Last manual duration (Peer.setManualRelayDuration). */
        public int manualSeconds;
    }

    public static final class LogEntry {
        /** A LogType value: 0 video loss, 1 motion, 2 alarm, 3 user login, 4 user logout. */
        public int type;
        /** 0-based; -1 for none. */
        public int channel = -1;
        public int daysAgo;
        /** HH:mm:ss */
        public String time;
        public boolean playable;
    }

    public static final class RecordDay {
        public int daysAgo;
        /** Recorded spans, each "HH:mm-HH:mm", both minutes included. */
        public List<String> spans = new ArrayList<>();
    }

    public static final class Stream {
        public int id;
        /** "live" or "recorded" */
        public String kind;
        /** For recorded streams: start and end, seconds since the epoch (end 0: open). */
        public long start;
        public long end;
        public int videoMask;
        public int audioMask;
        /** 0 sub stream, 1 main stream */
        public int active;
        public double speed = 1;
        public boolean started;
        public boolean paused;
        public int steps;
        public int frames;
        public boolean released;
    }

    static DvrModel load() {
        try (Reader reader = new InputStreamReader(
                DvrModel.class.getResourceAsStream("/standin-dvr.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, DvrModel.class);
        } catch (Exception e) {
            throw new IllegalStateException("standin-dvr.json", e);
        }
    }
}
