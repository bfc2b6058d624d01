package standin.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import bridavex.swiftconnection.BridaVexActivity;
import bridavex.swiftconnection.RealTabHostShadow;
import standin.dvr.StandInDvr;
import standin.dvr.WsDiscoveryResponder;

/**
 * Starts the app as Android would, not a test (surefire runs it only when named:
 * mvn -B test -Dtest=StartApp): the stand-in DVR on a free port, the Application, the launcher
 * BridaVexActivity, then each screen it starts in turn. The screen shown last is saved as
 * target/start-screen.png and its visible texts as target/start-screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The real TabHost, so the tab screens show their tab strip (see RealTabHostShadow).
@Config(shadows = {RealTabHostShadow.class, RealTabHostShadow.RealTabSpecShadow.class})
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInDvr dvr = StandInDvr.start(0);
        try {
            // The LAN search's probe goes to the stand-in DVR, not to the multicast address.
            RuntimeEnvironment.getApplication().getSharedPreferences("app_preference", 0).edit()
                    .putString("lanSearchAddress", "127.0.0.1").putInt("lanSearchPort", WsDiscoveryResponder.portOf(dvr)).commit();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity shown = Robolectric.buildActivity(BridaVexActivity.class, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(shown).getNextStartedActivity()) != null; ) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                shown = Robolectric.buildActivity(screen, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            }
            File out = new File(System.getProperty("user.dir"), "target");
            out.mkdirs();
            View root = shown.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream(new File(out, "start-screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            try (PrintWriter texts = new PrintWriter(new File(out, "start-screen.txt"), "UTF-8")) {
                texts.println(shown.getClass().getName() + " (stand-in DVR at 127.0.0.1:" + dvr.port() + ")");
                visibleTexts(root, texts);
            }
        } finally {
            dvr.stop();
        }
    }

    static void visibleTexts(View view, PrintWriter texts) {
        // gone, invisible or off the screen (a pager's neighbouring page)
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
