package bridavex.swiftconnection;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;

/**
 * Static helpers: the app's top activity, the decoder settings and window inset padding.
 */
public class AppUtility
{
	static final String APP_PREFERENCE = "app_preference";
	static final String KEY_TRY_OPEN_HW_DECODER = "tryOpenHWdecoder";
	static final String KEY_NEED_FILTER_HW_DECODING = "needFilterHWdecoding";

	/**
	 * names[0] gets the top activity of this app's top task. False when that task belongs to
	 * another package or there is none.
	 */
	public static boolean getTopActivity(Context context, ComponentName[] names)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null)
			return false;
		ComponentName top = tasks.get(0).topActivity;
		if (!top.getPackageName().equals(context.getPackageName()))
			return false;
		names[0] = top;
		return true;
	}

	/**
	 * Returns the app's top activity with isForeGround[0] true; when the app is not on top,
	 * BridaVexActivity with isForeGround[0] false and FLAG_ACTIVITY_BROUGHT_TO_FRONT ORed into flag[0].
	 */
	public static ComponentName getApplicationStatus(Context context, boolean[] isForeGround, int[] flag)
	{
		ComponentName[] names = new ComponentName[1];
		isForeGround[0] = true;
		if (!getTopActivity(context, names))
		{
			names[0] = new ComponentName(context.getPackageName(),
					context.getString(R.string.rootPackName) + ".BridaVexActivity");
			isForeGround[0] = false;
			flag[0] |= Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
		}
		return names[0];
	}

	public static boolean getBooleanForTryOpenHWdecoder(Context context)
	{
		return context.getSharedPreferences(APP_PREFERENCE, Context.MODE_PRIVATE)
				.getBoolean(KEY_TRY_OPEN_HW_DECODER, false);
	}

	public static void saveBooleanForTryOpenHWdecoder(Context context, boolean value)
	{
		context.getSharedPreferences(APP_PREFERENCE, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_TRY_OPEN_HW_DECODER, value).apply();
	}

	/**
	 * True once hardware decoding has been marked as unusable on this device; false until then.
	 */
	public static boolean getBooleanForNeedingFilterHardwareDecoding(Context context)
	{
		return context.getSharedPreferences(APP_PREFERENCE, Context.MODE_PRIVATE)
				.getBoolean(KEY_NEED_FILTER_HW_DECODING, false);
	}

	/**
	 * From Android 15 windows draw edge to edge: the content view is padded by the system bars so
	 * nothing lies under them.
	 */
	public static void applyEdgeToEdgeInsetPadding(Activity activity)
	{
		if (Build.VERSION.SDK_INT < 35)
			return;
		View content = activity.findViewById(android.R.id.content);
		content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
		{
			@Override
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
			{
				android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
				v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
				return insets;
			}
		});
	}
}
