/*
 * Binds the entity title into one text view, with one layout id for detail and another for feed.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.TextView;

import app.resources.ids.LayoutIds;
import app.cards.view.ViewIds;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Plain text card: the entity's title as its text.
 */
public class TextComponent extends BaseComponent {
    public TextComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled) {
        super(context, entity, displayMode, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return LayoutIds.titleDetail;
    }

    @Override
    public int getFeedLayoutId() {
        return LayoutIds.titleFeed;
    }

    @Override
    public void bindViews() {
        // The title view must be a TextView, or the cast throws ClassCastException.
        TextView titleView = (TextView) findViewById(ViewIds.title);
        // With a null entity the title keeps whatever text the layout gives it.
        if(entity != null) {
            titleView.setText(entity.getTitle());
        }
    }
}
