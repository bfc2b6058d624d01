/*
 * On the first open, creates dvr.db with the single table tdvr. _id is an auto-incrementing key,
 * and every other column, port and channel included, is stored as TEXT.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the DVR list database for DVRProvider: one table, tdvr, one row per saved DVR.
 */
public class DVRDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "dvr.db";
	private static final int DATABASE_VERSION = 1;

	public DVRDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tdvr (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, host TEXT, port TEXT, "
				+ "user TEXT, password TEXT, method TEXT, channel TEXT, version TEXT, uuid TEXT)");
	}

	/**
	 * Empty: with DATABASE_VERSION at 1, the schema only ever comes from onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
