/*
 * Builds a vertical, horizontally centered empty-state view in code: a bold title above an info
 * line with a 4dp gap. init reads text, size and color attributes from XML once, using 15dp and
 * the theme's primary and secondary text colors as defaults, and setTitle and setInfo replace the
 * text later.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util3.ScreenUtils;

import app.res.Styleable;
import app.res.ColorRes;

import com.google.android.material.color.MaterialColors;

/**
 * 空数据占位视图。
 * 按垂直方向排列两个 TextView：一个用于标题，另一个用于说明文字，
 * 文字、颜色、字号可通过 XML 属性配置，在 init() 中解析并应用。
 */
public class MXNoDataView extends LinearLayout {
    private String title;
    private String info;
    /**
     * Created in init, which runs from the only constructor, so both views exist after
     * construction.
     */
    private TextView titleView;
    private TextView infoView;

    public MXNoDataView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, Styleable.MXNoDataView, defStyle, 0);
        if (a.hasValue(Styleable.MXNoDataView_titleText)) {
            // The attribute must reference a string resource, because the text is looked up
            // through its resource ID.
            title = getResources().getString(a.getResourceId(Styleable.MXNoDataView_titleText, 0));
        }
        if (a.hasValue(Styleable.MXNoDataView_infoText)) {
            info = getResources().getString(a.getResourceId(Styleable.MXNoDataView_infoText, 0));
        }
        // The sizes are read as whole pixels and later applied with COMPLEX_UNIT_PX, so the value
        // set in XML is used without being scaled again.
        float nameSize = a.getDimensionPixelSize(Styleable.MXNoDataView_titleTextSize, ScreenUtils.dpToPx(context, 15f));
        float infoSize = a.getDimensionPixelSize(Styleable.MXNoDataView_infoTextSize, ScreenUtils.dpToPx(context, 15f));
        int titleTextColor = a.getColor(Styleable.MXNoDataView_titleTextColor, MaterialColors.getColor(this, ColorRes.primaryTextColor));
        int infoTexColor = a.getColor(Styleable.MXNoDataView_infoTextColor, MaterialColors.getColor(this, ColorRes.secondaryTextColor));
        a.recycle();

        // init UIs
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        LayoutParams titleLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(titleLayoutParams);
        titleView.setTextColor(titleTextColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
        // Keeps the current typeface family and only makes it bold.
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setText(title);

        addView(titleView);

        infoView = new TextView(context);
        LayoutParams infoLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        infoLayoutParams.topMargin = ScreenUtils.dpToPx(context, 4);
        infoView.setLayoutParams(infoLayoutParams);
        infoView.setTextColor(infoTexColor);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
        infoView.setGravity(Gravity.CENTER);
        infoView.setText(info);
        addView(infoView);
    }

    /**
     * Replaces only the info text; the size and color from XML remain.
     */
    public void setInfo(String info) {
        if (infoView != null) {
            infoView.setText(info);
        }
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
