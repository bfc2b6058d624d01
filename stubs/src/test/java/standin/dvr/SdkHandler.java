package standin.dvr;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the DVR's side of the peer SDK protocol (the DVR can't be had here): the calls the
 * SDK stand-in (package standin.sdk) makes, as plain HTTP under /sdk/ with the DVR's user and
 * password as Basic auth. Query parameters carry the arguments; answers are JSON or plain text.
 *
 * <pre>
 * GET  /sdk/login                      device info and an event session
 * POST /sdk/logout?session=            ends the session
 * GET  /sdk/events?session=            waits up to 5 s; JSON array of video-loss/motion events
 * POST /sdk/ptz?channel=&amp;x=&amp;y=         PTZ move; &amp;stop=1 stops
 * GET  /sdk/relay?index=               {mode, continueTime}
 * POST /sdk/relay?index=&amp;activate=s | &amp;switch=m | &amp;mode=m&amp;seconds=s | &amp;manual=s
 * GET  /sdk/logs                       the event log
 * GET  /sdk/records                    recorded minutes per day
 * GET  /sdk/push?token=                "true" when registered; POST registers (&amp;name=), &amp;remove=1 unregisters
 * POST /sdk/stream?kind=live | kind=recorded&amp;start=&amp;end=   opens a stream, answers its id
 * POST /sdk/stream?id=&amp;video=&amp;audio= | &amp;active= | &amp;speed= | &amp;op=start|pause|play|step|release
 * GET  /sdk/frame?id=                  200 a frame (its sound as PCM), 204 none now (not started, paused;
 *                                      a live stream plays again once a video mask is set)
 * GET  /sdk/backup?id=[&amp;size=1]        the recording of a stream's span, or its size
 * POST /sdk/twoway?op=begin|end, or a body of audio bytes
 * </pre>
 */
final class SdkHandler implements HttpHandler {
    /** Bytes a recorded minute takes in a backup. */
    static final int BYTES_PER_MINUTE = 1024;

    private final StandInDvr dvr;
    private final Gson gson = new Gson();
    private final Map<Integer, BlockingQueue<Map<String, Object>>> sessions = new ConcurrentHashMap<>();
    private final Set<Integer> pendingSteps = new HashSet<>();
    private final Timer timer = new Timer(true);
    private int nextSession = 1;

    SdkHandler(StandInDvr dvr) {
        this.dvr = dvr;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!dvr.authorized(exchange)) {
            StandInDvr.reply(exchange, 401, "text/plain", "");
            return;
        }
        String command = exchange.getRequestURI().getPath().substring("/sdk/".length());
        Map<String, String> q = query(exchange);
        boolean post = "POST".equals(exchange.getRequestMethod());
        DvrModel model = dvr.model();
        Object answer;
        if (command.equals("events")) {
            answer = events(Integer.parseInt(q.get("session")));
        } else if (command.equals("twoway") && post && !q.containsKey("op")) {
            byte[] bytes = readAll(exchange);
            synchronized (model) {
                model.twowayBytes += bytes.length;
            }
            answer = "ok";
        } else if (command.equals("backup") && !q.containsKey("size")) {
            byte[] bytes;
            synchronized (model) {
                bytes = recording(stream(q));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            return;
        } else {
            synchronized (model) {
                answer = command(model, command, q, post);
            }
        }
        if (answer == null) {
            StandInDvr.reply(exchange, 404, "text/plain", "");
        } else if (answer instanceof byte[]) {
            byte[] bytes = (byte[]) answer;
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else if (command.equals("frame")) {
            StandInDvr.reply(exchange, (Integer) answer, "text/plain", "");
        } else {
            StandInDvr.reply(exchange, 200, "application/json", gson.toJson(answer));
        }
    }

    private Object command(DvrModel model, String command, Map<String, String> q, boolean post) {
        switch (command) {
            case "login": {
                int session = nextSession++;
                BlockingQueue<Map<String, Object>> queue = new LinkedBlockingQueue<>();
                sessions.put(session, queue);
                List<Integer> lost = new ArrayList<>();
                List<Integer> moving = new ArrayList<>();
                for (int i = 0; i < model.channels.size(); i++) {
                    if (model.channels.get(i).videoLoss) lost.add(i);
                    if (model.channels.get(i).motion) moving.add(i);
                }
                if (!lost.isEmpty()) queue.add(event("vloss", lost, new ArrayList<>()));
                if (!moving.isEmpty()) queue.add(event("motion", moving, new ArrayList<>()));
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("session", session);
                info.put("name", model.name);
                info.put("uuid", model.uuid);
                info.put("version", model.version);
                info.put("pushSupported", model.pushSupported);
                info.put("permissions", model.permissions);
                List<Map<String, Object>> channels = new ArrayList<>();
                for (DvrModel.Channel c : model.channels) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("name", c.name);
                    m.put("ptz", c.ptz);
                    channels.add(m);
                }
                info.put("channels", channels);
                List<Integer> poles = new ArrayList<>();
                for (DvrModel.Relay r : model.relays) poles.add(r.pole);
                info.put("relays", poles);
                return info;
            }
            case "logout":
                sessions.remove(Integer.parseInt(q.get("session")));
                return "ok";
            case "ptz": {
                DvrModel.Channel c = model.channels.get(Integer.parseInt(q.get("channel")));
                if (!c.ptz) return false;
                if (q.containsKey("stop")) {
                    c.ptzMove = null;
                    c.ptzStops++;
                } else {
                    c.ptzMove = new float[] {Float.parseFloat(q.get("x")), Float.parseFloat(q.get("y"))};
                    c.ptzMoves++;
                }
                return true;
            }
            case "relay": {
                int index = Integer.parseInt(q.get("index"));
                if (index < 0 || index >= model.relays.size()) return false;
                DvrModel.Relay r = model.relays.get(index);
                if (!post) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("mode", r.mode);
                    m.put("continueTime", r.continueTime);
                    return m;
                }
                if (!model.permissions.contains(0)) return false;
                if (q.containsKey("activate")) {
                    r.activatedSeconds = Integer.parseInt(q.get("activate"));
                } else if (q.containsKey("switch")) {
                    r.switchMode = Integer.parseInt(q.get("switch"));
                } else if (q.containsKey("manual")) {
                    // on for the given seconds, then back to the mode it had
                    r.manualSeconds = Integer.parseInt(q.get("manual"));
                    final int before = r.mode;
                    r.mode = 3;
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (dvr.model()) {
                                if (r.mode == 3) r.mode = before;
                            }
                        }
                    }, r.manualSeconds * 1000L);
                } else {
                    r.mode = Integer.parseInt(q.get("mode"));
                    r.continueTime = Integer.parseInt(q.get("seconds"));
                }
                return true;
            }
            case "logs": {
                List<Map<String, Object>> logs = new ArrayList<>();
                for (DvrModel.LogEntry e : model.logs) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("type", e.type);
                    m.put("channel", e.channel);
                    m.put("time", LocalDate.now().minusDays(e.daysAgo) + " " + e.time);
                    m.put("playable", e.playable);
                    logs.add(m);
                }
                return logs;
            }
            case "records": {
                List<Map<String, Object>> days = new ArrayList<>();
                for (DvrModel.RecordDay d : model.records) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("date", LocalDate.now().minusDays(d.daysAgo).toString());
                    m.put("minutes", minutes(d));
                    days.add(m);
                }
                return days;
            }
            case "push": {
                String token = q.get("token");
                if (!post) return model.pushTokens.contains(token);
                if (q.containsKey("remove")) return model.pushTokens.remove(token);
                if (!model.pushTokens.contains(token)) model.pushTokens.add(token);
                return true;
            }
            case "stream": {
                if (q.containsKey("kind")) {
                    DvrModel.Stream s = new DvrModel.Stream();
                    s.id = model.streams.size() + 1;
                    s.kind = q.get("kind");
                    if (q.containsKey("start")) s.start = Long.parseLong(q.get("start"));
                    if (q.containsKey("end")) s.end = Long.parseLong(q.get("end"));
                    model.streams.add(s);
                    return s.id;
                }
                DvrModel.Stream s = stream(q);
                if (q.containsKey("video")) {
                    s.videoMask = Integer.parseInt(q.get("video"));
                    s.audioMask = Integer.parseInt(q.get("audio"));
                    if ("live".equals(s.kind) && s.videoMask != 0) s.paused = false;
                }
                if (q.containsKey("active")) s.active = Integer.parseInt(q.get("active"));
                if (q.containsKey("speed")) s.speed = Double.parseDouble(q.get("speed"));
                String op = q.get("op");
                if ("start".equals(op)) s.started = true;
                if ("pause".equals(op)) s.paused = true;
                if ("play".equals(op)) s.paused = false;
                if ("step".equals(op)) {
                    s.paused = true;
                    s.steps++;
                    pendingSteps.add(s.id);
                }
                if ("release".equals(op)) s.released = true;
                return true;
            }
            case "frame": {
                DvrModel.Stream s = stream(q);
                if (!s.started || s.released || (s.paused && !pendingSteps.remove(s.id))) return 204;
                s.frames++;
                return sound(s);
            }
            case "backup":
                return (long) recording(stream(q)).length;
            case "twoway":
                model.twowayOpen = "begin".equals(q.get("op"));
                return true;
            default:
                return null;
        }
    }

    /** A frame's sound when an audio channel is on: 200 ms of a 400 Hz tone, 8 kHz 16-bit PCM, little-endian. */
    private static byte[] sound(DvrModel.Stream s) {
        if (s.audioMask == 0) return new byte[0];
        // A frame here carries only this generated tone as sound and no picture, unlike a DVR's
        // frame, which carries the channel's video.
        byte[] pcm = new byte[3200];
        for (int i = 0; i < 1600; i++) {
            short v = (short) (3000 * Math.sin(2 * Math.PI * 400 * (s.frames * 1600 + i) / 8000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    /** Ends the timer of manual relay durations (the DVR stops). */
    void stop() {
        timer.cancel();
    }

    /** Sets a channel's video loss or motion and sends the change to every session. */
    void change(String kind, int channel, boolean on) {
        synchronized (dvr.model()) {
            DvrModel.Channel c = dvr.model().channels.get(channel);
            if (kind.equals("vloss")) c.videoLoss = on; else c.motion = on;
        }
        List<Integer> changed = new ArrayList<>();
        changed.add(channel);
        for (BlockingQueue<Map<String, Object>> queue : sessions.values()) {
            queue.add(on ? event(kind, changed, new ArrayList<>()) : event(kind, new ArrayList<>(), changed));
        }
    }

    private List<Map<String, Object>> events(int session) {
        List<Map<String, Object>> events = new ArrayList<>();
        BlockingQueue<Map<String, Object>> queue = sessions.get(session);
        if (queue == null) return events;
        try {
            Map<String, Object> first = queue.poll(5, TimeUnit.SECONDS);
            if (first != null) events.add(first);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        queue.drainTo(events);
        return events;
    }

    private static Map<String, Object> event(String kind, List<Integer> active, List<Integer> deactive) {
        Map<String, Object> m = new HashMap<>();
        m.put("kind", kind);
        m.put("active", active);
        m.put("deactive", deactive);
        return m;
    }

    private static List<Integer> minutes(DvrModel.RecordDay day) {
        List<Integer> minutes = new ArrayList<>();
        for (String span : day.spans) {
            String[] ends = span.split("-");
            int from = LocalTime.parse(ends[0]).toSecondOfDay() / 60;
            int to = LocalTime.parse(ends[1]).toSecondOfDay() / 60;
            for (int m = from; m <= to; m++) minutes.add(m);
        }
        return minutes;
    }

    /** The recording between a stream's start and end: a header line, then filler for each recorded minute. */
    private byte[] recording(DvrModel.Stream s) {
        int count = 0;
        for (DvrModel.RecordDay d : dvr.model().records) {
            LocalDate date = LocalDate.now().minusDays(d.daysAgo);
            for (int m : minutes(d)) {
                long t = LocalDateTime.of(date, LocalTime.ofSecondOfDay(m * 60L)).atZone(ZoneId.systemDefault()).toEpochSecond();
                if (t + 60 > s.start && (s.end == 0 || t < s.end)) count++;
            }
        }
        // A backup here is the header line followed by zero bytes, BYTES_PER_MINUTE for each
        // recorded minute in the span, while a DVR's backup holds the recorded video itself.
        byte[] bytes = new byte[count * BYTES_PER_MINUTE];
        byte[] header = (dvr.model().name + " recording " + s.start + "-" + s.end + "\n").getBytes(StandardCharsets.UTF_8);
        System.arraycopy(header, 0, bytes, 0, Math.min(header.length, bytes.length));
        return bytes;
    }

    private DvrModel.Stream stream(Map<String, String> q) {
        return dvr.model().streams.get(Integer.parseInt(q.get("id")) - 1);
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }
}
