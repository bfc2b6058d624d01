/*
 * Keeps one Google Drive file id in the private "google_drive" preferences, stored as the string
 * form of a DriveId. getExportDriveId returns null until setExportDriveId has been called.
 */
package bridavex.swiftconnection.drive;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.drive.DriveId;

public class ExportPreference {
	private static final String EXPORT_DRIVE_ID = "export_drive_id"; 
	private static final String EXPORT_PREFERENCE = "google_drive"; 
	private Context m_context;
	private SharedPreferences m_pref;
	
	public ExportPreference(Context context){
		m_context = context;
		
		m_pref = m_context.getSharedPreferences(EXPORT_PREFERENCE, Context.MODE_PRIVATE);
	}
	
	public void setExportDriveId(DriveId driveId){
		// commit writes synchronously before returning, so a following get sees the new id.
		m_pref.edit().putString(EXPORT_DRIVE_ID, driveId.encodeToString()).commit();
	}
	
	public DriveId getExportDriveId(){
		String id = m_pref.getString(EXPORT_DRIVE_ID, null);
		
		if(id != null)
			return DriveId.decodeFromString(id);
		else
			return null;
	}
}
