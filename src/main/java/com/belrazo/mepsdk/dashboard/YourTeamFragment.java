/*
 * Shows the team conversation list in the RecyclerView of fragment_simple_list. On each
 * presence-state change observed from PribeTraViewModel, it reloads the adapter with the view
 * model's team list. The observer is bound to the view lifecycle, so it stops when the view is
 * destroyed.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmelor.pestdaily.R;

import app.ui.base.BaseViewFragment;
import pribetra.PribeTraViewModel;

/**
 * The full list of team conversations ("View more" of the team section).
 */
public class YourTeamFragment extends BaseViewFragment {
    private PribeTraViewModel viewModel;
    /**
     * Created with the fragment rather than its view, so the same adapter is attached to each new
     * RecyclerView.
     */
    private final BinderNameAdapter adapter = new BinderNameAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.simple_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        // Scoped to this fragment, so the same view model instance is returned after the view is
        // recreated while the fragment lives.
        viewModel = new ViewModelProvider(this).get(PribeTraViewModel.class);
        // The observed value itself is unused; each change only triggers a fresh read of
        // getTeamList.
        viewModel.getPresenceState().observe(getViewLifecycleOwner(), result -> adapter.setItems(viewModel.getTeamList()));
        viewModel.registerListener();
    }
}
