/*
 * Shows the newest push notifications from the application's notification provider and lets the
 * user pick a pre-alarm offset, which is kept in an ini file on external storage. onCreateView
 * inflates the page and builds the spinner labels. onActivityCreated then runs Initialize, which
 * reads the saved offset, binds an adapter to a first cursor and starts a loader whose cursor
 * replaces it. Tapping a row looks the device up by the notification's uuid and returns its
 * connection details and a shifted playback time to the activity as its result. A long press opens
 * NotificationOptionFragment to confirm deleting that row.
 */
package bridavex.swiftconnection.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;

import bridavex.swiftconnection.R;
import bridavex.swiftconnection.BridaVexApplication;
import bridavex.swiftconnection.PushNotificationWatchType;

public class NotificationHistoryFragment extends Fragment implements AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = "__NotificationHistory__";
	
	/**
	 * The ini file sits directly under the external storage root.
	 */
	public static final String ICATCH_NOTIF_CFG_INI = "iCatchNotifSetting.ini";
	/**
	 * Written after the stored value; loadIniFile uses it to find where the value ends.
	 */
	public static final String ICATCH_strCLCF ="\r\n";  
	NotificationOptionFragment mNotificationOptionDialog;
	
	/**
	 * The stored value is this index, not the seconds. Picking "10" (index 2) writes "2\r\n".
	 */
	protected int m_nPreAlarmIndex = 0;
	String[] m_sList = null;
	/**
	 * Pre-alarm offsets in seconds, indexed by m_nPreAlarmIndex both for the spinner labels and
	 * for shifting playback time.
	 */
	public static String[] m_sListBase = {"0","5","10","20","30","60"};
	/**
	 * Set in Initialize; saveIniFile returns false while it is still null.
	 */
	protected String m_sSDPath = null;
	AlertDialog.Builder mPreAlarmDialog;
	SimpleCursorAdapter mAdapter;
	ListView mListView;
	
	public NotificationHistoryFragment(){
		
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int nPos,
			long lid) {
		m_nPreAlarmIndex = nPos;
		// Every spinner selection rewrites the file immediately, so the dialog's OK button has
		// nothing left to save.
		saveIniFile(String.valueOf(nPos));
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Initialize();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.page_notifhistory, container, false);
		
		// Labels are the base values plus the localized seconds word, for example "5 " followed by
		// that string. initPreAlarmDialog needs this array, so it must exist before the settings
		// button is pressed.
		m_sList = new String[m_sListBase.length];
		for(int i=0;i<m_sListBase.length;i++)
			m_sList[i]= m_sListBase[i]+" "+getResources().getString(R.string.Second);

		View butSetting = v.findViewById(R.id.button_setting);
		if(butSetting != null)
			butSetting.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					initPreAlarmDialog();
				}});
		
		return v;
	}
	
	/**
	 * Returns the text before the first CRLF, for example "2" from a file holding "2\r\n". It
	 * returns null when the path is null, the file is missing, reading fails, or no CRLF is found,
	 * because substring with -1 throws IndexOutOfBoundsException.
	 */
	public static String loadIniFile(String sSDPath){
		if(sSDPath == null)
			return null;
				
		StringBuffer sb = new StringBuffer(sSDPath);
		sb.append('/');
		sb.append(ICATCH_NOTIF_CFG_INI);
		
		File tmpFile = new File(sb.toString());
		if(tmpFile == null || !tmpFile.exists())
			return null;

		int nPos = -1;
		String strTmp = null;		
		try {
			FileInputStream fis = new FileInputStream(sb.toString());
			// The buffer holds as many chars as there were bytes available; UTF-8 never decodes to
			// more chars than bytes. Unused tail slots stay as zero chars, which the cut at the
			// CRLF drops.
			CharBuffer cb  = CharBuffer.allocate(fis.available());
			InputStreamReader inReader = new InputStreamReader(fis, "utf-8");
			if(cb!=null)
				inReader.read(cb);
			strTmp = new String(cb.array());
			inReader.close();
			fis.close();
			nPos = strTmp.indexOf(ICATCH_strCLCF);
			strTmp = strTmp.substring(0, nPos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (NullPointerException npe){
			npe.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
			return null;
		} catch (IndexOutOfBoundsException iobe) {
			iobe.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return strTmp;
	}
	
	/**
	 * Overwrites the file with str followed by CRLF. It returns false for a null path, an empty or
	 * null str, or any caught error, and true otherwise.
	 */
	protected boolean saveIniFile(String str){
		if(m_sSDPath == null)
			return false;
		if(str == null || str.length() <= 0)
			return false;
		
		StringBuffer sb = new StringBuffer(m_sSDPath);
		sb.append('/');
		sb.append(ICATCH_NOTIF_CFG_INI);
		System.out.println("saveIniFile("+sb.toString()+")");

		FileOutputStream fos = null;
		boolean bErr = false;
		try {
			FileOutputStream fileOut = new FileOutputStream(sb.toString()); 
			// fos records the open stream so the finally block can close it when a later write
			// fails.
			fos = fileOut;
			OutputStreamWriter outWriter = new OutputStreamWriter(fileOut, "utf-8");
            outWriter.write(str, 0, str.length());
            outWriter.write(ICATCH_strCLCF, 0, ICATCH_strCLCF.length());

            outWriter.flush();
            outWriter.close();
            fileOut.close();
            // Cleared after a normal close, so the stream is never closed twice.
            fos = null;
        } catch(FileNotFoundException fnfe) {
        	bErr = true;
            fnfe.printStackTrace();
        } catch (NullPointerException npe){
        	bErr = true;
			npe.printStackTrace();
		} catch (UnsupportedEncodingException unsupportedEx) {
        	bErr = true;
			unsupportedEx.printStackTrace();
        } catch (SecurityException securityEx) {
        	bErr = true;
			securityEx.printStackTrace();
        } catch (IOException ioEx) {
        	bErr = true;
			ioEx.printStackTrace();
        } finally {
        	if(bErr){
        		if(fos != null)
        			try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
        		return false;
        	}
        }
        return true;
	}
	
	/**
	 * A new dialog is built on every press. It holds a label and a spinner preset to the current
	 * index, and the spinner reports to this fragment's onItemSelected.
	 */
	protected void initPreAlarmDialog(){
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		TextView tvPreAlarm = new TextView(getActivity());
		tvPreAlarm.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
		tvPreAlarm.setText(R.string.NotifPreAlarm);
		tvPreAlarm.setGravity(Gravity.CENTER);
		layout.addView(tvPreAlarm);
		ArrayAdapter<String> adp = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, m_sList);
		Spinner sp = new Spinner(getActivity());
		sp.setGravity(Gravity.CENTER);
		sp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1));
		sp.setAdapter(adp);
		// Must be set before the listener is attached so the preset index is not mistaken for a
		// fresh choice by code reading m_nPreAlarmIndex afterwards.
		sp.setSelection(m_nPreAlarmIndex);
		sp.setOnItemSelectedListener(this);
		layout.addView(sp);

	    mPreAlarmDialog = new AlertDialog.Builder(getActivity());  
		mPreAlarmDialog.setNeutralButton(R.string.ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}
	    );
		
		mPreAlarmDialog.setView(layout);
		mPreAlarmDialog.create().show();
	}
	
	/**
	 * Shows a dialog that cannot be cancelled by back or outside taps; its single button closes
	 * it.
	 */
	private void AlertWithOneButton(String sAlert, String sYes, Activity context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(sAlert)
			.setCancelable(false)
			.setPositiveButton(sYes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * The order matters. The path is set first so that loadIniFile and later saveIniFile calls
	 * have it. The adapter must exist before the list and the loader callbacks use it.
	 */
	protected void Initialize(){
		m_sSDPath = Environment.getExternalStorageDirectory().toString();
		String strUID = loadIniFile(m_sSDPath);
        if(strUID != null){
        	// The stored text is read as the spinner index; a non-numeric value would throw
        	// NumberFormatException here.
        	m_nPreAlarmIndex = Integer.parseInt(strUID);
        }
        
       //resource id of widgets in listview_row_notifhistory layout
       String[] from = { "alert", "host","port" };
       // Columns alert, host and port fill these three row views in the same order.
       int[] to = { R.id.text_dvrname, R.id.text_user, R.id.text_port };
       
       // create the adapter
       // fill in the data
       
       try {
    	   // The sort clause carries the limit, so this first cursor shows the 50 newest
    	   // notifications. The loader started below later swaps in its own cursor from
    	   // onCreateLoader, sorted the same way.
    	   Cursor cursor = getActivity().getContentResolver().query( ((BridaVexApplication) getActivity().getApplication()).getNotifURI(), null, null, null, "datetime DESC LIMIT 50");
           // The adapter watches the cursor for changes.
           mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.listview_row_notifhistory, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
          
           getLoaderManager().initLoader(0, null, this);
       }
       catch(Exception e) {
    	   e.printStackTrace();
       }
       // fill up the list
       mListView = getActivity().findViewById(R.id.notifList);
       mListView.setAdapter(mAdapter);
       mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	   @Override
    	   public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
    		   // The adapter returns its cursor already moved to row pos.
    		   Cursor cursor = (Cursor) mAdapter.getItem(pos);
    		   String uuid;
    		   Uri dvrURI;
    		   
    		   uuid = cursor.getString(cursor.getColumnIndex("uuid"));
    		   // The notification's uuid selects the stored device it came from.
    		   dvrURI = ((BridaVexApplication) getActivity().getApplication()).getURIByUuid(uuid);
    		   Activity context = (Activity)view.getContext();
    		   Cursor cc = null;
    		   try{
    			   cc = context.getContentResolver().query(dvrURI, null, null, null, null);
    			   Intent intent = new Intent();
    			   Bundle extras = new Bundle();
    			   // If no device matches the uuid, the cursor is empty and the next read throws
    			   // CursorIndexOutOfBoundsException, which leads to the "device does not exist"
    			   // alert below.
    			   cc.moveToFirst();
    			   extras.putString("_id", Integer.toString(cc.getInt(cc.getColumnIndexOrThrow("_id"))));
    			   extras.putString("name", cc.getString(cc.getColumnIndex("name")));
    		   
    			   extras.putString("user", cc.getString(cc.getColumnIndex("user")));
    			   extras.putString("host", cc.getString(cc.getColumnIndex("host")));
    			   extras.putString("password", cc.getString(cc.getColumnIndex("password")));
    			   extras.putString("port", cc.getString(cc.getColumnIndex("port")));
    			   String sMethod =  cc.getString(cc.getColumnIndex("method"));
    			   // A null or empty connection method falls back to the connectDVR string.
    			   if(sMethod != null && !sMethod.equals(""))
    				   extras.putString("method", sMethod);
    			   else
    				   extras.putString("method", getResources().getString(R.string.connectDVR));
    		   
    			   extras.putBoolean("NlCoud", true);
    			   long lDate = cursor.getLong(cursor.getColumnIndex("datetime"));
    			   // Playback starts earlier by the chosen offset. With datetime 1000 and index 3,
    			   // the value 20 is subtracted, giving 980.
    			   lDate -= Integer.parseInt(m_sListBase[m_nPreAlarmIndex]);
    			   extras.putInt("NChannel", cursor.getInt(cursor.getColumnIndex("ch")));
    			   extras.putLong("NDateTime", lDate);
    			   extras.putInt("NType", PushNotificationWatchType.PLAYBACK);
    			   extras.putInt("NId", 1);//MAGIC_NUM
    			   intent.putExtras(extras);

    			   // The hosting activity is finished with RESULT_OK, carrying these extras to
    			   // whoever started it.
    			   context.setResult(Activity.RESULT_OK, intent);
    			   context.finish();
    		   } catch (CursorIndexOutOfBoundsException e){
				   String sErrMess = NotificationHistoryFragment.this.getString(R.string.DeviceNotExist);
				   String sYes = NotificationHistoryFragment.this.getString(R.string.ok);
    			   AlertWithOneButton(sErrMess, sYes, context);
    		   } catch (Exception e){
    			   e.printStackTrace();
    		   } finally {
    			   // Only the device cursor is closed here; the notification cursor belongs to the
    			   // adapter.
    			   if(cc != null)
    				   cc.close();
    		   }
    	   }
       });
       
       mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    	   @Override
    	   public boolean onItemLongClick(AdapterView<?> parent, View view,
    			   int pos, long id) {
    		   Cursor cc = (Cursor)mAdapter.getItem(pos);
    		   
			   int nid = cc.getInt(cc.getColumnIndex("_id"));
    		   final Uri uri = ((BridaVexApplication) getActivity().getApplication()).getNotifURI();
    		   
    		   // The dialog fragment is created once and reused; only its arguments change between
    		   // long presses.
    		   if(mNotificationOptionDialog == null){
    			   mNotificationOptionDialog = 
    					   NotificationOptionFragment.newInstance(new NotificationOptionFragment.NotificationOptionListener() {
    				
    				   @Override
    				   public void onNotificationDelete(int pos, int notificationId) {
    					   Log.d(TAG, "[onNotificationDelete] pos= " + pos + ", notification id= " + notificationId);
    					   //remove the notification item
    					   Uri _uri = Uri.withAppendedPath(uri, Integer.toString(notificationId));
    					   int result = getActivity().getContentResolver().delete(_uri, null, null);
    					   Log.d(TAG, "[onNotificationDelete] res= " + result);
    				   }
    			   });
    		   }
    		   // pos and nid travel as dialog arguments and come back through
    		   // onNotificationDelete.
    		   mNotificationOptionDialog.show(getFragmentManager(), pos, nid);
    		   
    		   // Returning true consumes the long press, so the normal click handler does not also
    		   // run.
    		   return true;
    	   }
       });
	}

	/**
	 * Only loader id 0 is started. Like the first cursor, it shows the 50 newest notifications.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = ((BridaVexApplication) getActivity().getApplication()).getNotifURI();
		return new CursorLoader(getActivity(), uri, null, null, null, "datetime DESC LIMIT 50");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// changeCursor closes the old cursor, so the one queried in Initialize is not leaked; the
		// loader would close its own earlier cursor right after this anyway.
		mAdapter.changeCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// swapCursor does not close the old cursor; the loader that produced it owns it.
		mAdapter.swapCursor(null);
	}
}
