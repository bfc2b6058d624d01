/*
 * Edits one scheduling item passed in through the launching Intent and hands the edited object
 * back to the caller. onCreate reads the "position" and "data" extras, builds the channel list and
 * adapter, and wires listeners that write user changes straight into mData; onResume then copies
 * mData's fields into the views. Each event row opens a channel dialog through select, and on OK
 * setSelectedChannel stores the chosen bitmask in the field that matches the row's view id. Save
 * returns position and mData with RESULT_OK, while Back finishes without setting a result.
 */
package bridavex.swiftconnection.push;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import bridavex.swiftconnection.ChannelsAdapter;
import bridavex.swiftconnection.Clock;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.R;
import bridavex.swiftconnection.BridaVexApplication;
import bridavex.swiftconnection.push.model.GetPushSchedulingResponseItem;

public class PushControlSetupActivity extends AppCompatActivity {
	/**
	 * Index from the "position" extra, or -1 when the extra is absent; it is only echoed back.
	 */
	int					mPos;
	/**
	 * Edited in place by every listener; the whole object is returned on save.
	 */
	GetPushSchedulingResponseItem mData;
	
	/**
	 * Dialog rows: row 0 is "all" with id 0, and device channels follow with ids 1 to n.
	 */
	ArrayList<HashMap<String, Object>>  mChannelsName = new ArrayList<>();
	private ChannelsAdapter mChannelsAdapter;
	/**
	 * Checked mask read from the adapter right after it is built; Cancel resets the adapter to
	 * this value.
	 */
	int mChannelBits;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_push_control_setup);

		// Without setResult the caller gets the default cancelled result, so edits made to mData
		// here are not returned.
		findViewById(R.id.button_back).setOnClickListener(v -> finish());

		findViewById(R.id.button_save_push_schedule).setOnClickListener(v -> {
			Intent data = new Intent();
			data.putExtra("position", mPos);
			data.putExtra("data", mData);

			// "position" goes back unchanged so the caller can tell which item was edited.
			setResult(RESULT_OK, data);
			finish();
		});

		Intent intent = getIntent();
		mPos = intent.getIntExtra("position", -1);
		// Listeners and onResume dereference mData, so the Intent must carry a "data" extra.
		mData = (GetPushSchedulingResponseItem) intent.getSerializableExtra("data");


		// Must run before any row click, because select uses mChannelsAdapter.
		initializeChannels();
		
		Switch enabledSwitch = findViewById(R.id.pushScheduleItem_Enable);
		// A click listener fires only on user taps, so the setChecked call in onResume does not
		// write back into mData.
		enabledSwitch.setOnClickListener(v -> {
			mData.enable = enabledSwitch.isChecked();
		});

		// Index i maps to bit i of weekDay: Sunday is bit 0 and Saturday is bit 6, the same order
		// onResume reads.
		ToggleButton weekdayBtns[] = new ToggleButton[7];
		weekdayBtns[0] = findViewById(R.id.pushScheduleItem_Sun);
		weekdayBtns[1] = findViewById(R.id.pushScheduleItem_Mon);
		weekdayBtns[2] = findViewById(R.id.pushScheduleItem_Tue);
		weekdayBtns[3] = findViewById(R.id.pushScheduleItem_Wed);
		weekdayBtns[4] = findViewById(R.id.pushScheduleItem_Thu);
		weekdayBtns[5] = findViewById(R.id.pushScheduleItem_Fri);
		weekdayBtns[6] = findViewById(R.id.pushScheduleItem_Sat);
		for (int i=0; i < weekdayBtns.length; i++) {
			// Copied per iteration because the lambda needs an effectively final index.
			final int dayPos = i;
			ToggleButton b = weekdayBtns[i];
			b.setOnClickListener(v -> {
				WeekdaysClick(dayPos, weekdayBtns[dayPos].isChecked());
			});
		}
		
		final RelativeLayout layoutStart = findViewById(R.id.push_schedule_start);
		final Clock clockStart = findViewById(R.id.push_schedule_startClock);
		final TextView textStart = findViewById(R.id.push_schedule_startText);
		// Each tap on the row flips the clock between VISIBLE and GONE.
		layoutStart.setOnClickListener(v -> {
			int visibility = View.VISIBLE;
			if (clockStart.getVisibility() == View.VISIBLE)
				visibility = View.GONE;
			clockStart.setVisibility(visibility);
		});
		clockStart.setOnTimeChangedListener((hour, minute) -> {
			textStart.setText(String.format(Locale.US, "%02d:%02d >", 
					clockStart.getHour(), clockStart.getMin()));

			// Stored as seconds since midnight, e.g. 08:30 gives 8*3600 + 30*60 = 30600.
			mData.begin = clockStart.getHour() * 3600 + clockStart.getMin() * 60;
		});

		final RelativeLayout layoutEnd = findViewById(R.id.push_schedule_end);
		final Clock clockEnd = findViewById(R.id.push_schedule_endClock);
		final TextView textEnd = findViewById(R.id.push_schedule_endText);

		layoutEnd.setOnClickListener(v -> {
			int visibility = View.VISIBLE;
			if (clockEnd.getVisibility() == View.VISIBLE)
				visibility = View.GONE;
			clockEnd.setVisibility(visibility);
		});
		clockEnd.setOnTimeChangedListener((hour, minute) -> {
			textEnd.setText(String.format(Locale.US, "%02d:%02d >", 
					clockEnd.getHour(), clockEnd.getMin()));

			// Same seconds-since-midnight encoding as begin, e.g. 17:45 gives 63900.
			mData.end = clockEnd.getHour() * 3600 + clockEnd.getMin() * 60;
		});
		

		final RelativeLayout layoutSystem = findViewById(R.id.push_schedule_setSystem);
		layoutSystem.setOnClickListener(v -> {
			// Any positive system value counts as on; a tap flips it and stores exactly 1 or 0
			// while updating the checkbox.
			boolean val = (mData.system > 0) ? true : false;
			CheckBox ck = findViewById(R.id.push_schedule_setSystem_check);
			ck.setChecked(!val);

			mData.system = (val == false) ? 1 : 0;
		});
		
		final RelativeLayout layoutVLoss = findViewById(R.id.push_schedule_setVLoss);
		layoutVLoss.setOnClickListener(v -> {            
			// Passes the category's current mask; the row id tells setSelectedChannel which field
			// to write on OK.
			select(R.id.push_schedule_setVLoss, mData.vLoss);
		});
		
		final RelativeLayout layoutMotion = findViewById(R.id.push_schedule_setMotion);
		layoutMotion.setOnClickListener(v -> {            
			select(R.id.push_schedule_setMotion, mData.motion);
		});
		
		final RelativeLayout layoutSensor = findViewById(R.id.push_schedule_setSensor);
		layoutSensor.setOnClickListener(v -> {            
			select(R.id.push_schedule_setSensor, mData.sensor);
		});
		
		final RelativeLayout layoutHome = findViewById(R.id.push_schedule_setHome);
		layoutHome.setOnClickListener(v -> {            
			select(R.id.push_schedule_setHome, mData.home);
		});
		
		final RelativeLayout layoutNight = findViewById(R.id.push_schedule_setNight);
		layoutNight.setOnClickListener(v -> {        	
			select(R.id.push_schedule_setNight, mData.night);
		});
		
		final RelativeLayout layoutAlarm = findViewById(R.id.push_schedule_setAlarm);
		layoutAlarm.setOnClickListener(v -> {            
			select(R.id.push_schedule_setAlarm, mData.alarm);
		});
		
		final RelativeLayout layoutLine = findViewById(R.id.push_schedule_setLine);
		layoutLine.setOnClickListener(v -> {            
			select(R.id.push_schedule_setLine, mData.rulesLine);
		});
		
		final RelativeLayout layoutField = findViewById(R.id.push_schedule_setField);
		layoutField.setOnClickListener(v -> {            
			select(R.id.push_schedule_setField, mData.rulesField);
		});
		
		final RelativeLayout layoutIn = findViewById(R.id.push_schedule_setCountIn);
		layoutIn.setOnClickListener(v -> {            
			select(R.id.push_schedule_setCountIn, mData.countingIn);
		});
		
		final RelativeLayout layoutOut = findViewById(R.id.push_schedule_setCountOut);
		layoutOut.setOnClickListener(v -> {            
			select(R.id.push_schedule_setCountOut, mData.countingOut);
		});
		
		final RelativeLayout layoutTamper = findViewById(R.id.push_schedule_setTamper);
		layoutTamper.setOnClickListener(v -> {            
			select(R.id.push_schedule_setTamper, mData.tamper);
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		final Switch focusSwitch = findViewById(R.id.pushScheduleItem_Enable);
		// Reapplied on every resume, so the views always show mData's current values.
		focusSwitch.setChecked(mData.enable);

		final TextView nameText = findViewById(R.id.pushScheduleItem_Name);
		nameText.setText(mData.name);

		ToggleButton weekdayBtns[] = new ToggleButton[7];
		weekdayBtns[0] = findViewById(R.id.pushScheduleItem_Sun);
		weekdayBtns[1] = findViewById(R.id.pushScheduleItem_Mon);
		weekdayBtns[2] = findViewById(R.id.pushScheduleItem_Tue);
		weekdayBtns[3] = findViewById(R.id.pushScheduleItem_Wed);
		weekdayBtns[4] = findViewById(R.id.pushScheduleItem_Thu);
		weekdayBtns[5] = findViewById(R.id.pushScheduleItem_Fri);
		weekdayBtns[6] = findViewById(R.id.pushScheduleItem_Sat);
		for (int i=0; i < weekdayBtns.length; i++) {
			ToggleButton b = weekdayBtns[i];
			// Checks day i when bit i is set, e.g. weekDay 34 (binary 0100010) turns on Mon and
			// Fri.
			b.setChecked(((mData.weekDay & (1 << i)) > 0));
		}

		final Clock clockStart = findViewById(R.id.push_schedule_startClock);
		// Splits seconds into hour and minute: 30600 gives floor(8.5) = 8 and floor(510 % 60) =
		// 30.
		clockStart.setTime((int)Math.floor(mData.begin/3600.0), (int)Math.floor((mData.begin/60.0)%60));

		final Clock clockEnd = findViewById(R.id.push_schedule_endClock);
		clockEnd.setTime((int)Math.floor(mData.end/3600.0), (int)Math.floor((mData.end/60.0)%60));

		CheckBox ck = findViewById(R.id.push_schedule_setSystem_check);
		ck.setChecked((mData.system > 0) ? true : false);
	}
	
	
	/**
	 * Keys must match the "from" names given to the adapter in initializeChannels.
	 */
	HashMap<String, Object> genChannelItem(int index, String name)
	{
		HashMap<String, Object> item = new HashMap<>();
	    item.put("channelName", name);
	    item.put("channelId", index);
	    return item;
	}
	
	void initializeChannels() 
	{
	    mChannelsName.add(genChannelItem(0, getResources().getString(R.string.all)));
	    
	    try {
			BridaVexApplication app = (BridaVexApplication) getApplication();
			Peer peer = app.getPeer();
			if (peer != null) {
				PeerChannel[] channels = peer.getChannels();
				// Row ids are 1-based so id 0 stays reserved for the "all" row.
				for (int i=0; i < channels.length; i++) {
					String name = channels[i].getName();
					// An empty name becomes "CH" plus the 1-based index, e.g. the third channel
					// shows "CH3".
					if (name.length() <= 0)
						name = ("CH" + (i + 1));
					
					mChannelsName.add(genChannelItem(i + 1, name));
				}
			}
		} catch (Exception e) {
			// If the peer or its channels cannot be read, the list keeps only the "all" row.
			e.printStackTrace();
		}
	    
	    // Only channelName is bound to a view; channelId maps to 0, meaning no view.
	    mChannelsAdapter = new ChannelsAdapter(PushControlSetupActivity.this, mChannelsName, R.layout.listview_row_backup_channels, 
		        new String[] {"channelName", "channelId" }, new int[] {R.id.backup_channels_name, 0});
	    mChannelBits = mChannelsAdapter.getChannelsChecked();
	}
	
	void select(final int id, int val)
	{   
	    // Loads the category's stored mask first, so the dialog opens showing that category's
	    // selection.
	    mChannelsAdapter.setChannelsChecked(val);
	    new AlertDialog.Builder(PushControlSetupActivity.this)
	        .setTitle(R.string.channels)
	        .setAdapter(mChannelsAdapter, null)
	        .setNeutralButton(R.string.ok, (dialog, which) -> {
                dialog.dismiss();
                // Reads the mask after the user's edits and writes it to the field for this row.
                setSelectedChannel(id, mChannelsAdapter.getChannelsChecked());
            })
	        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
                // mData is left untouched; the next select reloads a category's own mask anyway.
                mChannelsAdapter.setChannelsChecked(mChannelBits);
            })
	        .show();
	}
	
	void setSelectedChannel(int id, int bits)
	{
		// An id not listed here changes nothing.
		switch (id) {
		case R.id.push_schedule_setVLoss:
			mData.vLoss = bits;
			break;
		case R.id.push_schedule_setMotion:
			mData.motion = bits;
			break;
		case R.id.push_schedule_setSensor:
			mData.sensor = bits;
			break;
		case R.id.push_schedule_setHome:
			mData.home = bits;
			break;
		case R.id.push_schedule_setNight:
			mData.night = bits;
			break;
		case R.id.push_schedule_setAlarm:
			mData.alarm = bits;
			break;
		case R.id.push_schedule_setLine:
			mData.rulesLine = bits;
			break;
		case R.id.push_schedule_setField:
			mData.rulesField = bits;
			break;
		case R.id.push_schedule_setCountIn:
			mData.countingIn = bits;
			break;
		case R.id.push_schedule_setCountOut:
			mData.countingOut = bits;
			break;
		case R.id.push_schedule_setTamper:
			mData.tamper = bits;
			break;
		}
	}
	
	/**
	 * Sets or clears bit pos, e.g. pos 3 on with weekDay 0 gives 8, and off again gives 0.
	 */
	void WeekdaysClick(int pos, boolean on) {
		if (on)
			mData.weekDay |= (1 << pos);
		else
			mData.weekDay &= ~(1 << pos);
	}
}
