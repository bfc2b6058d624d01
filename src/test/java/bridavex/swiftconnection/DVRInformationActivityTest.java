/*
 * Robolectric tests for DVRInformationActivity, the DVR editor opened by openNew with mode 1,
 * covering the LAN search and the QR scan. The search test points the app's LAN search preferences
 * at the local WsDiscoveryResponder, polls the search dialog until it lists one device, and checks
 * that picking it fills the host with default port and user. The QR tests grant or refuse the
 * camera permission, start zxing's CaptureActivity from the editor's request, feed it frames
 * through the StandInCamera shadow, and pass the scanner's result back to the editor.
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import javax.imageio.ImageIO;

import standin.camera.StandInCamera;
import standin.dvr.StandInDvr;
import standin.dvr.WsDiscoveryResponder;

/**
 * The StandInCamera shadow lets the capture screen read the image file given to pointAt as its
 * camera frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInCamera.class)
public class DVRInformationActivityTest {
    /**
     * Holds the generated QR image; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<DVRInformationActivity> openNew() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DVRInformationActivity.class).putExtra("mode", 1);
        return Robolectric.buildActivity(DVRInformationActivity.class, intent).setup();
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Starts the DVR search; returns its dialog once the list shows one device. */
    private static AlertDialog searchDvr(Activity activity) throws InterruptedException {
        // Clicking the label opens the search dialog; its list fills asynchronously from discovery
        // replies.
        activity.findViewById(R.id.label_search_dvr).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // Polls at most 500 times with a 10 ms sleep and an idle each time, about five seconds,
        // then requires exactly one entry.
        for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, list.getAdapter().getCount());
        return dialog;
    }

    @Test
    public void lanSearchListsTheStandInDvrAndPickingItFillsTheHost() throws Exception {
        // Not a rule here, so the finally block stops it.
        StandInDvr dvr = StandInDvr.start(0);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(AppUtility.APP_PREFERENCE, Context.MODE_PRIVATE).edit()
                .putString("lanSearchAddress", "127.0.0.1").putInt("lanSearchPort", WsDiscoveryResponder.portOf(dvr)).commit();
        ActivityController<DVRInformationActivity> controller = openNew();
        DVRInformationActivity activity = controller.get();
        try {
            // A second search, after the first ended with OK, finds the DVR again.
            searchDvr(activity).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
            AlertDialog dialog = searchDvr(activity);
            ListView list = dialog.getListView();
            // Each list item is a map; ipName and ipPort hold the device's address and the DVR's
            // port.
            assertEquals("127.0.0.1", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("ipName"));
            assertEquals(dvr.port(), ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("ipPort"));

            // Clicking the row's view selects it, and the neutral button confirms it into the
            // form.
            list.getAdapter().getView(0, null, list).performClick();
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
            assertEquals("127.0.0.1", text(activity, R.id.text_host));
            // Only the host comes from the search; port and user get the default strings.
            assertEquals(app.getString(R.string.defaultPort), text(activity, R.id.text_port));
            assertEquals(app.getString(R.string.defaultUser), text(activity, R.id.text_user));
        } finally {
            // Tears down the activity before stopping the DVR, even when an assertion fails.
            controller.pause().stop().destroy();
            dvr.stop();
        }
    }

    /** Clicks the QR button with the camera permission granted; returns the scan request it starts. */
    private static Intent scanRequest(DVRInformationActivity editor) {
        // With the permission already granted, the click starts the scan without any permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        editor.findViewById(R.id.button_qrcode).performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The request is checked by resolving it, so it must reach CaptureActivity through the
        // package manager.
        assertEquals(CaptureActivity.class.getName(),
                editor.getPackageManager().resolveActivity(request, 0).activityInfo.name);
        return request;
    }

    /** The capture screen as it comes up: its preview surface appears and the camera runs. */
    private static ActivityController<CaptureActivity> capture(Intent request) {
        // Given a copy of the request, so the editor's request intent is left as it was for
        // receiveResult.
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, new Intent(request)).setup();
        SurfaceView preview = controller.get().findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Iterates an array copy of the callbacks, so the loop does not walk the live list while
        // the callbacks run.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
            callback.surfaceCreated(holder);
        return controller;
    }

    @Test
    public void aQrCodeOfAP2pIdFillsTheHostAndDefaults() throws Exception {
        // A 12-character id is encoded into a 300x300 QR matrix and drawn pixel by pixel, black
        // for set modules and white otherwise.
        BitMatrix matrix = new QRCodeWriter().encode("ABCD1234EFGH", BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        File png = folder.newFile("qr.png");
        ImageIO.write(image, "png", png);

        DVRInformationActivity editor = openNew().get();
        ((EditText) editor.findViewById(R.id.text_port)).setText("9000");
        ((EditText) editor.findViewById(R.id.text_user)).setText("someone");
        Intent request = scanRequest(editor);

        // Reset in finally, so the camera does not keep showing this image to other tests.
        StandInCamera.pointAt(png);
        try {
            CaptureActivity scanner = capture(request).get();
            // 500 ms of looper time lets the capture screen decode the frame and finish with
            // RESULT_OK.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(scanner.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
            shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        } finally {
            StandInCamera.pointAt(null);
        }
        // The scanned text becomes the host, and port, user and password all go back to their
        // default strings.
        assertEquals("ABCD1234EFGH", text(editor, R.id.text_host));
        assertEquals(editor.getString(R.string.defaultPort), text(editor, R.id.text_port));
        assertEquals(editor.getString(R.string.defaultUser), text(editor, R.id.text_user));
        assertEquals(editor.getString(R.string.defaultPwd), text(editor, R.id.text_password));
    }

    @Test
    public void aCancelledScanLeavesTheFields() {
        DVRInformationActivity editor = openNew().get();
        ((EditText) editor.findViewById(R.id.text_host)).setText("10.0.0.9");
        ((EditText) editor.findViewById(R.id.text_port)).setText("9000");
        Intent request = scanRequest(editor);

        // After 300 ms of preview the back press cancels; passing RESULT_CANCELED to the editor
        // must leave the typed host and port alone.
        CaptureActivity scanner = capture(request).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        shadowOf(editor).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(scanner).getResultIntent());
        assertEquals("10.0.0.9", text(editor, R.id.text_host));
        assertEquals("9000", text(editor, R.id.text_port));
    }

    @Test
    public void aRefusedCameraPermissionStartsNoScan() {
        // No permission is granted, so the click asks for CAMERA instead of starting a scan.
        DVRInformationActivity editor = openNew().get();
        editor.findViewById(R.id.button_qrcode).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        // Answering the request with PERMISSION_DENIED must not start CaptureActivity.
        editor.onRequestPermissionsResult(shadowOf(editor).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        // Only the system's permission prompt was started, no scan.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(editor).getNextStartedActivity().getAction());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }
}
