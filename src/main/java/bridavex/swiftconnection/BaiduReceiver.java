/*
 * Receives Baidu push callbacks: a bind result is rebroadcast inside the app as an ACTION_ONBIND
 * intent carrying the channel id, and each arriving or clicked notification goes to DoNotif.
 * DoNotif reads uuid, datetime, channel and type from the custom-content JSON and looks up the
 * matching device row through the app's content provider. It builds an activity intent from that
 * row plus the alarm fields, and starts it only when the app is reported as foreground or the user
 * clicked the notification. The static m_notifyId counter is shared by every instance and hands
 * out one id per notification.
 */
package bridavex.swiftconnection;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduReceiver extends PushMessageReceiver 
{
	/**
	 * Wraps the simple class name in double underscores, giving "__BaiduReceiver__".
	 */
	public static final String TAG = "__" + 
		BaiduReceiver .class.getSimpleName() + "__";
	/**
	 * Subtracted from the JSON datetime before it is sent as NDateTime, so the alarm time is moved
	 * three units earlier.
	 */
	public final int m_nPreAlarm = 3; 
		 
	protected String m_registerId; 
	
    public static final String SENDER_ID = "YOUR_SENDER_ID"; 
    /**
     * Each DoNotif call takes the current value and then increments it, so the first notification
     * gets id 0 and the next gets 1.
     */
    protected static int m_notifyId = 0;
    
	public BaiduReceiver() { 
		super();
   }
	
	//接收服务器返回的已绑定信息，并广播 channel id
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String sChannelId, String requestId) 
	{ 
    	try
    	{
    		// The broadcast is sent whatever errorCode is, with the channel id under the extra
    		// name registerId; any failure is only printed, so the log line below still runs.
    		Intent intent = new Intent();
    		intent.setAction("bridavex.swiftconnection.BaiduPush.ACTION_ONBIND");  
			intent.putExtra("registerId", sChannelId);
    		context.sendBroadcast(intent);
    		Log.i(TAG, "SENDING BAIDU ID : " + sChannelId);
    	}
    	catch(Exception ex)    	{
    		ex.printStackTrace();
    	} 
		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + sChannelId
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);
	} 

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) 
	{
		String responseString = "onUnbind errorCode=" + errorCode + " requestId = " + requestId; 
		Log.d(TAG, responseString); 
	} 
	
	// 接收透传消息的函数。
	@Override
	public void onMessage(Context context, String message,
			String customContentString) 
	{
		String messageString = "onMessage : message=\"" + message
				+ "\" customContentString=" + customContentString;
		Log.d(TAG, messageString);
	} 
	   
	/**
	 * Only the most recent task is asked for, so the one-element array means the loop checks just
	 * that task's package; the result is its top activity when it belongs to this app, otherwise
	 * null. Entry 0 is read directly, so an empty task list throws.
	 */
	ComponentName getActivePackagesCompat(Context context) 
	{ 
		ActivityManager am =(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
		List<ActivityManager.RunningTaskInfo>  taskInfo = am.getRunningTasks(1); 
		ComponentName componentName = taskInfo.get(0).topActivity; 
		String[] activePackages =new String[1]; 
		activePackages[0]=componentName.getPackageName(); 
		if (activePackages != null) 
			for(int count=0; count < activePackages.length; count++)
				if (activePackages[count].equals(context.getPackageName())) 
					return taskInfo.get(count).topActivity; 
	        return null; 
	 } 

	 /**
	  * Package lists of foreground processes are merged into a set, so duplicate names collapse;
	  * the result is null when this app's package is not among them.
	  */
	 ComponentName getActivePackages(Context context)  
	{ 
		@SuppressWarnings("deprecation")
		ActivityManager am =(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
	    Set<String>  activePackages = new HashSet<String>();
	    List<ActivityManager.RunningAppProcessInfo>  processInfos = am.getRunningAppProcesses();
	    for(ActivityManager.RunningAppProcessInfo processInfo : processInfos)  
	    { 
	    	if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) 
	    		activePackages.addAll(Arrays.asList(processInfo.pkgList));
	    } 
	    String[] sActivePack = activePackages.toArray(new String[activePackages.size()]);
	    if (sActivePack != null) 
	    	for(int count=0; count < sActivePack.length; count++)
	    		if (sActivePack[ count ].equals(context.getPackageName()))
	    			return processInfos.get(count).importanceReasonComponent;
	    return null; 
	} 
	
	
	/**
	 * Both arrays are out-parameters of length one. When this app is not on top, the result falls
	 * back to BridaVexActivity under rootPackName, the foreground flag is cleared and
	 * FLAG_ACTIVITY_BROUGHT_TO_FRONT is ORed into flag[0].
	 */
	public ComponentName GetComponentName(Context context, boolean[] isForeGround, int[] flag)
	{
		// A null here means this app's activity is not on top, and that is the only case that
		// swaps in the fallback component and clears the flag set on the next line.
		ComponentName component = getActivePackagesCompat(context);
		isForeGround[ 0 ] = true;
		if (component == null) 
		{ 
			component = new ComponentName(context.getPackageName(), 
					context.getString(R.string.rootPackName) + ".BridaVexActivity");
			isForeGround[ 0 ] = false;
			flag[0] |= Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
		}
		return component;
	}
	
	private void DoNotif(Context context, 
			String description, String customContentString, boolean bForceToOpen)
	{
    	// The id is claimed before any parsing, so the counter advances even when the JSON or the
    	// lookup fails.
    	int nnotifyId = m_notifyId;
    	m_notifyId ++;
    	
    	// Defaults stay for any field the JSON block does not reach: if "channel" is missing, uuid
    	// and datetime are already set, channel stays 0 and type is never parsed.
    	String uuid = "";
    	PushNotificationWatchType type = new PushNotificationWatchType();
        long datetime = 0;
        int channel = 0;
        String alert = description;
        
		try 
		{ 
			JSONObject jiwatch = new JSONObject(customContentString);
			uuid = jiwatch.getString("uuid");
			datetime = jiwatch.getLong("datetime"); 
			channel = jiwatch.getInt("channel");
			type.parse(jiwatch.getString("type")); 
		} 
		catch (JSONException e) 
		{ 
			e.printStackTrace();
		}
		
		Cursor c = null;
		try
		{
		// The uuid becomes the last path segment; after a parse failure it is empty and the path
		// ends in /dvr/uuid/.
		Uri uri = Uri.parse("content://" + context.getResources().getString(R.string.providerAuthority) 
			+ "/dvr/uuid/" + uuid);
		Log.i(TAG, "alert=" + alert);
		Log.i(TAG, "uuid=" + uuid);
		Log.i(TAG, "datetime=" + datetime);
		Log.i(TAG, "notify: channel=" + channel);
		Log.i(TAG, "type=" + type.toString());
		Log.i(TAG, "uri(uuid)="+uri);
		c = context.getContentResolver().query(uri, null, null, null, null);
		
		// On a fresh cursor moveToNext moves to the first row, so false means no device matched; a
		// null cursor throws here and ends in the catch below.
		if (!c.moveToNext()) 
		{ 
			Log.i(TAG, "no match device on the list, uuid=" + uuid); 
		} 
		else 
		{   
			// One-element arrays are passed so the status call can report back through them; the
			// flags start as FLAG_ACTIVITY_NEW_TASK.
			boolean[] isForeground = new boolean[1];
			isForeground[0] = false;
			int[] flag = new int[1];
			flag[0] = Intent.FLAG_ACTIVITY_NEW_TASK;

				ComponentName component = AppUtility.getApplicationStatus(context, isForeground, flag); 
    			Intent notifyIntent = new Intent();
    			notifyIntent.setComponent(component);

		        // The started screen receives the device's connection fields from the matched row
		        // as string extras, with _id converted from an int.
		        notifyIntent.putExtra("_id", Integer.toString(c.getInt(c.getColumnIndex("_id"))));
				notifyIntent.putExtra("user", c.getString(c.getColumnIndex("user")));
				notifyIntent.putExtra("password", c.getString(c.getColumnIndex("password")));
				notifyIntent.putExtra("host", c.getString(c.getColumnIndex("host"))); 
				notifyIntent.putExtra("port", c.getString(c.getColumnIndex("port"))); 

				// A null or empty method column falls back to the connectDVR string resource.
				String sMethod = c.getString(c.getColumnIndex("method"));
				if ((sMethod != null) && !sMethod.equals(""))
					notifyIntent.putExtra("method", sMethod); 
				else
					notifyIntent.putExtra("method", context.getResources().getString(R.string.connectDVR));
				
		        // NlCoud true makes BaseNotificationActivity.onNotificationConfirm pick the cloud
		        // dialog.
		        notifyIntent.putExtra("NlCoud", true);
		        notifyIntent.putExtra("NChannel", channel); 
		        // With datetime 1000 this sends 997; after a JSON failure datetime is 0 and this
		        // sends -3.
		        long lPreAlarm = datetime - m_nPreAlarm;
		        notifyIntent.putExtra("NDateTime", lPreAlarm);
		        notifyIntent.putExtra("NId", nnotifyId); 
		        notifyIntent.putExtra("NType", type.getType()); 
		        notifyIntent.putExtra("NAlert", alert); 
		        // setFlags replaces rather than adds, so only the flags gathered in flag[0] apply.
		        notifyIntent.setFlags(flag[0]);
		        // only launch when 1) in foreground 2) user interaction with notification.
		        if (isForeground[0] || bForceToOpen)
		        {
					Log.i(TAG, "OPENED");
    				context.startActivity(notifyIntent);
		        }
				
		}
		}
		catch(Exception ex) {
			Log.e(TAG, "RECEIVE NOTIF ERROR");
			ex.printStackTrace();
		}
		finally {
			// The cursor is closed on every path, including when the lookup or startActivity
			// throws.
			if (c != null)
				c.close();
		}
		
	}
	
	@Override
	public void onNotificationArrived(Context context, String title,
			String description, String customContentString) 
	{
		String notifyString = "onNotificationArrived  title=\"" + title + "\" description=\""
				+ description + "\" customContent=" + customContentString;
		Log.d(TAG, notifyString);

	    // Passing false means an arrived notification opens the screen only when the app is
	    // foreground.
	    DoNotif(context, description, customContentString, false);
	} 
	   
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) 
	{
		String notifyString = "onNotificationClicked : title=\"" + title + "\" description=\"" 
				+ description + "\" customContent=" + customContentString; 
		Log.d(TAG, notifyString);
		 
		// Passing true makes a click open the screen even when the app is in the background.
		DoNotif(context, description, customContentString, true);
	}
	
	@Override
	public void onSetTags(Context arg0, int arg1, List<String> arg2, List<String> arg3, String arg4)
	{ 
	} 

	@Override
	public void onDelTags(Context arg0, int arg1, List<String> arg2, List<String> arg3, String arg4)
	{ 
	} 

	@Override
	public void onListTags(Context arg0, int arg1, List<String> arg2, String arg3)
	{ 
	} 
	
}
