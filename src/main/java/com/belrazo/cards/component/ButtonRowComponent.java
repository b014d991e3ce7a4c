package com.belrazo.cards.component;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import app.cards.view.CardViewFactory.CardActionListener;
import app.cards.view.ViewIds;
import com.belrazo.cards.entity.ButtonEntity;
import com.belrazo.cards.entity.ComponentEntity;

import java.util.List;

/**
 * Base for the button components: adds one button per ButtonEntity of the entity (up to
 * getMaxButtons) to the layout's buttons container, each tagged with its ButtonEntity so clicks reach
 * the listener through ButtonClickComponent.
 */
public abstract class ButtonRowComponent extends ButtonClickComponent {
    public ButtonRowComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled, CardActionListener listener) {
        super(context, entity, displayMode, enabled, listener);
    }

    // Called from bindViews during super construction, so it must not read subclass fields.
    abstract int getMaxButtons();

    Button createButton(ButtonEntity button) {
        Button view = new Button(getContext());
        view.setText(button.getTitle());
        return view;
    }

    @Override
    public void bindViews() {
        LinearLayout container = (LinearLayout) findViewById(ViewIds.buttons);
        List<ButtonEntity> buttons = entity.getButtons();
        if (buttons == null) {
            return;
        }
        boolean horizontal = container.getOrientation() == LinearLayout.HORIZONTAL;
        int count = Math.min(buttons.size(), getMaxButtons());
        for (int i = 0; i < count; i++) {
            ButtonEntity button = buttons.get(i);
            Button view = createButton(button);
            view.setTag(button);
            view.setOnClickListener(this);
            LinearLayout.LayoutParams params = horizontal
                    ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            container.addView(view, params);
        }
    }
}
