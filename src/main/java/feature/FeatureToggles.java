package feature;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.OrgConfig;
import app.sync.GroupManager;
import app.sync.SessionManager;

/**
 * The app's feature switches. Each is a bool resource, the build's setting; under the resource's name
 * the org's settings override it, and the user's settings (the org's caps for the user) override those.
 */
public class FeatureToggles {
    private static final FeatureToggles INSTANCE = new FeatureToggles();
    private Context context;

    public static FeatureToggles getInstance() {
        return INSTANCE;
    }

    public static FeatureToggles get() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The build's setting alone. */
    public boolean getBoolean(int id) {
        return context.getResources().getBoolean(id);
    }

    public boolean isEnabled(int id) {
        boolean enabled = getBoolean(id);
        // Before a session starts there is no org: the build's setting stands.
        GroupManager cache = SessionManager.getInstance().getMessageCache();
        OrgConfig org = cache == null ? null : cache.getOrgConfig();
        if (org != null) {
            String name = context.getResources().getResourceEntryName(id);
            enabled = setting(org.getGroupSettings(), name, enabled);
            enabled = setting(org.getGroupCaps(), name, enabled);
        }
        return enabled;
    }

    public boolean isFeatureEnabled(int id) {
        return isEnabled(id);
    }

    private static boolean setting(String json, String name, boolean defVal) {
        if (TextUtils.isEmpty(json)) {
            return defVal;
        }
        try {
            return new JSONObject(json).optBoolean(name, defVal);
        } catch (JSONException e) {
            return defVal;
        }
    }
}
