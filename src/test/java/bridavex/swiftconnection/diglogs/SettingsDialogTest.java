/*
 * Checks that the settings dialog's first checkbox, the hardware-decoder choice, is stored when
 * confirm is pressed and left unchanged when cancel is pressed.
 * AppUtility.getBooleanForTryOpenHWdecoder reads the stored value back. Each showing reopens the
 * dialog over a plain Activity and idles the looper so its rows are laid out.
 */
package bridavex.swiftconnection.diglogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bridavex.swiftconnection.AppUtility;
import bridavex.swiftconnection.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {
    // No screen of the app opens the dialog; it is opened here as a caller on an activity would.
    private SettingsDialog show(Activity activity) {
        SettingsDialog dialog = new SettingsDialog(activity, 0);
        dialog.show();
        // Idling lays out the RecyclerView so its first row exists before checkBox reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private CheckBox checkBox(SettingsDialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.settings_rv);
        // Reads the checkbox from the first laid-out row of the settings list.
        return list.getChildAt(0).findViewById(R.id.setting_cb);
    }

    @Test
    public void confirmSavesTheHardwareDecoderChoiceAndCancelKeepsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsDialog dialog = show(activity);
        // Nothing has been stored yet, so the box starts unchecked.
        assertFalse(checkBox(dialog).isChecked());
        checkBox(dialog).performClick();
        dialog.findViewById(R.id.confirm_tv).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(AppUtility.getBooleanForTryOpenHWdecoder(activity));

        dialog = show(activity);
        assertTrue(checkBox(dialog).isChecked());
        checkBox(dialog).performClick();
        // Cancel after unticking must leave the stored value true, and a freshly shown dialog must
        // still come up checked.
        dialog.findViewById(R.id.cancel_tv).performClick();
        assertTrue(AppUtility.getBooleanForTryOpenHWdecoder(activity));
        assertTrue(checkBox(show(activity)).isChecked());
    }
}
