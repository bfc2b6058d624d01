/*
 * open keeps the connection and the stream id the DVR answers, and every later command is posted
 * with that id; before open succeeds, send answers false. start creates the frame thread only
 * once. The thread stops on release, on an interrupt, or on any status other than 200 or 204; a
 * read failure counts as status -1, so it fires the error listener and ends the thread. A 204
 * fires nothing and waits 200 ms again. Sound bytes are read as little-endian 16-bit samples, so 4
 * bytes give 2 samples for the dispatcher. The backup reports a percentage only when it changes,
 * and 100 when the length is unknown, then fires completed; an IOException fires error instead.
 * nativeRelease posts release once.
 */
package standin.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;
import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;

/**
 * Stand-in for the peer SDK's native stream (the vendor's native library can't be had here): a
 * Robolectric shadow of PeerStream's native methods. The stream is opened on the DVR by
 * Peer.createLiveStream/createRecordedStream; masks, main/sub, speed, start, pause, play and step
 * go to the DVR (standin.dvr.SdkHandler, /sdk/stream). Once started, a thread asks the DVR for
 * frames five times a second: each frame fires the video-arrived listener (and the audio one when
 * it carries sound) and goes to the media dispatcher; a failed stream or a lost DVR fires the
 * error listener. A backup copies
 * the DVR's recording of the stream's span into a file, reporting its progress.
 */
@Implements(PeerStream.class)
public class ShadowPeerStream {
    @RealObject
    private PeerStream stream;
    private SdkConnection conn;
    private int id;
    private volatile boolean released;
    private Thread frames;
    private MediaDispatcher dispatcher;
    private volatile NativeBaseObject.VideoArrivedEventListener video;
    private volatile NativeBaseObject.AudioArrivedEventListener audio;
    private volatile NativeBaseObject.ErrorOccurredListener error;
    private volatile NativeBaseObject.CompletedListener completed;
    private volatile NativeBaseObject.BackupProgressChangedListener progress;

    boolean open(SdkConnection c, String query) {
        String answer = c.post("stream", query);
        if (answer == null) {
            return false;
        }
        conn = c;
        id = Integer.parseInt(answer.trim());
        return true;
    }

    private boolean send(String query) {
        return conn != null && "true".equals(conn.post("stream", "id=" + id + "&" + query));
    }

    @Implementation
    protected boolean setChannelMask(int videoMask, int audioMask) {
        return send("video=" + videoMask + "&audio=" + audioMask);
    }

    @Implementation
    protected boolean setActive(int active) {
        return send("active=" + active);
    }

    @Implementation
    protected boolean setSpeed(double speed) {
        return send("speed=" + speed);
    }

    @Implementation
    protected boolean start() {
        if (!send("op=start")) {
            return false;
        }
        if (frames == null) {
            frames = new Thread(this::frames, "peer SDK stream " + id);
            frames.setDaemon(true);
            frames.start();
        }
        return true;
    }

    @Implementation
    protected boolean pause() {
        return send("op=pause");
    }

    @Implementation
    protected boolean play() {
        return send("op=play");
    }

    @Implementation
    protected boolean step() {
        return send("op=step");
    }

    private void frames() {
        while (!released) {
            int status;
            byte[] sound;
            try {
                HttpURLConnection c = conn.open("GET", "frame", "id=" + id);
                status = c.getResponseCode();
                try (InputStream in = status == 200 ? c.getInputStream() : null) {
                    sound = in == null ? new byte[0] : in.readAllBytes();
                }
            } catch (IOException e) {
                status = -1;
                sound = new byte[0];
            }
            if (released) {
                return;
            }
            if (status == 200) {
                NativeBaseObject.VideoArrivedEventListener v = video;
                if (v != null) {
                    v.onVideoArrived(stream);
                }
                NativeBaseObject.AudioArrivedEventListener a = audio;
                if (a != null && sound.length > 0) {
                    a.onAudioArrived(stream);
                }
                if (dispatcher != null) {
                    short[] pcm = new short[sound.length / 2];
                    ByteBuffer.wrap(sound).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
                    ShadowMediaDispatcher.frame(dispatcher, pcm);
                }
            } else if (status != 204) {
                NativeBaseObject.ErrorOccurredListener e = error;
                if (e != null) {
                    e.onErrorOccurred(stream, new ErrorOccurredEventArgs());
                }
                return;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Implementation
    protected void setDispatcher(MediaDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Implementation
    protected void addVideoArrivedEventListener(NativeBaseObject.VideoArrivedEventListener listener) {
        video = listener;
    }

    @Implementation
    protected void addAudioArrivedEventListener(NativeBaseObject.AudioArrivedEventListener listener) {
        audio = listener;
    }

    @Implementation
    protected void addErrorOccurredListener(NativeBaseObject.ErrorOccurredListener listener) {
        error = listener;
    }

    @Implementation
    protected void addCompletedListener(NativeBaseObject.CompletedListener listener) {
        completed = listener;
    }

    @Implementation
    protected void addBackupProgressChangedListener(NativeBaseObject.BackupProgressChangedListener listener) {
        progress = listener;
    }

    @Implementation
    protected void deleteListener() {
        video = null;
        audio = null;
        error = null;
        completed = null;
        progress = null;
    }

    @Implementation
    protected void nativeRelease() {
        if (!released) {
            released = true;
            send("op=release");
        }
    }

    /** Bytes of the DVR's recording of this stream's span. */
    @Implementation
    protected long calculateRequiredSpace() {
        String answer = conn == null ? null : conn.get("backup", "id=" + id + "&size=1");
        return answer == null ? 0 : Long.parseLong(answer.trim());
    }

    /** Copies the recording into the file dest on a thread of its own; type and op are not used here. */
    @Implementation
    protected void doBackup(String dest, String type, String op) {
        Thread backup = new Thread(() -> {
            try {
                HttpURLConnection c = conn.open("GET", "backup", "id=" + id);
                long total = c.getContentLengthLong();
                long done = 0;
                int reported = -1;
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        int percent = total > 0 ? (int) (done * 100 / total) : 100;
                        NativeBaseObject.BackupProgressChangedListener p = progress;
                        if (percent != reported && p != null) {
                            p.onBackupProgressChanged(stream, percent);
                        }
                        reported = percent;
                    }
                }
                NativeBaseObject.CompletedListener completedListener = completed;
                if (completedListener != null) {
                    completedListener.onCompleted(stream);
                }
            } catch (IOException e) {
                NativeBaseObject.ErrorOccurredListener errorListener = error;
                if (errorListener != null) {
                    errorListener.onErrorOccurred(stream, new ErrorOccurredEventArgs());
                }
            }
        }, "peer SDK backup " + id);
        backup.setDaemon(true);
        backup.start();
    }
}
