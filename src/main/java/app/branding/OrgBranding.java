/*
 * Keeps an organization's branding for the app: a branding color, chat bubble background colors,
 * two term strings and four wording maps. It reads them from a SettingsStore and mirrors the
 * colors and wording to local storage through ApplicationDelegate. One lazily created instance is
 * shared. initialize() reads the ignore-branding toggle and restores cached wording, and
 * initInteractor() installs a BrandingProvider and reparses wording from it. Color getters query
 * the store on each call unless branding is ignored, falling back to color resources. getThemeRes
 * maps the branding color to the nearest predefined light or dark theme style by comparing
 * Material scheme colors against two fixed tables.
 */
package app.branding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.kit.ApplicationDelegate;

import app.util4.TextValidator;

import org.json.JSONException;
import org.json.JSONObject;

import app.res.ColorResources;
import app.res.FeatureConfig;
import app.res.FeatureFlags;
import app.res.MepClientInternal;
import app.res.StyleResources;

import app.meet3.BrandingProvider;
import app.meet3.SettingsStore;

import app.chat2.ChatClient;

import feature.FeatureToggles;

import com.google.android.material.color.utilities.Scheme;

public class OrgBranding {

    private static final String TAG = "OrgBranding";

    /**
     * Set by reset(). While true, each wording loader reparses its tag even when the tag string
     * equals the one it parsed last time.
     */
    private boolean wordingDirty;

    /**
     * Source of branding settings. It is null until initInteractor() runs, and every use checks
     * for null first, so the getters return their defaults before then.
     */
    private SettingsStore interactor;

    /**
     * The matched light theme style. This starting value holds until getThemeRes sees a branding
     * color it has not matched yet.
     */
    private int lightThemeRes = StyleResources.Theme_Light_1;

    /**
     * The matched dark theme style, replaced by updateDarkThemeRes in the same way as
     * lightThemeRes.
     */
    private int darkThemeRes = StyleResources.Theme_Dark_1;

    /**
     * The last resolved branding color. It starts at 0 and is also the parse fallback, so a
     * malformed stored string keeps the previous value and triggers no write.
     */
    private int brandingColor;

    /**
     * The last parsed incoming bubble color. It starts at the light-mode resource, serves as the
     * parse fallback and is returned as is while branding is ignored.
     */
    private int incomingBgColor = ApplicationDelegate.getColor2(ColorResources.incoming_msg_bg);

    /**
     * The outgoing counterpart of incomingBgColor, with the same starting value, fallback and
     * ignore behavior.
     */
    private int outgoingBgColor = ApplicationDelegate.getColor2(ColorResources.outgoing_msg_bg);

    /**
     * The raw JSON string last parsed into binderWording. Comparing against it lets
     * loadBinderWording2 skip reparsing an unchanged tag.
     */
    private String binderWordingTag;

    /**
     * Filled either from the local cache by loadWording or from the store tag by
     * loadBinderWording2. It is final, so it is cleared in place rather than replaced.
     */
    private final Map<String, String> binderWording = new HashMap<>();

    /**
     * The last parsed W_Binders tag, used the same way as binderWordingTag.
     */
    private String bindersWordingTag;

    private final Map<String, String> bindersWording = new HashMap<>();

    /**
     * The last parsed W_Meet tag, used the same way as binderWordingTag.
     */
    private String meetWordingTag;

    private final Map<String, String> meetWording = new HashMap<>();

    /**
     * The last parsed W_Meeting tag, used the same way as binderWordingTag.
     */
    private String meetingWordingTag;

    private final Map<String, String> meetingWording = new HashMap<>();

    /**
     * The branding color the theme tables were last matched against. Starting at -1 means the
     * first getThemeRes call runs the match, unless the branding color itself is -1.
     */
    private int lastPrimaryColor = -1;

    private int lastSyncedColor = -1;

    /**
     * Holds the app label, set by refreshSessionKey().
     */
    private String cacheKey;
    /**
     * The ignore_org_branding toggle, read once in initialize(). When true, the term getters and
     * wording loaders skip the store, and shouldIgnoreBranding() returns true.
     */
    private boolean featureEnabled;

    /**
     * Volatile, so the double-checked read in getInstance sees a fully constructed object.
     */
    private static volatile OrgBranding instance;

    private OrgBranding() {
    }

    /**
     * Returns the color for a "#RGB", "#RRGGBB" or other Color.parseColor form. If the string is
     * not recognized, it returns defaultColor. Every caller checks for an empty string first.
     */
    private int parseColor(String color, int defaultColor) {
        try {
            // Expand the short "#RGB" form to "#RRGGBB"
            if (!TextValidator.isBlank(color) && color.startsWith("#") && color.length() == 4) {
                // Each of the three hex digits is appended twice. For example, "#1a3" takes "1",
                // "a" and "3" and becomes "#11aa33", a form Color.parseColor accepts.
                String newColor = new StringBuffer("#").append(color.substring(1, 2)).append(color.substring(1, 2)).append(color.substring(2, 3))
                        .append(color.substring(2, 3)).append(color.substring(3, 4)).append(color.substring(3, 4)).toString();
                return Color.parseColor(newColor);
            } else {
                return Color.parseColor(color);
            }
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught here, so a string Color.parseColor rejects
            // gives the caller's default instead of an exception.
            Log.e(TAG, "parseColor: unknownColor {}", color, e);
            return defaultColor;
        }
    }

    /**
     * Restores a wording map from the JSON object that the wording loaders stored under key.
     * Entries are put over the existing ones without clearing, so keys missing from the cache
     * survive. A null map, or an empty or missing cache value, leaves the map unchanged. A JSON
     * error is logged, and any entries put before the failure stay.
     */
    private void loadWording(String key, Map<String, String> wording) {
        if (wording != null) {
            // Reads local storage, so wording can be available before any SettingsStore exists.
            String wordingJson = ApplicationDelegate.getInstance().readOrgBrandingFromLocal2(key);
            if (!TextUtils.isEmpty(wordingJson)) {
                try {
                    JSONObject e = new JSONObject(wordingJson);
                    Iterator it = e.keys();

                    while (it.hasNext()) {
                        String theKey = (String) it.next();
                        wording.put(theKey, e.getString(theKey));
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "readWording error for key {}", key, ex);
                }
            }
        }
    }

    /**
     * Builds a dark Material Scheme from the branding color. It then picks the darkThemeColors row
     * whose two reference colors are nearest, under colorDistance, to the scheme's primary and
     * primaryContainer colors. The largest possible distance is about 624.6, which is far below
     * Double.MAX_VALUE, so temp always ends as a row's style.
     */
    private void updateDarkThemeRes(int primaryColor) {
        Scheme primaryLabColor = Scheme.dark(primaryColor);
        double minDist = Double.MAX_VALUE;
        int temp = -1;

        for (int[] darkThemeColor : darkThemeColors) {
            double e = colorDistance(primaryLabColor.getPrimary(), darkThemeColor[1], primaryLabColor.getPrimaryContainer(), darkThemeColor[2]);
            // Strict less-than means that on a tie the earlier row in the table wins.
            if (e < minDist) {
                temp = darkThemeColor[0];
                minDist = e;
            }
        }

        // Only darkThemeRes changes here. getThemeRes calls this just when the branding color
        // differs from lastPrimaryColor.
        darkThemeRes = temp;
        Log.d(TAG, "updateThemeResDark: minDist={}, themeName={}", minDist, MepClientInternal.getContext().getResources().getResourceName(
                temp));
    }

    /**
     * This is the light-theme match. It works the same way as updateDarkThemeRes, but it uses the
     * light-theme Scheme and lightThemeColors.
     */
    private void updateLightThemeRes(int primaryColor) {
        Scheme primaryLabColor = Scheme.light(primaryColor);
        double minDist = Double.MAX_VALUE;
        int temp = -1;

        for (int[] lightThemeColor : lightThemeColors) {
            // Same comparison and the same rule that the earlier row wins a tie, applied to the
            // light scheme and lightThemeColors.
            double e = colorDistance(primaryLabColor.getPrimary(), lightThemeColor[1], primaryLabColor.getPrimaryContainer(), lightThemeColor[2]);
            if (e < minDist) {
                temp = lightThemeColor[0];
                minDist = e;
            }
        }

        lightThemeRes = temp;
        Log.d(TAG, "updateThemeResLight: minDist={}, themeName={}", minDist, MepClientInternal.getContext().getResources().getResourceName(temp));
    }

    /**
     * Returns a non-null value only when FeatureConfig supplies a branding color. In that case
     * getBrandingColor2 returns it directly and never touches the store.
     */
    private Integer getOverrideColor() {
        return FeatureConfig.getBrandingColor() != null ? FeatureConfig.getBrandingColor() : null;
    }

    /**
     * Double-checked locking. The second null check inside the lock stops two threads that both
     * passed the first check from each creating an instance.
     */
    public static OrgBranding getInstance() {
        if (instance == null) {
            synchronized (OrgBranding.class) {
                if (instance == null) {
                    instance = new OrgBranding();
                }
            }
        }

        return instance;
    }

    /**
     * Reads the W_Binder tag, a JSON object string, unless branding is toggled off or there is no
     * interactor. It reparses only when the tag is non-empty and differs from the last one parsed,
     * or when wordingDirty is set. Afterwards the map, including entries restored earlier from
     * cache, is written back under PREF_KEY_WORDING_BINDER for loadCachedWording to read later.
     */
    private void loadBinderWording2() {
        String newTag = null;
        if (!this.featureEnabled) {
            if (this.interactor != null) {
                newTag = this.interactor.getString("W_Binder", "");
            }
        }
        Log.d(TAG, "loadBinderWording(), tag value: {}", newTag);
        // Example: if the store returns its "" default, or the same tag as last time with
        // wordingDirty false, the map is left untouched. It is still written to the cache below.
        if (!TextUtils.isEmpty(newTag) && (!TextUtils.equals(newTag, this.binderWordingTag) || this.wordingDirty)) {
            // The tag is recorded before parsing. A malformed tag therefore leaves the map empty
            // and is not retried until the tag changes or reset() sets wordingDirty.
            this.binderWordingTag = newTag;
            // Clearing first drops any keys that the new tag no longer contains.
            this.binderWording.clear();

            try {
                JSONObject e = new JSONObject(newTag);
                Iterator it = e.keys();
                if (it != null) {
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        this.binderWording.put(key, e.optString(key));
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // Writing only a non-empty map keeps an empty result from overwriting wording cached
        // earlier.
        if (!this.binderWording.isEmpty()) {
            JSONObject e1 = new JSONObject(this.binderWording);
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal2("PREF_KEY_WORDING_BINDER", e1.toString());
        }
    }

    /**
     * Same steps as loadBinderWording2, using the W_Binders tag, bindersWording and
     * PREF_KEY_WORDING_BINDERS.
     */
    private void loadBindersWording2() {
        String newTag = null;
        if (!this.featureEnabled) {
            if (this.interactor != null) {
                newTag = this.interactor.getString("W_Binders", "");
            }
        }
        Log.d(TAG, "loadBindersWording(), tag value: {}", newTag);
        if (!TextUtils.isEmpty(newTag) && (!TextUtils.equals(newTag, this.bindersWordingTag) || this.wordingDirty)) {
            this.bindersWordingTag = newTag;
            this.bindersWording.clear();

            try {
                JSONObject e = new JSONObject(newTag);
                Iterator it = e.keys();
                if (it != null) {
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        this.bindersWording.put(key, e.optString(key));
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        if (!this.bindersWording.isEmpty()) {
            JSONObject e1 = new JSONObject(this.bindersWording);
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal2("PREF_KEY_WORDING_BINDERS", e1.toString());
        }
    }

    /**
     * Called from initInteractor once the store exists. The four loaders touch separate fields and
     * separate cache keys, so none depends on another.
     */
    private void loadAllWording() {
        this.loadBinderWording2();
        this.loadBindersWording2();
        this.loadMeetWording2();
        this.loadMeetingWording2();
    }

    /**
     * Same steps as loadBinderWording2, using the W_Meet tag, meetWording and
     * PREF_KEY_WORDING_MEET.
     */
    private void loadMeetWording2() {
        String newTag = null;
        if (!this.featureEnabled) {
            if (this.interactor != null) {
                newTag = this.interactor.getString("W_Meet", "");
            }
        }
        Log.d(TAG, "loadMeetWording(), tag value: {}", newTag);
        if (!TextUtils.isEmpty(newTag) && (!TextUtils.equals(newTag, this.meetWordingTag) || this.wordingDirty)) {
            this.meetWordingTag = newTag;
            this.meetWording.clear();

            try {
                JSONObject e = new JSONObject(newTag);
                Iterator it = e.keys();
                if (it != null) {
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        this.meetWording.put(key, e.optString(key));
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        if (!this.meetWording.isEmpty()) {
            JSONObject e1 = new JSONObject(this.meetWording);
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal2("PREF_KEY_WORDING_MEET", e1.toString());
        }
    }

    /**
     * Same steps as loadBinderWording2, using the W_Meeting tag, meetingWording and
     * PREF_KEY_WORDING_MEETING.
     */
    private void loadMeetingWording2() {
        String newTag = null;
        if (!this.featureEnabled) {
            if (this.interactor != null) {
                newTag = this.interactor.getString("W_Meeting", "");
            }
        }
        Log.d(TAG, "loadMeetingWording(), tag value: {}", newTag);
        if (!TextUtils.isEmpty(newTag) && (!TextUtils.equals(newTag, this.meetingWordingTag) || this.wordingDirty)) {
            this.meetingWordingTag = newTag;
            this.meetingWording.clear();

            try {
                JSONObject e = new JSONObject(newTag);
                Iterator it = e.keys();
                if (it != null) {
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        this.meetingWording.put(key, e.optString(key));
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        if (!this.meetingWording.isEmpty()) {
            JSONObject e1 = new JSONObject(this.meetingWording);
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal2("PREF_KEY_WORDING_MEETING", e1.toString());
        }
    }

    /**
     * Called from initialize(). It reads the same four keys that the loaders write, so wording
     * from an earlier run is available without an interactor.
     */
    private void loadCachedWording() {
        this.loadWording("PREF_KEY_WORDING_BINDER", this.binderWording);
        this.loadWording("PREF_KEY_WORDING_BINDERS", this.bindersWording);
        this.loadWording("PREF_KEY_WORDING_MEET", this.meetWording);
        this.loadWording("PREF_KEY_WORDING_MEETING", this.meetingWording);
    }

    /**
     * Clears the store and the four maps but leaves the last parsed tags in place. wordingDirty is
     * therefore set so the next load reparses a tag even if it equals one seen before. The local
     * wording cache is not cleared here.
     */
    public void reset() {
        if (this.interactor != null) {
            this.interactor.clear();
        }

        this.binderWording.clear();
        this.bindersWording.clear();
        this.meetWording.clear();
        this.meetingWording.clear();
        this.wordingDirty = true;
    }

    /**
     * Resolves in this order: the FeatureConfig override, then the B_Branding_Color tag when
     * branding is not ignored, then the branding_color resource. Only a changed value is stored in
     * brandingColor and persisted under PREF_KEY_BRANDING_COLOR as a decimal string. For example,
     * the tag "#f00" parses as 0xFFFF0000 and is written as "-65536". The override path neither
     * updates brandingColor nor writes anything.
     */
    public int getBrandingColor2() {
        Integer overrideColor = this.getOverrideColor();
        if (overrideColor != null) {
            return overrideColor.intValue();
        } else {
            String newColor = null;
            if (!shouldIgnoreBranding()) {
                if (this.interactor != null) {
                    newColor = this.interactor.getString("B_Branding_Color", "");
                    Log.d(TAG, "getBrandingColor(), tag value: {}", newColor);
                }
            }
            int temp;
            // An empty or missing tag, an ignored branding or a null interactor all fall through
            // to the resource color, which still goes through the change-and-persist step.
            if (TextUtils.isEmpty(newColor)) {
                temp = ApplicationDelegate.getColor2(ColorResources.branding_color);
            } else {
                temp = parseColor(newColor, this.brandingColor);
            }
            if (temp != this.brandingColor) {
                this.brandingColor = temp;
                ApplicationDelegate.getInstance().writeOrgBrandingToLocal2("PREF_KEY_BRANDING_COLOR", String.valueOf(temp));
            }

            return this.brandingColor;
        }
    }

    /**
     * The toggle alone decides whether the store is read; shouldIgnoreBranding is not consulted.
     * null is passed as the default, and only a null result becomes "Client", so a stored empty
     * string is returned unchanged.
     */
    public String getClientTerm2() {
        String newTag = null;
        if (!this.featureEnabled) {
            if (this.interactor != null) {
                newTag = this.interactor.getString("B_Term_Set_Client", (String) null);
                Log.d(TAG, "getClientTerm(), tag value: {}", newTag);
            }
        }
        return newTag == null ? "Client" : newTag;
    }

    /**
     * Tries the dark-mode key first and falls back to the light key. If both are empty, it returns
     * the resource for the current mode without touching incomingBgColor. Otherwise it parses the
     * value, falling back to the previous incomingBgColor. When branding is ignored or there is no
     * interactor, it returns incomingBgColor, which may still hold an earlier parsed color.
     */
    public int getIncomingBackgroundColor2() {
        boolean dark = AndroidUtils.isDarkMode(ApplicationDelegate.getContext());
        String bgColorKey = dark ? "B_Incomming_Msg_BgColor_Dark_Mode" : "B_Incomming_Msg_BgColor";
        String newColor = null;
        if (!shouldIgnoreBranding()) {
            if (this.interactor != null) {
                newColor = this.interactor.getString(bgColorKey, "");
                if (dark && TextUtils.isEmpty(newColor)) {
                    // fallback to non-dark mode setting.
                    newColor = this.interactor.getString("B_Incomming_Msg_BgColor", "");
                }
                Log.d(TAG, "getIncomingBackgroundColor(), tag value: {}", newColor);
                if (TextUtils.isEmpty(newColor)) {
                    return dark ? ApplicationDelegate.getColor2(ColorResources.incoming_msg_bg_dark) :
                            ApplicationDelegate.getColor2(ColorResources.incoming_msg_bg);
                }

                this.incomingBgColor = parseColor(newColor, this.incomingBgColor);
            }
        }
        return this.incomingBgColor;
    }

    /**
     * Works like getClientTerm2 but uses the B_Term_Set_Internal key, with "Internal" replacing
     * only a null result.
     */
    public String getInternalTerm2() {
        String newTag = null;
        if (!this.featureEnabled) {
            if (this.interactor != null) {
                newTag = this.interactor.getString("B_Term_Set_Internal", (String) null);
                Log.d(TAG, "getInternalTerm(), tag value: {}", newTag);
            }
        }
        return newTag == null ? "Internal" : newTag;
    }

    /**
     * Uses the same dark-then-light key fallback. With no value, it delegates to getBrandingColor2
     * and its whole override chain. A value that fails to parse falls back to the branding_color
     * resource, not to getBrandingColor2.
     */
    public int getNewBrandingColor2() {
        boolean dark = AndroidUtils.isDarkMode(ApplicationDelegate.getContext());
        String bgColorKey = dark ? "B_Branding_Background_Color_Dark_Mode" : "B_Branding_Background_Color";
        String newColor = null;
        if (!shouldIgnoreBranding()) {
            if (this.interactor != null) {
                newColor = this.interactor.getString(bgColorKey, "");
                if (dark && TextUtils.isEmpty(newColor)) {
                    // fallback to non-dark mode setting.
                    newColor = this.interactor.getString("B_Branding_Background_Color", "");
                }
                Log.d(TAG, "getNewBrandingColor(), tag value: {}", newColor);
            }
        }
        return TextUtils.isEmpty(newColor) ? getBrandingColor2() : parseColor(newColor, ApplicationDelegate.getColor2(ColorResources.branding_color));
    }

    /**
     * Uses the same dark-then-light key fallback. Both the empty case and the parse fallback use
     * getDefaultForegroundColor(), which returns 0.
     */
    public int getNewBrandingFgColor2() {
        boolean dark = AndroidUtils.isDarkMode(ApplicationDelegate.getContext());
        String bgColorKey = dark ? "B_Branding_Foreground_Color_Dark_Mode" : "B_Branding_Foreground_Color";
        String newColor = null;
        if (!shouldIgnoreBranding()) {
            if (this.interactor != null) {
                newColor = this.interactor.getString(bgColorKey, "");
                if (dark && TextUtils.isEmpty(newColor)) {
                    // fallback to non-dark mode setting.
                    newColor = this.interactor.getString("B_Branding_Foreground_Color", "");
                }
                Log.d(TAG, "getNewBrandingFgColor(), tag value: {}", newColor);
            }
        }
        return TextUtils.isEmpty(newColor) ? getDefaultForegroundColor() : parseColor(newColor, getDefaultForegroundColor());
    }

    /**
     * Mirrors getIncomingBackgroundColor2, using the outgoing keys, the outgoing resources and
     * outgoingBgColor as the fallback and cache.
     */
    public int getOutgoingBackgroundColor2() {
        boolean dark = AndroidUtils.isDarkMode(ApplicationDelegate.getContext());
        String bgColorKey = dark ? "B_Outgoing_Msg_BgColor_Dark_Mode" : "B_Outgoing_Msg_BgColor";
        String newColor = null;
        if (!shouldIgnoreBranding()) {
            if (this.interactor != null) {
                newColor = this.interactor.getString(bgColorKey, "");
                if (dark && TextUtils.isEmpty(newColor)) {
                    // fallback to non-dark mode setting.
                    newColor = this.interactor.getString("B_Outgoing_Msg_BgColor", "");
                }
                Log.d(TAG, "getOutgoingBackgroundColor(), tag value: {}", newColor);
                if (TextUtils.isEmpty(newColor)) {
                    return dark ? ApplicationDelegate.getColor2(ColorResources.outgoing_msg_bg_dark) :
                            ApplicationDelegate.getColor2(ColorResources.outgoing_msg_bg);
                }

                this.outgoingBgColor = parseColor(newColor, this.outgoingBgColor);
            }
        }
        return this.outgoingBgColor;
    }

    /**
     * Resolves the branding color and rematches both tables only when it differs from
     * lastPrimaryColor. Both themes are updated at once, so switching between dark and light mode
     * needs no new match. Example: the first call sees lastPrimaryColor -1 and matches; a repeat
     * call with the same color returns the stored styles. The dark-mode check uses the application
     * context.
     */
    public int getThemeRes(Context context) {
        int primaryColor = this.getBrandingColor2();
        Log.d(TAG, "getThemeRes: oldPrimaryColor={}, newPrimaryColor={}", this.lastPrimaryColor,
                primaryColor);
        if (primaryColor != this.lastPrimaryColor) {
            this.lastPrimaryColor = primaryColor;
            this.updateLightThemeRes(primaryColor);
            this.updateDarkThemeRes(primaryColor);
        }

        if (AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
            return this.darkThemeRes;
        } else {
            return this.lightThemeRes;
        }
    }

    public ColorFilter getColorFilter() {
        return null;
    }

    public ColorFilter getNewColorFilter() {
        return null;
    }

    public int getDefaultForegroundColor() {
        return 0;
    }

    /**
     * Checks only the key for the current mode, with no fallback to the light key and no
     * shouldIgnoreBranding check. In dark mode with only the light key set, it returns false even
     * though getNewBrandingColor2 would use the light value.
     */
    public boolean hasNewBrandingColor() {
        if (this.interactor == null) {
            Log.w(TAG, "hasNewBrandingColor: invalid interactor!");
            return false;
        } else {
            final boolean dark = AndroidUtils.isDarkMode(ApplicationDelegate.getContext());
            String bgColorKey = dark ? "B_Branding_Background_Color_Dark_Mode" : "B_Branding_Background_Color";
            String newColor = this.interactor.getString(bgColorKey, "");
            return !TextUtils.isEmpty(newColor);
        }
    }

    /**
     * Foreground counterpart of hasNewBrandingColor, with the same single-key check.
     */
    public boolean hasNewBrandingFgColor() {
        if (this.interactor == null) {
            Log.w(TAG, "hasNewBrandingFgColor: invalid interactor!");
            return false;
        } else {
            final boolean dark = AndroidUtils.isDarkMode(ApplicationDelegate.getContext());
            String fgColorKey = dark ? "B_Branding_Foreground_Color_Dark_Mode" : "B_Branding_Foreground_Color";
            String newColor = this.interactor.getString(fgColorKey, "");
            return !TextUtils.isEmpty(newColor);
        }
    }

    /**
     * The toggle is read only here, so a later change to it is not seen until initialize() runs
     * again.
     */
    public void initialize() {
        final FeatureToggles toggles = FeatureToggles.getInstance();
        this.featureEnabled = toggles.isEnabled(FeatureFlags.ignore_org_branding);
        this.refreshSessionKey();
        this.loadCachedWording();
    }

    /**
     * Each call replaces the store with a new BrandingProvider and then reparses all four wording
     * tags from it.
     */
    public void initInteractor() {
        this.interactor = new BrandingProvider();
        this.loadAllWording();
    }

    // Euclidean distance over the three low color channels of both color pairs
    private static double colorDistance(int color1, int themeColor1, int color2, int themeColor2) {
        // Masking before shifting keeps each channel in the range 0..255 and ignores alpha.
        // Example: if the first pair differs by 3 in blue and 4 in green and the second pair is
        // equal, the result is sqrt(9 + 16) = 5.
        int blue1 = (color1 & 0xff) - (themeColor1 & 0xff);
        int green1 = ((color1 & 0xff00) >> 8) - ((themeColor1 & 0xff00) >> 8);
        int red1 = ((color1 & 0xff0000) >> 16) - ((themeColor1 & 0xff0000) >> 16);
        int blue2 = (color2 & 0xff) - (themeColor2 & 0xff);
        int green2 = ((color2 & 0xff00) >> 8) - ((0xff00 & themeColor2) >> 8);
        int red2 = ((color2 & 0xff0000) >> 16) - ((themeColor2 & 0xff0000) >> 16);
        // The largest result is sqrt(6 × 255²), about 624.6, and the largest sum inside the root
        // (390150) stays well within int range.
        return Math.sqrt(blue1 * blue1 + green1 * green1 + red1 * red1 + blue2 * blue2 + green2 * green2 + red2 * red2);
    }

    /**
     * && binds tighter than ||, so this reads featureEnabled || (usesDefaultTheme() && !linked).
     * Example: with the toggle off and site name enabled, an unlinked client ignores branding and
     * a linked one does not.
     */
    private boolean shouldIgnoreBranding() {
        return this.featureEnabled || this.usesDefaultTheme() && !ChatClient.isLinked();
    }

    /**
     * Returns AndroidUtils' site-name setting for the application context.
     */
    private boolean usesDefaultTheme() {
        return AndroidUtils.isSiteNameEnabled(ApplicationDelegate.getContext());
    }

    /**
     * Called from initialize(). It sets cacheKey to the current app label.
     */
    public void refreshSessionKey() {
        this.cacheKey = ApplicationDelegate.getAppLabel();
    }

    // Each row: theme resource, then the two reference colors matched in colorDistance
    private static final int[][] lightThemeColors = new int[][]{
            {StyleResources.Theme_Light_1, -6799263, -9758},
            {StyleResources.Theme_Light_2, -5104030, -9758},
            {StyleResources.Theme_Light_3, -4652957, -9758},
            {StyleResources.Theme_Light_4, -5819058, -9763},
            {StyleResources.Theme_Light_5, -4712376, -9763},
            {StyleResources.Theme_Light_6, -4325318, -9509},
            {StyleResources.Theme_Light_7, -5296844, -9512},
            {StyleResources.Theme_Light_8, -4581845, -9512},
            {StyleResources.Theme_Light_9, -6536646, -9514},
            {StyleResources.Theme_Light_10, -4194282, -9514},
            {StyleResources.Theme_Light_11, -5035495, -9516},
            {StyleResources.Theme_Light_12, -4580352, -9517},
            {StyleResources.Theme_Light_13, -6275041, -9264},
            {StyleResources.Theme_Light_14, -5687552, -9265},
            {StyleResources.Theme_Light_15, -6928120, -9272},
            {StyleResources.Theme_Light_16, -8104960, -8778},
            {StyleResources.Theme_Light_17, -8890112, -8291},
            {StyleResources.Theme_Light_18, -9348096, -7813},
            {StyleResources.Theme_Light_19, -9544192, -7587},
            {StyleResources.Theme_Light_20, -9740544, -203970},
            {StyleResources.Theme_Light_21, -9740544, -72928},
            {StyleResources.Theme_Light_22, -10264320, -1316754},
            {StyleResources.Theme_Light_23, -10460672, -1578413},
            {StyleResources.Theme_Light_24, -10591488, -1840095},
            {StyleResources.Theme_Light_25, -11115264, -2560901},
            {StyleResources.Theme_Light_26, -11115264, -2887618},
            {StyleResources.Theme_Light_27, -11311872, -3018913},
            {StyleResources.Theme_Light_28, -11311872, -3411423},
            {StyleResources.Theme_Light_29, -12032000, -4590269},
            {StyleResources.Theme_Light_30, -12031985, -3608439},
            {StyleResources.Theme_Light_31, -12293888, -4263056},
            {StyleResources.Theme_Light_32, -12293888, -5572319},
            {StyleResources.Theme_Light_33, -13014528, -5899945},
            {StyleResources.Theme_Light_34, -13473024, -5245315},
            {StyleResources.Theme_Light_35, -13473024, -7340737},
            {StyleResources.Theme_Light_36, -13473024, -7995871},
            {StyleResources.Theme_Light_37, -13014498, -4590954},
            {StyleResources.Theme_Light_38, -14848768, -6489735},
            {StyleResources.Theme_Light_39, -14848768, -8389035},
            {StyleResources.Theme_Light_40, -16421376, -7799696},
            {StyleResources.Theme_Light_41, -15307494, -6228077},
            {StyleResources.Theme_Light_42, -16749039, -7275900},
            {StyleResources.Theme_Light_43, -16749039, -9109652},
            {StyleResources.Theme_Light_44, -14259157, -5573212},
            {StyleResources.Theme_Light_45, -16749019, -7210601},
            {StyleResources.Theme_Light_46, -16749019, -9568383},
            {StyleResources.Theme_Light_47, -15766219, -6293841},
            {StyleResources.Theme_Light_48, -16749258, -8324188},
            {StyleResources.Theme_Light_49, -16749258, -10420328},
            {StyleResources.Theme_Light_50, -16749245, -7145540},
            {StyleResources.Theme_Light_51, -16749499, -9372489},
            {StyleResources.Theme_Light_52, -16749499, -11599952},
            {StyleResources.Theme_Light_53, -16749488, -10945081},
            {StyleResources.Theme_Light_54, -16749488, -13238331},
            {StyleResources.Theme_Light_55, -16749486, -8193841},
            {StyleResources.Theme_Light_56, -16749731, -10880033},
            {StyleResources.Theme_Light_57, -16749731, -13369888},
            {StyleResources.Theme_Light_58, -16749729, -9045789},
            {StyleResources.Theme_Light_59, -16749974, -10749704},
            {StyleResources.Theme_Light_60, -16749975, -13304839},
            {StyleResources.Theme_Light_61, -16750225, -8915457},
            {StyleResources.Theme_Light_62, -16750221, -7147009},
            {StyleResources.Theme_Light_63, -16750469, -5313281},
            {StyleResources.Theme_Light_64, -16751221, -3807233},
            {StyleResources.Theme_Light_65, -16424540, -3021569},
            {StyleResources.Theme_Light_66, -14655578, -2759681},
            {StyleResources.Theme_Light_67, -16753982, -2563329},
            {StyleResources.Theme_Light_68, -12887127, -2432257},
            {StyleResources.Theme_Light_69, -14657341, -2432257},
            {StyleResources.Theme_Light_70, -16756764, -2301441},
            {StyleResources.Theme_Light_71, -14725407, -2235905},
            {StyleResources.Theme_Light_72, -12757820, -2170369},
            {StyleResources.Theme_Light_73, -14597634, -2105089},
            {StyleResources.Theme_Light_74, -12891930, -2039553},
            {StyleResources.Theme_Light_75, -11184727, -1908737},
            {StyleResources.Theme_Light_76, -12371713, -1908737},
            {StyleResources.Theme_Light_77, -11450154, -1843201},
            {StyleResources.Theme_Light_78, -10401089, -1646849},
            {StyleResources.Theme_Light_79, -10475009, -1646849},
            {StyleResources.Theme_Light_80, -10143007, -1581313},
            {StyleResources.Theme_Light_81, -9100305, -1384961},
            {StyleResources.Theme_Light_82, -9613663, -1254145},
            {StyleResources.Theme_Light_83, -8962873, -1188609},
            {StyleResources.Theme_Light_84, -8060688, -1123329},
            {StyleResources.Theme_Light_85, -8181290, -992257},
            {StyleResources.Theme_Light_86, -8437586, -861441},
            {StyleResources.Theme_Light_87, -7012139, -599553},
            {StyleResources.Theme_Light_88, -7264066, -468737},
            {StyleResources.Theme_Light_89, -8435565, -403201},
            {StyleResources.Theme_Light_90, -7195231, -10498},
            {StyleResources.Theme_Light_91, -6160198, -10499},
            {StyleResources.Theme_Light_92, -6218328, -10504},
            {StyleResources.Theme_Light_93, -7519360, -10254},
            {StyleResources.Theme_Light_94, -5504865, -10254},
            {StyleResources.Theme_Light_95, -5759090, -10002},
            {StyleResources.Theme_Light_96, -6147718, -10006},
            {StyleResources.Theme_Light_97, -5046140, -10006},
    };

    // Each row: theme resource, then the two reference colors matched in colorDistance
    private static final int[][] darkThemeColors = new int[][]{
            {StyleResources.Theme_Dark_1, -20024, -8705719},
            {StyleResources.Theme_Dark_2, -20024, -7471030},
            {StyleResources.Theme_Dark_3, -19780, -7922632},
            {StyleResources.Theme_Dark_4, -19782, -7274448},
            {StyleResources.Theme_Dark_5, -19538, -8508888},
            {StyleResources.Theme_Dark_6, -19538, -7466726},
            {StyleResources.Theme_Dark_7, -19287, -7143419},
            {StyleResources.Theme_Dark_8, -19293, -8051958},
            {StyleResources.Theme_Dark_9, -18799, -8834816},
            {StyleResources.Theme_Dark_10, -18566, -9618944},
            {StyleResources.Theme_Dark_11, -18080, -10142208},
            {StyleResources.Theme_Dark_12, -17856, -10469120},
            {StyleResources.Theme_Dark_13, -17636, -10599936},
            {StyleResources.Theme_Dark_14, -1653687, -11123456},
            {StyleResources.Theme_Dark_15, -1195512, -11123456},
            {StyleResources.Theme_Dark_16, -2438882, -11581440},
            {StyleResources.Theme_Dark_17, -3093676, -11843328},
            {StyleResources.Theme_Dark_18, -2962632, -11777792},
            {StyleResources.Theme_Dark_19, -2831616, -11777792},
            {StyleResources.Theme_Dark_20, -4009955, -12236032},
            {StyleResources.Theme_Dark_21, -4533695, -12563456},
            {StyleResources.Theme_Dark_22, -4730112, -12497920},
            {StyleResources.Theme_Dark_23, -4599451, -12694528},
            {StyleResources.Theme_Dark_24, -5908707, -13021952},
            {StyleResources.Theme_Dark_25, -5778094, -13283840},
            {StyleResources.Theme_Dark_26, -6498048, -13218304},
            {StyleResources.Theme_Dark_27, -6563526, -13480192},
            {StyleResources.Theme_Dark_28, -5712780, -13742336},
            {StyleResources.Theme_Dark_29, -7545826, -13742336},
            {StyleResources.Theme_Dark_30, -8462848, -14004224},
            {StyleResources.Theme_Dark_31, -7022237, -14397184},
            {StyleResources.Theme_Dark_32, -8135357, -14397184},
            {StyleResources.Theme_Dark_33, -10100450, -14855680},
            {StyleResources.Theme_Dark_34, -10558976, -14855680},
            {StyleResources.Theme_Dark_35, -6629760, -14921206},
            {StyleResources.Theme_Dark_36, -10231494, -15445504},
            {StyleResources.Theme_Dark_37, -8004751, -16559360},
            {StyleResources.Theme_Dark_38, -9642153, -16559360},
            {StyleResources.Theme_Dark_39, -11607238, -16559360},
            {StyleResources.Theme_Dark_40, -13703905, -16559360},
            {StyleResources.Theme_Dark_41, -15800832, -16559360},
            {StyleResources.Theme_Dark_42, -13245377, -16755958},
            {StyleResources.Theme_Dark_43, -16718288, -16755958},
            {StyleResources.Theme_Dark_44, -7350134, -16428267},
            {StyleResources.Theme_Dark_45, -10231959, -16755948},
            {StyleResources.Theme_Dark_46, -11738533, -16755949},
            {StyleResources.Theme_Dark_47, -15669944, -16755949},
            {StyleResources.Theme_Dark_48, -8987522, -16755942},
            {StyleResources.Theme_Dark_49, -13900707, -16755942},
            {StyleResources.Theme_Dark_50, -16718492, -16755937},
            {StyleResources.Theme_Dark_51, -11673221, -16755933},
            {StyleResources.Theme_Dark_52, -8332904, -16756184},
            {StyleResources.Theme_Dark_53, -10232181, -16756184},
            {StyleResources.Theme_Dark_54, -13835396, -16756185},
            {StyleResources.Theme_Dark_55, -16718976, -16756181},
            {StyleResources.Theme_Dark_56, -11542628, -16756173},
            {StyleResources.Theme_Dark_57, -13835880, -16756173},
            {StyleResources.Theme_Dark_58, -9446488, -16756170},
            {StyleResources.Theme_Dark_59, -16719205, -16756171},
            {StyleResources.Theme_Dark_60, -11477578, -16756417},
            {StyleResources.Theme_Dark_61, -13770828, -16756417},
            {StyleResources.Theme_Dark_62, -16719692, -16756417},
            {StyleResources.Theme_Dark_63, -11478064, -16756661},
            {StyleResources.Theme_Dark_64, -13705778, -16756662},
            {StyleResources.Theme_Dark_65, -16720177, -16756662},
            {StyleResources.Theme_Dark_66, -16720920, -16756908},
            {StyleResources.Theme_Dark_67, -13640983, -16756907},
            {StyleResources.Theme_Dark_68, -11609878, -16756905},
            {StyleResources.Theme_Dark_69, -10562307, -16757407},
            {StyleResources.Theme_Dark_70, -8728321, -16757656},
            {StyleResources.Theme_Dark_71, -7090945, -16757900},
            {StyleResources.Theme_Dark_72, -5781249, -16758904},
            {StyleResources.Theme_Dark_73, -5191937, -15055985},
            {StyleResources.Theme_Dark_74, -5061121, -16760672},
            {StyleResources.Theme_Dark_75, -4668161, -16762950},
            {StyleResources.Theme_Dark_76, -4537345, -14665045},
            {StyleResources.Theme_Dark_77, -4406273, -13418608},
            {StyleResources.Theme_Dark_78, -4406529, -16701484},
            {StyleResources.Theme_Dark_79, -4144641, -14343470},
            {StyleResources.Theme_Dark_80, -4144641, -15400724},
            {StyleResources.Theme_Dark_81, -3882753, -12831575},
            {StyleResources.Theme_Dark_82, -3882753, -13565724},
            {StyleResources.Theme_Dark_83, -3620865, -12378170},
            {StyleResources.Theme_Dark_84, -3424513, -11978356},
            {StyleResources.Theme_Dark_85, -3490049, -12058410},
            {StyleResources.Theme_Dark_86, -3031809, -11326302},
            {StyleResources.Theme_Dark_87, -2900993, -10876990},
            {StyleResources.Theme_Dark_88, -2311937, -10800252},
            {StyleResources.Theme_Dark_89, -2311937, -10216794},
            {StyleResources.Theme_Dark_90, -2115585, -9830223},
            {StyleResources.Theme_Dark_91, -1526785, -9821298},
            {StyleResources.Theme_Dark_92, -1134337, -9043813},
            {StyleResources.Theme_Dark_93, -937985, -10014857},
            {StyleResources.Theme_Dark_94, -349185, -8972409},
            {StyleResources.Theme_Dark_95, -21771, -8388478},
            {StyleResources.Theme_Dark_96, -21521, -9426071},
            {StyleResources.Theme_Dark_97, -21269, -8514189},
            {StyleResources.Theme_Dark_98, -20771, -7864215},
            {StyleResources.Theme_Dark_99, -20775, -8316065},
    };
}
