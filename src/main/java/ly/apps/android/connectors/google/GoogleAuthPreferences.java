/*
 * Persists the chosen Google account name and its auth token in a private SharedPreferences file;
 * the getters return null when a value is absent.
 */
package ly.apps.android.connectors.google;

import android.content.Context;
import android.content.SharedPreferences;

public class GoogleAuthPreferences {

    private static final String KEY_USER = "__google_user__";
    private static final String KEY_TOKEN = "__google_token__";
    private SharedPreferences preferences;

    public GoogleAuthPreferences(Context context) {
        preferences = context.getSharedPreferences("__google_auth__", Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously. Passing null removes the key, so the getters then return null;
     * this is how a signed-out state is stored.
     */
    public void setUser(String user) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USER, user);
        editor.commit();
    }

    public void setToken(String token) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_TOKEN, token);
        editor.commit();
    }

    public String getUser() {
        return preferences.getString(KEY_USER, null);
    }

    public String getToken() {
        return preferences.getString(KEY_TOKEN, null);
    }
}
