/*
 * Shows the detail of one transaction, named by a binder id and a transaction id taken from the
 * launching intent. onCreate builds a chat presenter, attaches this activity as its view and only
 * then reads the intent, so the presenter exists before the first openTransaction call. The
 * presenter answers through onDetailsLoaded or onEntryReceived, and each puts a new detail
 * fragment into the detail container. A later intent sent to the running instance goes through the
 * same id check, and only changed ids cause a reload.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import app.model.Task;
import app.model.Transaction;
import app.process.ChatPresenter;
import app.process.ChatView;
import app.process.TransactionDetailFragment;
import app.res.IdRes;

import com.belrazo.binder.ui.common.MXStackActivity;

import java.util.Objects;

public class TransactionDetailActivity extends MXStackActivity implements ChatView {
    private ChatPresenter presenter;
    private String binderId;
    private String transactionId;

    /**
     * The cardId argument is stored under the transaction_id extra. An Application context has no
     * task of its own, so it needs the new-task flag to start an activity. From an activity,
     * CLEAR_TOP removes any activities above an existing instance instead.
     */
    public static Intent createIntent(Context context, String binderId, String cardId) {
        Intent intent = new Intent(context, TransactionDetailActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra("binder_id", binderId);
        intent.putExtra("transaction_id", cardId);
        return intent;
    }

    private void handleIntent() {
        Intent intent = getIntent();
        String newBinderId = intent == null ? null : intent.getStringExtra("binder_id");
        String newCardId = intent == null ? null : intent.getStringExtra("transaction_id");

        // If either id is missing or empty there is nothing to load, so the activity ends.
        if (TextUtils.isEmpty(newBinderId) || TextUtils.isEmpty(newCardId)) {
            finish();
            return;
        }

        // A reload happens when either id differs from the stored ones; an identical intent is
        // ignored.
        if (!Objects.equals(newBinderId, this.binderId) || !Objects.equals(newCardId, this.transactionId)) {
            if (presenter != null) {
                presenter.openTransaction(newBinderId, newCardId);
            }
            // The stored pair is what the next intent is compared against. It starts as null, so
            // the first valid intent always loads.
            this.binderId = newBinderId;
            this.transactionId = newCardId;
        }
    }

    @Override public void onDetailsLoaded(Task task) {
        FragmentManager fm = getSupportFragmentManager();
        // The first result adds the fragment and later results replace it, so the container holds
        // one detail fragment rather than a stack of them.
        if (fm.findFragmentById(IdRes.detailContainer) == null) {
            TransactionDetailFragment newFragment = TransactionDetailFragment.newInstance(task);
            fm.beginTransaction()
                .add(IdRes.detailContainer, newFragment)
                .commit();
        } else {
            TransactionDetailFragment newFragment = TransactionDetailFragment.newInstance(task);
            fm.beginTransaction()
                .replace(IdRes.detailContainer, newFragment)
                .commit();
        }
    }

    @Override public void onEntryReceived(Transaction transaction) {
        FragmentManager fm = getSupportFragmentManager();
        // This uses the same add-or-replace rule as onDetailsLoaded, but builds the fragment from
        // the transaction with the flag set to true.
        if (fm.findFragmentById(IdRes.detailContainer) == null) {
            TransactionDetailFragment newFragment = TransactionDetailFragment.newInstance(transaction, true);
            fm.beginTransaction()
                .add(IdRes.detailContainer, newFragment)
                .commit();
        } else {
            TransactionDetailFragment newFragment = TransactionDetailFragment.newInstance(transaction, true);
            fm.beginTransaction()
                .replace(IdRes.detailContainer, newFragment)
                .commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ChatPresenter();
        presenter.bindModel(null);
        presenter.attachView(this);
        handleIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent first lets handleIntent read its extras through getIntent.
        // Without it the old ids would be compared and nothing would reload.
        setIntent(intent);
        handleIntent();
    }


}
