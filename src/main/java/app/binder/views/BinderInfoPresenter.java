/*
 * Presenter contract for a binder info screen, exposing its name, description and visibility.
 */
package app.binder.views;

import app.ui.base.Presenter;

interface BinderInfoPresenter extends Presenter<BinderInfoView, Void> {

    String getName();

    String getDescription();

    boolean isVisible();
}
