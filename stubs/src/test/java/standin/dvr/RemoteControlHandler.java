package standin.dvr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the DVR's remote-control API (part of the DVR, a device that can't be had here):
 * POST /dvr/remote/ir?key=K presses IR key K, POST /dvr/remote/mouse?click=LeftClick|RightClick
 * clicks, POST /dvr/remote/mouse?move=start|end&direction=D starts or ends a cursor move. Basic
 * auth as the DVR's user; each accepted command is kept in order ("ir Record", "click LeftClick",
 * "moveStart Up", "moveEnd Up") so that a test can read what the DVR received.
 */
public final class RemoteControlHandler implements HttpHandler {
    private static final Map<StandInDvr, RemoteControlHandler> HANDLERS =
            Collections.synchronizedMap(new HashMap<>());
    private static final Set<String> CLICKS = Set.of("LeftClick", "RightClick");
    private static final Set<String> DIRECTIONS =
            Set.of("Up", "Down", "Left", "Right", "LeftUp", "RightUp", "LeftDown", "RightDown");

    private final StandInDvr dvr;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public RemoteControlHandler(StandInDvr dvr) {
        this.dvr = dvr;
        HANDLERS.put(dvr, this);
    }

    /** The commands the given stand-in DVR has accepted so far, oldest first. */
    public static List<String> received(StandInDvr dvr) {
        RemoteControlHandler handler = HANDLERS.get(dvr);
        synchronized (handler.received) {
            return new ArrayList<>(handler.received);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StandInDvr.body(exchange);
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInDvr.reply(exchange, 405, "text/plain", "");
            return;
        }
        if (!dvr.authorized(exchange)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"DVR\"");
            StandInDvr.reply(exchange, 401, "text/plain", "");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String command = null;
        if (path.equals("/dvr/remote/ir") && query.get("key") != null) {
            command = "ir " + query.get("key");
        } else if (path.equals("/dvr/remote/mouse") && CLICKS.contains(query.getOrDefault("click", ""))) {
            command = "click " + query.get("click");
        } else if (path.equals("/dvr/remote/mouse") && DIRECTIONS.contains(query.getOrDefault("direction", ""))) {
            if ("start".equals(query.get("move"))) {
                command = "moveStart " + query.get("direction");
            } else if ("end".equals(query.get("move"))) {
                command = "moveEnd " + query.get("direction");
            }
        }
        if (command == null) {
            StandInDvr.reply(exchange, 400, "text/plain", "bad command");
            return;
        }
        received.add(command);
        StandInDvr.reply(exchange, 200, "text/plain", "OK");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
