/*
 * Card component that shows a variation: symbol, amount, percentage, subtitle and label. It uses
 * one layout for the detail display and another for the feed display. bindViews fills the five
 * text views from the entity and then sets the amount's colour.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.TextView;

import app.cards.view.AttrIds;
import app.cards.view.CardViewFactory;
import app.resources.ids.LayoutIds;
import app.cards.view.ViewIds;
import com.belrazo.cards.entity.ComponentEntity;
import theme.ThemeUtils;

public class ThemedVariationComponent extends BaseComponent {
    public ThemedVariationComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled) {
        super(context, entity, displayMode, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return LayoutIds.variationDetail;
    }

    @Override
    public int getFeedLayoutId() {
        return LayoutIds.variationFeed;
    }

    @Override
    public void bindViews() {
        TextView symbolView = findViewById(ViewIds.symbol);
        TextView amountView = findViewById(ViewIds.amount);
        TextView percentageView = findViewById(ViewIds.percentage);
        TextView subtitleView = findViewById(ViewIds.subtitle);
        TextView labelView = findViewById(ViewIds.label);

        // With a null entity the text views keep their layout text, but the amount colour below is
        // still applied.
        if (entity != null) {
            symbolView.setText(entity.getSymbol());
            amountView.setText(entity.getAmount());
            percentageView.setText(entity.getVariation().getPercentage());
            subtitleView.setText(entity.getSubtitle());
            labelView.setText(entity.getLabel());
        }

        // A nonzero value from CardViewFactory.getDividerSpacing() is used as the colour.
        // Otherwise the theme attribute is resolved, with 0 as its default.
        int themeColor = CardViewFactory.getDividerSpacing() != 0 ? CardViewFactory.getDividerSpacing() : ThemeUtils.getThemeColor(getContext(), AttrIds.attrCardElevation, 0);
        amountView.setTextColor(themeColor);
    }
}
