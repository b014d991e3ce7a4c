/*
 * Screen for approving transactions. The presenter fills an approvable list, shown through
 * SelectableTransactionAdapter, and an unapprovable list, shown through CardListAdapter, along
 * with a horizontal row of selected filters. Toggling selectionMode runs updateSelectionUi, which
 * restyles the toolbar, labels, menu items and both adapters and shows the bottom panel;
 * updateTotals recomputes that panel's per-currency totals after each selection change. The action
 * button sends the selected transactions to the presenter for approval, while add, share, delete
 * and the panel height go out through SelectionActionListener. Adapters and the presenter are made
 * in onCreate and views are found in onViewCreated; the menu items exist only after
 * onCreateOptionsMenu, which updateSelectionUi depends on.
 */
package com.belrazo.mepsdk.transaction;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui.base.PresenterFragment;

import app.review.ApprovalPresenter;
import app.review.ApprovalView;
import app.review.ApprovalPresenterImpl;
import app.review.SummaryAdapter;
import app.review.CardListAdapter;

import app.model.Transaction;

import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import res.ColorResources;
import resourceids.DimenIds;

import app.transaction.filter.TransactionFilter;

public class TransactionListFragment extends PresenterFragment<ApprovalPresenter> implements ApprovalView,
        View.OnClickListener, SelectableTransactionAdapter.SelectionListener, TransactionAdapter.Listener {
    public static final String TAG = TransactionListFragment.class.getSimpleName();

    private Toolbar toolbar;
    private TextView primaryLabel;
    private TextView secondaryLabel;
    private TextView selectedCountView;
    private EmptyRecyclerView transactionsList;
    private RecyclerView selectedList;
    private TextView pendingCountView;
    private EmptyRecyclerView pendingList;
    private RecyclerView summaryList;
    private Button actionButton;
    private View bottomPanel;
    private View listContainer;
    private View pendingListContainer;
    private View placeholderView;
    private View emptyTransactionsView;
    private View pendingEmptyView;

    private SelectableTransactionAdapter transactionAdapter;
    private TransactionAdapter selectedAdapter;
    private CardListAdapter pendingAdapter;
    private SummaryAdapter summaryAdapter;

    private MenuItem deleteItem;
    private MenuItem shareItem;
    private MenuItem selectModeItem;
    private MenuItem selectAllItem;

    private boolean selectionMode = false;

    /**
     * Set by updateTotals. When true, some selectable transaction is still unselected and the
     * select all item selects everything; when false, the item clears the selection.
     */
    private boolean selectAllEnabled = true;
    /**
     * Cap on visible summary rows. With more currencies than this, the summary list gets a fixed
     * height of this many rows and scrolls.
     */
    private int maxSummaryRows = 5;

    /**
     * Navigation icon captured when the menu is built, so it can be put back when selection mode
     * ends.
     */
    private Drawable defaultNavIcon;

    private SelectionActionListener listener = null;

    /**
     * Returns early until the menu exists. LightingColorFilter multiplies the icon's RGB by black
     * and then adds the given colour, so each pixel takes that colour and keeps its alpha. The
     * colour is the disabled one when there is no content and the secondary text colour otherwise.
     */
    private void updateSelectItemState(boolean hasContent) {

        if (selectModeItem == null)
            return;

        selectModeItem.setIcon(null);

        if (!hasContent) {
            selectModeItem.setEnabled(false);
            Drawable icon = ResourcesCompat.getDrawable(getResources(), DrawableResources.ic_select_mode, null);
            icon.setColorFilter(new LightingColorFilter(Color.BLACK, getResources().getColor(ColorResources.icon_disabled)));
            selectModeItem.setIcon(icon);
        } else {
            selectModeItem.setEnabled(true);
            Drawable icon = ResourcesCompat.getDrawable(getResources(), DrawableResources.ic_select_mode, null);
            icon.setColorFilter(new LightingColorFilter(Color.BLACK, getResources().getColor(ColorResources.text_secondary)));
            selectModeItem.setIcon(icon);
        }
    }

    /**
     * Sends the current filter chips to the presenter so it can regroup the results.
     */
    private void notifySelectedItems() {
        List<TransactionFilter> items = selectedAdapter.getItems();
        if (presenter != null) {
            presenter.groupItems(items);
        }
    }

    /**
     * Reports 0 when the panel or any ancestor is hidden, because getHeight still returns the last
     * laid-out size in that case.
     */
    private void notifyBottomPanelHeight() {
        int bottomHeight = bottomPanel.getHeight();
        if (!bottomPanel.isShown()) {
            bottomHeight = 0;
        }
        if (listener != null) {
            listener.onHeightChanged(bottomHeight);
        }
    }

    /**
     * Sets menu item visibility without null checks, so it needs the items from
     * onCreateOptionsMenu. In selection mode the count badge is hidden, the labels are greyed, the
     * title and navigation icon change, and select all is the only item shown. Leaving the mode
     * restores the saved navigation icon. The height reported here may be stale before layout, and
     * observeBottomPanelLayout reports it again once the panel has been laid out.
     */
    private void updateSelectionUi() {
        if (selectionMode) {
            selectedCountView.setVisibility(View.GONE);
            primaryLabel.setTextColor(getResources().getColor(ColorResources.text_inactive));
            secondaryLabel.setTextColor(getResources().getColor(ColorResources.text_inactive));
        } else {
            selectedCountView.setVisibility(View.VISIBLE);
            primaryLabel.setTextColor(getResources().getColor(ColorResources.text_primary));
            secondaryLabel.setTextColor(getResources().getColor(ColorResources.text_secondary));
        }
        if (selectionMode) {
            toolbar.setTitle(getString(StringRes.select_items));
            toolbar.setNavigationIcon(DrawableResources.ic_exit_selection);
            selectAllItem.setVisible(true);
            deleteItem.setVisible(false);
            shareItem.setVisible(false);
            selectModeItem.setVisible(false);
        } else {
            toolbar.setTitle(getString(StringRes.transactions));
            toolbar.setNavigationIcon(defaultNavIcon);
            selectAllItem.setVisible(false);
            deleteItem.setVisible(true);
            shareItem.setVisible(true);
            selectModeItem.setVisible(true);
        }
        transactionAdapter.setSelectionMode(selectionMode);
        transactionAdapter.notifyDataSetChanged();

        bottomPanel.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        notifyBottomPanelHeight();

        pendingAdapter.setReadOnly(selectionMode);
        pendingAdapter.notifyDataSetChanged();

        updateTotals();
    }

    /**
     * Shows how many approvable transactions are loaded, using a separate background when there
     * are none.
     */
    private void updateTransactionCount() {
        int numberOfCount = transactionAdapter.getItemCount();
        if (selectedCountView != null) {
            selectedCountView.setBackgroundResource(numberOfCount == 0 ? DrawableResources.bg_count_empty : DrawableResources.bg_count);
        }
        if (selectedCountView != null) {
            selectedCountView.setText(String.valueOf(numberOfCount));
        }
    }

    private void updatePendingCount() {
        int numberOfCount = pendingAdapter.getItemCount();
        if (pendingCountView != null) {
            pendingCountView.setText(String.valueOf(numberOfCount));
        }
    }

    /**
     * Hides both lists and disables the select mode item, since there is nothing to select.
     */
    @Override
    public void showEmptyState() {
        listContainer.setVisibility(View.GONE);
        pendingListContainer.setVisibility(View.GONE);
        placeholderView.setVisibility(View.VISIBLE);

        updateSelectItemState(false);
    }

    /**
     * Runs when a filter chip is tapped. The chip is removed, the row is hidden once it is empty,
     * and the presenter is asked to regroup.
     */
    @Override
    public void onItemSelected(TransactionFilter selectedItem) {
        if (selectedAdapter != null) {
            selectedAdapter.removeItem(selectedItem);
            selectedAdapter.notifyDataSetChanged();
            selectedList.setVisibility(selectedAdapter.getItems().isEmpty() ? View.GONE : View.VISIBLE);
            notifySelectedItems();
        }
    }

    /**
     * setItems sorts the given list in place, newest first. The select mode item is enabled only
     * when at least one approvable transaction is loaded.
     */
    @Override
    public void showApprovable(@NonNull List<Transaction> list) {
        placeholderView.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);
        transactionAdapter.setItems(list);
        updateTransactionCount();

        updateSelectItemState(transactionAdapter.getItemCount() > 0);
    }

    /**
     * Sums the selected transactions per currency from their currency and amount filters, keeping
     * first-seen order through LinkedHashMap. Amounts USD 10, EUR 5 and USD 2.5 give USD 12.5 and
     * then EUR 5. Transactions missing either key are skipped. Amounts are parsed with
     * Double.valueOf, so a non-numeric amount throws NumberFormatException. With nothing selected,
     * the map holds a single zero entry and the action button is disabled.
     */
    @Override
    public void updateTotals() {
        List<Transaction> selectedList = transactionAdapter.getSelectedItems();
        LinkedHashMap<String, Double> summary = new LinkedHashMap<>();

        if (selectedList.isEmpty()) {
            summary.put("", Double.valueOf(0));
            actionButton.setEnabled(false);
        } else {
            for (Transaction transaction : selectedList) {
                Map<String, String> attr = transaction.getFilters();
                if (attr == null || !attr.containsKey("currency") || !attr.containsKey("amount"))
                    continue;

                String currency = attr.get("currency");
                String amount = attr.get("amount");

                if (summary.containsKey(currency)) {
                    Double sum = Double.valueOf(summary.get(currency).doubleValue() + Double.valueOf(amount).doubleValue());
                    summary.put(currency, sum);
                } else {
                    summary.put(currency, Double.valueOf(amount));
                }
            }
            actionButton.setEnabled(true);
        }

        LinearLayout.LayoutParams params;
        // Past maxSummaryRows entries the list height is fixed and the list scrolls: 7 currencies,
        // 5 rows and a 40 px row height give 200 px.
        if (summary.size() > maxSummaryRows) {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(DimenIds.summary_row_height) * maxSummaryRows);
        } else {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        summaryList.setLayoutParams(params);
        summaryAdapter.setSummaryData(summary);

        // countSelectable excludes pending-action transactions just as getSelectedItems does, so
        // equal counts mean every selectable transaction is chosen. The item then shows the
        // all-selected icon, and its next tap clears the selection. When nothing is selectable,
        // both counts are 0, which also counts as all selected.
        if (selectedList.size() == transactionAdapter.countSelectable()) {
            selectAllItem.setIcon(DrawableResources.ic_all_selected);
            selectAllEnabled = false;
        } else {
            selectAllItem.setIcon(DrawableResources.ic_select_all);
            selectAllEnabled = true;
        }

        // The title shows the selected count only in selection mode; outside it, the title stays
        // as updateSelectionUi set it.
        if (selectionMode) {
            if (selectedList.size() == 0) {
                if (toolbar != null)
                    toolbar.setTitle(getString(StringRes.select_items));
            } else {
                if (toolbar != null)
                    toolbar.setTitle(getString(StringRes.selected_count, selectedList.size()));
            }
        }
    }

    /**
     * Shows the given filters in the horizontal row, hidden when the list is empty, and has the
     * presenter regroup by them.
     */
    public void setSelectedItems(List<TransactionFilter> items) {
        selectedAdapter.setItems(items);
        selectedList.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        notifySelectedItems();
    }

    /**
     * Fills the pending list and its count. The select mode item is left as it is, since it
     * depends only on the approvable list.
     */
    @Override
    public void showUnapprovable(@NonNull List<Transaction> list) {
        placeholderView.setVisibility(View.GONE);
        pendingListContainer.setVisibility(View.VISIBLE);
        pendingAdapter.setCards(list);
        updatePendingCount();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The selection is copied before clearSelection empties it. The presenter therefore gets
        // the chosen transactions even though the screen has already left selection mode.
        if (id == IdRes.btn_action) {
            selectionMode = false;
            List<Transaction> transactions = new ArrayList<>();
            if (transactionAdapter != null) {
                transactions.addAll(transactionAdapter.getSelectedItems());
                transactionAdapter.clearSelection();
            }
            updateSelectionUi();
            if (presenter != null) {
                presenter.approveSelected(transactions);
            }
        } else if (id == IdRes.add_area || id == IdRes.add_button) {
            // Add requests are ignored while selecting.
            if (selectionMode)
                return;

            if (listener != null) {
                listener.onAddRequested();
            }
        }
    }

    /**
     * The adapters exist before the view, so onViewCreated can attach them. The presenter is bound
     * here but only receives the view in onViewCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transactionAdapter = new SelectableTransactionAdapter(getActivity(), this);
        pendingAdapter = new CardListAdapter(getActivity());
        selectedAdapter = new TransactionAdapter(getActivity(), this);
        summaryAdapter = new SummaryAdapter(getActivity());

        presenter = new ApprovalPresenterImpl();

        presenter.bindModel(null);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears the menu so repeated calls do not duplicate items. Items are looked up again on
        // every call, so the fields always refer to the current menu.
        menu.clear();
        menuInflater.inflate(MenuRes.menu_transaction_list, menu);
        deleteItem = menu.findItem(IdRes.menu_delete);
        shareItem = menu.findItem(IdRes.menu_share);
        selectModeItem = menu.findItem(IdRes.menu_select);
        selectModeItem.setVisible(true);
        selectAllItem = menu.findItem(IdRes.menu_select_all);
        selectAllItem.setVisible(false);

        // Saved so updateSelectionUi can restore it after showing the exit icon. This reads
        // toolbar, which onViewCreated must already have set.
        defaultNavIcon = toolbar.getNavigationIcon();

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The select item is hidden during selection mode, so this toggle normally turns the mode
        // on.
        if (id == IdRes.menu_select) {
            selectionMode = !selectionMode;
            updateSelectionUi();
        } else if (id == IdRes.menu_share) {
            if (listener != null) {
                List<TransactionFilter> items = selectedAdapter.getItems();
                listener.onShareRequested(items);
            }
        } else if (id == IdRes.menu_delete) {
            if (listener != null) {
                listener.onDeleteRequested();
            }
        } else if (id == IdRes.menu_select_all) {
            if (transactionAdapter != null) {
                if (selectAllEnabled) {
                    transactionAdapter.selectAll();
                } else {
                    transactionAdapter.clearSelection();
                }
                transactionAdapter.notifyDataSetChanged();
            }
            updateTotals();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Views are looked up first and the presenter is attached last, so every field its view
     * callbacks use is already set. The options menu is requested only when the activity provides
     * an action bar.
     */
    @Override
    public void onViewCreated(@NonNull View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);

        toolbar = contentView.findViewById(IdRes.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        this.selectedList = contentView.findViewById(IdRes.selected_list);
        // Selected filters are laid out as one horizontal scrolling row.
        this.selectedList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        this.selectedList.setAdapter(selectedAdapter);

        this.selectedCountView = contentView.findViewById(IdRes.selected_count);

        this.transactionsList = contentView.findViewById(IdRes.transactions_list);
        this.emptyTransactionsView = contentView.findViewById(IdRes.transactions_empty);
        this.transactionsList.setEmptyView(emptyTransactionsView);
        this.transactionsList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        this.transactionsList.setAdapter(transactionAdapter);

        this.primaryLabel = contentView.findViewById(IdRes.primary_label);
        this.secondaryLabel = contentView.findViewById(IdRes.secondary_label);

        this.pendingCountView = contentView.findViewById(IdRes.pending_count);
        this.pendingList = contentView.findViewById(IdRes.pending_list);
        this.pendingEmptyView = contentView.findViewById(IdRes.pending_empty);
        this.pendingList.setEmptyView(pendingEmptyView);
        this.pendingList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        this.pendingList.setAdapter(pendingAdapter);

        this.summaryList = contentView.findViewById(IdRes.summary_list);
        this.summaryList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        this.summaryList.setAdapter(summaryAdapter);

        this.actionButton = contentView.findViewById(IdRes.btn_action);
        this.actionButton.setOnClickListener(this);

        this.bottomPanel = contentView.findViewById(IdRes.bottom_panel);

        this.listContainer = contentView.findViewById(IdRes.list_container);
        this.pendingListContainer = contentView.findViewById(IdRes.pending_container);
        this.placeholderView = contentView.findViewById(IdRes.placeholder);
        contentView.findViewById(IdRes.add_area).setOnClickListener(this);
        contentView.findViewById(IdRes.add_button).setOnClickListener(this);

        // Registered before the first layout so the panel's first real height is reported.
        observeBottomPanelLayout();

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Returns true only when it finishes the activity. In selection mode it just leaves that mode
     * and clears the selection. Otherwise it asks the presenter to approve all and then finishes
     * the activity.
     */
    public boolean handleBackPressed() {
        boolean gotoParent = false;
        if (selectionMode) {
            selectionMode = false;
            if (transactionAdapter != null) {
                transactionAdapter.clearSelection();
            }
            updateSelectionUi();
        } else {
            if (presenter != null)
                presenter.approveAll();
            getActivity().finish();
            gotoParent = true;
        }
        return gotoParent;
    }

    /**
     * Every layout pass of the bottom panel reports its height again, which covers size changes
     * after visibility toggles.
     */
    private void observeBottomPanelLayout() {
        bottomPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                notifyBottomPanelHeight();
            }
        });
    }

    public void setSelectionActionListener(SelectionActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Keeps the inflated layout in the inherited contentView field and returns it.
        contentView = layoutInflater.inflate(LayoutRes.fragment_transaction_list, viewGroup, false);
        return this.contentView;
    }

    /**
     * Callbacks for the hosting screen: add, delete and share requests, plus the bottom panel
     * height, which is 0 while the panel is hidden.
     */
    public interface SelectionActionListener {

        void onAddRequested();

        void onDeleteRequested();

        void onShareRequested(List<TransactionFilter> items);

        void onHeightChanged(int height);
    }
}
