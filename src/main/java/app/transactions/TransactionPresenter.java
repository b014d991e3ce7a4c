/*
 * Loads transactions from the session's user manager, splits them into three groups with
 * BinderTransactionUtils, and shows only the group picked by tabType. bindModel must run before
 * reload can do anything, since it stores the binder transaction, derives tabType from it and
 * subscribes to item changes. Removal events either close the view, when the first removed item
 * equals the selected transaction, or trigger a reload; add and update events are ignored.
 */
package app.transactions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.model.BinderTransaction;
import app.model.Transaction;
import app.sync.ItemChangeListener;
import app.sync.SessionManager;
import app.sync.TransactionBoardSync;
import app.util5.BinderTransactionUtils;

/**
 * Presenter that feeds the binder transaction pager.
 */
public class TransactionPresenter implements BinderTransactionPresenter, ItemChangeListener<Transaction> {

    /**
     * Picks the group reload shows: 1 shows newTransactions, 2 efTransactions, 3 hisTransactions;
     * it stays 1 until updateTabType runs with a bound transaction.
     */
    private int tabType = 1;
    private BinderTransaction transaction;
    private BinderTransactionView view;
    private TransactionBoardSync dataSource;
    private Transaction selectedTransaction;

    private void updateTabType() {
        if (transaction != null) {
            // The draft test comes first, so a past draft gets 3 even if it is also blocked; a
            // sequence-blocked transaction with status 10 gets 1, and everything else gets 2. A
            // null transaction keeps the previous value.
            if (transaction.isPastDraft()) {
                this.tabType = 3;
            } else if (transaction.isSequenceBlocked() && transaction.getStatus() == 10) {
                this.tabType = 1;
            } else {
                this.tabType = 2;
            }
        }
    }

    @Override
    public void reload() {
        if (view != null) {
            // hideProgress below is reached only when a list was retrieved and a view is attached.
            this.view.showProgress();
        }
        if (this.dataSource != null) {
            List<Transaction> userBinderTransactions = this.dataSource.retrieve();
            if (userBinderTransactions != null) {
                // Partitioning works on a copy, not on the list retrieve returned; the three empty
                // lists are the outputs that partitionTransactions fills.
                ArrayList<Transaction> source = new ArrayList<>(userBinderTransactions);
                ArrayList<Transaction> newTransactions = new ArrayList<Transaction>();
                ArrayList<Transaction> efTransactions = new ArrayList<Transaction>();
                ArrayList<Transaction> hisTransactions = new ArrayList<Transaction>();
                BinderTransactionUtils.partitionTransactions(source, newTransactions, efTransactions, hisTransactions);
                if (this.view != null) {
                    // The chosen group list is handed to the view, whose adapter keeps it and
                    // sorts it.
                    switch (tabType) {
                        case 1:
                            this.view.showTransactions(newTransactions);
                            break;
                        case 2:
                            this.view.showTransactions(efTransactions);
                            break;
                        case 3: this.view.showTransactions(hisTransactions);
                            break;
                    }
                    this.view.hideProgress();
                }
            }
        }
    }

    @Override
    public void bindModel(BinderTransaction transaction) {
        this.transaction = transaction;
        // The tab type is derived once here, from the transaction just bound.
        updateTabType();
        TransactionBoardSync userManager = SessionManager.getInstance().getUserManager();
        // The user manager is both the list source for reload and the change notifier; destroy
        // removes this listener again.
        this.dataSource = userManager;
        userManager.addListener(this);

    }

    @Override
    public void destroy() {
        if (this.dataSource != null) {
            this.dataSource.removeListener(this);
        }
    }

    @Override
    public void setSelectedTransaction(Transaction transaction) {
        this.selectedTransaction = transaction;
    }

    @Override
    public void detachView() {
        // After detaching, reload still fetches and partitions but shows nothing.
        this.view = null;
    }

    @Override
    public void attachView(BinderTransactionView view) {
        this.view = view;
    }

    @Override
    public void onItemsAdded(Collection<Transaction> collection) {

    }

    @Override
    public void onItemsUpdated(Collection<Transaction> collection) {

    }

    @Override
    public void onItemsRemoved(Collection<Transaction> collection) {
        if (collection != null) {
            // Only the first removed item is compared with the selected one
            Iterator<Transaction> iterator = collection.iterator();
            if (iterator.hasNext()) {
                Transaction removed = iterator.next();
                // Transaction.equals decides the match; on a match with a view attached, the
                // screen closes and no reload happens.
                if (selectedTransaction != null && selectedTransaction.equals(removed)) {
                    if (this.view != null) {
                        view.close();
                        return;
                    }
                }
            }
        }

        // Every other case reloads the list: a null collection, an unrelated removal, or a match
        // with no view attached.
        reload();
    }

}
