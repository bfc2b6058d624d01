/*
 * create links a PeerChannel shadow to one PeerVideo and its PeerPTZ, which keeps the shared
 * connection and the channel index; move and stop post to the DVR whatever getEnabled reports.
 */
package standin.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerVideo;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerPTZ;

/**
 * Stand-in for the peer SDK's native channel, its video input and its PTZ (the vendor's native
 * library can't be had here): Robolectric shadows holding what the DVR told at sign-in; PTZ moves
 * and stops go to the DVR (standin.dvr.SdkHandler, /sdk/ptz).
 */
@Implements(PeerChannel.class)
public class ShadowPeerChannel {
    private String name;
    private PeerVideo video;

    static PeerChannel create(SdkConnection conn, int index, String name, boolean ptz) {
        PeerChannel channel = new PeerChannel();
        ShadowPeerChannel shadow = Shadow.extract(channel);
        shadow.name = name;
        shadow.video = new PeerVideo();
        ShadowPeerVideo video = Shadow.extract(shadow.video);
        video.ptz = new PeerPTZ();
        ShadowPeerPTZ control = Shadow.extract(video.ptz);
        control.conn = conn;
        control.channel = index;
        control.enabled = ptz;
        return channel;
    }

    @Implementation
    protected String getName() {
        return name;
    }

    @Implementation
    protected PeerVideo getVideo() {
        return video;
    }

    @Implements(PeerVideo.class)
    public static class ShadowPeerVideo {
        PeerPTZ ptz;

        @Implementation
        protected PeerPTZ getPTZ() {
            return ptz;
        }
    }

    @Implements(PeerPTZ.class)
    public static class ShadowPeerPTZ {
        SdkConnection conn;
        int channel;
        boolean enabled;

        @Implementation
        protected boolean getEnabled() {
            return enabled;
        }

        @Implementation
        protected boolean move(float x, float y) {
            return "true".equals(conn.post("ptz", "channel=" + channel + "&x=" + x + "&y=" + y));
        }

        @Implementation
        protected boolean stop() {
            return "true".equals(conn.post("ptz", "channel=" + channel + "&stop=1"));
        }
    }
}
