/*
 * Presenter for invite rows, bound to an ItemView and a CountChangeListener model; it can claim a
 * tapped row through shouldIntercept and otherwise handles the tap.
 */
package app.invites;

import app.ui.base.Presenter;

public interface ItemPresenter extends Presenter<ItemView, CountChangeListener> {
    boolean shouldIntercept(ResultItem resultItem);

    void onItemClick(ResultItem resultItem);
}
