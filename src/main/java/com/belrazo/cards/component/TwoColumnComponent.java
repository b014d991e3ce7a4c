/*
 * Card component that fills four text views with the entity's title, subtitle, amount and label,
 * using one shared layout for both feed and detail modes.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.TextView;

import app.resources.ids.LayoutIds;
import app.cards.view.ViewIds;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Two columns: title and subtitle on the left, amount and label on the right.
 */
public class TwoColumnComponent extends BaseComponent {
    public TwoColumnComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled) {
        super(context, entity, displayMode, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return LayoutIds.twoColumn;
    }

    @Override
    public int getFeedLayoutId() {
        return LayoutIds.twoColumn;
    }

    @Override
    public void bindViews() {
        TextView titleView = (TextView) findViewById(ViewIds.title);
        TextView subtitleView = (TextView) findViewById(ViewIds.subtitle);
        TextView amountView = (TextView) findViewById(ViewIds.amount);
        TextView labelView = (TextView) findViewById(ViewIds.label);
        if(entity != null) {
            titleView.setText(entity.getTitle());
            subtitleView.setText(entity.getSubtitle());
            amountView.setText(entity.getAmount());
            labelView.setText(entity.getLabel());
        }
    }
}
