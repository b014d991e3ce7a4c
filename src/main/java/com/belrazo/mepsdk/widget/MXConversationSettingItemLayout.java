/*
 * Inflates a conversation-setting row and fills its icon, title and optional subtitle from XML
 * attributes. The work happens once, in the constructor. The subtitle view is shown only when its
 * attribute is present. Measuring first measures every child, then defers to the superclass.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmelor.pestdaily.R;

public class MXConversationSettingItemLayout extends MXCommonItemLayout {
    public MXConversationSettingItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.mxlayout_custom_common_conversation_setting_item, this);
        ImageView iconIv = (ImageView) findViewById(R.id.iv_icon);
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        TextView descriptionTv = (TextView) findViewById(R.id.tv_description);
        // defStyleAttr is always 0 from the constructor, so only attributes in the XML tag apply.
        // The icon and title views keep their layout defaults when an attribute is missing.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MXConversationSettingItemLayout, defStyleAttr, 0);
        if (typedArray.hasValue(R.styleable.MXConversationSettingItemLayout_settingIcon)) {
            Drawable iconDrawable = typedArray.getDrawable(R.styleable.MXConversationSettingItemLayout_settingIcon);
            iconIv.setImageDrawable(iconDrawable);
        }
        if (typedArray.hasValue(R.styleable.MXConversationSettingItemLayout_settingTitle)) {
            // The attribute is read as a resource id, so it is expected to reference a string
            // resource, not a literal.
            int titleTextId = typedArray.getResourceId(R.styleable.MXConversationSettingItemLayout_settingTitle, 0);
            titleTv.setText(titleTextId);
        }
        if (typedArray.hasValue(R.styleable.MXConversationSettingItemLayout_settingSubtitle)) {
            // The subtitle's visibility is set in both branches, so it follows the attribute
            // whatever the layout default is.
            descriptionTv.setVisibility(VISIBLE);
            int descriptionTextId = typedArray.getResourceId(R.styleable.MXConversationSettingItemLayout_settingSubtitle, 0);
            descriptionTv.setText(descriptionTextId);
        } else {
            descriptionTv.setVisibility(GONE);
        }
        // Returns the TypedArray to the shared pool; it must not be read after this.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures every child against the parent's specs before the superclass runs its own
        // measure pass.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
