/*
 * Binds the entity's title and subtitle text into the titleSubtitle feed or detail layout, with no
 * coloring, images or click handling.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.TextView;

import app.resources.ids.LayoutIds;
import app.cards.view.ViewIds;
import com.belrazo.cards.entity.ComponentEntity;

public class TitleSubtitleComponent extends BaseComponent {
    public TitleSubtitleComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled) {
        super(context, entity, displayMode, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return LayoutIds.titleSubtitleDetail;
    }

    @Override
    public int getFeedLayoutId() {
        return LayoutIds.titleSubtitleFeed;
    }

    @Override
    public void bindViews() {
        // These lookups run after BaseComponent inflates the layout, and both layouts must define
        // both ids, because a missing one leaves a null view for setText.
        TextView titleView = (TextView) findViewById(ViewIds.title);
        TextView subtitleView = (TextView) findViewById(ViewIds.subtitle);
        if(entity != null) {
            titleView.setText(entity.getTitle());
            subtitleView.setText(entity.getSubtitle());
        }
    }
}
