/*
 * Calls PushReboot's Retrofit service synchronously against the DVR that the rule runs on a local
 * port. It checks that the response body and the value the DVR now stores are both "1".
 */
package bridavex.swiftconnection.push;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bridavex.swiftconnection.push.model.SetPushRebootDVRRequest;
import bridavex.swiftconnection.push.model.SetPushRebootDVRResponse;
import retrofit2.Response;
import standin.dvr.DvrCmdHandler;
import standin.dvr.StandInDvr;

@RunWith(RobolectricTestRunner.class)
public class PushRebootTest {
    @Rule
    public final StandInDvr dvr = StandInDvr.running();

    @Test
    public void setPushRebootSetsTheDvrsRebootValue() throws Exception {
        // The base URL is built from the running DVR's port, with its credentials.
        PushReboot reboot = new PushReboot("http://127.0.0.1:" + dvr.port(), "admin", "1234");
        SetPushRebootDVRRequest request = new SetPushRebootDVRRequest();
        request.platform = "Hi3520";
        request.Reboot = "1";

        Response<SetPushRebootDVRResponse> response = reboot.getService().setPushReboot(request).execute();

        assertEquals("1", response.body().Reboot);
        assertEquals("1", DvrCmdHandler.of(dvr).reboot());
    }
}
