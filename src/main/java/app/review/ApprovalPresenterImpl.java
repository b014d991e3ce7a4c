/*
 * Keeps the approval screen in step with the session's transaction list: bindModel fetches the
 * session, attachView registers for item changes and draws the first grouping, and each add,
 * remove or update event reruns groupItems with the last filters. Approving sends actionable steps
 * to the shared processor, then clears unread badges on the affected boards.
 */
package app.review;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.model.BinderTransaction;
import app.model.Transaction;

import app.meet3.MyProfileInteractorImpl;

import app.process.TransactionProcessor;

import app.transaction.filter.TransactionFilter;

import app.sync.SessionManager;
import app.sync.TransactionBoardSync;
import app.sync.ItemChangeListener;

import app.util5.BinderTransactionUtils;

import androidx.collection.ArrayMap;

public class ApprovalPresenterImpl implements ApprovalPresenter, ItemChangeListener<Transaction> {
    private ApprovalView view;
    private TransactionBoardSync session;
    private static final String TAG = "f";
    private List<TransactionFilter> items;

    /**
     * Collects ids of boards whose transaction was accessed before creation or has unread items
     * (for example, one of three transactions has an unread count of 2) and sends one badge-clear
     * request without a callback; an empty list sends nothing.
     */
    private void submitIds(Collection<Transaction> boards) {
        List<String> ids = new ArrayList<>();
        for (Transaction transaction : boards) {
            if (transaction.isAccessedBeforeCreated() || transaction.getBoardUnreadCount() > 0) {
                ids.add(transaction.getBoard().getId());
            }
        }
        if (!ids.isEmpty()) {
            MyProfileInteractorImpl.batchClearUserboardUnreadBadge(ids, null);
        }
    }

    @Override
    public void approveAll() {
        // Only clears unread badges for every transaction in the session; no steps go to the
        // processor here.
        if (session != null) {
            Collection<Transaction> boards = session.retrieve();
            submitIds(boards);
        }
    }

    @Override
    public void approveSelected(List<Transaction> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // Transactions with no actionable step are left out of the batch, yet they still take part
        // in the badge clearing below.
        ArrayMap<Transaction, BinderTransaction.Step> map = new ArrayMap<>();
        for (Transaction transaction : items) {
            BinderTransaction.Step step = BinderTransactionUtils.findActionableStep(transaction);
            if (step != null) {
                map.put(transaction, step);
            }
        }
        Log.d(TAG, "approve map = " + map);
        TransactionProcessor.getInstance().processBatch(map);
        submitIds(items);
    }

    @Override
    public void groupItems(List<TransactionFilter> items) {
        this.items = items;
        // Requires bindModel to have run; filtering and partitioning work on a fresh copy of the
        // session's list.
        List<Transaction> collection = session.retrieve();
        ArrayList<Transaction> boards = new ArrayList<>(collection);
        List<Transaction> approvable = new ArrayList<>();
        List<Transaction> unapprovable = new ArrayList<>();
        List<Transaction> invalidBoards = new ArrayList<>();
        if (items != null && !items.isEmpty()) {
            BinderTransactionUtils.filterTransactions(boards, items);
        }
        BinderTransactionUtils.partitionTransactions(boards, approvable, unapprovable, invalidBoards);
        // The empty state appears only when filters are set and nothing matches; with no filters,
        // empty lists still go to the two show methods.
        if (items != null && !items.isEmpty() && approvable.isEmpty() && unapprovable.isEmpty()) {
            if (view != null) {
                view.showEmptyState();
            }
        } else {
            if (view != null) {
                view.showApprovable(approvable);
                view.showUnapprovable(unapprovable);
            }
        }
    }

    @Override
    public void destroy() {
        if (session != null) {
            session.removeListener(this);
        }
    }

    @Override
    public void attachView(ApprovalView view) {
        this.view = view;
        // Needs bindModel first, since it uses the session directly; grouping with null also
        // resets the stored filters.
        session.addListener(this);

        groupItems(null);
    }

    @Override
    public void detachView() {
        // The session listener stays registered until destroy, so later changes still regroup but
        // skip the view.
        this.view = null;
    }

    @Override
    public void bindModel(Void model) {
        this.session = SessionManager.getInstance().getUserManager();
    }

    @Override
    public void onItemsAdded(Collection<Transaction> items) {
        groupItems(this.items);
    }

    @Override
    public void onItemsRemoved(Collection<Transaction> items) {
        groupItems(this.items);
    }

    @Override
    public void onItemsUpdated(Collection<Transaction> items) {
        groupItems(this.items);
    }
}
