package com.belrazo.cards.component;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import app.cards.view.AttrIds;
import app.cards.view.ColorIds;
import app.resources.ids.LayoutIds;
import app.cards.view.ViewIds;
import com.belrazo.cards.Util.CardsDef.Color;
import com.belrazo.cards.entity.ComponentEntity;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import theme.ThemeUtils;

/**
 * Like the colored amount card, but the label is shown as an unread count badge instead of plain
 * text.
 */
public class UnreadBadgeComponent extends BaseComponent {
    public UnreadBadgeComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled) {
        super(context, entity, displayMode, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        // Feed and detail modes share the same layout.
        return LayoutIds.unreadBadge;
    }

    @Override
    public int getFeedLayoutId() {
        return LayoutIds.unreadBadge;
    }

    @Override
    public void bindViews() {
        TextView titleView = findViewById(ViewIds.title);
        TextView subtitleView = findViewById(ViewIds.subtitle);
        TextView currencyView = findViewById(ViewIds.currency);
        TextView amountView = findViewById(ViewIds.amount);
        ExUnreadBadgeTextView labelView = findViewById(ViewIds.label);

        if (entity != null) {
            titleView.setText(entity.getTitle());
            subtitleView.setText(entity.getSubtitle());
            currencyView.setText(entity.getCurrency());
            amountView.setText(entity.getAmount());

            // An empty or null label leaves the badge untouched; a non-numeric label makes
            // parseInt throw NumberFormatException.
            if(!TextUtils.isEmpty(entity.getLabel())) {
                labelView.setUnreadCount(Integer.parseInt(entity.getLabel()));
            }

            // Default color from the theme; green and red override it, every other amount color
            // keeps it.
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
