/*
 * Button-row component for up to three buttons side by side. The parent builds the buttons, and
 * this class only picks the horizontal buttons layout for both feed and detail modes and returns 3
 * as the cap from getMaxButtons.
 */
package com.belrazo.cards.component;

import android.content.Context;

import app.cards.view.CardViewFactory.CardActionListener;
import app.resources.ids.LayoutIds;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Row of the entity's first three buttons.
 */
public class TriButtonComponent extends ButtonRowComponent {
    public TriButtonComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled, CardActionListener listener) {
        super(context, entity, displayMode, enabled, listener);
    }

    @Override
    public int getDetailLayoutId() {
        return LayoutIds.buttonsHorizontal;
    }

    @Override
    public int getFeedLayoutId() {
        return LayoutIds.buttonsHorizontal;
    }

    @Override
    int getMaxButtons() {
        return 3;
    }
}
