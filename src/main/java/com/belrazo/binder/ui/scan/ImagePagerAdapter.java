/*
 * Shows a list of image file paths as ViewPager pages, each page a full-size ImageView whose
 * bitmap is decoded from its file when the pager instantiates it; the view itself is the page key.
 */
package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

class ImagePagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * setPages replaces this list without notifying the pager, so a caller must call
     * notifyDataSetChanged afterwards for the new paths to appear.
     */
    private List<String> pages = new ArrayList<>();
    private int lastCount = 0;

    ImagePagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(this.context);
        // -1 is MATCH_PARENT, so each image fills the pager in both directions.
        container.addView(imageView, -1, -1);
        imageView.setImageBitmap(BitmapFactory.decodeFile(pages.get(position)));
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position,
                            @NonNull Object object) {
        container.removeView((ImageView) object);
    }

    String getPath(int position) {
        return this.pages.get(position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Returning POSITION_NONE makes the pager drop and rebuild every page on each
        // notifyDataSetChanged, so a shortened or reordered list leaves no stale image behind.
        return POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        this.lastCount = getCount();
        super.notifyDataSetChanged();
    }

    void setPages(List<String> pages) {
        if (pages == null) {
            this.pages = new ArrayList<>();
        } else {
            this.pages = pages;
        }
    }


}
