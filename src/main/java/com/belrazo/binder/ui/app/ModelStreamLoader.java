/*
 * A Glide ModelLoader that turns a ThumbnailRequester into an InputStream through
 * LocalStreamFetcher. Glide gets instances only through the nested factory, because the
 * constructor is private. The model is used as the cache key, so two requesters that are equal
 * share the same cached result.
 */
package com.belrazo.binder.ui.app;

import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

import com.bumptech.glide.load.Options;

import app.kit.LocalStreamFetcher;

import app.meet.api2.ThumbnailRequester;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class ModelStreamLoader implements ModelLoader<ThumbnailRequester, InputStream> {
    @Override
    public boolean handles(ThumbnailRequester model) {
        // Accepts every ThumbnailRequester, so Glide never falls through to another loader for
        // this model type.
        return true;
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(ThumbnailRequester model, int width, int height, Options options) {
        // ObjectKey depends on the model's equals and hashCode to decide whether a cached entry
        // matches.
        return new ModelLoader.LoadData<>(new ObjectKey(model), new LocalStreamFetcher(model));
    }

    private ModelStreamLoader() {
    }

    public static class ModelStreamLoaderFactory implements ModelLoaderFactory<ThumbnailRequester, InputStream> {

        @Override
        public ModelLoader<ThumbnailRequester, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new ModelStreamLoader();
        }

        /**
         * Nothing is held by the factory, so there is nothing to release.
         */
        @Override
        public void teardown() {
        }
    }
}
