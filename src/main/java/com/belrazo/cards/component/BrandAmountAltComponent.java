/*
 * Fills a brand-amount card with title, currency and amount, with no subtitle, and colors the
 * amount text. BaseComponent picks the feed or detail layout returned here and calls bindViews
 * after inflating it, so both layouts need the title, currency and amount ids.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.TextView;

import app.cards.view.AttrIds;
import app.cards.view.CardViewFactory;
import app.resources.ids.LayoutIds;
import app.cards.view.ViewIds;
import com.belrazo.cards.Util.CardsDef.Color;
import com.belrazo.cards.entity.ComponentEntity;
import theme.ThemeUtils;

public class BrandAmountAltComponent extends BaseComponent {
    public BrandAmountAltComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled) {
        super(context, entity, displayMode, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return LayoutIds.brandAmountAltDetail;
    }

    @Override
    public int getFeedLayoutId() {
        return LayoutIds.brandAmountAltFeed;
    }

    @Override
    public void bindViews() {
        TextView titleView = (TextView) findViewById(ViewIds.title);
        TextView currencyView = (TextView) findViewById(ViewIds.currency);
        TextView amountView = (TextView) findViewById(ViewIds.amount);

        if (entity != null) {
            titleView.setText(entity.getTitle());
            currencyView.setText(entity.getCurrency());
            amountView.setText(entity.getAmount());

            // Any color other than brand keeps this theme value, which is 0 if unresolved. For
            // brand, a non-zero value from CardViewFactory.getDividerSpacing() is used directly,
            // and a return of 0 falls through to the attrCardElevation theme color instead.
            int themeColor = ThemeUtils.getThemeColor(getContext(), AttrIds.attrCardPadding, 0);
            if(entity.getAmount_color() == Color.brand) {
                if(CardViewFactory.getDividerSpacing() != 0) {
                    themeColor = CardViewFactory.getDividerSpacing();
                }else {
                    themeColor = ThemeUtils.getThemeColor(getContext(), AttrIds.attrCardElevation, 0);
                }
            }
            amountView.setTextColor(themeColor);
        }
    }
}
