/*
 * Hosts a screen that lists upcoming action items from an activity-scoped ReminderViewModel, with
 * a toolbar, a RecyclerView and an empty view. After onViewCreated builds the list, the items
 * observer switches between the list and the empty view and hands the data to the adapter. A
 * tapped entry comes back through onTransactionOpened, which asks the view model to load the
 * transaction. The resulting Task arrives through the detail LiveData and opens the task details
 * screen. A show_guide_message flag in shared preferences is carried across instance-state saves
 * and may be raised in onDestroy.
 */
package app.actions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.Navigator;

import java.util.List;

import app.model.BinderTransaction;
import app.model.Task;
import app.model.UserBinder;
import app.meet3.MyProfileInteractorImpl;
import app.res.IdRes;
import app.res.LayoutRes;
import app.ui.base.BaseViewFragment;
import app.util4.SharedPrefsUtil;

public class ItemListFragment extends BaseViewFragment implements
        ActionItemAdapter.OnTransactionOpenedListener {

    private Toolbar toolbar;

    private RecyclerView recyclerView;

    private  ActionItemAdapter adapter;

    private ConstraintLayout emptyView;
    private ReminderViewModel viewModel;

    private boolean statusChanged;

    /**
     * Must run after the toolbar is found in onViewCreated; once the toolbar is set as the support
     * action bar, getSupportActionBar returns it and the up arrow can be shown.
     */
    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            (((AppCompatActivity) getActivity())).
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            SharedPrefsUtil.putValue(getContext(), "show_guide_message", savedInstanceState.getBoolean("show_guide_message", false));
            statusChanged = savedInstanceState.getBoolean("is_status_changed", false);
        }
        setHasOptionsMenu(true);
        // Scoped to the activity, so the view model and its items outlive this fragment's
        // recreation and are shared with other fragments of that activity.
        viewModel = new ViewModelProvider(requireActivity()).get(ReminderViewModel.class);
    }

    @Override
    public void onDestroy() {
        // Raises the guide flag when it was already set or when the list, not the empty view, was
        // showing; otherwise the stored value is left unchanged.
        if((Boolean)SharedPrefsUtil.getValue(getContext(), "show_guide_message", false) || emptyView.getVisibility() != View.VISIBLE){
            SharedPrefsUtil.putValue(getContext(), "show_guide_message",true);
        }
        // statusObserver was added with observeForever, which has no lifecycle owner, so it must
        // be removed here by hand.
        viewModel.getUpcomingItems().removeObserver(itemsObserver);
        viewModel.getDetail().removeObserver(statusObserver);
        super.onDestroy();
    }

    private Observer<List<UserBinder>> itemsObserver = new Observer<List<UserBinder>>() {
        @Override
        public void onChanged(List<UserBinder> list) {
            // A null or empty list hides the list and shows the empty view; the adapter keeps its
            // previous items in that case.
            if(list == null || list.size() <= 0) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                if(adapter != null){
                    adapter.setItems(list);
                }
            }
        }
    };

    private Observer<Task> statusObserver = new Observer<Task>() {
        @Override
        public void onChanged(Task task) {
            openDetails(task);
        }
    };

    @Override
    public void onDestroyView() {
        // The queue is flushed unless the activity is being recreated for a configuration change.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            MyProfileInteractorImpl.getInstance().flushQueue();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow finishes the hosting activity.
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("show_guide_message", (Boolean) SharedPrefsUtil.getValue(getContext(), "show_guide_message", false));
        // Always true; read back into statusChanged in onCreate.
        outState.putBoolean("is_status_changed", true);
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_action_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(IdRes.toolbar);

        setupToolbar();

        recyclerView = view.findViewById(IdRes.action_list);
        adapter = new ActionItemAdapter(getContext());
        // Row taps call back into onTransactionOpened on this fragment.
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        emptyView = view.findViewById(IdRes.empty_view);

        // Bound to the view's lifecycle, so updates pause while the view is stopped and end when
        // it is destroyed.
        viewModel.getUpcomingItems().observe(getViewLifecycleOwner(),itemsObserver);
        // observeForever is active at once, so a Task already held in detail by the longer-lived
        // view model is delivered right away and opens its details.
        viewModel.getDetail().observeForever(statusObserver);
    }

    @Override
    public void onTransactionOpened(BinderTransaction transaction) {
        // Starts the fetch whose Task is posted to detail and reaches openDetails through
        // statusObserver.
        viewModel.loadTransaction(transaction);
    }

    private void openDetails(Task task) {
        if (task != null) {
            Navigator.openTaskDetails(getContext(), task, false);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
