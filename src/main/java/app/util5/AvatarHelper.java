/*
 * Opens a fallback web page in a browser and loads organization logos into image views through
 * Glide. The browser URL is the org config's vendor logo URL when requested, otherwise a default
 * string resource. Logos come either from the branding config's cached path, fetched when absent,
 * or from an org config whose powered-by logo path is prefixed with the domain. Success and error
 * callbacks both end in loadImage, which gets an empty URL when nothing was found or a fetch
 * failed.
 */
package app.util5;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import branding.BrandingConfig;
import imagerequest.ImageRequestOptions;
import app.kit.ApplicationDelegate;
import app.meet3.ResultListener;
import app.placeholder.PlaceholderColor;
import app.res.DrawableResources;
import app.res.StringRes;
import app.sync.SessionManager;
import app.util2.StringUtil;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import app.model.BinderEntity;
import app.model.OrgConfig;

public class AvatarHelper {

    public static final String TAG = "g0";

    private static String resolveBrowserUrl(Context context, boolean useProductSite) {
        String browserUrl;
        if (useProductSite) {
            browserUrl = SessionManager.getInstance().getMessageCache().getOrgConfig().getVendorLogoUrl();
        } else {
            browserUrl = "";
        }
        // An empty org value, or useProductSite false, falls back to the default URL, so the
        // result is empty only if that resource is.
        if (StringUtil.isEmpty(browserUrl)) {
            browserUrl = ApplicationDelegate.getStringResource(StringRes.defaultUrl);
        }
        return browserUrl;
    }

    public static void openBrowser(Context context, boolean useProductSite) {
        try {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            String url = resolveBrowserUrl(context, useProductSite);
            // Launching is skipped for an empty URL. Any exception from parsing or from a missing
            // browser activity is caught and logged.
            if (!TextUtils.isEmpty(url)) {
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "browser not found or url error");
        }
    }

    private static void loadImage(ImageView view, Context context, String url) {
        int placeHolder;
        // The dark error drawable is used only on Android 10 (Q) or later with dark mode on; older
        // versions always get the light one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(context)) {
            placeHolder = DrawableResources.lowerDrawableN5;
        } else {
            placeHolder = DrawableResources.lowerDrawableM5;
        }
        // The placeholder colour shows while loading and the chosen drawable shows on error;
        // dontAnimate() turns off transition animation.
        Glide.with(context)
                .load(url)
                .apply(ImageRequestOptions
                .placeholderOf(PlaceholderColor.DEFAULT)
                .error(placeHolder)
                .dontAnimate())
                .into(view);
    }

    public static void loadUserAvatar(ImageView view, Context context) {
        String logoUrl = BrandingConfig.getInstance().getLogoPath();
        // With no cached logo path, fetchLogoUrl delivers the URL through onStringProperty or
        // reports failure through onIntProperty; progress updates are ignored.
        if (TextUtils.isEmpty(logoUrl)) {
            BrandingConfig.getInstance().fetchLogoUrl(new BinderEntity.AssigneeListener() {
                @Override
                public void onStringProperty(String uri, String url) {
                    loadImage(view, context, url);
                }

                @Override
                public void onLongProperty(String uri, long progress, long total) {
                }

                @Override
                public void onIntProperty(String uri, int errorCode, String message) {
                    // On failure an empty URL is still loaded, rather than leaving the view
                    // untouched.
                    loadImage(view, context, "");
                }
            });
        } else {
            loadImage(view, context, logoUrl);
        }
    }

    public static void loadAvatarById(ImageView view, Context context, String domain) {
        ResultListener<OrgConfig> listener = new ResultListener<OrgConfig>() {
            @Override
            public void onSuccess(OrgConfig data) {
                String logoUrl = data.getPoweredByLogoUrl();
                if (TextUtils.isEmpty(logoUrl)) {
                    loadImage(view, context, "");
                } else {
                    loadImage(view, context, "https://" + domain + logoUrl);

                }
            }

            @Override
            public void onError2(int errCode, String errMessage) {
                loadImage(view, context, "");
            }
        };

        // With no domain, the current org's config is fetched; otherwise the config for that
        // domain is fetched.
        if (TextUtils.isEmpty(domain)) {
            SessionManager.getInstance().getMessageCache().fetchOrgConfig(listener);
        } else {
            SessionManager.getInstance().getMessageCache().fetchOrgConfig(domain, listener);
        }
    }
}
