package bridavex.swiftconnection.push;

import java.util.Map;

import bridavex.swiftconnection.PushNotificationWatchType;

/**
 * One push of the DVR, read from the push's data: the DVR's uuid, the alert text, the alarm time
 * (epoch seconds), the channel and the watch type. A missing or unreadable number reads as 0.
 */
public class PushMessage{
    public String uuid;
    public String alert;
    public long datetime;
    public int channel;
    public PushNotificationWatchType type = new PushNotificationWatchType();

    public PushMessage(Map<String, String> data){
        uuid = data.get("uuid");
        alert = data.get("alert");
        datetime = parseNumber(data.get("datetime"));
        channel = (int)parseNumber(data.get("channel"));
        type.parse(data.get("type"));
    }

    private static long parseNumber(String value){
        try {
            return Long.parseLong(value.trim());
        }catch (Exception e){
            return 0;
        }
    }

    @Override
    public String toString(){
        return "uuid=" + uuid + ", alert=" + alert + ", datetime=" + datetime + ", channel=" + channel
                + ", type=" + type;
    }
}
