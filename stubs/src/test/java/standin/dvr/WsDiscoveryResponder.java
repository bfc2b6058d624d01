package standin.dvr;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in DVR's WS-Discovery side (the DVR is a device that can't be had here): a UDP
 * listener on 127.0.0.1 (any free port, see portOf) that answers a probe for DVRs (Types
 * naming DVR in the http://i-dvr.net namespace) with a ProbeMatch naming the stand-in DVR's address in XAddrs, as a DVR on the
 * LAN answers the app's multicast probe. Other probes get no answer.
 */
public final class WsDiscoveryResponder implements Runnable {
    private static final Map<StandInDvr, WsDiscoveryResponder> RUNNING = new ConcurrentHashMap<>();
    private static final Pattern MESSAGE_ID = Pattern.compile("MessageID>([^<]*)<");
    private static final Pattern TYPES = Pattern.compile("Probe>\\s*<[\\w-]+:Types>([^:<]+):([^<]+)<");

    private final StandInDvr dvr;
    private final DatagramSocket socket;

    private WsDiscoveryResponder(StandInDvr dvr) throws IOException {
        this.dvr = dvr;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread thread = new Thread(this, "ws-discovery-standin");
        thread.setDaemon(true);
        thread.start();
    }

    static void startFor(StandInDvr dvr) throws IOException {
        RUNNING.put(dvr, new WsDiscoveryResponder(dvr));
    }

    static void stopFor(StandInDvr dvr) {
        WsDiscoveryResponder responder = RUNNING.remove(dvr);
        if (responder != null) {
            responder.socket.close();
        }
    }

    /** The UDP port where the stand-in DVR hears probes. */
    public static int portOf(StandInDvr dvr) {
        return RUNNING.get(dvr).socket.getLocalPort();
    }

    @Override
    public void run() {
        byte[] buf = new byte[16384];
        while (!socket.isClosed()) {
            try {
                DatagramPacket probe = new DatagramPacket(buf, buf.length);
                socket.receive(probe);
                String text = new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8);
                // Only the first Types element after Probe> is read, and it must hold the single
                // name DVR; under WS-Discovery a probe naming a list of types, or naming none,
                // still matches a target of that type, but here it gets no answer.
                Matcher types = TYPES.matcher(text);
                if (!types.find() || !"DVR".equals(types.group(2))
                        || !text.contains("xmlns:" + types.group(1) + "=\"http://i-dvr.net\"")) {
                    continue;
                }
                Matcher id = MESSAGE_ID.matcher(text);
                byte[] reply = probeMatch(id.find() ? id.group(1) : "").getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
            } catch (IOException e) {
                // closed by stopFor
            }
        }
    }

    private String probeMatch(String relatesTo) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                + " xmlns:wsdd=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
                + " xmlns:i=\"http://i-dvr.net\">"
                + "<env:Header>"
                + "<wsa:MessageID>uuid:" + UUID.randomUUID() + "</wsa:MessageID>"
                + "<wsa:RelatesTo>" + relatesTo + "</wsa:RelatesTo>"
                + "<wsa:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:To>"
                + "<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</wsa:Action>"
                + "</env:Header>"
                + "<env:Body><wsdd:ProbeMatches><wsdd:ProbeMatch>"
                + "<wsa:EndpointReference><wsa:Address>urn:uuid:" + dvr.model().uuid + "</wsa:Address></wsa:EndpointReference>"
                + "<wsdd:Types>i:DVR</wsdd:Types>"
                + "<wsdd:XAddrs>http://127.0.0.1:" + dvr.port() + "/</wsdd:XAddrs>"
                + "<wsdd:MetadataVersion>1</wsdd:MetadataVersion>"
                + "</wsdd:ProbeMatch></wsdd:ProbeMatches></env:Body>"
                + "</env:Envelope>";
    }
}
