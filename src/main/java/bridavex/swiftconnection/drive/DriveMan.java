/*
 * Moves the DVR list between the content provider the application points to and a flat text form.
 * exportDVRItems reads every stored row into DVRItem objects, and covertToExportedString joins
 * them with "@@". parseExportedContent splits such text back into items, and importDVRItems
 * replaces all stored rows with them. The only state kept is the Context used to reach the
 * application and its ContentResolver.
 */
package bridavex.swiftconnection.drive;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import bridavex.swiftconnection.BridaVexApplication;

public class DriveMan {
	private static final String TAG = "__DriveMan__";
	private Context m_context;
	
	public DriveMan(Context context){
		m_context = context;
	}
	
	/**
	 * Rows are separated by "@@" and tokens by "||". Each row must have at least nine tokens, and
	 * the third and sixth must be integers. For example "a||h||80||u||p||4||v||id||t@@" yields one
	 * item with port 80 and channels 4. A shorter row throws ArrayIndexOutOfBoundsException, and a
	 * non-numeric port throws NumberFormatException.
	 */
	public List<DVRItem> parseExportedContent(String content){
		List<DVRItem> dvrs = new ArrayList<DVRItem>();
		
		//split content into rows
		String rows[] = content.split("@@");
		DVRItem dvr;
		for(String row : rows){
			row = row.trim();
			
			// A row that is empty once trimmed (what follows the last "@@", or all of the export of
			// an empty list) ends parsing, and any rows after it are ignored.
			if(row.isEmpty())
				break;
			
			//split row into tokens
			String tokens[] = row.split("\\|\\|");
			
			dvr = new DVRItem();
			dvr.name = tokens[0];
			dvr.host = tokens[1];
			dvr.port = Integer.valueOf(tokens[2]);
			dvr.user = tokens[3];
			dvr.password = tokens[4];
			dvr.channels = Integer.valueOf(tokens[5]);
			dvr.version = tokens[6];
			dvr.uuid = tokens[7];
			dvr.type = tokens[8];
			
			dvrs.add(dvr);
		}
		
		return dvrs;
	}
	
	/**
	 * Each existing row is deleted one at a time by its "_id" before the new items are inserted.
	 * Passing an empty list therefore only clears the table.
	 */
	public void importDVRItems(List<DVRItem> dvrs){
		//get application instance
		BridaVexApplication app = (BridaVexApplication)m_context.getApplicationContext();
		
		//open db
		ContentResolver cr = m_context.getContentResolver();
		Cursor c = cr.query(app.getURI(), null, null, null, null);
		
		//remove all old items
		int id;
		Uri uri;
		while(c.moveToNext()){
			id = c.getInt(c.getColumnIndex("_id"));
			
			// Deletion targets the single row whose id is appended to the base URI.
			uri = ContentUris.withAppendedId(app.getURI(), id);
			cr.delete(uri, null, null);
		}
		
		//import new items
		uri = app.getURI();
		for(DVRItem item : dvrs){
			cr.insert(uri, item.toContentValues());
		}
		
		c.close();
	}
	
	public List<DVRItem> exportDVRItems(){
		//get application instance
		BridaVexApplication app = (BridaVexApplication)m_context.getApplicationContext();
		
		//open db
		ContentResolver cr = m_context.getContentResolver();
		Cursor c = cr.query(app.getURI(), null, null, null, null);
		
		List<DVRItem> dvrs = new ArrayList<DVRItem>();
		DVRItem dvr;
		while(c.moveToNext()){
			dvr = new DVRItem();
			
			//set dvr properties
			dvr.name = c.getString(c.getColumnIndex("name"));
			dvr.host = c.getString(c.getColumnIndex("host"));
			dvr.port = c.getInt(c.getColumnIndex("port"));
			dvr.user = c.getString(c.getColumnIndex("user"));
			dvr.password = c.getString(c.getColumnIndex("password"));
			dvr.channels = c.getInt(c.getColumnIndex("channel"));
			dvr.version = c.getString(c.getColumnIndex("version"));
			dvr.uuid = c.getString(c.getColumnIndex("uuid"));
			dvr.type = c.getString(c.getColumnIndex("method"));
			
			dvrs.add(dvr);
		}
		
		c.close();
		
		return dvrs;
	}
	
	/**
	 * Every item, the last one included, is followed by "@@". An empty list gives an empty string.
	 */
	public String covertToExportedString(List<DVRItem> dvrs){
		StringBuilder sb = new StringBuilder();
		
		for(DVRItem dvr : dvrs){
			sb.append(dvr.toString()).append("@@");
		}
		
		return sb.toString();
	}
}
