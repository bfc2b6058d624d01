/*
 * Stores one push register ID in a private SharedPreferences file named "google_push", under the
 * key "push_r_id".
 */
package bridavex.swiftconnection.push;

import android.content.Context;
import android.content.SharedPreferences;

public class PushPreference{
    private static final String PUSH_PREFERENCE = "google_push";
    private static final String PUSH_REGISTER_ID = "push_r_id";

    private Context m_context;
    private SharedPreferences m_pref;

    public PushPreference(Context context){
        m_context = context;
        m_pref = m_context.getSharedPreferences(PUSH_PREFERENCE, Context.MODE_PRIVATE);
    }

    public void setRegisterId(String value){
        // commit() writes synchronously; putting null removes the key.
        m_pref.edit().putString(PUSH_REGISTER_ID, value).commit();
    }

    public String getRegisterId(){
        // Null when nothing has been stored.
        return m_pref.getString(PUSH_REGISTER_ID, null);
    }
}
