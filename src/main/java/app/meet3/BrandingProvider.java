/*
 * Reads organization branding settings and logo paths for the current profile. Plain settings come
 * from a JSON snapshot of the profile, which loadBrandingConfig caches in brandingConfig until
 * clear() drops it. Logo paths are read directly from the SDK, keyed by the org id from getOrgId.
 * The listener-taking overrides each start an asynchronous RETRIEVE_PROPERTY request for one fixed
 * branding key through downloadLogo. getLogoPath, downloadLogo and isFreeOrg need a non-empty org
 * id and otherwise return null, return false or fire a failure callback.
 */
package app.meet3;

import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.UUID;

import util.StringUtils;

import org.json.JSONObject;

import api.json.ApiRequest;
import app.util2.StringUtil;
import app.model.BinderEntity;
import app.sdk.BinderSdkApi;
import session.ResponseHandler;
import session.ServiceLocator;

public class BrandingProvider implements SettingsStore {
    private static final String TAG = "z1";
    private final BinderSdkApi apiClient = ServiceLocator.getBinderSdkApi();
    /**
     * Cached JSON snapshot of the profile; null until the first load succeeds or after clear().
     */
    private JSONObject brandingConfig;

    /**
     * The org id is the profile's title; it is null when no profile instance exists.
     */
    private String getOrgId() {
        EntryStore config = MyProfileInteractorImpl.getInstance();
        return config != null ? config.getTitle() : null;
    }

    /**
     * Without an SDK client this returns a fresh empty object each time and caches nothing.
     * Otherwise the profile's JSON is taken once and reused. If no profile exists yet, the result
     * stays null and the next call tries again.
     */
    private JSONObject loadBrandingConfig() {
        if (apiClient == null) {
            return new JSONObject();
        }
        if (brandingConfig == null) {
            EntryStore config = MyProfileInteractorImpl.getInstance();
            if (config != null) {
                brandingConfig = config.toJson();
            }
        }
        return brandingConfig;
    }


    /**
     * A null snapshot or a missing key yields the default; for example, getInt("k", 5) returns 5
     * when "k" is absent.
     */
    @Override
    public int getInt(String key, int defaultValue) {
        JSONObject brandingConfig = loadBrandingConfig();
        if (brandingConfig != null) {
            return brandingConfig.optInt(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Same fallback as getInt: the given string comes back when there is no snapshot or no such
     * key.
     */
    @Override
    public String getString(String key, String s) {
        JSONObject brandingConfig = loadBrandingConfig();
        if (brandingConfig != null) {
            return brandingConfig.optString(key, s);
        }
        return s;
    }

    /**
     * Each call uses a fresh random UUID as the request id. With an empty org id no request is
     * sent, and a non-null listener gets onIntProperty("", -1, "") at once; a null listener gets
     * nothing.
     */
    public void downloadLogo(final String type, final BinderEntity.AssigneeListener listener) {
        String orgId = getOrgId();
        String userId = UUID.randomUUID().toString();
        if (!StringUtil.isEmpty(orgId)) {
            retrieveProperties(type, userId, orgId, new ResponseHandler(type, listener));
        } else if (listener != null) {
            Log.w(TAG, "downloadMainLogo: org id is empty!!");
            listener.onIntProperty("", -1, "");
        }

    }

    public String getLogoPath(final String type) {
        String orgId = getOrgId();
        if (!StringUtil.isEmpty(orgId)) {
            return apiClient.getStringValue(orgId, "", type);
        }
        return null;
    }

    /**
     * Asks for exactly one property, the given type. With no SDK client it returns without any
     * callback. Progress reporting is switched on only when a listener will receive it.
     */
    protected void retrieveProperties(String type, final String didString, final String orgId, final BinderSdkApi.ErrorListener listener) {
        if (apiClient == null) {
            return;
        }
        ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
        req.setRequestId(didString);
        req.setObjectId(orgId);
        req.putData("properties", Arrays.asList(new String[]{type}));
        if (listener != null) {
            req.setReportProgress(true);
        }
        apiClient.sendRequest(req, listener);
    }

    /**
     * Each listener-taking override from here on starts downloadLogo for one fixed branding key.
     * The key string, not the method name, decides which path is fetched.
     */
    @Override
    public void addCallback(BinderEntity.AssigneeListener listener) {
        downloadLogo("branding_main_white_square_logo_path", listener);
    }

    @Override
    public void removeCallback(BinderEntity.AssigneeListener listener) {
        downloadLogo("branding_main_white_rectangle_logo_path", listener);
    }

    @Override
    public void addObserver(BinderEntity.AssigneeListener listener) {
        downloadLogo("branding_main_color_rectangle_logo_path", listener);
    }

    @Override
    public void addWatcher(BinderEntity.AssigneeListener listener) {
        downloadLogo("branding_default_project_head_img_path", listener);
    }

    @Override
    public void removeWatcher(BinderEntity.AssigneeListener listener) {
        downloadLogo("branding_main_color_rectangle_logo_left_path", listener);
    }

    @Override
    public void registerListener(BinderEntity.AssigneeListener listener) {
        downloadLogo("branding_main_color_square_logo_path", listener);
    }

    @Override
    public void unregisterListener(BinderEntity.AssigneeListener listener) {
        downloadLogo("branding_white_powerby_logo_path", listener);
    }

    /**
     * Returns the org's record watermark path. Unlike getLogoPath, it passes the org id on without
     * an emptiness check.
     */
    @Override
    public String getLocale() {
        final String waterMark = apiClient.getStringValue(getOrgId(), "", "branding_record_water_mark_path");
        return waterMark;
    }

    /**
     * Returns the org's binder cover path, read the same way as the watermark.
     */
    @Override
    public String getSessionId() {
        final String binderCoverPath = apiClient.getStringValue(getOrgId(), "", "branding_binder_cover_path");
        return binderCoverPath;
    }

    /**
     * The getters that go through getLogoPath return null when the org id is empty.
     */
    @Override
    public String getDeviceId() {
        final String defProjectHeadImg = getLogoPath("branding_default_project_head_img_path");
        return defProjectHeadImg;
    }

    /**
     * Returns false when there is no org id; otherwise the SDK permission check on the org's
     * hide-logo flag decides.
     */
    @Override
    public boolean isFreeOrg() {
        String id = getOrgId();
        if (!StringUtils.isEmpty(id)) {
            return apiClient.checkPermission(id, "", "org_is_hide_belrazo_logo");
        }
        return false;
    }

    @Override
    public String getRegion() {
        final String mainColorLogo = getLogoPath("branding_main_color_square_logo_path");
        return mainColorLogo;
    }

    @Override
    public String getBaseUrl() {
        final String mainColorLogoPathLeft = getLogoPath("branding_main_color_rectangle_logo_left_path");
        return mainColorLogoPathLeft;
    }

    @Override
    public String getUserId() {
        final String whiteSquareLogo = getLogoPath("branding_main_white_square_logo_path");
        return whiteSquareLogo;
    }

    @Override
    public String getDisplayName() {
        final String whitePowerbyLogo = getLogoPath("branding_white_powerby_logo_path");
        return whitePowerbyLogo;
    }

    @Override
    public String getAccessToken() {
        final String whiteRectLogoPath = getLogoPath("branding_main_white_rectangle_logo_path");
        return whiteRectLogoPath;
    }

    /**
     * Drops the cached snapshot, so the next getInt or getString reloads it from the profile.
     */
    @Override
    public void clear() {
        brandingConfig = null;
    }

}
