/*
 * Ties the filter screen's view to a Boolean model given to bindModel.
 */
package app.transaction.filter;

import app.ui.base.Presenter;

public interface TransactionFilterPresenter extends Presenter<TransactionFilterView, Boolean> {

}
