package standin.dvr;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the DVR's own command API (part of the DVR, a device that can't be had here):
 * {@code POST /dvr/cmd} with HTTP Basic auth and an XML body, dispatched on the body's root
 * element. It keeps push schedule items per device token (Add gives the item a new id, Edit
 * replaces the item with the same id) and the push reboot setting; the starting values come from
 * standin-dvr-cmd.json.
 */
public final class DvrCmdHandler implements HttpHandler {
    private static final Map<StandInDvr, DvrCmdHandler> HANDLERS = new WeakHashMap<>();

    private final StandInDvr dvr;
    private final Map<String, List<Map<String, String>>> schedules = new HashMap<>();
    private String reboot;
    private int answered;

    public DvrCmdHandler(StandInDvr dvr) {
        this.dvr = dvr;
        load();
        synchronized (HANDLERS) {
            HANDLERS.put(dvr, this);
        }
    }

    /** The handler serving the given stand-in DVR. */
    public static DvrCmdHandler of(StandInDvr dvr) {
        synchronized (HANDLERS) {
            return HANDLERS.get(dvr);
        }
    }

    /** The schedule items held for a device token, each as element name to text. */
    public synchronized List<Map<String, String>> schedule(String deviceToken) {
        return new ArrayList<>(schedules.getOrDefault(deviceToken, new ArrayList<>()));
    }

    public synchronized String reboot() {
        return reboot;
    }

    /** How many requests have been answered, refused ones included. */
    public synchronized int answered() {
        return answered;
    }

    private void load() {
        try (Reader reader = new InputStreamReader(
                DvrCmdHandler.class.getResourceAsStream("/standin-dvr-cmd.json"), StandardCharsets.UTF_8)) {
            JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
            reboot = root.get("reboot").getAsString();
            for (Map.Entry<String, JsonElement> token : root.getAsJsonObject("schedules").entrySet()) {
                List<Map<String, String>> items = new ArrayList<>();
                for (JsonElement element : token.getValue().getAsJsonArray()) {
                    Map<String, String> item = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                        item.put(field.getKey(), field.getValue().getAsString());
                    }
                    items.add(item);
                }
                schedules.put(token.getKey(), items);
            }
        } catch (Exception e) {
            throw new IllegalStateException("standin-dvr-cmd.json", e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } finally {
            synchronized (this) {
                answered++;
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInDvr.reply(exchange, 405, "text/plain", "");
            return;
        }
        if (!dvr.authorized(exchange)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"DVR\"");
            StandInDvr.reply(exchange, 401, "text/plain", "");
            return;
        }
        Element root;
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(StandInDvr.body(exchange).getBytes(StandardCharsets.UTF_8)));
            root = document.getDocumentElement();
        } catch (Exception e) {
            StandInDvr.reply(exchange, 400, "text/plain", "bad XML");
            return;
        }
        String answer;
        synchronized (this) {
            switch (root.getTagName()) {
                case "GetPushSchedulingDVRRequest":
                    answer = getPushScheduling(fields(child(root, "value")));
                    break;
                case "SetPushSchedulingDVRRequest":
                    answer = setPushScheduling(fields(child(root, "value")));
                    break;
                case "SetPushRebootDVRRequest":
                    reboot = text(child(root, "Reboot"));
                    answer = "<SetPushRebootDVRResponse><Reboot>" + escape(reboot) + "</Reboot></SetPushRebootDVRResponse>";
                    break;
                default:
                    answer = null;
            }
        }
        if (answer == null) {
            StandInDvr.reply(exchange, 400, "text/plain", "unknown command " + root.getTagName());
        } else {
            StandInDvr.reply(exchange, 200, "text/xml",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + answer);
        }
    }

    private String getPushScheduling(Map<String, String> request) {
        StringBuilder xml = new StringBuilder("<GetPushSchedulingDVRResponse><value>");
        List<Map<String, String>> items = schedules.get(request.get("deviceToken"));
        if (items != null && !items.isEmpty()) {
            xml.append("<itemList>");
            for (Map<String, String> item : items) {
                xml.append("<item>");
                for (Map.Entry<String, String> field : item.entrySet()) {
                    xml.append('<').append(field.getKey()).append('>')
                            .append(escape(field.getValue()))
                            .append("</").append(field.getKey()).append('>');
                }
                xml.append("</item>");
            }
            xml.append("</itemList>");
        }
        return xml.append("</value></GetPushSchedulingDVRResponse>").toString();
    }

    private String setPushScheduling(Map<String, String> request) {
        String token = request.remove("deviceToken");
        request.remove("pushType");
        String editType = request.remove("editType");
        if (token == null) {
            return null;
        }
        List<Map<String, String>> items = schedules.computeIfAbsent(token, t -> new ArrayList<>());
        if ("Add".equals(editType)) {
            int id = 0;
            for (Map<String, String> item : items) {
                id = Math.max(id, Integer.parseInt(item.get("id")));
            }
            request.put("id", Integer.toString(id + 1));
            items.add(request);
        } else if ("Edit".equals(editType)) {
            boolean found = false;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).get("id").equals(request.get("id"))) {
                    items.set(i, request);
                    found = true;
                }
            }
            if (!found) {
                return null;
            }
        } else {
            return null;
        }
        return "<SetPushSchedulingDVRResponse/>";
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent();
    }

    private static Map<String, String> fields(Element parent) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                fields.put(((Element) n).getTagName(), n.getTextContent());
            }
        }
        return fields;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
