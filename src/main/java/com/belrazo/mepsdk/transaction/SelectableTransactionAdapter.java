/*
 * Shows transactions newest first in a RecyclerView, drawing each row from card components parsed
 * out of the transaction's JSON, and offers an optional check box selection mode. setItems sorts
 * and publishes the list. onBindViewHolder draws each row and wires clicks that either toggle
 * membership in selectedItems or open the transaction detail. Transactions that
 * TransactionProcessor reports as having a pending action are shown disabled while selecting, and
 * they are left out of both getSelectedItems and countSelectable, so the two numbers compare like
 * with like. The owner calls setSelectionMode and refreshes the adapter itself, and
 * SelectionListener.updateTotals tells it of each selection change.
 */
package com.belrazo.mepsdk.transaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.cards.entity.ComponentEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.model.Transaction;

import app.res.IdRes;
import app.res.LayoutRes;

import app.process.TransactionProcessor;

import app.util5.BinderTransactionUtils;

import app.util2.StringUtil;

import app.cards.view.CardViewFactory;

public class SelectableTransactionAdapter extends RecyclerView.Adapter<SelectableTransactionAdapter.TransactionViewHolder> {

    private Context context;

    class TransactionViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;
        private LinearLayout tagsContainer;
        private View badgeView;

        public TransactionViewHolder(View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(IdRes.check_box);
            tagsContainer = itemView.findViewById(IdRes.card_container);

            badgeView = itemView.findViewById(IdRes.badge);
        }

    }

    private List<Transaction> transactions;
    /**
     * Membership is tested with List.contains, so it relies on Transaction equality. Clicks add an
     * item only when it is absent, but selectAll may add items with a pending action, which
     * getSelectedItems filters back out.
     */
    private List<Transaction> selectedItems = new ArrayList<>();

    private boolean selectable = false;

    private SelectionListener selectionListener;

    public SelectableTransactionAdapter(Context context, SelectionListener listener) {
        this.context = context;
        selectionListener = listener;
    }

    public void clearSelection() {
        if (selectedItems == null)
            selectedItems = new ArrayList<>();
        selectedItems.clear();
    }

    /**
     * Counts transactions with no pending action, the ones a user can pick: 5 items of which 2
     * have a pending action give 3. The fragment compares this with getSelectedItems().size() to
     * decide whether everything is selected.
     */
    public int countSelectable() {
        if (transactions == null) return 0;

        List<Transaction> list = new ArrayList<>();
        for (Transaction transaction : transactions) {
            boolean selectable = TransactionProcessor.getInstance().hasPendingAction(transaction, BinderTransactionUtils.findActionableStep(transaction));
            if (!selectable) {
                list.add(transaction);
            }
        }
        return list.size();
    }

    /**
     * Builds a new list on each call, so a caller can keep it after clearSelection. Selected
     * transactions that now have a pending action are dropped from it.
     */
    public List<Transaction> getSelectedItems() {
        if (selectedItems == null)
            selectedItems = new ArrayList<>();

        List<Transaction> list = new ArrayList<>();
        for (Transaction transaction : selectedItems) {
            boolean selectable = TransactionProcessor.getInstance().hasPendingAction(transaction, BinderTransactionUtils.findActionableStep(transaction));
            if (!selectable) {
                list.add(transaction);
            }
        }
        return list;
    }

    /**
     * Orders by getCreatedTime descending, so times 300, 100, 200 sort to 300, 200, 100. It
     * compares with explicit tests, so no long difference is narrowed to an int.
     */
    private final Comparator<Transaction> byNewestFirst = new Comparator<Transaction>() {
        @Override
        public int compare(Transaction lhs, Transaction rhs) {
            long lTime = lhs.getCreatedTime();
            long rTime = rhs.getCreatedTime();
            return lTime > rTime ? -1 : (lTime == rTime) ? 0 : 1;
        }
    };

    @Override
    public void onBindViewHolder(@NonNull final TransactionViewHolder holder, final int position) {
        final Transaction transaction = transactions.get(position);
        final String cards = transaction.getCard();
        // A row with no card JSON gets no card view but is otherwise bound like any other row.

        JsonArray cardChilds = StringUtil.isEmpty(cards) ? new JsonArray() : new JsonParser().parse(cards).getAsJsonArray();
        Gson gson = new Gson();
        final ArrayList<ComponentEntity> componentEntities = new ArrayList<>();
        for (JsonElement cardChild : cardChilds) {
            ComponentEntity component = gson.fromJson(cardChild, ComponentEntity.class);
            componentEntities.add(component);
        }

        // If the first component has the id checked below, its label is replaced with the board
        // unread count, so 4 unread gives the label "4". The components are parsed afresh on every
        // bind, so the stored card JSON is not changed.
        if (!componentEntities.isEmpty()) {
            ComponentEntity title = componentEntities.get(0);
            if (title.getId().equals("BE4")) {
                title.setLabel(String.valueOf(transaction.getBoardUnreadCount()));
            }
        }

        // Rows are recycled, so the previous row's card view must be removed before this row's
        // view is added.
        holder.tagsContainer.removeAllViews();
        if (!StringUtil.isEmpty(cards)) {
            final View view = CardViewFactory.createFeedFromList(context, componentEntities, true, null);
            holder.tagsContainer.addView(view);
        }

        holder.checkBox.setVisibility(selectable ? View.VISIBLE : View.GONE);
        // The position is kept as the tag and read back on click, so the listener acts on the
        // position this holder was last bound to.
        holder.checkBox.setTag(position);
        if (selectable) {
            // Rows with a pending action can't be picked: the row and the box are disabled and
            // shown unchecked, even if selectAll put the transaction into selectedItems.
            boolean isActionNeeded = TransactionProcessor.getInstance().hasPendingAction(transaction, BinderTransactionUtils.findActionableStep(transaction));
            if (isActionNeeded) {
                holder.itemView.setEnabled(false);
                holder.checkBox.setEnabled(false);
                holder.checkBox.setChecked(false);
            } else {
                holder.itemView.setEnabled(true);
                holder.checkBox.setEnabled(true);
                if (selectedItems.contains(transaction)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        } else {
            holder.itemView.setEnabled(true);
        }

        // The check box flips its own checked state, so only the list and the totals are updated
        // here, with no rebind.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int) view.getTag();
                Transaction transaction = transactions.get(pos);
                if (selectedItems.contains(transaction)) {
                    selectedItems.remove(transaction);
                } else {
                    selectedItems.add(transaction);
                }

                if (selectionListener != null) {
                    selectionListener.updateTotals();
                }
            }
        });

        if (holder.badgeView != null) {
            holder.badgeView.setVisibility(transaction.hasBadge() ? View.VISIBLE : View.GONE);
        }

        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int) view.getTag();
                Transaction transaction = transactions.get(pos);
                if (selectable) {
                    if (selectedItems.contains(transaction)) {
                        selectedItems.remove(transaction);
                    } else {
                        selectedItems.add(transaction);
                    }
                    if (selectionListener != null) {
                        selectionListener.updateTotals();
                    }
                    // A row click does not change the check box directly, so the row is rebound to
                    // show the new checked state.
                    notifyItemChanged(pos);
                } else {
                    BinderTransactionUtils.openTransactionDetail(context, transaction);
                }
            }
        });
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutRes.item_transaction, parent, false);
        return new TransactionViewHolder(view);
    }

    /**
     * Selects every loaded transaction, including those with a pending action, and leaves the view
     * refresh to the caller.
     */
    public void selectAll() {
        if (selectedItems == null)
            selectedItems = new ArrayList<>();
        selectedItems.clear();
        if (transactions != null)
            selectedItems.addAll(transactions);
    }

    /**
     * The list must not be null. It is sorted in place, so the caller's own list is reordered too.
     */
    public void setItems(List<Transaction> transactions) {
        this.transactions = transactions;
        sortItems();
        notifyDataSetChanged();
    }

    private void sortItems() {
        Collections.sort(transactions, byNewestFirst);
    }

    @Override
    public int getItemCount() {
        return transactions != null ? transactions.size() : 0;
    }

    /**
     * Stores the flag only. Rows change on their next bind, so callers follow this with
     * notifyDataSetChanged.
     */
    public void setSelectionMode(boolean selection) {
        selectable = selection;
    }

    interface SelectionListener {
        void updateTotals();
    }
}
