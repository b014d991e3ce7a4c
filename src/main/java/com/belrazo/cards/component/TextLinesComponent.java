/*
 * Binds the entity's title, subtitle and label into three text views of one layout shared by
 * detail and feed modes.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.TextView;

import app.resources.ids.LayoutIds;
import app.cards.view.ViewIds;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Text card of lines: title, subtitle and label.
 */
public class TextLinesComponent extends BaseComponent {
    public TextLinesComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled) {
        super(context, entity, displayMode, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return LayoutIds.textLines;
    }

    @Override
    public int getFeedLayoutId() {
        return LayoutIds.textLines;
    }

    @Override
    public void bindViews() {
        // All three ids must exist as TextViews in the layout; a missing one gives null and its
        // setText below throws NullPointerException.
        TextView titleView = (TextView) findViewById(ViewIds.title);
        TextView subtitleView = (TextView) findViewById(ViewIds.subtitle);
        TextView labelView = (TextView) findViewById(ViewIds.label);
        // A null entity leaves all three lines as inflated; otherwise all three are set together.
        if(entity != null) {
            titleView.setText(entity.getTitle());
            subtitleView.setText(entity.getSubtitle());
            labelView.setText(entity.getLabel());
        }
    }
}
