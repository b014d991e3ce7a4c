package com.belrazo.binder.ui.app;

import f3.c_2;

import java.io.InputStream;

import k2.i_2;

import app.kit.LocalStreamFetcher;

import app.meet.api2.ThumbnailRequester;

import q2.n_2;
import q2.o_2;
import q2.r_2;

/**
 * Handles every ThumbnailRequester and reads its data through LocalStreamFetcher. The width,
 * height and options are not used.
 */
public class ModelStreamLoader implements n_2<ThumbnailRequester, InputStream> {
    @Override
    public boolean a(ThumbnailRequester model) {
        // Returning true claims every model, so no other loader is tried for this type.
        return true;
    }

    @Override
    public n_2.a_2<InputStream> b(ThumbnailRequester model, int width, int height, i_2 options) {
        return new n_2.a_2<>(c_2.c(), new LocalStreamFetcher(model));
    }

    private ModelStreamLoader() {
    }

    public static class ModelStreamLoaderFactory implements o_2<ThumbnailRequester, InputStream> {

        @Override
        public n_2<ThumbnailRequester, InputStream> b(r_2 multiFactory) {
            return new ModelStreamLoader();
        }
    }
}
