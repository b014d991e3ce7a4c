/*
 * Hosts the transaction list and stacks the summary, filter, search and picker fragments on top of
 * it in one container, wiring each one's callbacks to the next. A processing banner shows progress
 * from the presenter while the list or summary is on top; a failure stays for five seconds and is
 * then hidden by the handler. Back with a picker on top hands the picker's selection to the filter
 * fragment before popping. After recreation, the fragment references are found again in the
 * fragment manager and their listeners are set again.
 */
package com.belrazo.mepsdk.transaction;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.base.BaseFragmentHostActivity;
import app.transaction.filter.TransactionFilter;
import app.transaction.filter.TransactionFilterFragment;
import app.history.SearchFragment;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.review.ChooseFragment;
import app.review.ProcessPresenter;
import app.review.ProcessPresenterImpl;
import app.review.ProcessView;
import summary.SummaryFragment;

import com.belrazo.mepsdk.widget.ProgressLineView;
import com.belrazo.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransactionListActivity extends BaseFragmentHostActivity implements ProcessView, View.OnClickListener {
    public final static String TAG = TransactionListActivity.class.getName();
    private View processView;
    private ImageView processIcon;
    private TextView processLabel;
    private TextView processText;
    private ProgressLineView progressLine;
    /**
     * Any message hides the banner; message 0 is queued five seconds after a failure and removed
     * on retry and in onDestroy.
     */
    Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            processView.setVisibility(View.GONE);
        }
    };
    private ProcessPresenter presenter;
    private TransactionFilterFragment filterFragment;
    private TransactionListFragment listFragment;
    private SummaryFragment summaryFragment;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, TransactionListActivity.class);
        // An Application context has no task of its own, so NEW_TASK is needed to start the
        // activity from it.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Only wires a summary that exists. History opens search, and filter opens the filter fragment
     * with the current filters, whose results go back to the summary.
     */
    private void attachSummaryListener() {
        if (summaryFragment == null) {
            return;
        }
        summaryFragment.setListener(new SummaryFragment.Listener() {

            @Override
            public void onHistoryRequested() {
                SearchFragment searchFragment = new SearchFragment();
                getSupportFragmentManager().beginTransaction().add(IdRes.fragment_container, searchFragment, SearchFragment.TAG58).addToBackStack(ChooseFragment.TAG50).commit();
                Bundle args = new Bundle();
                args.putBoolean("arg_closed", true);
                searchFragment.setArguments(args);
            }

            @Override
            public void onFilterRequested( List<TransactionFilter> filters) {
                filterFragment = new TransactionFilterFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(IdRes.fragment_container, filterFragment, TransactionFilterFragment.TAG).addToBackStack(TransactionFilterFragment.TAG).commit();
                Bundle args = new Bundle();
                args.putBoolean("arg_closed", true);
                // The cast fails at run time if the list passed in is not Serializable.
                args.putSerializable("arg_transaction_filter", (Serializable) filters);
                filterFragment.setArguments(args);

                filterFragment.setNavigator(new TransactionFilterFragment.Navigator() {
                    @Override
                    public void openPicker(Bundle args) {
                        ChooseFragment chooseFragment = new ChooseFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.add(IdRes.fragment_container, chooseFragment, ChooseFragment.TAG50).addToBackStack(ChooseFragment.TAG50).commit();
                        chooseFragment.setArguments(args);
                    }

                    @Override
                    public void onFiltersApplied(ArrayList<TransactionFilter> filters) {
                        if (summaryFragment != null) {
                            summaryFragment.applyFilter(filters);
                        }
                    }
                });
            }
        });
    }

    /**
     * Unlike the summary path, filters applied here become the list fragment's selected items.
     */
    private void attachFilterListener() {
        if (filterFragment == null) {
            return;
        }

        filterFragment.setNavigator(new TransactionFilterFragment.Navigator() {
            @Override
            public void openPicker(Bundle args) {
                ChooseFragment chooseFragment = new ChooseFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(IdRes.fragment_container, chooseFragment, ChooseFragment.TAG50).addToBackStack(ChooseFragment.TAG50).commit();
                chooseFragment.setArguments(args);
            }

            @Override
            public void onFiltersApplied(ArrayList<TransactionFilter> filters) {
                if (listFragment != null) {
                    listFragment.setSelectedItems(filters);
                }
            }
        });
    }

    @Override
    public void showProcessResult( final int total, final int finished, final int left) {
        Log.d(TAG, "updateProcessView " + total + " - " + finished + " - " + left);
        if (total > 0) {
            if (total == finished) {
                processView.setVisibility(View.GONE);
            } else {
                processView.setVisibility(View.VISIBLE);
                if (finished + left < total) {
                    processIcon.setVisibility(View.GONE);
                    processLabel.setVisibility(View.GONE);
                    processText.setText(StringRes.transaction_processing);
                    progressLine.setProgress((finished + left) * 1f / total);
                } else {
                    if (finished == total) {
                        processView.setVisibility(View.GONE);
                    } else if (left > 0) {
                        processIcon.setVisibility(View.VISIBLE);
                        processLabel.setVisibility(View.VISIBLE);
                        processText.setText(getString(StringRes.transaction_process_failed, left, total));
                        progressLine.setProgress(0f);
                        hideHandler.sendEmptyMessageDelayed(0, 5000);
                    }
                }
            }

        } else {
            processView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> fragments = manager.getFragments();
        int total = fragments.size();
        // With at most one fragment, the list fragment handles back itself and nothing is popped.
        if (total <= 1) {
            if (listFragment != null) {
                listFragment.handleBackPressed();
            }
        } else {

            Fragment fragment = fragments.get(total - 1);
            // A picker on top passes its request code and selection to the filter fragment; its
            // arguments were set in openPicker.
            if (!(fragment instanceof TransactionFilterFragment) && fragment instanceof ChooseFragment) {
                if (filterFragment != null) {
                    filterFragment.onSelectionResult(fragment.getArguments().getInt("arg_request_code"),
                            ((ChooseFragment) fragment).getSelectedItems());
                }
            }

            manager.popBackStack();
        }

    }

    @Override
    public void onClick(View view) {
        // Tapping the label restarts processing and cancels any pending hide, so the banner can
        // show the new progress.
        if (view.getId() == IdRes.process_label) {
            if (presenter != null) {
                presenter.startProcessing();
                hideHandler.removeMessages(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activity_transaction_list);
        processView = findViewById(IdRes.process_layout);
        processIcon = findViewById(IdRes.process_icon);
        processLabel = findViewById(IdRes.process_label);
        processLabel.setOnClickListener(this);
        processText = findViewById(IdRes.process_text);
        progressLine = findViewById(IdRes.process_progress);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Runs after every back stack change: the list or summary on top refreshes the processing
        // info, and any other fragment hides the banner.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = fragmentManager.findFragmentById(IdRes.fragment_container);
                if (fragment instanceof TransactionListFragment || fragment instanceof SummaryFragment) {
                    if (presenter != null) {
                        presenter.refreshProcessingInfo();
                    }
                } else {
                    // hide the view for any other fragment on top
                    showProcessResult(0, 0, 0);
                }
            }
        });
        // After recreation the fragments already exist, so references are taken from the manager
        // rather than created again.
        if (savedInstanceState != null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof TransactionListFragment) {
                        listFragment = (TransactionListFragment) fragment;
                    } else if (fragment instanceof TransactionFilterFragment) {
                        filterFragment = (TransactionFilterFragment) fragment;
                    } else if (fragment instanceof SummaryFragment) {
                        summaryFragment = (SummaryFragment) fragment;
                    }
                }
                attachFilterListener();
                attachSummaryListener();
            }

        } else {
            Fragment listFragment = fragmentManager.findFragmentById(IdRes.fragment_container);
            // On first launch an empty container gets a new list fragment, also on the back stack.
            if (listFragment == null) {
                Bundle args = new Bundle();
                this.listFragment = new TransactionListFragment();
                this.listFragment.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(IdRes.fragment_container, this.listFragment, TransactionListFragment.TAG).addToBackStack(TransactionListFragment.TAG).commit();
            }

        }


        // The selection callbacks are wired only when a list fragment reference exists.
        if (listFragment != null) {
            listFragment.setSelectionActionListener(new TransactionListFragment.SelectionActionListener() {

                @Override
                public void onDeleteRequested() {
                    SearchFragment searchFragment = new SearchFragment();
                    getSupportFragmentManager().beginTransaction().add(IdRes.fragment_container, searchFragment, SearchFragment.TAG58).addToBackStack(ChooseFragment.TAG50).commit();

                }

                @Override
                public void onShareRequested( List<TransactionFilter> filters) {
                    // The filter fragment opened here sends its applied filters to the list
                    // fragment through attachFilterListener.
                    filterFragment = new TransactionFilterFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.add(IdRes.fragment_container, filterFragment, TransactionFilterFragment.TAG).addToBackStack(TransactionFilterFragment.TAG).commit();
                    Bundle args = new Bundle();
                    args.putSerializable("arg_transaction_filter", (Serializable) filters);
                    filterFragment.setArguments(args);
                    attachFilterListener();
                }

                @Override
                public void onAddRequested() {
                    // The new summary is wired through attachSummaryListener, so its history and
                    // filter requests open further fragments.
                    summaryFragment = new SummaryFragment();
                    getSupportFragmentManager().beginTransaction().add(IdRes.fragment_container, summaryFragment, SummaryFragment.TAG).addToBackStack(ChooseFragment.TAG50).commit();
                    attachSummaryListener();
                }

                @Override
                public void onHeightChanged(int height) {
                    // The banner moves up by the list's reported height.
                    setProcessOffset(height);
                }
            });
        }

        // The presenter is created after the views are found, because attachView lets it call
        // showProcessResult.
        this.presenter = new ProcessPresenterImpl();
        this.presenter.bindModel(null);
        this.presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        // Pending hide messages are dropped so none runs after the activity is destroyed.
        hideHandler.removeMessages(0);
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home takes the same path as back, and the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    public void setProcessOffset(int offset) {
        // A negative translation moves the banner up by offset pixels.
        processView.setTranslationY(-offset);
    }

}
