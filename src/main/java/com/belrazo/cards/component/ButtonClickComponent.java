/*
 * Base for card components whose buttons report clicks. Each clicked view must carry its
 * ButtonEntity as its tag, and onClick forwards that button's type and payload to the
 * CardActionListener given at construction.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.view.View;

import app.cards.view.CardViewFactory.CardActionListener;
import com.belrazo.cards.Util.CardsDef.ButtonType;
import com.belrazo.cards.entity.ButtonEntity;
import com.belrazo.cards.entity.ComponentEntity;

public abstract class ButtonClickComponent extends BaseComponent implements View.OnClickListener {
    private CardActionListener listener;

    public ButtonClickComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled, CardActionListener listener) {
        super(context, entity, displayMode, enabled);
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // A view with no tag, or a null listener, makes the click do nothing.
        ButtonEntity button = (ButtonEntity) v.getTag();
        if (button != null) {
            ButtonType type = button.getType();
            if (listener != null) {
                listener.onButtonClick(type, button.getPayload());
            }
        }
    }
}
