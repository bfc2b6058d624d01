package bridavex.swiftconnection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The LAN search results of DVRInformationActivity: one row per found device ("ipName", "ipPort",
 * "ipType" of each item). A tap on a row picks it; the rows keep which one is picked.
 */
public class IPAdapter extends SimpleAdapter {
	private final ArrayList<HashMap<String, Object>> mItems;
	private final ArrayList<Boolean> mChecked = new ArrayList<Boolean>();

	public IPAdapter(Context context, ArrayList<HashMap<String, Object>> items, int resource,
			String[] from, int[] to) {
		super(context, items, resource, from, to);
		mItems = items;
	}

	public boolean isDuplicates(String ip) {
		for (HashMap<String, Object> item : mItems) {
			if (ip.equals(item.get("ipName")))
				return true;
		}
		return false;
	}

	/** Adds the row state of the item at index, not picked. */
	public void addItem(int index) {
		mChecked.add(index, false);
	}

	public void clear() {
		mChecked.clear();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		((RadioButton) v.findViewById(R.id.ip_check)).setChecked(mChecked.get(position));
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (int i = 0; i < mChecked.size(); i++)
					mChecked.set(i, i == position);
				notifyDataSetChanged();
			}
		});
		return v;
	}

	private Object getSelection(String key, Object none) {
		for (int i = 0; i < mChecked.size(); i++) {
			if (mChecked.get(i))
				return mItems.get(i).get(key);
		}
		return none;
	}

	public String getIPSelection() {
		return (String) getSelection("ipName", "");
	}

	public int getPortSelection() {
		return (Integer) getSelection("ipPort", -1);
	}

	public String getTypeSelection() {
		return (String) getSelection("ipType", "");
	}
}
