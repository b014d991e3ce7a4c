/*
 * Binds a presenter to a BaseViewFragment's lifecycle, detaching it in onDestroyView and
 * destroying and clearing it in onDestroy.
 */
package app.ui.base;

public class PresenterFragment<P extends Presenter> extends BaseViewFragment {

    protected P presenter;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }
}
