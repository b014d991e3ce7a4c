/*
 * Feeds the processing screen with counts from the shared transaction processor. bindModel fetches
 * the processor and session, and attachView registers for progress and shows the current counts.
 * startProcessing asks the processor to run its ready actions, whose progress comes back through
 * onProgress. The item change callbacks do nothing.
 */
package app.review;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.util.Log;

import java.util.Collection;

import app.model.Transaction;

import app.process.TransactionProcessor;

import app.sync.SessionManager;
import app.sync.TransactionBoardSync;
import app.sync.ItemChangeListener;

public class ProcessPresenterImpl implements ProcessPresenter, TransactionProcessor.ProgressListener, ItemChangeListener<Transaction> {
    private ProcessView view;
    private TransactionProcessor processor;
    private static final String TAG = "c";
    private TransactionBoardSync session;

    private void dispatchProcessingInfo() {
        Log.d(TAG, "getProcessingInfo");
        // Index 0 is read as processed, 1 as success and 2 as failed. When processed equals
        // success plus failed, as with 5, 3 and 2, zeros are shown; 5, 3 and 1 are shown as they
        // are.
        int[] statusCount = processor.getStatusCounts();
        if (statusCount[0] == statusCount[1] + statusCount[2]) {
            if (view != null) {
                view.showProcessResult(0, 0, 0);
            }
        } else {
            if (view != null) {
                view.showProcessResult(statusCount[0], statusCount[1], statusCount[2]);
            }
        }
    }

    @Override
    public void attachView(ProcessView view) {
        this.view = view;
        if (session != null) {
            session.addListener(this);
        }
        if (processor != null) {
            processor.addListener(this);
        }
        dispatchProcessingInfo();
    }

    @Override
    public void destroy() {
        if (processor != null) {
            processor.removeListener(this);
        }
        if (session != null) {
            session.removeListener(this);
        }
    }

    @Override
    public void detachView() {
        // Listeners stay registered until destroy; progress that arrives without a view is
        // dropped.
        this.view = null;
    }

    @Override
    public void startProcessing() {
        if (processor != null) {
            processor.processReadyActions();
        }
    }

    @Override
    public void bindModel(Void model) {
        processor = TransactionProcessor.getInstance();
        session = SessionManager.getInstance().getUserManager();
    }

    @Override
    public void onItemsAdded(Collection<Transaction> items) {

    }

    @Override
    public void onItemsRemoved(Collection<Transaction> items) {

    }

    @Override
    public void onItemsUpdated(Collection<Transaction> items) {

    }

    @Override
    public void onProgress(final int processed, final int success, final int failed) {
        Log.d(TAG, "onProcessResult");

        // Progress is posted to the main thread so the view is only touched there; the view is
        // checked when the post runs, so a view detached meanwhile is skipped.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.showProcessResult(processed, success, failed);
                }
            }
        });
    }

    @Override
    public void refreshProcessingInfo() {
        dispatchProcessingInfo();
    }
}
