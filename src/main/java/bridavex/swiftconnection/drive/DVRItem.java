/*
 * Holds one DVR connection record and converts it two ways. toContentValues maps the fields onto
 * storage column keys. toString joins the field values into a single "||"-separated line.
 */
package bridavex.swiftconnection.drive;

import android.content.ContentValues;

public class DVRItem {
    /**
     * Separator written after each field but the last; values are appended as they are, so a value
     * containing "||" is not set apart from the separator.
     */
    private static String DELEMITER = "||";
    String name, host, user, password, uuid, version, type;
    int port;
    int channels;

    public DVRItem() {}

    public DVRItem(String name,
                   String host,
                   int port,
                   String user,
                   String password,
                   int channels,
                   String version,
                   String uuid,
                   String type) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.channels = channels;
        this.uuid = uuid;
        this.version = version;
        this.type = type;
    }

    /**
     * Keys differ from field names in two places: channels goes under "channel" and type under
     * "method". Null strings are stored as null values.
     */
    public ContentValues toContentValues(){
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("host", host);
        values.put("port", port);
        values.put("user", user);
        values.put("password", password);
        values.put("channel", channels);
        values.put("version", version);
        values.put("uuid", uuid);
        values.put("method", type);
        return values;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(DELEMITER);
        sb.append(host).append(DELEMITER);
        sb.append(port).append(DELEMITER);
        sb.append(user).append(DELEMITER);
        sb.append(password).append(DELEMITER);
        sb.append(channels).append(DELEMITER);
        sb.append(version).append(DELEMITER);
        sb.append(uuid).append(DELEMITER);
        // Only type gets a default; any other null field is appended as the text "null".
        if(type==null) {
            sb.append("DVR");
        } else {
            sb.append(type);
        }
        return  sb.toString();
    }
}
