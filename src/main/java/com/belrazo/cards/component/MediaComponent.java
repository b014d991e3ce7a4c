/*
 * Builds a card's media area from one entity: it sets a theme background, then inflates or adds a
 * child view according to the media type. Image and video load the entity URL with Glide, video
 * also forwards play-button clicks, and graph adds a chart built by ChartFactory. Subclasses
 * supply only getRatio, which onMeasure uses to hold an aspect ratio.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.cards.view.AttrIds;
import app.cards.view.CardViewFactory.CardActionListener;
import app.resources.ids.LayoutIds;
import app.cards.view.ViewIds;
import chart.ChartFactory;
import com.bumptech.glide.Glide;
import com.belrazo.cards.Util.CardsDef.MediaType;
import com.belrazo.cards.entity.ComponentEntity;
import theme.ThemeUtils;

public abstract class MediaComponent extends RelativeLayout {
    private ComponentEntity entity;
    private CardActionListener listener;
    public MediaComponent(Context context, ComponentEntity entity, CardActionListener listener) {
        super(context);
        this.entity = entity;
        this.listener = listener;
        // setupMedia calls entity.getType() at once, so the entity must not be null; the listener
        // may be null.
        setupMedia(context);
    }

    private void setupMedia(Context context) {
        // The background uses the theme attribute attrCardElevation, with 0 as the fallback, and
        // is set before any child view is added.
        int backgroundColor = ThemeUtils.getThemeColor(context, AttrIds.attrCardElevation, 0);
        setBackgroundColor(backgroundColor);

        if(entity.getType() == MediaType.img_url) {
            LayoutInflater.from(context).inflate(LayoutIds.mediaImage, this, true);
            ImageView imageView = (ImageView) findViewById(ViewIds.image);
            Glide.with(this).load(entity.getUrl()).into(imageView);

        }else if(entity.getType() == MediaType.video_url) {
            LayoutInflater.from(context).inflate(LayoutIds.mediaVideo, this, true);
            ImageView imageView = (ImageView) findViewById(ViewIds.image);
            View playButton = findViewById(ViewIds.playButton);
            // The handler reads listener and entity at click time and passes the clicked view with
            // the entity URL.
            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, entity.getUrl());
                    }
                }
            });

            Glide.with(this).load(entity.getUrl()).into(imageView);

        }else if(entity.getType() == MediaType.file){
            // File media reuses the image layout but loads nothing itself. It hands the image view
            // and file id to listener.onImageClick once, during setup; with no listener, the view
            // stays empty.
            LayoutInflater.from(context).inflate(LayoutIds.mediaImage, this, true);
            ImageView imageView = (ImageView) findViewById(ViewIds.image);
            if(listener != null) {
                listener.onImageClick(imageView, entity.getFile_id());
            }
        }else if(entity.getType() == MediaType.map){
            // Maps get no view
        }else if(entity.getType() == MediaType.graph) {
            ChartFactory factory = new ChartFactory();
            View view = factory.createChart(context, entity);
            RecyclerView.LayoutParams layoutParams =
                    new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(layoutParams);
            addView(view);
        }
    }

    // Keeps the aspect ratio from getRatio() when one dimension is exact
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A ratio of 0 or less skips the aspect logic and measures normally.
        if(getRatio() > 0) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            int calculatedWidth = widthSize - getPaddingLeft() - getPaddingRight();
            int calculatedHeight = heightSize - getPaddingBottom() - getPaddingTop();

            // For example, with ratio 1.5, an exact width of 300 and 10 px left and right padding,
            // the inner width is 280 and the height is (int)(280 / 1.5 + 0.5) = 187. If neither
            // side is exact, the ratio is not applied and both spec sizes are forced to EXACTLY
            // unchanged.
            if(widthMode == MeasureSpec.EXACTLY) {
                calculatedHeight = (int) (calculatedWidth / getRatio() + 0.5);
            }else if(heightMode == MeasureSpec.EXACTLY){
                calculatedWidth = (int) (calculatedHeight * getRatio() + 0.5);
            }
            // The sizes computed here exclude padding, so padding is added back for the full measured size.
            super.onMeasure(MeasureSpec.makeMeasureSpec(calculatedWidth + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(calculatedHeight + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
        }else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Width divided by height for the media area; any value above 0 switches on fixed-ratio
     * measuring.
     */
    public abstract double getRatio();
}
