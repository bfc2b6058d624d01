/*
 * mTime, mTimeEnable and mTimeText are two-slot arrays indexed by REQUEST_START_TIME and
 * REQUEST_END_TIME. The same indexes serve as request codes, so onActivityResult writes straight
 * into the matching slot. The log-type and channel lists both use ChannelsAdapter, with an "all"
 * row at id 0 and each real entry at its index + 1. Search packs the arrays into extras in
 * start/end order. A pending notification flagged in mHasNotification is confirmed on resume, and
 * doNotification forwards it to BridaVexActivity.
 */
package bridavex.swiftconnection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.LogList.Type.LogType;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

/**
 * The log search criteria: start and end time (each picked on TimeSearchActivity in its
 * log-types mode, which returns TimeSet, and each with its own enable box), the log types and the
 * channels. Search opens LogSearchResultActivity with them.
 */
public class LogSearchActivity extends BaseNotificationActivity
{
	public static final String TAG = "__LogSearchActivity__";

	/**
	 * These must stay 0 and 1, because they double as indexes into the two-slot arrays.
	 */
	protected static final int REQUEST_START_TIME = 0;
	protected static final int REQUEST_END_TIME = 1;

	protected long[] mTime = new long[2];
	protected CheckBox[] mTimeEnable = new CheckBox[2];
	protected TextView[] mTimeText = new TextView[2];
	protected ChannelsAdapter mLogTypes;
	protected ChannelsAdapter mChannels;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_log_search);

		// From the start of today until now.
		Calendar c = Calendar.getInstance();
		mTime[REQUEST_END_TIME] = c.getTimeInMillis();
		// Start is midnight of today and end is now, both in epoch milliseconds; at 14:30, start
		// is 00:00 of the same day.
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// The six-argument set leaves the milliseconds alone, so they are cleared here to land
		// exactly on midnight.
		c.set(Calendar.MILLISECOND, 0);
		mTime[REQUEST_START_TIME] = c.getTimeInMillis();

		mTimeEnable[REQUEST_START_TIME] = (CheckBox) findViewById(R.id.logSearch_startEnable);
		mTimeEnable[REQUEST_END_TIME] = (CheckBox) findViewById(R.id.logSearch_endEnable);
		mTimeText[REQUEST_START_TIME] = (TextView) findViewById(R.id.logSearch_startTime);
		mTimeText[REQUEST_END_TIME] = (TextView) findViewById(R.id.logSearch_endTime);
		for (int i = 0; i < 2; i++)
		{
			// A final copy gives each listener its own slot index, which goes out as the request
			// code.
			final int request = i;
			showTime(i);
			mTimeText[i].setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent(LogSearchActivity.this, TimeSearchActivity.class);
					intent.putExtra("type", TimeSearchActivity.TimeSearch_LogTypes);
					startActivityForResult(intent, request);
				}
			});
		}

		ArrayList<HashMap<String, Object>> types = new ArrayList<HashMap<String, Object>>();
		types.add(row(0, getString(R.string.log_search_all)));
		// Log type ids are shifted by one so that id 0 stays the "all" row.
		for (int i = LogType.VideoLoss; i <= LogType.UserLogout; i++)
			types.add(row(i + 1, LogType.tostring(this, i)));
		mLogTypes = new ChannelsAdapter(this, types, R.layout.listview_row_backup_channels,
				new String[] {ChannelsAdapter.NAME, ChannelsAdapter.ID}, new int[] {R.id.backup_channels_name, 0});
		((ListView) findViewById(R.id.logSearch_types)).setAdapter(mLogTypes);

		ArrayList<HashMap<String, Object>> channels = new ArrayList<HashMap<String, Object>>();
		channels.add(row(0, getString(R.string.log_search_all)));
		Peer peer = ((BridaVexApplication) getApplication()).getPeer();
		// With no peer or no channel list, the channel list holds only the "all" row.
		if (peer != null && peer.getChannels() != null)
		{
			PeerChannel[] chs = peer.getChannels();
			for (int i = 0; i < chs.length; i++)
				channels.add(row(i + 1, chs[i] != null ? chs[i].getName() : "CH" + (i + 1)));
		}
		mChannels = new ChannelsAdapter(this, channels, R.layout.listview_row_backup_channels,
				new String[] {ChannelsAdapter.NAME, ChannelsAdapter.ID}, new int[] {R.id.backup_channels_name, 0});
		((ListView) findViewById(R.id.logSearch_channels)).setAdapter(mChannels);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(LogSearchActivity.this, LogSearchResultActivity.class);
				// Both times are sent even when unchecked; their enable flags travel separately as
				// timeEnable, in the same start/end order.
				intent.putExtra("time", mTime);
				intent.putExtra("timeEnable", new boolean[] {
						mTimeEnable[REQUEST_START_TIME].isChecked(), mTimeEnable[REQUEST_END_TIME].isChecked()});
				intent.putExtra("logTypesEnable", mLogTypes.getChannelsCheckedArray());
				intent.putExtra("channelsEnable", mChannels.getChannelsCheckedArray());
				startActivity(intent);
			}
		});
	}

	private static HashMap<String, Object> row(int id, String name)
	{
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ChannelsAdapter.ID, id);
		item.put(ChannelsAdapter.NAME, name);
		return item;
	}

	private void showTime(int i)
	{
		// Only minute precision is shown, in the device's default locale.
		mTimeText[i].setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(mTime[i])));
	}

	/**
	 * A time picked on TimeSearchActivity replaces the start or end time and enables it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, missing data or any other request code leaves the times untouched.
		if (resultCode == RESULT_OK && data != null && (requestCode == REQUEST_START_TIME || requestCode == REQUEST_END_TIME))
		{
			// With no TimeSet extra the old time stays, but the box is still checked.
			mTime[requestCode] = data.getLongExtra("TimeSet", mTime[requestCode]);
			mTimeEnable[requestCode].setChecked(true);
			showTime(requestCode);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mHasNotification)
		{
			// The flag is cleared before confirming, so each notification is confirmed once, not
			// on every resume.
			mHasNotification = false;
			onNotificationConfirm(getIntent(), this);
		}
	}

	@Override
	public void doNotification(Intent notification)
	{
		Intent intent = new Intent(this, BridaVexActivity.class);
		Bundle extras = notification.getExtras();
		// SINGLE_TOP with CLEAR_TOP closes any activities above an existing BridaVexActivity and
		// hands this intent to that instance instead of starting a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// NSender tags the forwarded extras with this activity's short class name.
		extras.putString("NSender", getComponentName().getShortClassName());
		intent.putExtras(extras);
		startActivity(intent);
	}
}
