/*
 * Fills the horizontal buttons layout's container with one plain TextView per button title, the
 * same in detail and feed modes.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.ids.LayoutIds;
import app.cards.view.ViewIds;
import com.belrazo.cards.entity.ButtonEntity;
import com.belrazo.cards.entity.ComponentEntity;

import java.util.List;

/**
 * Row of quick replies: one text per button of the entity. It gets no listener, so the replies only
 * show.
 */
public class QuickRepliesView extends BaseComponent {
    public QuickRepliesView(Context context, ComponentEntity entity, String displayMode, boolean enabled) {
        super(context, entity, displayMode, enabled);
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
    public void bindViews() {
        // The buttons view must be a LinearLayout, or the cast throws ClassCastException.
        LinearLayout container = (LinearLayout) findViewById(ViewIds.buttons);
        List<ButtonEntity> buttons = entity.getButtons();
        // A null button list leaves the container as inflated.
        if (buttons == null) {
            return;
        }
        for (ButtonEntity button : buttons) {
            // Each reply is added with the container's default layout parameters and carries no
            // tag.
            TextView reply = new TextView(getContext());
            reply.setText(button.getTitle());
            container.addView(reply);
        }
    }
}
