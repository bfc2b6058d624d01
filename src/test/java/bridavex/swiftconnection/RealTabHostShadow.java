package bridavex.swiftconnection;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs in a list and puts their indicators into the
 * TabHost, not its TabWidget, so a screen that walks or clicks its TabWidget's tabs sees none.
 * These shadows implement nothing, so a test that names both in @Config(shadows = ...) runs the
 * real TabHost.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
