/*
 * Converts SSO options between the SsoOption model and a JSON array of entries with title, url and
 * type, and reports whether SSO applies. Type 2 carries the primary title and url, type 1 the
 * secondary pair, and type 3 a single entry used for both. parseSsoOptions reads the shape that
 * toJson writes. hasLocalSsoOptions and isSsoEnabled consult the stored option and a
 * resource-backed feature toggle.
 */
package app.util5;

import android.text.TextUtils;

import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import feature.FeatureToggles;
import app.kit.ApplicationDelegate;
import app.link.LinkUtils;
import app.model.SsoOption;
import app.sync.SessionManager;
import sso.SsoOptionStoreImpl;

public class SsoOptionsUtil {
    private static final String TAG = "SSOHelper";

    /**
     * A non-empty title equal to the secondary title collapses to a single type-3 entry carrying
     * the primary url. Otherwise each pair with a non-empty url becomes its own entry, e.g. titles
     * A and B with urls u1 and u2 give a type-2 entry for A,u1 then a type-1 entry for B,u2.
     * Exceptions are printed, and whatever was built so far is returned, at least [].
     */
    public static String toJson(SsoOption ssoOption) {
        JSONArray ssoArray = new JSONArray();
        try {
            if (!TextUtils.isEmpty(ssoOption.title) && ssoOption.title.equals(ssoOption.secondaryTitle)) {
                JSONObject loginObject = new JSONObject();
                loginObject.put("title", ssoOption.title);
                loginObject.put("url", ssoOption.url);

                loginObject.put("type", 3);
                ssoArray.put(loginObject);
            } else {
                if (!TextUtils.isEmpty(ssoOption.url)) {
                    JSONObject loginObject = new JSONObject();
                    loginObject.put("title", ssoOption.title);
                    loginObject.put("url", ssoOption.url);

                    loginObject.put("type", 2);
                    ssoArray.put(loginObject);
                }

                if (!TextUtils.isEmpty(ssoOption.secondaryUrl)) {
                    JSONObject signUpObject = new JSONObject();
                    signUpObject.put("title", ssoOption.secondaryTitle);
                    signUpObject.put("url", ssoOption.secondaryUrl);
                    signUpObject.put("type", 1);
                    ssoArray.put(signUpObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ssoArray.toString();
    }

    /**
     * Only a non-empty secondary url counts. Tablets check the option held in the message cache;
     * other devices read the stored option synchronously.
     */
    public static boolean hasLocalSsoOptions() {
        if (LinkUtils.isTablet()) {
            SsoOption held = SessionManager.getInstance().getMessageCache().getSsoOption();
            return held != null && !TextUtils.isEmpty(held.secondaryUrl);
        } else {
            SsoOption ssoOption = SsoOptionStoreImpl.readSsoOptionSync();
            Log.i(TAG, "readLocalSsoOptions(), {}", ssoOption);
            return !TextUtils.isEmpty(ssoOption.secondaryUrl);
        }
    }

    /**
     * Looks up a bool resource named enable_sso in the app package, and getIdentifier returns 0
     * when it is absent, which skips the toggle check. Tablets are always enabled regardless of
     * the toggle.
     */
    public static boolean isSsoEnabled() {
        int enableSso = ApplicationDelegate.getContext().getResources().getIdentifier("enable_sso", "bool", ApplicationDelegate.getContext().getPackageName());
        boolean enabled = enableSso != 0 && FeatureToggles.getInstance().isEnabled(enableSso);
        return LinkUtils.isTablet() || enabled;
    }

    /**
     * Later entries overwrite earlier ones with the same role, and entries with a missing or
     * unknown type are ignored. E.g. a single type-3 entry with title A and url u sets both pairs
     * to A and u. Empty input or invalid JSON yields a default SsoOption that does not carry
     * originalTimestamp.
     */
    public static SsoOption parseSsoOptions(String origin, long originalTimestamp) {
        if (!TextUtils.isEmpty(origin)) {
            JSONArray ssoArray;
            try {
                ssoArray = new JSONArray(origin);
                String primaryTitle = null;
                String primaryUrl = null;
                String secondaryTitle = null;
                String secondaryUrl = null;
                for (int i = 0; i < ssoArray.length(); i++) {
                    JSONObject ssoObject = ssoArray.getJSONObject(i);
                    String title = ssoObject.optString("title", null);
                    String url = ssoObject.optString("url", null);
                    int type = ssoObject.optInt("type", 0);
                    switch (type) {
                        case 1: {
                            secondaryTitle = title;
                            secondaryUrl = url;
                            break;
                        }
                        case 2: {
                            primaryTitle = title;
                            primaryUrl = url;
                            break;
                        }
                        case 3: {
                            primaryTitle = title;
                            secondaryTitle = title;
                            primaryUrl = url;
                            secondaryUrl = url;
                            break;
                        }
                    }
                }
                return new SsoOption(primaryTitle, primaryUrl, secondaryTitle, secondaryUrl, originalTimestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new SsoOption();
    }
}
