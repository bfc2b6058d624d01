package bridavex.swiftconnection.push;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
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
    private StandInDvr dvr;

    @Before
    public void startDvr() throws Exception {
        dvr = StandInDvr.start(0);
    }

    @After
    public void stopDvr() {
        dvr.stop();
    }

    @Test
    public void setPushRebootSetsTheDvrsRebootValue() throws Exception {
        PushReboot reboot = new PushReboot("http://127.0.0.1:" + dvr.port(), "admin", "1234");
        SetPushRebootDVRRequest request = new SetPushRebootDVRRequest();
        request.platform = "Hi3520";
        request.Reboot = "1";

        Response<SetPushRebootDVRResponse> response = reboot.getService().setPushReboot(request).execute();

        assertEquals("1", response.body().Reboot);
        assertEquals("1", DvrCmdHandler.of(dvr).reboot());
    }
}
