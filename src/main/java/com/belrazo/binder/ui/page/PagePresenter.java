/*
 * Bound to an entity, attached to a listener while viewed, then released.
 */
package com.belrazo.binder.ui.page;

import app.model.BinderEntity;

public interface PagePresenter {
    void attachView(PageListListener listener);

    void detachView();

    void bindEntity(BinderEntity entity);

    void release();
}
