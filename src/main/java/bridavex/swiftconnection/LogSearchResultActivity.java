/*
 * Shows the result of a log search on the connected peer. onCreate reads the filter conditions
 * from the launching intent: a start and end time, each with its own enable flag, and enable
 * arrays indexed by log type and by channel. It then sends PEER_GET_LOGLIST through an Event.
 * GetLogList fetches mLogs from the application's Peer and posts UPDATE_LIST to mHandler, where
 * updateList filters the logs, builds mList and the adapter, and posts PROGRESS_DISMISS. Each row
 * keeps its log's position in mLogs as LOGID, so tapping a playable row opens PlayActivity with
 * that log's time and channel.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bridavex.swiftconnection.Native.PeerSDK.Peer.LogList.PeerLog;
import bridavex.swiftconnection.Native.PeerSDK.Peer.LogList.Type.LogType;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

public class LogSearchResultActivity extends DisplayActivity{
	
	public static final String TAG = "__LogSearchResultActivity__";
	
	/**
	 * Keys of each row map. genLogTypesItem writes them and MySimpleAdapter.getView reads them
	 * back. INDEX is the row's position among the accepted logs, and LOGID is the log's index in
	 * mLogs.
	 */
	public static final String INDEX = "Index";
	public static final String LOGID = "Logid";
    public static final String TYPE = "Name";
    public static final String TIME = "Time";
    public static final String CHANNEL = "Channel";
    
    private MySimpleAdapter mListAdapter;
    
	/**
	 * Bounds in milliseconds, taken from the intent's "time" array. updateList compares them with
	 * each log's time as produced by Calendar.getTimeInMillis. A bound applies only when its
	 * matching enable flag is true.
	 */
	protected long mStartTimeValue;
	protected long mEndTimeValue;
	protected boolean mStartTimeEnable;
	protected boolean mEndTimeEnable;
	/**
	 * Indexed by log type number and by channel number. A log passes only when its number is a
	 * valid index here and that entry is true.
	 */
	protected boolean[] mLogTypesEnable;
	protected boolean[] mChannelsEnable;
	
	/**
	 * Log array returned by the peer. Rows refer to it by index (LOGID) from getView and play, so
	 * it must stay the same array while the list is shown.
	 */
	private PeerLog[] mLogs;
	
	private ListView mListView;
	/**
	 * Row data that backs mListAdapter; updateList appends one map per accepted log.
	 */
	private ArrayList<HashMap<String,Object>> mList = new ArrayList<HashMap<String,Object>>();
	
	/**
	 * Message code for mHandler's callback that triggers updateList.
	 */
	protected static final int UPDATE_LIST = 0xC0;
	
	/**
	 * Becomes true on the first focus gain, so the progress bar is shown only once per activity
	 * instance.
	 */
	protected boolean mOnCreate = false;
	
	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		
		//Read the search conditions passed in the intent
		Intent data = getIntent();
		if(data!=null){
			long[] time = data.getLongArrayExtra("time");
			boolean[] timeEnable = data.getBooleanArrayExtra("timeEnable");
			// Index 0 of each array is the start bound and index 1 the end bound, so the intent
			// must carry "time" and "timeEnable" with at least two entries each.
			mStartTimeValue = time[0];
			mEndTimeValue = time[1];
			mStartTimeEnable = timeEnable[0];
			mEndTimeEnable = timeEnable[1];
			mLogTypesEnable = data.getBooleanArrayExtra("logTypesEnable");
			mChannelsEnable = data.getBooleanArrayExtra("channelsEnable");
		}
		
		setContentView(R.layout.page_log_search_result);		
		mListView = (ListView)findViewById(R.id.logSearchResult_resultList);
		// mHandler must exist before PEER_GET_LOGLIST is sent, because GetLogList posts UPDATE_LIST to
		// it.
		InitialzeAndHandleMessage();
			
    	// Event callback: PEER_GET_LOGLIST starts the fetch, while PEER_INIT_AND_CONNECT is only
    	// logged.
    	mEvent = new Event(this, true){
			@Override
			public void HandleMessage(Message msg){
				switch(msg.what){
					case PEER_GET_LOGLIST:
						Log.i("__Event__","PEER_GET_LOGLIST");
						GetLogList();
						break;
					case PEER_INIT_AND_CONNECT:
						Log.i("__Event__","PEER_INIT_AND_CONNECT");
						break;
					case PEER_NATIVEOBJECT_RELEASE:
						//Peer objects are about to be released
						PeerNativeObjectRelease();
						break;
				}
			}
		};
		// Starts the asynchronous fetch. The list is filled later, when UPDATE_LIST reaches
		// mHandler.
		mEvent.sendEmptyMessage(Event.PEER_GET_LOGLIST);
		
		Initialze();
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A pending notification is handled once on resume, and the flag is cleared first so later
		// resumes skip it.
		if(mHasNotification) {
			mHasNotification = false;
			onNotificationConfirm(this.getIntent(), this);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// When this activity is began, then start to PROGRESS_SHOW
		// when the PROGRESS_DISMISS is done, the progress bar's visibility 
		// will be changed to INVISIBLE when updateList.
		if (hasFocus && mOnCreate == false)
		{
        	// Set before sending, so later focus changes never send PROGRESS_SHOW again.
        	mOnCreate = true;
			mHandler.sendEmptyMessage(PROGRESS_SHOW);
		}
	}
	
	private void Initialze(){
		
        View back = findViewById(R.id.button_back);
        back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogSearchResultActivity.this.finish();
			}
        });
        
        
	}
	
	/**
	 * Exceptions from getLogList are printed and swallowed, and UPDATE_LIST is still sent. With no
	 * peer or a failed call, mLogs keeps its old value (null at first), and updateList then shows
	 * an empty list and still hides the progress bar.
	 */
	public void GetLogList(){
		try{
			Peer peer = ((BridaVexApplication)getApplication()).getPeer();		
			if(peer != null)
		    	mLogs = peer.getLogList();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//Send UPDATE_LIST message to update List info in ListView
		mHandler.sendEmptyMessage(UPDATE_LIST);
    }
	
	/**
	 * Builds one row map. index is the displayed position, logid the position in mLogs, and ch is
	 * -1 for logs without a channel.
	 */
	private HashMap<String,Object> genLogTypesItem(
			int index, int logid, String t, String time, int ch){
		HashMap<String,Object> item = new HashMap<String,Object>();
		
		item.put(INDEX, Integer.toString(index));
		item.put(LOGID, new Integer(logid));
		item.put(TYPE, t);
		item.put(TIME, time);
		item.put(CHANNEL, new Integer(ch));
		
		return item;
	}
	
	/**
	 * Adapter whose getView fills the type, time and play views itself from the row map, instead
	 * of relying on the from/to binding.
	 */
	private class MySimpleAdapter extends SimpleAdapter{

		private List<? extends Map<String,?>> mData;
		private Context mContext;
		public MySimpleAdapter(Context context,List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			mData = data;
			mContext = context;
		}
		
		@Override
		public View getView(int position, View row, ViewGroup parent){
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Recycled rows are reused; a new row is inflated only when none is supplied.
			if(row == null)
				row = inflater.inflate(R.layout.listview_row_log, null);
			
			@SuppressWarnings("unchecked")
			HashMap<String,Object> item = (HashMap<String,Object>)getItem(position);
			
			TextView type = (TextView)row.findViewById(R.id.logSearchResult_logType);
			type.setText(item.get(TYPE).toString());
			
			TextView time = (TextView)row.findViewById(R.id.logSearchResult_logTime);	
			// The list position is appended in parentheses, so the fourth row shows its time
			// followed by " (3)".
			time.setText(item.get(TIME)+" ("+item.get(INDEX).toString()+")");
			
			TextView play = (TextView)row.findViewById(R.id.logSearchResult_play);
			// ch is -1 for channel-less logs, which leaves the play label untouched. Login and
			// logout entries get an empty label, and others show the channel one-based, so ch 0
			// shows "CH1".
			int ch = (Integer)item.get(CHANNEL);
			if(ch >= 0){
				if(item.get(TYPE).toString().equals("User Login") || item.get(TYPE).toString().equals("User Logout")){
					play.setText("");
				}else{
					play.setText("CH" + Integer.toString(ch + 1));
				}				
			}
			
			int id = (Integer)item.get(LOGID);
			// LOGID maps the row back to its PeerLog, whose isPlayable decides whether the row
			// responds to taps.
			PeerLog log = mLogs[id];
			final int mlogid = id;
			if(!log.isPlayable()){
				play.setVisibility(View.INVISIBLE);
				row.setClickable(false);
			}else{
				play.setVisibility(View.VISIBLE);
				row.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						// The listener reaches the activity through the view's context and plays
						// the log index captured in mlogid.
						LogSearchResultActivity context 
							= (LogSearchResultActivity)arg0.getContext();
						context.play(mlogid);
					}
				});
			}
			return row;
		}
	}
	
	/**
	 * Walks mLogs from the last element to the first, so the last accepted array entry becomes row
	 * 0. A log is kept only if it passes three checks in turn: its type is enabled, its channel is
	 * enabled (checked only when it has one), and its time lies in the enabled range.
	 */
	public void updateList(){
		// Check all logs in log list,then add the valid log info in a new list
		int index = 0;
		if(mLogs != null){
			for(int i = mLogs.length - 1; i > -1; i--){
				PeerLog log = mLogs[i];
				boolean ret = false;
				// Example: a log of type 2 passes only if mLogTypesEnable has at least three
				// entries and mLogTypesEnable[2] is true.
				for(int j = 0; j < mLogTypesEnable.length; j++){
					if((log.getType() == j) && (mLogTypesEnable[j] == true)){
						ret = true;
						break;
					}
				}
				
				//Check log type
				if(ret == false)
					continue;
				else{
					ret = false;
					// Logs without a channel skip the channel filter and pass it directly.
					if(log.hasChannel()){
						for(int j = 0; j < mChannelsEnable.length; j++){
							if(log.getChannel() == j && mChannelsEnable[j] == true){
								ret = true;
								break;
							}
						}
					}else{
						ret = true;
					}
				}
				
				//Check channel
				if(ret == false)
					continue;
				else{
					ret = false;
					DateTime d = log.getTime();
					
					//Change log time format to long type
					Calendar c = Calendar.getInstance();
					// Calendar months are zero-based, so the DateTime month has 1 subtracted, and
					// month 1 becomes Calendar month 0.
					c.set(d.getYear(), d.getMonth()-1, d.getDay(), d.getHour(), d.getMinute(), d.getSecond());
					long logTime = c.getTimeInMillis();
					
					//Check start time and end time
					if(mEndTimeEnable && mStartTimeEnable){
						if((logTime <= mEndTimeValue) && (logTime >= mStartTimeValue)){
							ret = true;
						}else{
							ret = false;
						}
					}else if(mEndTimeEnable){
						if(logTime <= mEndTimeValue){
							ret = true;
						}else{
							ret = false;
						}
					}else if(mStartTimeEnable){
						if(logTime >= mStartTimeValue){
							ret = true;
						}else{
							ret = false;
						}
					}else{
						ret = true;
					}
					
					//When finish checking all conditions, then add log info to a list
					if(ret){
						// The displayed month is DateTime's own one-based value, unlike the value
						// passed to Calendar above.
						String time = String.format("%4d-%02d-%02d %02d:%02d:%02d", 
											d.getYear(),d.getMonth(),d.getDay(),
											d.getHour(),d.getMinute(),d.getSecond());
						// The type text produced here is what getView compares with "User Login"
						// and "User Logout".
						String type = LogType.tostring (this, log.getType());
						// index counts only accepted logs, while i keeps the log's position in
						// mLogs for LOGID.
						mList.add(genLogTypesItem(index++, i, type, time, 
											(log.hasChannel())?log.getChannel():-1));
					}
					
				}
				
				
			}
		}
		
		// A new adapter is built over mList each time updateList runs, and it replaces the one on
		// the ListView.
		mListAdapter = new MySimpleAdapter(this, mList, R.layout.listview_row_log,
				new String[]{TYPE,TIME,INDEX}, new int[]{R.id.logSearchResult_logType,
						R.id.logSearchResult_logTime, 0});		
		mListView.setAdapter(mListAdapter);
		
		//After adding the list to listView, then send the PROGRESS_DISMISS message
		mHandler.sendEmptyMessage(PROGRESS_DISMISS);
	}
	
	private void InitialzeAndHandleMessage(){
    	// Created in onCreate, so the callback runs on the main thread's looper and can touch
    	// views. Returning true marks every message as handled.
    	mHandler = new Handler(new Handler.Callback(){
    		@Override
    		public boolean handleMessage(Message msg){
        		switch(msg.what)    
        		{   
        			case PROGRESS_SHOW:
        				Log.i(TAG, "PROGRESS_SHOW");
        				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        				break;
        			case UPDATE_LIST:
        				Log.i(TAG, "UPDATE_LIST");
        				updateList();
        				break;
        			case PROGRESS_DISMISS:
        				Log.i(TAG, "PROGRESS_DISMISS");
        				findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        				break;
        		}	
        		return true;
    		}
    	});
    }
	
	/**
	 * Sends the selected log's date, time and channel to PlayActivity. PLAY_DIVIDE and
	 * PLAY_VISUALID are both passed as -1.
	 */
	public void play(int logid){
		//Create a intent, then put the event date to the intent
		DateTime time = mLogs[logid].getTime();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		
		bundle.putInt(PlayActivity.PLAY_DATETIME_YEAR, time.getYear());
		// PLAY_DATETIME_MONTH is zero-based, unlike the month shown in the list.
		bundle.putInt(PlayActivity.PLAY_DATETIME_MONTH, time.getMonth() - 1);
		bundle.putInt(PlayActivity.PLAY_DATETIME_DAY, time.getDay());
		bundle.putInt(PlayActivity.PLAY_DATETIME_HOUR, time.getHour());
		bundle.putInt(PlayActivity.PLAY_DATETIME_MINUTE, time.getMinute());
		bundle.putInt(PlayActivity.PLAY_DATETIME_SENCOND, time.getSecond());
		// Only reached from rows whose log is playable, and those always have a listener set.
		bundle.putInt(PlayActivity.PLAY_CHANNEL, mLogs[logid].getChannel());
		intent.putExtra(PlayActivity.PLAY_DIVIDE, -1);
		intent.putExtra(PlayActivity.PLAY_VISUALID, -1);
		intent.putExtras(bundle);
		intent.setClass(this, PlayActivity.class);
		startActivity(intent);
	}
	
	
	@Override
	public void PeerNativeObjectRelease(){		
		// The null check and reset make a second release call do nothing.
		if(mEvent!=null){
			mEvent.release();
			mEvent = null;
		}
	}
	
	@Override
	public void doNotification(Intent intent){
    	// CLEAR_TOP with SINGLE_TOP returns to an existing BridaVexActivity and removes
    	// activities above it, instead of stacking a new one. The incoming intent must carry
    	// extras.
    	Intent notif = new Intent(LogSearchResultActivity.this, BridaVexActivity.class);
		Bundle bundle = intent.getExtras();
		notif.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	// NSender carries this activity's short class name, so BridaVexActivity can tell which
    	// screen forwarded the notification.
    	bundle.putString("NSender", this.getComponentName().getShortClassName());	    	
    	notif.putExtras(bundle);
		startActivity(notif);
    }
}
