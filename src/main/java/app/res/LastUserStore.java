/*
 * Keeps the most recent login identity and the server domains in the private SharedPreferences
 * file "last_user". Saving an email or phone login overwrites login_type and clears the other
 * identifier and unique_id, so at most one identifier is stored. The getters return null when a
 * key is absent, and clearLastUser wipes the whole file, domains included.
 */
package app.res;

import android.content.Context;
import android.content.SharedPreferences;

class LastUserStore {
    public static void clearLastUser(final Context context) {
        // commit() writes synchronously and blocks the caller until the file is written.
        context.getSharedPreferences("last_user", 0).edit().clear().commit();
    }

    public static String getLastEmail(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("last_user", 0);
        String string;
        if (sharedPreferences != null) {
            // Returns null when no email is saved, including after a phone login, because that
            // login clears the email key.
            string = sharedPreferences.getString("email", null);
        } else {
            string = null;
        }
        return string;
    }

    public static String getLastPhoneNumber(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("last_user", 0);
        String string = null;
        if (sharedPreferences != null) {
            string = sharedPreferences.getString("phone_number", null);
        }
        return string;
    }

    public static void saveDomains(final Context context, final String s, final String s2, final String s3) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("last_user", 0).edit();
        edit.putString("base_domain", s);
        edit.putString("https_domain", s2);
        edit.putString("wss_domain", s3);
        // The three domains are applied together in one commit.
        edit.commit();
    }

    // login_type 10: email login
    public static void saveEmailLogin(final Context context, final String s) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("last_user", 0).edit();
        edit.putString("email", s);
        edit.putInt("login_type", 10);
        // Putting null removes these keys, so getLastPhoneNumber then falls back to its null
        // default.
        edit.putString("unique_id", null);
        edit.putString("phone_number", null);
        edit.commit();
    }

    // login_type 30: phone number login
    public static void savePhoneLogin(final Context context, final String s) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("last_user", 0).edit();
        edit.putString("phone_number", s);
        edit.putInt("login_type", 30);
        edit.putString("email", null);
        edit.putString("unique_id", null);
        edit.commit();
    }
}
