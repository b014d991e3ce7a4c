/*
 * Gives a BaseListFragment a presenter that is detached with the view and destroyed, then set to
 * null, when the fragment is destroyed.
 */
package app.ui.base;

public class ScopedPresenterFragment<P extends Presenter> extends BaseListFragment {

    public P presenter;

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
