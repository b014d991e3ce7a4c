/*
 * Binds title, currency and amount into the brandAmount feed or detail layout and sets the
 * amount's text color. Its binding and color rules match BrandAmountAltComponent step for step;
 * only the layout ids differ.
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

public class BrandAmountComponent extends BaseComponent {
    public BrandAmountComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled) {
        super(context, entity, displayMode, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return LayoutIds.brandAmountDetail;
    }

    @Override
    public int getFeedLayoutId() {
        return LayoutIds.brandAmountFeed;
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

            // The theme default from attrCardPadding applies unless the color is brand. Brand
            // takes CardViewFactory.getDividerSpacing() when that returns non-zero; otherwise it
            // uses attrCardElevation from the theme, again falling back to 0.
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
