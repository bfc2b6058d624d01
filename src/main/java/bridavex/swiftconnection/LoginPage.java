/*
 * Fragment that lists saved DVR entries from the application's content URI, newest _id first,
 * using a cursor adapter that turns the channel column into an icon. Tapping an entry returns its
 * connection fields to the host activity as RESULT_OK and finishes that activity. A long press
 * opens DVRInformationActivity in mode 3 to edit the entry, the New button opens it in mode 1, and
 * the drive button opens DriveActivity. When any of these returns result code 1 to 4,
 * onActivityResult requeries the list. Initialize runs from onActivityCreated because it finds the
 * list through the activity, after onCreateView has inflated the layout.
 */
package bridavex.swiftconnection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import bridavex.swiftconnection.drive.DriveActivity;

//Fragment showing the list of saved DVR entries
public class LoginPage extends Fragment 
{   
	public static final String TAG="__LoginPage__";
	/**
	 * Static, so its value is shared by all instances of this fragment; it is set to false once an
	 * entry has been chosen.
	 */
	public static boolean m_bfirst = true;
	MySimpleCursorAdapter mAdapter;
	ListView mListView;
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
    	Initialize();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(reqCode, resultCode, data);
    	Log.d(TAG,"[onActivityResult]");
    	// Switches on resultCode, not reqCode. Codes 1 to 4 all requery with the same "_id DESC"
    	// order, and changeCursor closes the previous cursor; any other code leaves the list as it
    	// is.
    	switch(resultCode)
    	{
    		case 1://create
    		case 2://delete
    		case 3://edit
    		case 4://drive
    			mAdapter.changeCursor(getActivity().getContentResolver().query(((BridaVexApplication)getActivity().getApplication()).getURI(), null, null, null, "_id DESC"));
    			break;
    		    		
    	}
    }
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View v = inflater.inflate(R.layout.page_login, container, false);
    	// Only Resources.NotFoundException is caught. If it is thrown while the drive flag is
    	// read, the New button's listener has already been set, but the drive button keeps its
    	// layout visibility and gets no listener.
    	try{
        	View newButton = v.findViewById(R.id.button_new);
            newButton.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    	            Intent intent=new Intent();
    	            intent.setClass(getActivity(), DVRInformationActivity.class);
    	            Bundle bundle = new Bundle();
    	            // Mode 1 with request code 1 opens DVRInformationActivity to create a new
    	            // entry.
    	            bundle.putInt("mode",1);
    	            intent.putExtras(bundle);
    	            startActivityForResult(intent,1);
    			}
            });
            View driveButton = v.findViewById(R.id.button_gdrive);
            // INVISIBLE hides the drive button but keeps its space in the layout.
            driveButton.setVisibility((getResources().getBoolean(R.bool.enableGoogleDrive))?View.VISIBLE:View.INVISIBLE);
            driveButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(getActivity(), DriveActivity.class),
                    		4);
				}
            	
            });
        }catch(Resources.NotFoundException e){
        	Log.w(TAG,"[ERROR] not found resource id: R.bool.enableGooleDrive\n"+e.getMessage());
        }
    	return v;
    }
    protected void Initialize()
    {    	
    	// Columns map in order onto the view ids below. "channel" goes to the icon_channel
    	// ImageView, so it is rendered through setViewImage.
    	String[] from = {"name","user","host","port","version","channel"};
    	Cursor cursor = getActivity().getContentResolver().query(((BridaVexApplication)getActivity().getApplication()).getURI(), null, null, null, "_id DESC");
    	
    	
    	// Flags 0 registers no content observer, so the list refreshes only through
    	// onActivityResult.
    	mAdapter = new MySimpleCursorAdapter(getActivity(), R.layout.listview_row_login_dvr,
    			cursor,from, new int[] { R.id.text_dvrname,R.id.text_user, R.id.text_host, R.id.text_port, R.id.text_version,R.id.icon_channel },0);
    			
    	
    	mListView = (ListView) getActivity().findViewById(R.id.dvrList);
    	mListView.setAdapter(mAdapter);
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Cursor cursor=mAdapter.getCursor();
	            cursor.moveToPosition(pos);

	            // Only _id uses getColumnIndexOrThrow, so a missing _id column fails here, while
	            // the other columns are looked up with getColumnIndex.
	            final int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

	            Activity context = (Activity)view.getContext();
				Intent intent = new Intent();
	            Bundle bundle = new Bundle();
	            bundle.putString("_id", Integer.toString(_id));
	            bundle.putString("name", cursor.getString(cursor.getColumnIndex("name")));
	            bundle.putString("user", cursor.getString(cursor.getColumnIndex("user")));
	            bundle.putString("host", cursor.getString(cursor.getColumnIndex("host")));
	            bundle.putString("password", cursor.getString(cursor.getColumnIndex("password")));
	            bundle.putString("port", cursor.getString(cursor.getColumnIndex("port")));
	            
	            Log.d(TAG,"uuid= "+cursor.getString(cursor.getColumnIndex("uuid")));

	            String sMethod = cursor.getString(cursor.getColumnIndex("method"));
	            // A null or empty stored method falls back to the connectDVR string resource.
	            if( sMethod==null || sMethod.equals("") )
	            	bundle.putString("method", getResources().getString(R.string.connectDVR));
	            else
	            	bundle.putString("method", sMethod);
	            
	            intent.putExtras(bundle);
	            cursor.close();
	            //set result of LoginPage
	            context.setResult(Activity.RESULT_OK, intent);
		        //finish current LoginPage activity
		        context.finish();
		        m_bfirst=false;
			}    		
    	});
    	mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				Intent intent = new Intent(getActivity(), DVRInformationActivity.class);
				Bundle bundle = new Bundle();
	            Cursor cursor=mAdapter.getCursor();
	            cursor.moveToPosition(pos);
	            // Mode 3 with request code 3 edits an entry. Here _id is sent as an int, whereas
	            // the tap result sends it as a String, so each receiver must read it with the
	            // matching type.
	            bundle.putInt("mode", 3);
	            bundle.putInt("_id", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
	            bundle.putString("name", cursor.getString(cursor.getColumnIndex("name")));
	            bundle.putString("host", cursor.getString(cursor.getColumnIndex("host")));
	            bundle.putString("port", cursor.getString(cursor.getColumnIndex("port")));
	            bundle.putString("user", cursor.getString(cursor.getColumnIndex("user")));
	            bundle.putString("password", cursor.getString(cursor.getColumnIndex("password")));
	            bundle.putString("method", cursor.getString(cursor.getColumnIndex("method")));
	            intent.putExtras(bundle);
    			startActivityForResult(intent, 3);
				return true;
			}
    	});
    }
    
    public class MySimpleCursorAdapter extends SimpleCursorAdapter
    {
    	MySimpleCursorAdapter(Context context, int layout,
    			Cursor cur, String[] from, int[] to, int flag)
    	{
    		super(context,layout,cur,from,to,flag);
    	}
    	@Override
    	public void setViewImage(ImageView view, String value)
    	{
    		// c stays 0 when value is null or not numeric, because Integer.parseInt throws
    		// NumberFormatException in both cases, and 0 falls to the unknown icon. For example,
    		// "16" shows dvricon_16, while "12" shows dvricon_unknow.
    		int c=0;
    		try{
    			c=Integer.parseInt(value);
    		}
    		catch(NumberFormatException e){}
			switch(c)
			{
				case 4:
					view.setImageResource(R.drawable.dvricon_04);
					break;
				case 8:
					view.setImageResource(R.drawable.dvricon_08);
					break;
				case 9:
					view.setImageResource(R.drawable.dvricon_09);
					break;
				case 10:
					view.setImageResource(R.drawable.dvricon_10);
					break;
				case 16:
					view.setImageResource(R.drawable.dvricon_16);
					break;
				case 20:
					view.setImageResource(R.drawable.dvricon_20);
					break;
				case 32:
					view.setImageResource(R.drawable.dvricon_32);
					break;
				default:
					view.setImageResource(R.drawable.dvricon_unknow); 
					break;
			}
    	}
    	
    }

}
