/*
 * Ties a presenter to this dialog fragment's lifecycle: the view is detached when the view is
 * destroyed, and the presenter is destroyed and dropped in onDestroy.
 */
package app.ui.base;

public class PresenterDialogFragment<P extends Presenter> extends BaseDialogFragment {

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
