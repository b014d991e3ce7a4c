/*
 * Presenter contract for the transaction pager: reload the list into the view and record the
 * selected transaction.
 */
package app.transactions;

import app.model.BinderTransaction;
import app.model.Transaction;
import app.ui.base.Presenter;

/**
 * Interface to implement the MVP pattern.
 */
public interface BinderTransactionPresenter extends Presenter<BinderTransactionView, BinderTransaction> {

    void reload();

    void setSelectedTransaction(Transaction transaction);
}
