/*
 * Shows one scrolling list made from two adapters joined by a ConcatAdapter, with the files
 * adapter's rows above the to-do adapter's. The presenter is created and bound in onCreate,
 * attached once the adapters exist, detached with the view and destroyed with the fragment, so one
 * presenter outlives a re-created view. The presenter's callbacks fill the two adapters and show
 * or hide the progress indicator.
 */
package overview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmelor.pestdaily.R;

import java.util.List;

import app.meet3.ItemSearchService;
import app.overview.adapter.ItemListView;
import app.overview.adapter.OverviewAdapter;
import app.overview.adapter.OverviewHomePresenterImpl;
import app.ui.base.BaseViewFragment;

/**
 * The overview list: the files (as in the files section) over the to-dos, loaded by
 * OverviewHomePresenterImpl.
 */
public class OverviewFragment extends BaseViewFragment implements ItemListView {
    private OverviewHomePresenterImpl presenter;
    private OverviewAdapter filesAdapter;
    private OverviewAdapter actionsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new OverviewHomePresenterImpl();
        presenter.bindModel(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_overview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.overview_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        filesAdapter = new OverviewAdapter(1, getContext());
        actionsAdapter = new OverviewAdapter(2, getContext());
        list.setAdapter(new ConcatAdapter(filesAdapter, actionsAdapter));
        // Attach comes after both adapters are set, because the presenter's callbacks write
        // straight into them and would find them null before this point.
        presenter.attachView(this);
        presenter.setActive(true);
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.destroy();
        super.onDestroy();
    }

    @Override
    public void showItems(List<ItemSearchService.BoardItem> items, int total) {
        // Full results go to the to-do adapter together with their total count.
        actionsAdapter.setItems(items, total);
    }

    @Override
    public void appendItems(List<ItemSearchService.BoardItem> items) {
        // Appended items replace the files adapter's contents and pass a total of 0.
        filesAdapter.setItems(items, 0);
    }

    @Override
    public void showLoading() {
        showProgress();
    }

    @Override
    public void dismissProgress() {
        hideProgress();
    }

    @Override
    public void showError(int code, String message) {
        // An error only hides the progress indicator; the code and message are not shown.
        hideProgress();
    }
}
