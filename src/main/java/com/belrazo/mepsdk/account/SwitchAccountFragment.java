/*
 * Account-switching screen: it shows the signed-in accounts and, once a tapped account's switch
 * completes, hands that account to the loading screen and closes the host activity. It shares its
 * layout with the edit screen, turning the action button into Edit and showing the add button. Its
 * view model is scoped to this fragment.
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

import app.account.SimpleCallback;
import app.resource.LoadResult;
import app.ui.base.BaseViewFragment;
import app.util4.AppViewModelFactory;
import app.util5.LoginNavigator;

/**
 * Lists the signed-in accounts; a tap switches to that account, the edit button tells the host
 * (a SimpleCallback) to open the edit screen, the add button opens the add-account screen.
 */
public class SwitchAccountFragment extends BaseViewFragment {
    private MultiAccountViewModel viewModel;

    public static SwitchAccountFragment newInstance() {
        return new SwitchAccountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new ViewModelProvider(this, AppViewModelFactory.getDefault()).get(MultiAccountViewModel.class);
        AccountListAdapter adapter = new AccountListAdapter(account -> viewModel.switchAccount(account, false));
        RecyclerView list = view.findViewById(R.id.account_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        Button editButton = view.findViewById(R.id.account_list_action);
        editButton.setText(R.string.edit);
        editButton.setOnClickListener(v -> {
            // The edit button acts only when the host implements SimpleCallback, and the host
            // decides what onComplete opens.
            if (getActivity() instanceof SimpleCallback) {
                ((SimpleCallback) getActivity()).onComplete();
            }
        });
        View addButton = view.findViewById(R.id.add_button);
        // The add button is made visible here. The edit screen inflates the same layout but leaves
        // this button as the layout defines it.
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(v -> startActivity(LoginNavigator.createDefaultIntent(requireContext())));
        viewModel.getAccountList().observe(getViewLifecycleOwner(), result -> adapter.setItems(result.getData()));
        // Switched: the loading screen opens the main screen on that account, as after an added account's switch.
        viewModel.getSwitchResult().observe(getViewLifecycleOwner(), result -> {
            // Switch results in any other state are ignored. Finishing the host after the loading
            // screen starts keeps Back from returning to this list.
            if (result.getState() == LoadResult.LoadState.COMPLETED) {
                LoadingActivity.start(requireActivity(), result.getData());
                requireActivity().finish();
            }
        });
        // The fetch runs after the observers are attached so the first list reaches the adapter.
        viewModel.retrieveAccountList2();
    }
}
