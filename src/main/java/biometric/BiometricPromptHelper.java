/*
 * Turns fingerprint login on for a domain and later hands back the stored login details after a
 * fingerprint. enableFingerprintLogin passes the login JSON to the authenticator and, on success,
 * records the domain in the biometric_login preferences. performFingerprint2 checks that domain,
 * reads the encrypted text from a separate preference store and parses the authenticator's result
 * into domain, user id, token and login type. Only one domain is recorded at a time, and
 * clearStaleUserIds removes it.
 */
package biometric;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fingerprint login: one set of login details is kept encrypted under a key only the user's
 * fingerprint unlocks, for the domain it was turned on for, and handed back after a fingerprint.
 */
public class BiometricPromptHelper {

    public interface PromptCallback {
        void onSucceeded(String domain, String userId, String token, int loginType);

        void onFinished();
    }

    private static final String KEY_NAME = "se_iv_name";
    private final Activity activity;
    private final FingerprintCipherAuthenticator authenticator;

    public BiometricPromptHelper(Activity activity) {
        this.activity = activity;
        // API level P and later use BiometricPromptAuthenticator; older levels use
        // FingerprintAuthenticator.
        authenticator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? new BiometricPromptAuthenticator(activity) : new FingerprintAuthenticator(activity);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("biometric_login", Context.MODE_PRIVATE);
    }

    public boolean isAvailable() {
        // The cast below holds because the constructor creates only these two kinds.
        if (authenticator instanceof BiometricPromptAuthenticator) {
            BiometricPromptAuthenticator a = (BiometricPromptAuthenticator) authenticator;
            return a.hasFingerprintFeature() && a.hasEnrolledFingerprints();
        }
        FingerprintAuthenticator a = (FingerprintAuthenticator) authenticator;
        return a.isHardwareDetected() && a.hasEnrolledFingerprints();
    }

    public boolean isEnabledForDomain(String domain) {
        // Needs a non-empty domain equal to the recorded one, and a device that still has
        // fingerprint hardware and an enrolled fingerprint.
        return !TextUtils.isEmpty(domain) && domain.equals(prefs(activity).getString("domain", null)) && isAvailable();
    }

    /** Encrypts the login details behind a fingerprint; the callback finishes whatever the outcome. */
    public void enableFingerprintLogin(final String domain, String userId, String token, int loginType,
                                       final PromptCallback callback) {
        JSONObject login = new JSONObject();
        try {
            login.put("domain", domain).put("user_id", userId).put("token", token).put("login_type", loginType);
        } catch (JSONException e) {
            // If a put fails, the flow ends through onFinished without a prompt.
            callback.onFinished();
            return;
        }
        // The int argument is 1 here, with the plain JSON, and 2 in performFingerprint2, with the
        // encrypted text.
        authenticator.authenticate2(KEY_NAME, 1, login.toString(), null, new BiometricAuthenticator.AuthenticationCallback() {
            @Override
            public void onSucceeded(String value) {
                // Only the domain is recorded, replacing any earlier one, so enabling a new domain
                // turns off the old one.
                prefs(activity).edit().putString("domain", domain).apply();
                callback.onFinished();
            }

            // A failed match neither ends the flow nor records anything.
            @Override
            public void onFailed() {
            }

            @Override
            public void onCancel() {
                callback.onFinished();
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onFinished();
            }
        });
    }

    /** Asks for the fingerprint and hands back the login details stored for the domain. */
    public void performFingerprint2(Activity host, String domain, final PromptCallback callback) {
        // When fingerprint login is not enabled for the domain, the callback is never called.
        if (!isEnabledForDomain(domain)) {
            return;
        }
        String encrypted = new PreferenceStore(activity, "key_biometric_file_name").getString("se_key_name", "");
        authenticator.authenticate2(KEY_NAME, 2, encrypted, null, new BiometricAuthenticator.AuthenticationCallback() {
            @Override
            public void onSucceeded(String value) {
                try {
                    // Through optString and optInt, missing keys read as empty strings and a login
                    // type of 0. Only a value that is not a JSON object ends in onFinished.
                    JSONObject login = new JSONObject(value);
                    callback.onSucceeded(login.optString("domain"), login.optString("user_id"),
                            login.optString("token"), login.optInt("login_type"));
                } catch (JSONException e) {
                    callback.onFinished();
                }
            }

            // Failed matches, cancellation and errors here reach no callback method.
            @Override
            public void onFailed() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    public void cancel() {
        authenticator.cancel();
    }

    /** Forgets fingerprint login for the domain (any domain when null), as after a logout by the server. */
    public static void clearStaleUserIds(Context context, String domain) {
        SharedPreferences prefs = prefs(context);
        // A null domain clears whatever is recorded; any other domain clears it only when it
        // matches.
        if (domain == null || domain.equals(prefs.getString("domain", null))) {
            prefs.edit().remove("domain").apply();
        }
    }
}
