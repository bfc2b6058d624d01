/*
 * Opens or creates the SQLite file notif.db at version 1. On first creation it makes table tnotif,
 * with an autoincrementing _id, integer datetime and ch columns, and text columns for the alert,
 * uuid, uri, host, port and two options. onUpgrade does nothing, so raising the version leaves
 * existing tables unchanged.
 */
package bridavex.swiftconnection.notification;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind NotifProvider: one row of table tnotif per push received.
 */
public class NotifDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "notif.db";
	private static final int DATABASE_VERSION = 1;

	public NotifDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tnotif (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert TEXT, datetime INTEGER, "
				+ "uuid TEXT, ch INTEGER, uri TEXT, host TEXT, port TEXT, option1 TEXT, option2 TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
