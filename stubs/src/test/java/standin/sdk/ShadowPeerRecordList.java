/*
 * fill replaces the day map and leaves it empty on a null answer; the month query skips days
 * without minutes and sorts the rest, and minute 125 becomes TimeSpan(2, 5).
 */
package standin.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bridavex.swiftconnection.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import bridavex.swiftconnection.Native.PeerSDK.Type.TimeSpan;

/**
 * Stand-in for the peer SDK's native record index (the vendor's native library can't be had
 * here): a Robolectric shadow holding the recorded minutes of each day that the DVR sent
 * (standin.dvr.SdkHandler, /sdk/records).
 */
@Implements(PeerRecordList.class)
public class ShadowPeerRecordList {
    static final class Day {
        String date;
        int[] minutes;
    }

    private final Map<LocalDate, int[]> days = new HashMap<>();

    void fill(String json) {
        days.clear();
        if (json == null) {
            return;
        }
        for (Day d : ShadowPeer.GSON.fromJson(json, Day[].class)) {
            days.put(LocalDate.parse(d.date), d.minutes);
        }
    }

    @Implementation
    protected int[] getRecordedDaysOfMonth(int year, int month) {
        List<Integer> found = new ArrayList<>();
        for (LocalDate d : days.keySet()) {
            if (d.getYear() == year && d.getMonthValue() == month && days.get(d).length > 0) {
                found.add(d.getDayOfMonth());
            }
        }
        int[] result = new int[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = found.get(i);
        }
        Arrays.sort(result);
        return result;
    }

    @Implementation
    protected TimeSpan[] getRecordedMinutesOfDay(int year, int month, int day) {
        int[] minutes = days.getOrDefault(LocalDate.of(year, month, day), new int[0]);
        TimeSpan[] spans = new TimeSpan[minutes.length];
        for (int i = 0; i < spans.length; i++) {
            spans[i] = new TimeSpan(minutes[i] / 60, minutes[i] % 60);
        }
        return spans;
    }
}
