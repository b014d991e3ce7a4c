/*
 * Button-row component capped at one button and laid out with the vertical buttons layout in both
 * feed and detail modes. The parent class builds the button, and this class then gives its
 * background a tint taken from the card theme.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.Button;

import app.cards.view.AttrIds;
import app.cards.view.CardViewFactory.CardActionListener;
import app.resources.ids.LayoutIds;
import com.belrazo.cards.entity.ButtonEntity;
import com.belrazo.cards.entity.ComponentEntity;
import theme.ThemeUtils;

/**
 * Single button, the entity's first, with its background tinted in the card theme color.
 */
public class TintedButtonComponent extends ButtonRowComponent {
    public TintedButtonComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled, CardActionListener listener) {
        super(context, entity, displayMode, enabled, listener);
    }

    @Override
    public int getDetailLayoutId() {
        return LayoutIds.buttonsVertical;
    }

    @Override
    public int getFeedLayoutId() {
        return LayoutIds.buttonsVertical;
    }

    @Override
    int getMaxButtons() {
        return 1;
    }

    @Override
    Button createButton(ButtonEntity button) {
        Button view = super.createButton(button);
        view.setBackgroundTintList(ColorStateList.valueOf(
                ThemeUtils.getThemeColor(getContext(), AttrIds.attrCardElevation, 0)));
        return view;
    }
}
