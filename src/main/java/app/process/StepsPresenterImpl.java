/*
 * Computes what the steps screen shows for one order group of a transaction. attachView stores the
 * view and then calls loadItems, which selects the group's steps, summary and required count and
 * sends the header. It then calls updateView, which picks one display state from the step statuses
 * and sends the items, and finally registers a listener with the session's transaction sync. That
 * listener reacts only to removals, closing the screen when a removed transaction has this order's
 * display id. detachView and destroy both unregister the listener and drop the view.
 */
package app.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.kit.ApplicationDelegate;
import app.model.BinderTransaction;
import app.model.Transaction;
import app.res.PluralRes;
import app.sync.ItemChangeListener;
import app.sync.SessionManager;
import app.sync.TransactionBoardSync;

class StepsPresenterImpl implements StepsPresenter {
    private final TransactionBoardSync registry;
    private final BinderTransaction order;
    private final int orderNumber;
    private final int currentOrderNumber;
    /**
     * Added and updated callbacks do nothing, so the screen does not refresh when transactions
     * change; only a removal acts.
     */
    private final ItemChangeListener<Transaction> listener = new ItemChangeListener<Transaction>() {
        @Override
        public void onItemsAdded(Collection<Transaction> items) {

        }

        @Override
        public void onItemsUpdated(Collection<Transaction> items) {

        }

        @Override
        public void onItemsRemoved(Collection<Transaction> items) {
            // Events that arrive after detach are ignored because view is null by then.
            if (view == null) {
                return;
            }
            for (Transaction item :
                    items) {
                if (order.getDisplayId().equals(item.getDisplayId())) {
                    view.close();
                }
            }
        }
    };

    /**
     * Steps whose order number equals orderNumber, in fetchSteps order; built by loadItems and
     * read by updateView.
     */
    private List<BinderTransaction.Step> filteredItems;

    private BinderTransaction.StepGroupSummary matchingInfo;
    /**
     * Required approvals, limited to the step count, with non-positive values replaced by it; set
     * only when loadItems runs with a view attached.
     */
    private int pageCount;
    private StepsView view;

    StepsPresenterImpl(BinderTransaction order, int orderNumber, int currentOrderNumber) {
        this.order = order;
        this.orderNumber = orderNumber;
        this.currentOrderNumber = currentOrderNumber;
        registry = SessionManager.getInstance().getUserManager();
    }

    private void loadItems() {
        List<BinderTransaction.StepGroupSummary> infoList = order.getStepGroupSummaries();
        // The first summary with this order number wins; matchingInfo stays null if none matches.
        for (BinderTransaction.StepGroupSummary item : infoList) {
            if (item.getOrderNumber() == orderNumber) {
                matchingInfo = item;
                break;
            }
        }

        int recordOrderNumber = 0;
        List<BinderTransaction.Step> items = order.fetchSteps();
        filteredItems = new ArrayList<>(items.size());
        int resultOrderNumber = 1;

        // Counts the distinct earlier order groups to get this group's display number
        for (BinderTransaction.Step item : items) {

            int itemOrderNumber = item.getOrderNumber();
            if (itemOrderNumber < orderNumber) {
                // The resultOrderNumber != 1 test lets the first earlier step count even when its
                // order number is 0, which equals recordOrderNumber's starting value. Example:
                // earlier steps numbered 1, 1, 3 give an increment, a skip and an increment, so
                // the group displays as 3.
                if (resultOrderNumber != 1 && itemOrderNumber == recordOrderNumber) {
                    continue;
                }
                resultOrderNumber++;
                recordOrderNumber = itemOrderNumber;

            } else if (itemOrderNumber > orderNumber) {
                // Relies on fetchSteps ordering steps by order number: the loop stops at the first
                // larger number and merges only adjacent repeats.
                break;
            } else {
                filteredItems.add(item);
            }
        }

        // Header values are computed only for an attached view, so pageCount is left unset if this
        // runs without one.
        if (view == null) {
            return;
        }

        int recordCount = filteredItems.size();
        String orderName;
        if (matchingInfo == null) {
            orderName = ApplicationDelegate.getQuantityString2(PluralRes.memberCount, recordCount, recordCount);
            pageCount = recordCount;
        } else {
            orderName = matchingInfo.getGroupName();
            pageCount = matchingInfo.getRequiredAssignees();
            // Example: with 3 steps a required count of 0 or 5 becomes 3, while 2 stays 2.
            if (pageCount <= 0 || pageCount > recordCount) {
                pageCount = recordCount;
            }
        }

        view.showSummary(resultOrderNumber, orderName, pageCount, filteredItems.size());
    }

    private void updateView() {
        int approvedCount = 0;
        int waitingCount = 0;
        int skippedCount = 0;
        boolean marked = false;
        for (BinderTransaction.Step record : filteredItems) {
            switch (record.getStatus()) {
                case 20:
                    ++approvedCount;
                    break;

                case 30:
                    ++waitingCount;
                    break;

                case 40:
                    ++skippedCount;
                    break;
            }

            if (!marked && record.getAssignee().isHost()) {
                marked = true;
            }
        }

        if (view == null) {
            return;
        }

        // Steps with any other status, such as 0, 10 or 50, count as open.
        int openCount = filteredItems.size() - approvedCount - waitingCount - skippedCount;
        // The first matching branch wins. Example: pageCount 2 with statuses 20, 30, 40 leaves 0
        // open and 1 approved below 2, so showReady; statuses 20, 20, 30 fail this test, then meet
        // the page count and show the full secondary bar.
        if (approvedCount + openCount < pageCount && openCount == 0) {
            view.showReady(marked);
        } else if (approvedCount >= pageCount) {
            view.showNextProgress(pageCount, marked);
        } else if (order.getStatus() == 30) {
            view.showNextProgress(pageCount, marked);
        } else if (order.isPastDraft()) {
            view.showWaiting(marked);
        } else if (orderNumber > currentOrderNumber) {
            view.showCompleted(pageCount, marked);
        } else {
            view.showProgress(approvedCount, pageCount);
        }

        view.showItems(filteredItems);
    }

    @Override
    public void attachView(StepsView view) {
        // The view is set first because loadItems and updateView skip all view calls without it.
        this.view = view;

        loadItems();
        updateView();

        registry.addListener(listener);
    }

    /**
     * The model is Void, so there is nothing to bind.
     */
    @Override
    public void bindModel(Void model) {
    }

    @Override
    public void detachView() {
        // Same teardown as destroy: afterwards the listener no longer fires and view calls are
        // skipped.
        registry.removeListener(listener);

        view = null;
    }

    @Override
    public void destroy() {
        registry.removeListener(listener);

        view = null;
    }
}
