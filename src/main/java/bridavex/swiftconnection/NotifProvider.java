/*
 * Content provider over the "tnotif" table opened through NotifDatabaseHelper. onCreate builds the
 * authority from a string resource, along with the base URI and a UriMatcher for three forms:
 * notif/<id>, notif/uuid/<value> and notif. query accepts all three and replaces the caller's
 * projection and selection with the one the URI implies. delete and update accept only the id
 * form, and insert adds a row whatever the URI and returns the base URI with the new row id
 * appended. Every delete, update and insert reports the change on the affected URI through the
 * content resolver.
 */
package bridavex.swiftconnection;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import bridavex.swiftconnection.notification.NotifDatabaseHelper;

public class NotifProvider extends ContentProvider {
	public static final String NOTIF_CONTENT_TYPE = "vnd.android.cursor.dir/notif";

	public static final String NOTIF_CONTENT_TYPE_ITEM = "vnd.android.cursor.item/notif";
	public static final String NOTIF_CONTENT_TYPE_ITEM_UUID = "vnd.android.cursor.item/notif/uuid";
	public static final String NOTIF_PATH = "notif";
	public static final String NOTIF_PATH_UUID = "notif/uuid";
	/**
	 * Built in onCreate from the resource authority, since the authority is read at runtime rather
	 * than fixed at compile time.
	 */
	protected Uri NOTIF_CONTENT_URI;
	private static final int NOTIF_ID = 160;
	private static final int NOTIF_UUID = 161;
	private static final int NOTIF_NONE = 162;
	protected String NOTIF_AUTHORITY;
	private UriMatcher sUriMatcher;
	private static HashMap<String, String> sNotifMap;

	public NotifDatabaseHelper mOpenHelper;
	
	private static final String TAG = "__NotifProvider__";
	@Override
	public boolean onCreate() {

		mOpenHelper = new NotifDatabaseHelper(getContext());
		
		NOTIF_AUTHORITY = getContext().getResources().getString(R.string.NotifProviderAuthority);
		NOTIF_CONTENT_URI = Uri.parse("content://"+NOTIF_AUTHORITY+"/"+NOTIF_PATH);
		
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// "#" matches only a numeric segment and "*" matches any segment, so notif/uuid/abc
		// matches NOTIF_UUID and not NOTIF_ID.
		sUriMatcher.addURI(NOTIF_AUTHORITY, NOTIF_PATH+"/#", NOTIF_ID);
		sUriMatcher.addURI(NOTIF_AUTHORITY, NOTIF_PATH_UUID+"/*", NOTIF_UUID);
		sUriMatcher.addURI(NOTIF_AUTHORITY, NOTIF_PATH, NOTIF_NONE);

		sNotifMap = new HashMap<String, String>();
		sNotifMap.put("_id", "_id");
		sNotifMap.put("alert", "alert");
		sNotifMap.put("datetime", "datetime");
		sNotifMap.put("uuid", "uuid");
		sNotifMap.put("ch", "ch");
		sNotifMap.put("uri", "uri");
		sNotifMap.put("host", "host");
		sNotifMap.put("port", "port");
		sNotifMap.put("option1", "option1");
		sNotifMap.put("option2", "option2");
		
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case NOTIF_ID: {
			// For notif/<id>, path segment 0 is "notif" and segment 1 is the row id.
			String noteId = uri.getPathSegments().get(1);
			selection = "_id=?";
			selectionArgs = new String[]{noteId};
			Log.d(TAG,"[delete] selection= "+selectionArgs[0]);
			count = db.delete("tnotif", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		}
		// Any URI other than notif/<id> throws IllegalArgumentException, including the bare table
		// URI.
		default:
			throw new IllegalArgumentException(TAG+"Unnown URI" + uri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String ret;
		switch (sUriMatcher.match(uri)) {
		case NOTIF_ID:
			ret = NOTIF_CONTENT_TYPE_ITEM;
			break;
		case NOTIF_UUID:
			ret = NOTIF_CONTENT_TYPE_ITEM_UUID;
			break;
		case NOTIF_NONE:
			ret = NOTIF_CONTENT_TYPE;
			break;
		default:
			throw new IllegalArgumentException(TAG+"Uri IllegalArgument:" + uri);
		}
		return ret;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Inserts into tnotif whatever form the URI has. The "name" column is used as the
		// null-column hack only when initialValues is empty. A failed insert returns -1, which
		// leads to the SQLException below.
		long rowId = db.insert("tnotif", "name", initialValues);
		if(rowId>0){
			Uri _uri = ContentUris.withAppendedId(NOTIF_CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		throw new SQLException("Failed to insert row into" + uri);		
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		switch (sUriMatcher.match(uri)) {
		case NOTIF_ID:
			// For every matched form, the caller's projection, selection and arguments are
			// discarded, so all columns are returned. Only sortOrder passes through, and a uuid
			// query becomes "uuid=?" with the last path segment as its argument.
			projection = null;
			selection = "_id=?";
			selectionArgs = new String[] {uri.getPathSegments().get(1)};
			break;
		case NOTIF_UUID:
			projection = null;
			selection = "uuid=?";
			selectionArgs = new String[] {uri.getLastPathSegment()};
			break;	
		case NOTIF_NONE:
			projection = null;
			selection = null;
			selectionArgs = null;
			break;	
		default:
			throw new IllegalArgumentException(TAG+"Unknown URI " + uri);
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = db.query("tnotif", projection, selection, selectionArgs, null, null, sortOrder);
		// The cursor is notified when a change is reported on the URI that was queried.
		c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case NOTIF_ID: {
			String noteId = uri.getPathSegments().get(1);
			where = "_id=?";
			whereArgs = new String[]{noteId};
			// count is the number of rows changed, and it is 0 when no row has that _id.
			count = db.update("tnotif", values, where,
					whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);

			break;
		}

		default:
			throw new IllegalArgumentException("Unknow URI "+ uri);
		}

		return count;

	}
}
