/*
 * Shows a contact picker by hosting a contact-select child fragment in its container and passing
 * the picked contact and a create-project tap on to a ProjectListListener. The child is created or
 * found in onCreateViewLazy and gets this fragment as its callback. The ProjectListView calls for
 * search text, search mode, loading and refresh go either to that child or to the content layout
 * found in onViewCreated. The listener is optional and set from outside; without it, picks and
 * taps are dropped.
 */
package app.contacts2;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.util.Log;

import app.chat.item.ContactInfo;
import app.contact.select.ContactSelectFragment;
import app.contact.select.ContactsView;
import app.res.IdRes;
import app.res.LayoutRes;
import app.ui.base.BaseListFragment;

public class ProjectContactPickerFragment extends BaseListFragment implements ContactsView.ContactCallback, View.OnClickListener, ProjectListView {

    public static final String TAG = ProjectContactPickerFragment.class.getName();

    private Fragment currentFragment;
    /**
     * Last value given to setLoading; onRefreshed shows the content layout only while this is
     * true.
     */
    private boolean contentVisible = true;
    private LinearLayout contentLayout;
    private AppCompatTextView createProjectButton;

    private ContactsView contactsView;
    private ProjectListListener listener;

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.setContentLayout(LayoutRes.fragment_contact_picker);

        // A child already in the container, as after the fragment manager restores state, is
        // reused so that a second one is not added on top of it.
        currentFragment = getChildFragmentManager().findFragmentById(IdRes.contact_select_container);
        if (currentFragment == null) {
            currentFragment = ContactSelectFragment.newInstance(0, 3, true);
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(IdRes.contact_select_container, currentFragment);
            ft.commit();
        }
        // Whichever child was found or created must implement ContactsView, or this cast throws.
        contactsView = (ContactsView)currentFragment;
        contactsView.setCallback(this);
    }

    @Override
    public void setSearchHint(String hint) {
        // The text is handed to the child's filter, so it acts as the search query; nothing
        // happens before the child exists.
        if (currentFragment != null) {
            ContactSelectFragment fragment = (ContactSelectFragment)currentFragment;
            fragment.filter(hint);
        }
    }

    @Override
    public void setLoading(boolean loading) {
        contentVisible = loading;
        if (contentLayout != null) {
            contentLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onRefreshed(boolean success) {
        if (contentLayout != null) {
            // Visible only when the refresh failed and the last setLoading was true; for example,
            // setLoading(true) then onRefreshed(false) shows it, while onRefreshed(true) always
            // hides it.
            contentLayout.setVisibility(!success && contentVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (currentFragment != null) {
            ContactSelectFragment fragment = (ContactSelectFragment)currentFragment;
            fragment.setSearchMode(visible);
        }
    }

    @Override
    public void onContactSelected(ContactInfo contactInfo) {
        // The action view is collapsed before the null check, so it collapses even when the pick
        // is rejected.
        if (listener != null) {
            listener.collapseActionView();
        }
        if (contactInfo == null) {
            Log.w(TAG, "onContactItemClick: invalid contact!");
            return;
        }
        if (listener != null) {
            listener.onItemSelected(contactInfo);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Until this runs contentLayout is null, which is why the loading and refresh calls check
        // it.
        contentLayout = view.findViewById(IdRes.content_layout);
        createProjectButton = view.findViewById(IdRes.create_project_button);
        createProjectButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.create_project_button) {
            if (listener != null) {
                listener.onCreateProjectClick(v);
            }
        }
    }

    public void setListener(ProjectListListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
