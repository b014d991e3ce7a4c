/*
 * Card component for a variation: it fills five text views from the entity and then colors the
 * amount. The amount color starts from a theme attribute and is replaced by a color resource when
 * the entity's amount_color is green or red.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.TextView;

import app.cards.view.AttrIds;
import app.cards.view.ColorIds;
import app.resources.ids.LayoutIds;
import app.cards.view.ViewIds;
import com.belrazo.cards.Util.CardsDef.Color;
import com.belrazo.cards.entity.ComponentEntity;
import theme.ThemeUtils;

/**
 * Shows symbol, amount, variation percentage, subtitle and label, with the amount colored by the
 * entity's amount color.
 */
public class VariationComponent extends BaseComponent {
    public VariationComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled) {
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

        if (entity != null) {
            symbolView.setText(entity.getSymbol());
            amountView.setText(entity.getAmount());
            // The variation object may be missing from the JSON, and then the percentage view
            // keeps the text its layout gave it.
            if (entity.getVariation() != null) {
                percentageView.setText(entity.getVariation().getPercentage());
            }
            subtitleView.setText(entity.getSubtitle());
            labelView.setText(entity.getLabel());

            // Default color, resolved for the amount view from the theme attribute
            // AttrIds.attrCardPadding. The == checks below compare enum constants, so a null
            // amount_color, or any color other than green or red, keeps this default.
            int themeColor = ThemeUtils.getViewThemeColor(amountView, AttrIds.attrCardPadding);
            if(entity.getAmount_color() == Color.green) {
                themeColor = getResources().getColor(ColorIds.colorCardBackground);
            }else if(entity.getAmount_color() == Color.red) {
                themeColor = getResources().getColor(ColorIds.colorCardText);
            }
            amountView.setTextColor(themeColor);
        }
    }
}
