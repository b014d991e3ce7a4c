/*
 * Registers loaders with Glide so Page and ThumbnailRequester models can be loaded as
 * InputStreams. It also sets the view-tag id that Glide uses on ViewTarget, so Glide's tag does
 * not take the view's plain setTag slot.
 */
package com.belrazo.binder.ui.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

import com.bumptech.glide.request.target.ViewTarget;

import java.io.InputStream;

import app.meet.api2.ThumbnailRequester;

import app.model.Page;

import app.res.IdRes;

public class MXGlideModule implements com.bumptech.glide.module.GlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.append(Page.class, InputStream.class, new ResourceStreamLoader.ResourceStreamLoaderFactory());
        registry.append(ThumbnailRequester.class, InputStream.class, new ModelStreamLoader.ModelStreamLoaderFactory());
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Glide requires this call before any ViewTarget sets a tag, which is why it is made in
        // applyOptions during Glide setup.
        ViewTarget.setTagId(IdRes.glide_tag);
    }
}
