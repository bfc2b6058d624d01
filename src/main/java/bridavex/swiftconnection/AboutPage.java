/*
 * Builds the about tab's view in code: one centered TextView with the app name on the first line
 * and the version, read from the package manager, on the second.
 */
package bridavex.swiftconnection;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The about tab of TabsActivity: the app's name and version.
 */
public class AboutPage extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		String version = "";
		// If the package lookup throws, version stays the empty string, so the name still shows
		// with a blank version.
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER);
		text.setText(getString(R.string.appName) + "\n" + getString(R.string.about_version, version));
		return text;
	}
}
