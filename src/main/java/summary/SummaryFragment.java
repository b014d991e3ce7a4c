/*
 * Shows the summary layout and forwards two button clicks to an optional Listener. The history
 * button raises onHistoryRequested, and the filter button raises onFilterRequested with the
 * filters last handed to applyFilter.
 */
package summary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talmelor.pestdaily.R;

import java.util.ArrayList;
import java.util.List;

import app.transaction.filter.TransactionFilter;
import app.ui.base.BaseViewFragment;

/**
 * The transactions summary: opens the closed history or the filter screen through its Listener and
 * keeps the filters the filter screen hands back.
 */
public class SummaryFragment extends BaseViewFragment {
    /**
     * Evaluates to the simple class name, "SummaryFragment".
     */
    public static final String TAG = SummaryFragment.class.getSimpleName();

    public interface Listener {
        void onHistoryRequested();

        void onFilterRequested(List<TransactionFilter> filters);
    }

    /**
     * Stays null until setListener is called, and clicks before then are ignored.
     */
    private Listener listener;
    private final List<TransactionFilter> filters = new ArrayList<>();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Clears, then copies, so null empties the list and later edits to the caller's list are not
     * seen here.
     */
    public void applyFilter(List<TransactionFilter> filters) {
        this.filters.clear();
        if (filters != null) {
            this.filters.addAll(filters);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transaction_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.summary_history).setOnClickListener(v -> {
            if (listener != null) {
                listener.onHistoryRequested();
            }
        });
        view.findViewById(R.id.summary_filter).setOnClickListener(v -> {
            if (listener != null) {
                // The fragment's own list is passed, not a copy, so a listener that changes it
                // changes the filters kept here.
                listener.onFilterRequested(filters);
            }
        });
    }
}
