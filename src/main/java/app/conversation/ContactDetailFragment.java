package app.conversation;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shows the chat's contact address, passed in the "email" argument; the text can be selected and
 * copied.
 */
public class ContactDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView emailView = new TextView(requireContext());
        Bundle args = getArguments();
        emailView.setText(args != null ? args.getString("email") : null);
        emailView.setTextIsSelectable(true);
        // Added over the settings screen, so it covers it.
        emailView.setBackgroundColor(Color.WHITE);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        emailView.setPadding(padding, padding, padding, padding);
        return emailView;
    }
}
