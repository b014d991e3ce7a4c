package app.transactions;

import java.util.List;

import app.model.Transaction;
import app.ui.base.BaseView;

/**
 * Interface to implement the MVP pattern.
 */
public interface BinderTransactionView extends BaseView {


    /**
     * Receives the list for one tab; the view decides which item to select.
     */
    void showTransactions(List<Transaction> tabTransactions);

    /**
     * Ends the screen that hosts this view.
     */
    void close();
}
