/*
 * Display operations a presenter can call on its view.
 */
package app.ui.base;

public interface BaseView {

    void showProgress();

    void hideProgress();

    void showToast(String msg);
}
