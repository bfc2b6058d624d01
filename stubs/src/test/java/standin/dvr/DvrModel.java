package standin.dvr;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The stand-in DVR's plain model, read from standin-dvr.json (see StandInDvr). */
public final class DvrModel {
    public String name;
    public String user;
    public String password;
    public String uuid;
    public String version;
    public List<Channel> channels = new ArrayList<>();

    public static final class Channel {
        public String name;
        public boolean ptz;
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
