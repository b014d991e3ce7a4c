/*
 * Base view for card components: the constructor stores the entity, display mode and enabled flag,
 * inflates one of two layouts into this RelativeLayout and lets the subclass bind data. A disabled
 * component is dimmed only after binding. Subclasses supply the two layout ids and bindViews.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cards.view.AttrIds;
import com.belrazo.cards.entity.ComponentEntity;
import com.belrazo.cards.widget.ColorTextView;
import theme.ThemeUtils;

public abstract class BaseComponent extends RelativeLayout {
    public ComponentEntity entity;
    public String mode;
    public boolean enabled;
    public BaseComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled) {
        super(context);
        this.entity = entity;
        this.mode  = displayMode;
        this.enabled = enabled;
        // Inflation and bindViews run inside this super constructor, before any subclass field
        // initializer or constructor body, so bindViews may rely only on the three fields set
        // above.
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        // With a null entity nothing is inflated and bindViews never runs, so the component stays
        // an empty layout.
        if(entity == null)
            return;
        int layoutId;
        // Only the exact string "feed" selects the feed layout; any other mode, including null,
        // selects the detail layout.
        if (TextUtils.equals(mode, "feed")) {
            layoutId = getFeedLayoutId();
        }else {
            layoutId = getDetailLayoutId();
        }

        LayoutInflater.from(context).inflate(layoutId, this, true);
        bindViews();
        if(!enabled) {
            setViewUnable(this);
        }
    }

    // Dims every child view recursively to show the component as disabled
    private void setViewUnable(View view) {
        if(view instanceof ViewGroup) {
            ViewGroup view1 = (ViewGroup) view;
            int count = view1.getChildCount();
            for(int i = 0; i < count; i++) {
                View child = view1.getChildAt(i);
                setViewUnable(child);
            }
        }else if(view instanceof ColorTextView){
            view.setAlpha(0.25f);
        }else if(view instanceof TextView) {
            TextView view1 = (TextView) view;
            view1.setTextColor(ThemeUtils.getViewThemeColor(view1, AttrIds.attrCardStyle));
        }else if(view instanceof ImageView) {
            view.setAlpha(0.25f);
        }
    }

    abstract int getDetailLayoutId();
    abstract int getFeedLayoutId();
    abstract void bindViews();
}
