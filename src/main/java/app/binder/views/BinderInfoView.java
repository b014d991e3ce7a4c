/*
 * View contract for the info screen: show an image, open support, confirm exit.
 */
package app.binder.views;

import android.graphics.Bitmap;

import app.ui.base.BaseView;

interface BinderInfoView extends BaseView {

    void showImage(Bitmap avatar);

    void openSupport();

    void confirmExit();
}
