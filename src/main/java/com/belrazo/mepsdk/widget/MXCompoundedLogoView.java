/*
 * Shows an organization's logo, or its name as text when the org config has no logo, inside an
 * inflated constraint layout. The caller calls configure(), which stores the fixed and padded
 * flags, applies gravity and starts an asynchronous org config fetch. The fetch callback runs
 * bindLogo(), which picks a logo field from gravity, the padded flag and dark mode, then hands the
 * URI to loadLogo(). loadLogo() uses Glide to decode a bitmap and sizes the ImageView from the
 * bitmap's dimensions. The flags are read inside the callbacks, so they must be set before the
 * fetch starts, as configure() does.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.belrazo.binder.ui.branding.widget.AdaptionSizeTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;

import app.kit.ApplicationDelegate;
import app.meet3.ResultListener;
import app.model.OrgConfig;
import app.res.MepClientInternal;
import com.talmelor.pestdaily.R;
import app.sync.SessionManager;

public class MXCompoundedLogoView extends ConstraintLayout {
    /**
     * Holds the logo bitmap; sized and padded in loadLogo() once the bitmap arrives.
     */
    private ImageView logoView;
    /**
     * Shown instead of logoView when the org config gives no logo URI.
     */
    private AdaptionSizeTextView nameText;
    private boolean fixedSize = false;
    private boolean padded = true;
    /**
     * Padding in dp, not px; converted in styleLogoView() and added twice to the logo box in
     * loadLogo().
     */
    private int paddingHorizontal = 0;
    private int paddingVertical = 0;

    public MXCompoundedLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void styleLogoView(ImageView view) {
        // Crops the image inside the padding, so the padded band shows the background drawable
        // around the logo.
        view.setCropToPadding(true);
        Context context = view.getContext();
        int horizontalPadding = UiUtils.dpToPx(context, this.paddingHorizontal);
        int verticalPadding = UiUtils.dpToPx(context, this.paddingVertical);
        view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        view.setBackgroundResource(R.drawable.bg_compounded_logo);
        view.setAdjustViewBounds(true);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.mxlayout_custom_common_compounded_logo, this);
        this.logoView = (ImageView) findViewById(R.id.iv_common_compounded_logo);
        this.nameText = (AdaptionSizeTextView) findViewById(R.id.tv_common_compounded_name);
        // On API 29+ this stops system force-dark from recoloring the logo; dark mode is handled
        // explicitly in bindLogo().
        if (Build.VERSION.SDK_INT >= 29) {
            this.logoView.setForceDarkAllowed(false);
        }
    }

    private void loadLogo(Uri uri) {
        Glide.with(this).asBitmap().load(uri)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false in both callbacks lets Glide carry on and deliver the
                        // result to the target below.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // The padding fields must be set before the size sums below, which read
                        // them.
                        if (padded) {
                            paddingHorizontal = 16;
                            paddingVertical = 10;
                            styleLogoView(logoView);
                        } else {
                            paddingHorizontal = 0;
                            paddingVertical = 0;
                        }
                        // Fixed mode keeps the 263x64 dp caps set in configure() and skips the
                        // sizing below.
                        if (fixedSize) {
                            logoView.setImageBitmap(resource);
                            return;
                        }
                        int width1 = resource.getWidth();
                        int height1 = resource.getHeight();
                        // A 453x174 bitmap gets its own bounds
                        int realWidth = width1 == 453 && height1 == 174
                                ? UiUtils.dpToPx(getContext(), 151 + paddingHorizontal * 2)
                                : UiUtils.dpToPx(getContext(), 229 + paddingHorizontal * 2);
                        // Padded, non-special bitmap: 229+32 = 261 dp wide and 28+20 = 48 dp high.
                        // Padded 453x174 bitmap: 183 by 78 dp. Unpadded: padding adds 0.
                        int realHeight = width1 == 453 && height1 == 174
                                ? UiUtils.dpToPx(getContext(), 58 + paddingVertical * 2)
                                : UiUtils.dpToPx(getContext(), 28 + paddingVertical * 2);
                        LayoutParams params = (LayoutParams) logoView.getLayoutParams();
                        params.height = realHeight;
                        logoView.setLayoutParams(params);
                        // Only the width is capped, and adjustViewBounds can shrink it to keep the
                        // aspect ratio. The height is set exactly.
                        logoView.setMaxWidth(realWidth);
                        logoView.setImageBitmap(resource);
                    }
                });
    }

    private void bindLogo(OrgConfig orgConfig, final int gravity) {
        String uri;
        // The test is on the LEFT bits, so START, whose value contains them, also takes the left
        // logo. CENTER and RIGHT do not.
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            uri = orgConfig.getMainColorRectangleLogoLeft();
        } else if (padded) {
            uri = orgConfig.getMainColorRectangleLogo();
        } else {
            if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkMode(getContext())) {
                uri = orgConfig.getMainWhiteRectangleLogo();
                // The filter multiplies RGB by 0 and adds 255 to each channel, so every pixel
                // becomes white while its alpha is kept.
                logoView.setColorFilter(new LightingColorFilter(0xFF000000, 0xFFFFFFFF));
            } else {
                uri = orgConfig.getMainColorRectangleLogo();
            }

        }

        // With an empty URI no Glide request is made and the org name is shown instead.
        if (!TextUtils.isEmpty(uri)) {
            logoView.setVisibility(VISIBLE);
            nameText.setVisibility(GONE);
            // The stored value is a relative path; it is prefixed with the string from the biz
            // server config before parsing.
            uri = ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret() + uri;
            loadLogo(Uri.parse(uri));
        } else {
            logoView.setVisibility(GONE);
            nameText.setVisibility(VISIBLE);
            nameText.setText(orgConfig.getName());
        }
    }

    private void setLogoGravity(int gravity) {
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            LayoutParams params = (LayoutParams) logoView.getLayoutParams();
            // Bias 0 pins the logo to the start of its constraints. Other gravities keep the bias
            // from the layout XML.
            params.horizontalBias = 0;
            logoView.setLayoutParams(params);
        }
    }

    public void configure(int gravity, boolean fixed, boolean padded, String orgId) {
        this.fixedSize = fixed;
        this.padded = padded;
        // An empty or null orgId falls back to the current account id.
        String orgId2 = TextUtils.isEmpty(orgId) ? MepClientInternal.getCurrentAccountId() : orgId;
        if (fixed) {
            logoView.setMaxWidth(UiUtils.dpToPx(getContext(), 263.0f));
            logoView.setMaxHeight(UiUtils.dpToPx(getContext(), 64.0f));
            logoView.setAdjustViewBounds(true);
        }
        setTextGravity(gravity);
        setLogoGravity(gravity);
        // Clears any white filter left by an earlier dark-mode bind, because bindLogo() sets a
        // filter in only one branch.
        logoView.setColorFilter(null);
        SessionManager.getInstance().getMessageCache().fetchOrgConfig(orgId2, new ResultListener<OrgConfig>() {
            @Override
            public void onSuccess(OrgConfig orgConfig) {
                bindLogo(orgConfig, gravity);
            }

            @Override
            public void onError(int errorCode, String message) {
                // On fetch failure, binds the config from the message cache's getGroup() with the
                // same gravity.
                bindLogo(SessionManager.getInstance().getMessageCache().getGroup(), gravity);
            }
        });
    }

    private void setTextGravity(int gravity) {
        nameText.setGravity(gravity);
    }
}
