/*
 * Fills an amount card with title, subtitle, currency and amount text, then tints the amount
 * according to the entity's amount color. BaseComponent inflates either the feed or the detail
 * layout returned here and then calls bindViews, so both layouts must contain every view id looked
 * up below.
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

public class AmountComponent extends BaseComponent {
    public AmountComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled) {
        super(context, entity, displayMode, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return LayoutIds.amountDetail;
    }

    @Override
    public int getFeedLayoutId() {
        return LayoutIds.amountFeed;
    }

    @Override
    public void bindViews() {
        // If an id is missing from the inflated layout, the lookup returns null and the first
        // setText call throws a NullPointerException.
        TextView titleView = (TextView) findViewById(ViewIds.title);
        TextView subtitleView = (TextView) findViewById(ViewIds.subtitle);
        TextView currencyView = (TextView) findViewById(ViewIds.currency);
        TextView amountView = (TextView) findViewById(ViewIds.amount);

        if (entity != null) {
            titleView.setText(entity.getTitle());
            subtitleView.setText(entity.getSubtitle());
            currencyView.setText(entity.getCurrency());
            amountView.setText(entity.getAmount());

            // The default color comes from the theme attribute attrCardPadding, with 0 as the
            // fallback. Green replaces it with colorCardBackground and red with colorCardText; any
            // other amount color keeps the default.
            int themeColor = ThemeUtils.getThemeColor(getContext(), AttrIds.attrCardPadding, 0);
            if(entity.getAmount_color() == Color.green) {
                themeColor = getResources().getColor(ColorIds.colorCardBackground);
            }else if(entity.getAmount_color() == Color.red) {
                themeColor = getResources().getColor(ColorIds.colorCardText);
            }
            amountView.setTextColor(themeColor);

        }
    }
}
