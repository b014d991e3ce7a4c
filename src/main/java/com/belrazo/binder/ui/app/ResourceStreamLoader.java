package com.belrazo.binder.ui.app;

import f3.c_2;

import java.io.InputStream;

import k2.i_2;

import app.kit.LocalFileFetcher;

import q2.n_2;
import q2.o_2;
import q2.r_2;

import app.model.Page;

/**
 * Handles every Page and reads its data through LocalFileFetcher. The requested size and options
 * are ignored.
 */
public class ResourceStreamLoader implements n_2<Page, InputStream> {

    @Override
    public boolean a(Page model) {
        return true;
    }

    @Override
    public n_2.a_2<InputStream> b(Page model, int width, int height, i_2 options) {
        return new n_2.a_2<>(c_2.c(), new LocalFileFetcher(model));
    }

    /**
     * Only the nested factory creates instances.
     */
    private ResourceStreamLoader() {
    }

    public static class ResourceStreamLoaderFactory implements o_2<Page, InputStream> {
        @Override
        public n_2<Page, InputStream> b(r_2 multiFactory) {
            return new ResourceStreamLoader();
        }
    }
}
