/*
 * Device record shaped for both Gson and ContentValues. Each public field carries a
 * @SerializedName taken from a DVRHosts_DVR_* constant, and fromContentValues and toContentValues
 * use the same constants as keys, so JSON names and storage keys stay identical. toString prints
 * one "key= value" line per field, and RAW_JSON_DATA holds a two-entry array laid out with those
 * keys.
 */
package bridavex.swiftconnection.drive;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

public class Device {
    /**
     * Annotation values must be compile-time constants, which the static final Strings below are;
     * changing a constant renames both the JSON field and the storage key.
     */
    @SerializedName(DVRHosts_DVR_NAME)
    public String name;

    @SerializedName(DVRHosts_DVR_HOST)
    public String host;

    @SerializedName(DVRHosts_DVR_PORT)
    public int port;

    @SerializedName(DVRHosts_DVR_USER)
    public String user;

    @SerializedName(DVRHosts_DVR_PASSWORD)
    public String password;

    @SerializedName(DVRHosts_DVR_CHANNEL)
    public int channel;

    @SerializedName(DVRHosts_DVR_VERSION)
    public String version;

    @SerializedName(DVRHosts_DVR_UUID)
    public String uuid;

    @SerializedName(DVRHosts_DVR_TYPE)
    public String type;

    public static final String DVRHosts_DVR_NAME = "name";
    public static final String DVRHosts_DVR_HOST = "host";
    public static final String DVRHosts_DVR_PORT = "port";
    public static final String DVRHosts_DVR_USER = "user";
    public static final String DVRHosts_DVR_PASSWORD = "password";
    public static final String DVRHosts_DVR_CHANNEL = "channel";
    public static final String DVRHosts_DVR_VERSION = "version";
    public static final String DVRHosts_DVR_UUID = "uuid";
    public static final String DVRHosts_DVR_TYPE = "type";

    /**
     * Instance method that reads nothing from this object and returns a new Device. getAsInteger
     * returns an Integer, so a missing or non-numeric port or channel gives null, and unboxing it
     * into the int field throws NullPointerException.
     */
    public Device fromContentValues(ContentValues values){
        Device obj = new Device();
        obj.name = values.getAsString(DVRHosts_DVR_NAME);
        obj.host = values.getAsString(DVRHosts_DVR_HOST);
        obj.port = values.getAsInteger(DVRHosts_DVR_PORT);
        obj.user = values.getAsString(DVRHosts_DVR_USER);
        obj.password = values.getAsString(DVRHosts_DVR_PASSWORD);
        obj.channel = values.getAsInteger(DVRHosts_DVR_CHANNEL);
        obj.version = values.getAsString(DVRHosts_DVR_VERSION);
        obj.uuid = values.getAsString(DVRHosts_DVR_UUID);
        obj.type = values.getAsString(DVRHosts_DVR_TYPE);
        return obj;
    }

    /**
     * Writes every field, including null strings, under the same keys fromContentValues reads, so
     * a round trip restores all nine values. Type is stored under "type", where
     * DVRItem.toContentValues uses "method".
     */
    public ContentValues toContentValues(){
        ContentValues obj = new ContentValues();

        obj.put(DVRHosts_DVR_NAME, name);
        obj.put(DVRHosts_DVR_HOST, host);
        obj.put(DVRHosts_DVR_PORT, port);
        obj.put(DVRHosts_DVR_USER, user);
        obj.put(DVRHosts_DVR_PASSWORD, password);
        obj.put(DVRHosts_DVR_CHANNEL, channel);
        obj.put(DVRHosts_DVR_VERSION, version);
        obj.put(DVRHosts_DVR_UUID, uuid);

        obj.put(DVRHosts_DVR_TYPE, type);
        return obj;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each line is the key, "= ", the value and a newline; null strings print as "null" and
        // ints print as digits.
        sb.append(DVRHosts_DVR_NAME + "= " + this.name).append("\n");
        sb.append(DVRHosts_DVR_HOST + "= " + this.host).append("\n");
        sb.append(DVRHosts_DVR_PORT + "= " + this.port).append("\n");
        sb.append(DVRHosts_DVR_USER + "= " + this.user).append("\n");
        sb.append(DVRHosts_DVR_PASSWORD + "= " + this.password).append("\n");
        sb.append(DVRHosts_DVR_CHANNEL + "= " + this.channel).append("\n");
        sb.append(DVRHosts_DVR_VERSION + "= " + this.version).append("\n");
        sb.append(DVRHosts_DVR_UUID + "= " + this.uuid).append("\n");
        sb.append(DVRHosts_DVR_TYPE + "= " + this.type).append("\n");
        return sb.toString();
    }

    /**
     * Sample array of two identical entries using every key. Port 80 and channel 0 are numbers,
     * and the other values are placeholder text.
     */
    public static final String RAW_JSON_DATA = "[\n" +
            "    {\n" +
            "        \"name\":\"-name\",\n" +
            "        \"host\":\"-host\",\n" +
            "        \"port\":80,\n" +
            "        \"user\":\"-user\",\n" +
            "        \"password\":\"-password\",\n" +
            "        \"channel\":0,\n" +
            "        \"version\":\"-version\",\n" +
            "        \"uuid\":uuid,\n" +
            "        \"type\":\"-type\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"name\":\"-name\",\n" +
            "        \"host\":\"-host\",\n" +
            "        \"port\":80,\n" +
            "        \"user\":\"-user\",\n" +
            "        \"password\":\"-password\",\n" +
            "        \"channel\":0,\n" +
            "        \"version\":\"-version\",\n" +
            "        \"uuid\":uuid,\n" +
            "        \"type\":\"-type\"\n" +
            "    }\n" +
            "]";

}
