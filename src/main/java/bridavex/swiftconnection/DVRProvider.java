/*
 * onCreate builds the open helper, the collection URI and the URI matcher from the authority
 * resource. Every operation matches its URI first and throws IllegalArgumentException on anything
 * else. query turns id and uuid paths into a selection. insert accepts only the collection URI,
 * and update and delete accept only the one-row URI. Writes notify the content resolver so that
 * cursors from query see the change.
 */
package bridavex.swiftconnection;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves the saved DVR list (table tdvr) under the authority R.string.providerAuthority: dvr (all
 * rows, insert), dvr/# (one row by _id) and dvr/uuid/* (rows by the DVR's uuid).
 */
public class DVRProvider extends ContentProvider {
	public static final String DVR_CONTENT_TYPE = "vnd.android.cursor.dir/dvr";
	public static final String DVR_CONTENT_TYPE_ITEM = "vnd.android.cursor.item/dvr";
	public static final String DVR_PATH = "dvr";
	public static final String DVR_PATH_UUID = "dvr/uuid";
	/**
	 * Match codes only need to differ from each other and from UriMatcher.NO_MATCH (-1).
	 */
	private static final int DVR_ID = 150;
	private static final int DVR_UUID = 151;
	private static final int DVR_NONE = 152;
	protected Uri DVR_CONTENT_URI;
	private UriMatcher sUriMatcher;

	public DVRDatabaseHelper mOpenHelper;

	private static final String TAG = "__DVRProvider__";

	@Override
	public boolean onCreate() {
		mOpenHelper = new DVRDatabaseHelper(getContext());

		String authority = getContext().getResources().getString(R.string.providerAuthority);
		DVR_CONTENT_URI = Uri.parse("content://" + authority + "/" + DVR_PATH);

		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// "#" matches only numeric segments and "*" matches any segment, so dvr/uuid/x cannot be
		// taken for dvr/# and vice versa.
		sUriMatcher.addURI(authority, DVR_PATH + "/#", DVR_ID);
		sUriMatcher.addURI(authority, DVR_PATH_UUID + "/*", DVR_UUID);
		sUriMatcher.addURI(authority, DVR_PATH, DVR_NONE);
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case DVR_ID:
			return DVR_CONTENT_TYPE_ITEM;
		case DVR_UUID:
		case DVR_NONE:
			return DVR_CONTENT_TYPE;
		default:
			throw new IllegalArgumentException(TAG + "Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		switch (sUriMatcher.match(uri)) {
		case DVR_ID:
			selection = "_id=?";
			selectionArgs = new String[] {uri.getPathSegments().get(1)};
			break;
		case DVR_UUID:
			selection = "uuid=?";
			selectionArgs = new String[] {uri.getLastPathSegment()};
			break;
		// For the whole collection, the caller's selection, args and sort order pass through
		// unchanged.
		case DVR_NONE:
			break;
		default:
			throw new IllegalArgumentException(TAG + "Unknown URI " + uri);
		}
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.query("tdvr", projection, selection, selectionArgs, null, null, sortOrder);
		// Registering the URI lets observers of this cursor hear the notifyChange calls made by
		// insert, update and delete.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sUriMatcher.match(uri) != DVR_NONE)
			throw new IllegalArgumentException(TAG + "Unknown URI " + uri);
		long rowId = mOpenHelper.getWritableDatabase().insert("tdvr", null, values);
		// SQLite insert returns -1 on failure. AUTOINCREMENT ids start at 1, so only a positive id
		// counts as success.
		if (rowId > 0) {
			Uri _uri = ContentUris.withAppendedId(DVR_CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		if (sUriMatcher.match(uri) != DVR_ID)
			throw new IllegalArgumentException(TAG + "Unknown URI " + uri);
		// The where and whereArgs parameters are not used; only the id in the URI picks the row.
		int count = mOpenHelper.getWritableDatabase().update("tdvr", values, "_id=?",
				new String[] {uri.getPathSegments().get(1)});
		// The change is announced even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (sUriMatcher.match(uri) != DVR_ID)
			throw new IllegalArgumentException(TAG + "Unknown URI " + uri);
		int count = mOpenHelper.getWritableDatabase().delete("tdvr", "_id=?",
				new String[] {uri.getPathSegments().get(1)});
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
