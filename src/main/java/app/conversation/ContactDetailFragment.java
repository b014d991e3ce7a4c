/*
 * Shows one email address from the "email" argument and copies it to the clipboard with a short
 * confirmation toast. onViewCreated reads the argument once, sets up the back navigation, fills
 * the text view and wires the copy button. The click handler captures that same value.
 */
package app.conversation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.talmelor.pestdaily.R;

import app.util5.ClipboardUtil;

/**
 * The conversation's email address page: shows the address passed under "email" and copies it
 * to the clipboard on request. Back leaves the page.
 */
public class ContactDetailFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments leave email null. The text view then shows nothing, and the copy
        // button still passes null to ClipboardUtil.
        final String email = getArguments() != null ? getArguments().getString("email") : null;

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        // Back goes through the activity's back handling rather than finishing the activity.
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());

        TextView emailView = view.findViewById(R.id.contact_detail_email);
        emailView.setText(email);

        view.findViewById(R.id.contact_detail_copy).setOnClickListener(v -> {
            // requireContext is read at click time, while the view is attached.
            ClipboardUtil.copyAppText(requireContext(), email);
            Toast.makeText(requireContext(), R.string.copied, Toast.LENGTH_SHORT).show();
        });
    }
}
