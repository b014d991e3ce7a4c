/*
 * Account-editing screen in the account flow: it shows the account list, signs out an account when
 * it is tapped, and refreshes the list after each logout result. Its view model is scoped to this
 * fragment, so its data is not shared with the switch screen.
 */
package com.belrazo.mepsdk.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmelor.pestdaily.R;

import app.ui.base.BaseViewFragment;
import app.util4.AppViewModelFactory;

/**
 * Lists the signed-in accounts for editing; a tap signs that account out, the done button goes
 * back to the switch list.
 */
public class EditAccountFragment extends BaseViewFragment {
    private MultiAccountViewModel viewModel;

    public static EditAccountFragment newInstance() {
        return new EditAccountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new ViewModelProvider(this, AppViewModelFactory.getDefault()).get(MultiAccountViewModel.class);
        AccountListAdapter adapter = new AccountListAdapter(account -> viewModel.logoutAccount3(account));
        RecyclerView list = view.findViewById(R.id.account_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        Button doneButton = view.findViewById(R.id.account_list_action);
        doneButton.setText(R.string.done);
        doneButton.setOnClickListener(v -> {
            // The done button does nothing unless the host activity is an AccountActivity.
            if (getActivity() instanceof AccountActivity) {
                ((AccountActivity) getActivity()).showSwitchAccountFragment();
            }
        });
        // The observers are registered before the first fetch so its result reaches the adapter.
        // Every logout result the view model emits, whatever its outcome, triggers a new fetch,
        // and the list observer applies it.
        viewModel.getAccountList().observe(getViewLifecycleOwner(), result -> adapter.setItems(result.getData()));
        viewModel.getLogoutResult().observe(getViewLifecycleOwner(), result -> viewModel.retrieveAccountList2());
        viewModel.retrieveAccountList2();
    }
}
