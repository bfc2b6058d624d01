package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void deviceTypesFollowTheirResourceOrder() {
        Context context = RuntimeEnvironment.getApplication();
        String[] types = context.getResources().getStringArray(R.array.device_type);
        for (int i = 0; i < types.length; i++) {
            assertEquals(DeviceType.fromId(i), DeviceType.fromString(types[i]));
        }
    }
}
