/*
 * Sorts transactions into overdue, completed and in-progress buckets, filters a collection in
 * place, finds the step the host can act on next, and opens a transaction detail screen.
 * groupTransactions and partitionTransactions classify in the same order: overdue first, then
 * inactive or any status other than 10 as completed, and everything else as in progress.
 * groupTransactions also builds an ActionItemGroups with per-bucket lists and counters.
 * partitionTransactions only appends to collections the caller supplies.
 */
package app.util5;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTransactionVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.actions.ActionItemGroups;
import app.transaction.filter.FilterChain;
import app.transaction.filter.TransactionFilter;
import app.transactions.BinderTransactionFragment;
import app.model.BinderTransaction;
import app.model.Transaction;
import app.model.UserProfile;
import org.parceler.Parcels;

public class BinderTransactionUtils {

    /**
     * Each transaction lands in exactly one of overdue, completed or inProgress, chosen by the
     * first test that matches. Archived, non-overdue transactions are also added to archived, so
     * they appear in two lists. Example: an active, non-overdue transaction with status 10 goes to
     * inProgress; the same with status 20 goes to completed; an overdue one goes to overdue
     * whatever its status.
     */
    public static ActionItemGroups groupTransactions(Collection<Transaction> transactions) {
        ActionItemGroups groups = new ActionItemGroups();

        List<Transaction> inProgress = new ArrayList<>();
        List<Transaction> completed = new ArrayList<>();
        List<Transaction> overdue = new ArrayList<>();
        List<Transaction> archived = new ArrayList<>();

        Iterator<Transaction> iterator = transactions.iterator();
        while (iterator.hasNext()) {
            Transaction transaction = iterator.next();
            if (transaction.isOverdue()) {
                overdue.add(transaction);
            } else if (!transaction.isActive() || transaction.getStatus() != 10) {
                completed.add(transaction);
                if (transaction.isArchived() && !transaction.isOverdue()) { // archived && not-overdue.
                    groups.overdueCount++;
                }
                groups.inProgressCount += transaction.getPendingCount();
            } else {
                inProgress.add(transaction);
                if (transaction.isArchived() && !transaction.isOverdue()) {
                    groups.completedCount++;
                }
                groups.pendingCount += transaction.getPendingCount();
            }
            // If an item is archived && not-overdue, add into archived list.
            if (transaction.isArchived() && !transaction.isOverdue()) {
                archived.add(transaction);
            }
        }
        // pending is a new list holding every input transaction in iteration order, not just one
        // bucket, so later changes to the input collection do not alter it.
        groups.pending = new ArrayList<>(transactions);
        groups.inProgress = inProgress;
        groups.completed = completed;
        groups.overdue = overdue;
        groups.archived = archived;

        return groups;
    }

    /**
     * Uses the same tests and order as groupTransactions, but appends to the caller's collections
     * without clearing them. Entries from earlier calls remain unless the caller empties the
     * collections first.
     */
    public static void partitionTransactions(Collection<Transaction> transactions,
                                             Collection<Transaction> inProgress,
                                             Collection<Transaction> completed,
                                             Collection<Transaction> overdue) {
        Iterator<Transaction> iterator = transactions.iterator();
        while (iterator.hasNext()) {
            Transaction transaction = iterator.next();
            if (transaction.isOverdue()) {
                overdue.add(transaction);
            } else if (!transaction.isActive() || transaction.getStatus() != 10) {
                completed.add(transaction);
            } else {
                inProgress.add(transaction);
            }
        }
    }

    /**
     * Removes from the passed collection itself every transaction for which the chain's matches
     * returns false, so the collection must support Iterator.remove; an unmodifiable one throws
     * UnsupportedOperationException. A null or empty filter list leaves it untouched.
     */
    public static void filterTransactions(Collection<Transaction> transactions, List<TransactionFilter> filters) {
        if (filters != null && filters.size() > 0) {
            FilterChain filterChain = new FilterChain(filters);
            Iterator<Transaction> iterator = transactions.iterator();
            while (iterator.hasNext()) {
                if (!filterChain.matches(iterator.next())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * <ul>
     * <li>If the action's state is not 10, return null</li>
     * <li>Completed steps, and steps with action logs when the action type is 100, are skipped</li>
     * <li>If a remaining step has a higher order than the first remaining step, return null</li>
     * <li>Otherwise return the first remaining step whose assignee is the host</li>
     * </ul>
     *
     * @param action the transaction to inspect
     * @return first actionable step, or null
     */
    public static final BinderTransaction.Step findActionableStep(Transaction action) {
        if (action.getStatus() != 10) {
            return null;
        }
        Iterator<BinderTransaction.Step> iterator = action.fetchSteps().iterator();
        // tempOrderNum holds the order number of the first step that survives the skip test, and
        // stays null until such a step is found.
        Integer tempOrderNum = null;
        while (iterator.hasNext()) {
            BinderTransaction.Step step = iterator.next();
            if ((action.getType() == 100
                    && step.hasActionLogs()) || (step.isComplete())) {
                // skip completed steps, and steps that already have action logs when the action type is 100
                continue;
            }
            int orderNum = step.getOrderNumber();
            // Remaining steps with an order equal to or below the first remaining order are
            // examined; the first higher order ends the search. Example: remaining orders 1, 1, 2
            // with the host assigned only to the order-2 step returns null, while the host on the
            // second order-1 step returns that step. Steps are seen in fetchSteps() order.
            if (tempOrderNum == null) {
                tempOrderNum = orderNum;
            } else if (orderNum > tempOrderNum) {
                return null;
            }

            // A step with a null assignee is passed over in the same way as one assigned to a
            // non-host.
            UserProfile iUserProfile = step.getAssignee();
            if (iUserProfile != null && iUserProfile.isHost()) {
                return step;
            }
        }
        return null;
    }

    public static void openTransactionDetail(Context context, Transaction transaction) {
        // Open transaction detail
        BinderTransactionVO actionVO = new BinderTransactionVO();
        actionVO.copyFrom(transaction);
        Bundle args = new Bundle();
        // Parcels.wrap lets the view object travel in the Bundle. Whatever reads these arguments
        // must use the key "BinderTransactionVO" and Parcels.unwrap.
        args.putParcelable("BinderTransactionVO", Parcels.wrap(actionVO));

        // The fragment class name, its TAG and the arguments go to the stack activity class that
        // Navigator returns; the context must be able to start activities.
        UiUtils.startStackActivityWithName(context, Navigator.getActivityClass(8),
                BinderTransactionFragment.class.getName(), args, BinderTransactionFragment.TAG);
    }
}
