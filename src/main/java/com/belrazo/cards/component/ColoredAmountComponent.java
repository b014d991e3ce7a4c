/*
 * Works like an amount card but also fills a label: it binds title, subtitle, currency, amount and
 * label text, then tints the amount. Both coloredAmount layouts must contain all five ids, since
 * BaseComponent calls bindViews right after inflating one of them.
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

public class ColoredAmountComponent extends BaseComponent {
    public ColoredAmountComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled) {
        super(context, entity, displayMode, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return LayoutIds.coloredAmountDetail;
    }

    @Override
    public int getFeedLayoutId() {
        return LayoutIds.coloredAmountFeed;
    }

    @Override
    public void bindViews() {
        TextView titleView = (TextView) findViewById(ViewIds.title);
        TextView subtitleView = (TextView) findViewById(ViewIds.subtitle);
        TextView currencyView = (TextView) findViewById(ViewIds.currency);
        TextView amountView = (TextView) findViewById(ViewIds.amount);
        TextView labelView = (TextView) findViewById(ViewIds.label);

        if (entity != null) {
            titleView.setText(entity.getTitle());
            subtitleView.setText(entity.getSubtitle());
            currencyView.setText(entity.getCurrency());
            amountView.setText(entity.getAmount());
            labelView.setText(entity.getLabel());

            // Unlike AmountComponent, which looks up the color through the context, this default
            // is resolved with getViewThemeColor on amountView. Green and red then swap in fixed
            // color resources, and every other amount color keeps the default.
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
