/*
 * Binds title and subtitle text and loads the entity's image URL into the image view, in the
 * imageTitle feed or detail layout chosen by BaseComponent.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ids.LayoutIds;
import app.cards.view.ViewIds;
import com.bumptech.glide.Glide;
import com.belrazo.cards.entity.ComponentEntity;

public class ImageTitleComponent extends BaseComponent {
    public ImageTitleComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled) {
        super(context, entity, displayMode, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return LayoutIds.imageTitleDetail;
    }

    @Override
    public int getFeedLayoutId() {
        return LayoutIds.imageTitleFeed;
    }

    @Override
    public void bindViews() {
        ImageView imageView = (ImageView) findViewById(ViewIds.image);
        TextView titleView = (TextView) findViewById(ViewIds.title);
        TextView subtitleView = (TextView) findViewById(ViewIds.subtitle);

        if (entity != null) {
            titleView.setText(entity.getTitle());
            subtitleView.setText(entity.getSubtitle());

            String imageUrl = entity.getImg_url();
            // No request options are applied here, unlike in the shape and circle components, so
            // this code does not crop the image to any shape.
            Glide.with(this).load(imageUrl).into(imageView);
        }
    }
}
