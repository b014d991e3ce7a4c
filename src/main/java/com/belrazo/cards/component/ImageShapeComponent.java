/*
 * Binds title and subtitle, then loads the entity's image with a shape chosen from the entity,
 * either a round crop or the default shape. BaseComponent picks the imageShape feed or detail
 * layout and calls bindViews after inflating it.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ids.LayoutIds;
import app.cards.view.ViewIds;
import com.bumptech.glide.Glide;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;
import imagerequest.ImageOptions;
import imagerequest.ImageRequestOptions;

public class ImageShapeComponent extends BaseComponent {
    public ImageShapeComponent(Context context, ComponentEntity entity, String displayMode, boolean enabled) {
        super(context, entity, displayMode, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return LayoutIds.imageShapeDetail;
    }

    @Override
    public int getFeedLayoutId() {
        return LayoutIds.imageShapeFeed;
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
            ImageOptions options;
            // Only CardsDef.ImageShape.round selects roundOptions(). Every other value gets a
            // fresh ImageRequestOptions with applyDefaultShape() called before the load.
            if(entity.getImg_shape() == CardsDef.ImageShape.round)
                options = ImageRequestOptions.roundOptions();
            else {
                options = new ImageRequestOptions();
                options.applyDefaultShape();
            }
            // Glide.with(this) binds the request to this view, so the load follows the view's
            // lifecycle.
            Glide.with(this).load(imageUrl)
                    .apply(options).into(imageView);
        }
    }
}
