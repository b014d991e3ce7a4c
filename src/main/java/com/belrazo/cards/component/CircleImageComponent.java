/*
 * Shows a title and a network image cropped with ImageRequestOptions.roundOptions(), in the
 * circleImage feed or detail layout that BaseComponent picks and inflates.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ids.LayoutIds;
import app.cards.view.ViewIds;
import com.bumptech.glide.Glide;
import com.belrazo.cards.entity.ComponentEntity;
import imagerequest.ImageRequestOptions;

public class CircleImageComponent extends BaseComponent {
    public CircleImageComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled) {
        super(context, entity, displayMode, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return LayoutIds.circleImageDetail;
    }

    @Override
    public int getFeedLayoutId() {
        return LayoutIds.circleImageFeed;
    }

    @Override
    public void bindViews() {
        ImageView imageView = (ImageView) findViewById(ViewIds.image);
        TextView titleView = (TextView) findViewById(ViewIds.title);
        if (entity != null) {
            titleView.setText(entity.getTitle());

            String imageUrl = entity.getImg_url();
            // The round options apply whatever image shape the entity carries. Glide.with(this)
            // ties the load to this view, and the URL from getImg_url is passed to Glide as is.
            Glide.with(this).load(imageUrl)
                    .apply(ImageRequestOptions.roundOptions())
                    .into(imageView);
        }
    }
}
