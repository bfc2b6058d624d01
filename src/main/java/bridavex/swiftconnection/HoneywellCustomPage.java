package bridavex.swiftconnection;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * The custom tab of TabsActivity, added only when R.bool.enableHoneywellCustomFunc is on (it is
 * off in this build).
 */
public class HoneywellCustomPage extends Fragment
{
	/** Runs the custom function each time the custom tab is selected; this build has none. */
	public static void invokeCustomFunc(Context context)
	{
	}
}
