/*
 * Hosts a contact-picking screen in which a child fragment lists contacts and an MXAddMemberLayout
 * shows the chosen ones. When the view is created, the child is found or created, seeded with the
 * current user as an initial member, and wired both ways: this fragment becomes its selection
 * callback, and the child becomes the layout's list controller. Selections from the child are
 * added to the layout, and the layout's done event is passed to the ContactPanelHost when one is
 * set.
 */
package app.contacts2;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.widget.MXAddMemberLayout;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.chat.item.ContactInfo;
import app.contact.select.ContactSelectFragment;
import app.contact.select.ContactsView;
import app.meet3.MyProfileInteractorImpl;
import app.model.Member;
import app.res.IdRes;
import app.res.LayoutRes;
import app.ui.base.BaseViewFragment;
import org.parceler.Parcels;

public class ContactAddFragment extends BaseViewFragment implements ContactsView.ContactCallback {
    public static final String TAG = ContactAddFragment.class.getName();

    private MXAddMemberLayout contactLayout;

    private Fragment memberFragment;
    private ContactsView controller;
    /**
     * Optional receiver of collapse and done events; each use checks it for null first.
     */
    private ContactPanelHost host;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.fragment_contact_add, container, false);
        return contentView;
    }

    @Override
    public void onContactSelected(ContactInfo contactItem) {
        // A selected contact collapses the host's action view before it is added to the layout.
        if (host != null && contactItem.isSelected()) {
            host.collapseActionView();
        }
        if (contactItem == null) {
            Log.w(TAG, "onContactItemClick: invalid contact!");
            return;
        }
        contactLayout.addContact(contactItem);
    }

    @Override
    public void onRefreshed(boolean hasInvalidContact) {
    }

    @Override
    public void onDestroy() {
        // The layout is only looked up in onViewCreated, so it can still be null here; the check
        // guards the release call.
        if (contactLayout != null) {
            contactLayout.release();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Reuses a child fragment already in the container, as happens when the fragment manager
        // restores one, so that a second copy is not added.
        memberFragment = getChildFragmentManager().findFragmentById(IdRes.member_layout);
        if (memberFragment == null) {
            Bundle bundle = new Bundle();

            Member self = MyProfileInteractorImpl.getInstance().getConfig();
            List<Parcelable> members = new ArrayList<>();
            members.add(Parcels.wrap(UserObjectVO.from(self)));
            bundle.putParcelableArrayList("initial_members", new ArrayList<>(members));

            // The 1 and 15 are passed straight to ContactSelectFragment, and the bundle carries
            // the current user under initial_members.
            memberFragment = ContactSelectFragment.newInstanceWithBundle(bundle, 1, 15);
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            trans.add(IdRes.member_layout, memberFragment);
            trans.commit();
        }
        // The child must implement ContactsView, or this cast throws ClassCastException.
        controller = (ContactsView) memberFragment;
        controller.setCallback(this);

        contactLayout = view.findViewById(IdRes.contact_layout);
        contactLayout.setOnContactsListener(new MXAddMemberLayout.OnContactsListener() {
            @Override
            public void onContactsChanged() {
            }

            @Override
            public void onDone() {
                if (host != null) {
                    host.onDone();
                }
            }
        });
        contactLayout.setContactListController(controller);
        if (controller != null) {
            // Copies whatever the controller already holds into the layout, so the two start in
            // step.
            List<ContactInfo> contacts = controller.getContacts();
            if (contacts != null && !contacts.isEmpty()) {
                for (ContactInfo contactItem : contacts) {
                    contactLayout.addContact(contactItem);
                }
            }
        }
    }
}
