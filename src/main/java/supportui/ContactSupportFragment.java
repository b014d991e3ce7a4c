/*
 * Builds a mail intent when the send button is clicked, addressed to the support email of the
 * group in the session's message cache and carrying the typed message as its body. It starts the
 * intent only when some app can handle it.
 */
package supportui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talmelor.pestdaily.R;

import app.sync.SessionManager;
import app.ui.base.BaseViewFragment;

/**
 * Lets the user write a message and send it by mail to the org's support address.
 */
public class ContactSupportFragment extends BaseViewFragment {

    public static ContactSupportFragment newInstance(boolean isTipOffEnabled) {
        ContactSupportFragment fragment = new ContactSupportFragment();
        Bundle args = new Bundle();
        args.putBoolean("tip_off_enabled", isTipOffEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_support, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The click handler captures this view, so the text is read when send is pressed, not when
        // the view is created.
        EditText messageView = view.findViewById(R.id.support_message);
        view.findViewById(R.id.support_send).setOnClickListener(v -> {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:" + SessionManager.getInstance().getMessageCache().getGroup().getSupportEmail()));
            emailIntent.putExtra(Intent.EXTRA_TEXT, messageView.getText().toString());
            // With no app to handle the intent, the click does nothing and no message is shown.
            if (emailIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                startActivity(emailIntent);
            }
        });
    }
}
