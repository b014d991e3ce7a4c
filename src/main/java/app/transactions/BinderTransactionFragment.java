/*
 * Shows a binder's transactions as swipeable detail pages, with a toolbar title that follows the
 * selected page. onCreate builds a TransactionPresenter, binds it to the transaction unwrapped
 * from the arguments and registers a local broadcast receiver. onViewCreated wires the toolbar and
 * pager, and onResume attaches the view and reloads, which calls back into showTransactions. That
 * method hands the list to the adapter and moves to the page whose binder id and transaction id
 * match the current transaction, or else the initial one. Voice recording broadcasts lock page
 * swiping while a recording runs.
 */
package app.transactions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.widget.NoScrollViewPager;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.List;

import app.kit.IntentActions;
import app.model.BinderTransaction;
import app.model.Transaction;
import app.res.IdRes;
import app.res.LayoutRes;
import app.ui.base.PresenterFragment;

public class BinderTransactionFragment extends PresenterFragment<BinderTransactionPresenter>
        implements BinderTransactionView, ViewPager.OnPageChangeListener {

    public static final String TAG = BinderTransactionFragment.class.getSimpleName();
    private Toolbar toolbar;
    private NoScrollViewPager viewPager;
    private TransactionPagerAdapter adapter;

    /**
     * The transaction on screen; null until a page is matched or selected, after which
     * showTransactions matches on it instead of initialTransaction.
     */
    private Transaction currentTransaction;
    /**
     * Built from the BinderTransactionVO argument; used only to pick the first page while no
     * current transaction exists.
     */
    private BinderTransaction initialTransaction;
    private VoiceRecordReceiver voiceRecordReceiver;

    /**
     * Keeps the fragment and presenter in step on the selected transaction, which the presenter
     * compares against removals to decide whether to close the screen.
     */
    private void setCurrentTransaction(Transaction transaction) {
        currentTransaction = transaction;
        if (presenter != null) {
            presenter.setSelectedTransaction(transaction);
        }
    }

    /**
     * Passes the recording state to the pager's setNoScroll; ignored until onViewCreated has
     * created viewPager.
     */
    public void setVoiceRecordMode(boolean mode) {
        if (viewPager != null) {
            viewPager.setNoScroll(mode);
        }
    }

    @Override
    public void showTransactions(List<Transaction> transactions) {
        // Skips the update while the view is not built (adapter null) or no list was given.
        if (this.adapter == null || transactions == null) {
            return;
        }
        // The adapter keeps and sorts this very list object in place, newest first, so index i
        // below is the same as the adapter position.
        adapter.setTransactions(transactions);
        adapter.notifyDataSetChanged();
        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            // Matching on the current transaction keeps the user's page across reloads: if it sat
            // at index 0 and a newer transaction arrives, it is now found at index 1 and the pager
            // moves there.
            if (this.currentTransaction != null) {
                if (currentTransaction.getBinderId().equals(transaction.getBinderId()) &&
                        currentTransaction.getId().equals(transaction.getId())) {
                    setCurrentTransaction(transaction);
                    updateTitle(transaction);
                    viewPager.setCurrentItem(i);
                }
            } else {
                // On first display the page of the argument transaction is chosen, and the loop
                // stops at the first match; if nothing matches, currentTransaction stays null.
                if (initialTransaction != null && initialTransaction.getBinderId().equals(transaction.getBinderId()) &&
                        initialTransaction.getId().equals(transaction.getId())) {
                    setCurrentTransaction(transaction);
                    updateTitle(transaction);
                    viewPager.setCurrentItem(i);
                    break;
                }
            }

        }


    }

    protected void updateTitle(Transaction transaction) {
        // getTransaction returns null for a position outside the list; in that case this logs and
        // leaves the title unchanged.
        if (transaction == null) {
            Log.w(TAG, "updateTitle: userBinderTransaction not initialized!");
            return;
        }
        if (toolbar != null) {
            toolbar.setTitle(transaction.getTitle());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Swiping to a page makes its transaction current, which also tells the presenter, and
        // then retitles the toolbar.
        if (adapter != null) {
            setCurrentTransaction(adapter.getTransaction(position));
            updateTitle(currentTransaction);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the arguments are read so that bindModel can be called on it right away.
        presenter = new TransactionPresenter();
        // Without this argument bindModel is never called, so the presenter has no data source and
        // reload loads nothing.
        if (getArguments() != null && getArguments().containsKey("BinderTransactionVO")) {
            BinderTransactionVO vo = Parcels.unwrap(
                    this.getArguments().getParcelable("BinderTransactionVO"));
            this.initialTransaction = vo.toBinderTransaction();
            presenter.bindModel(initialTransaction);
        }

        // Paired with the unregister in onDestroy, so recording events arrive for the whole
        // fragment lifetime and not only while the view exists.
        voiceRecordReceiver = new VoiceRecordReceiver();
        IntentFilter intentFilter = new IntentFilter(IntentActions.ACTION_VOICE_MESSAGE_RECORD_START_END);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(voiceRecordReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check plus reset to null makes the unregister happen at most once.
        if (voiceRecordReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(voiceRecordReceiver);
            voiceRecordReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaching and reloading on every resume refreshes the list whenever the screen returns;
        // reload calls showTransactions directly, before returning.
        if (this.presenter != null) {
            presenter.attachView(this);
            presenter.reload();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.toolbar = (Toolbar) view.findViewById(IdRes.toolbar);
        // Toolbar navigation acts as back; the activity check covers a fragment that is no longer
        // attached.
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        viewPager = (NoScrollViewPager) view.findViewById(IdRes.view_pager);

        // The child fragment manager makes the detail pages children of this fragment.
        adapter = new TransactionPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive instead of rebuilding
        // them.
        viewPager.setOffscreenPageLimit(3);
        // The fragment itself tracks page changes to update the current transaction and the title.
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_binder_transaction, container, false);
    }

    @Override
    public void close() {
        // Called by the presenter when the selected transaction is removed; it finishes the whole
        // hosting activity, not just this fragment.
        getActivity().finish();
    }

    /**
     * An inner class so it can reach setVoiceRecordMode on the enclosing fragment.
     */
    class VoiceRecordReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(IntentActions.ACTION_VOICE_MESSAGE_RECORD_START_END)) {
                // A missing extra counts as not recording, which turns swiping back on.
                boolean isRecording = intent.getBooleanExtra("key_voice_message_record", false);
                setVoiceRecordMode(isRecording);
            }
        }
    }
}
