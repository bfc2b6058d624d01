package bridavex.swiftconnection;

import android.content.Context;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The backup files tab of TabsActivity: the names of the recordings that playback's backup wrote,
 * sorted by name, read again each time the tab shows.
 */
public class BackupFilesPage extends ListFragment
{
	/** The folder the playback backup writes its files to. */
	public static File getBackupDir(Context context)
	{
		return new File(context.getExternalFilesDir(null), "backup");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ArrayList<String> names = new ArrayList<String>();
		File[] files = getBackupDir(getActivity()).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile())
					names.add(file.getName());
			}
		}
		Collections.sort(names);
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
		setEmptyText(getString(R.string.backup_files_empty));
	}
}
