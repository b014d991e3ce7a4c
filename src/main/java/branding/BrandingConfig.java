package branding;

import android.text.TextUtils;

import app.meet3.BrandingProvider;
import app.model.BinderEntity;
import app.res.FeatureFlags;
import feature.FeatureToggles;

/**
 * The org's branding assets (logos, project banner, record watermark) and its right to hide the
 * maker's logo, read through BrandingProvider; one per process, emptied on logout.
 */
public class BrandingConfig {
    private static final String COLOR_SQUARE_LOGO = "branding_main_color_square_logo_path";
    private static final String COLOR_RECT_LOGO = "branding_main_color_rectangle_logo_path";
    private static final String PROJECT_HEAD_IMG = "branding_default_project_head_img_path";
    private static final String UPGRADE_URL = "branding_upgrade_url";
    private static final BrandingConfig INSTANCE = new BrandingConfig();
    private final BrandingProvider provider = new BrandingProvider();

    public static BrandingConfig getInstance() {
        return INSTANCE;
    }

    /** What was read is dropped, so the next reads see the org's current branding. */
    public static void refresh() {
        INSTANCE.clear();
    }

    public void clear() {
        provider.clear();
    }

    public String getLogoPath() {
        return provider.getLogoPath(COLOR_SQUARE_LOGO);
    }

    public void fetchLogoUrl(BinderEntity.AssigneeListener listener) {
        provider.downloadLogo(COLOR_SQUARE_LOGO, listener);
    }

    /** Whether the org's branding lets files be shared out of a chat; on unless the org turned it off. */
    public boolean isResourceShareEnabled() {
        return provider.getInt("branding_resource_share_enabled", 1) != 0;
    }

    public String getColoredRectMainLogoPath() {
        return provider.getLogoPath(COLOR_RECT_LOGO);
    }

    public void downloadColoredRectMainLogo(BinderEntity.AssigneeListener listener) {
        provider.downloadLogo(COLOR_RECT_LOGO, listener);
    }

    public String getBannerUrl() {
        return provider.getLogoPath(PROJECT_HEAD_IMG);
    }

    public void fetchBanner(BinderEntity.AssigneeListener listener) {
        provider.downloadLogo(PROJECT_HEAD_IMG, listener);
    }

    /** The org's store page for a newer app version, read like the logo paths; empty or null when none is set. */
    public String getUpgradeUrl() {
        return provider.getLogoPath(UPGRADE_URL);
    }

    public boolean isLogoHidden() {
        return provider.isFreeOrg();
    }

    public boolean isLogoFooterRemoved() {
        return provider.isFreeOrg();
    }

    /** BrandingProvider.getLocale gives the org's record watermark path. */
    public String getWatermarkPath() {
        return provider.getLocale();
    }

    public boolean hasCustomWatermark() {
        return !TextUtils.isEmpty(getWatermarkPath());
    }

    /**
     * The meet features a branded build switches on or off, each a feature switch of its own name
     * (so the org's settings can override it, see FeatureToggles).
     */
    public boolean isMeetBrandingEnabled() {
        return FeatureToggles.getInstance().isEnabled(FeatureFlags.meet_branding_enabled);
    }

    public boolean isSessionBranded() {
        return FeatureToggles.getInstance().isEnabled(FeatureFlags.meet_session_branded);
    }

    public boolean isVideoDisabledByBranding() {
        return FeatureToggles.getInstance().isEnabled(FeatureFlags.meet_video_disabled_by_branding);
    }

    public boolean isFileSaveBranded() {
        return FeatureToggles.getInstance().isEnabled(FeatureFlags.meet_file_save_branded);
    }

    public boolean isTelephonyBranded() {
        return FeatureToggles.getInstance().isEnabled(FeatureFlags.meet_telephony_branded);
    }

    public boolean isVoipBranded() {
        return FeatureToggles.getInstance().isEnabled(FeatureFlags.meet_voip_branded);
    }
}
