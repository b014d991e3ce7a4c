/*
 * A Glide ModelLoader that turns a Page into an InputStream through LocalFileFetcher. It is
 * registered by MXGlideModule through its nested factory, and the private constructor keeps
 * creation inside that factory. The cache key is the Page itself, so it relies on the Page's
 * equals and hashCode.
 */
package com.belrazo.binder.ui.app;

import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

import com.bumptech.glide.load.Options;

import app.kit.LocalFileFetcher;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import app.model.Page;

public class ResourceStreamLoader implements ModelLoader<Page, InputStream> {

    @Override
    public boolean handles(Page model) {
        // Claims every Page, so each Page load request goes through LocalFileFetcher.
        return true;
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(Page model, int width, int height, Options options) {
        return new ModelLoader.LoadData<>(new ObjectKey(model), new LocalFileFetcher(model));
    }

    private ResourceStreamLoader() {
    }

    public static class ResourceStreamLoaderFactory implements ModelLoaderFactory<Page, InputStream> {
        @Override
        public ModelLoader<Page, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new ResourceStreamLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
