/*
 * Shows one sign field as a row with an indicator, an icon and a name, styled by its enabled
 * state. bind stores the background and indicator colors before calling setEnabled, which reads
 * them to build a rounded filled background and tint the indicator. The disabled branch uses a
 * fixed background, hides the indicator and switches the icon and name to the disabled color.
 */
package esign;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.kit.ApplicationDelegate;

import app.res.ColorResources;
import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;

public class SignFieldView extends FrameLayout {
    private View rootView;

    private LayoutInflater inflater;

    private ImageView signIcon;

    private ImageView iconView;

    private TextView nameView;

    /**
     * Zero until bind runs, so calling setEnabled(true) before bind paints a fully transparent
     * shape.
     */
    private int signColor;

    private int signIconColor;

    public SignFieldView(Context context) {
        super(context);

        initViews(context);
    }

    private void initViews(Context context) {
        inflater = LayoutInflater.from(context);
        // With this as root, the layout is attached to this FrameLayout and inflate returns this
        // view, so rootView is the view itself.
        rootView = inflater.inflate(LayoutRes.layout_sign_field, this);

        signIcon = (ImageView) rootView.findViewById(IdRes.sign_field_indicator);
        iconView = (ImageView) rootView.findViewById(IdRes.sign_field_icon);
        nameView = (TextView) rootView.findViewById(IdRes.sign_field_name);
    }

    public void bind(String name, int iconId, int bgColor, int iconColor, boolean enabled) {
        if (nameView != null) {
            nameView.setText(name);
        }

        if (iconView != null) {
            iconView.setImageResource(iconId);
        }

        signColor = bgColor;
        signIconColor = iconColor;

        // Runs last so that the colors just stored are the ones applied.
        setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            if (rootView != null) {
                // A new drawable is built each time, filled and stroked 1 pixel in the same color,
                // with corners rounded by outline_size.
                GradientDrawable roundShape = new GradientDrawable();
                roundShape.setColor(signColor);
                roundShape.setCornerRadius(ApplicationDelegate.getDimensionPixelSize(DimenIds.outline_size));
                roundShape.setStroke(1, signColor);
                rootView.setBackgroundDrawable(roundShape);
            }

            if (signIcon != null) {
                signIcon.setVisibility(View.VISIBLE);
                signIcon.setColorFilter(signIconColor);
            }

            if (iconView != null) {
                iconView.setColorFilter(ApplicationDelegate.getColor(ColorResources.enabled_content_color));
            }

            if (nameView != null) {
                nameView.setTextColor(ApplicationDelegate.getColor(ColorResources.enabled_content_color));
            }
        } else {
            if (rootView != null) {
                rootView.setBackgroundResource(DrawableResources.sign_field_disabled_bg);
            }

            if (signIcon != null) {
                // INVISIBLE keeps the indicator's space, so the name and icon do not shift.
                signIcon.setVisibility(View.INVISIBLE);
            }

            if (iconView != null) {
                iconView.setColorFilter(ApplicationDelegate.getColor(ColorResources.disabled_content_color));
            }

            if (nameView != null) {
                nameView.setTextColor(ApplicationDelegate.getColor(ColorResources.disabled_content_color));
            }
        }
    }

    public int getSignColor() {
        return signColor;
    }

    public String getSignFieldName() {
        // Returns the text set by bind.
        return nameView.getText().toString();
    }
}
