/*
 * Holds the contacts the user has picked and renders each as a row with a remove button. Each
 * ContactInfo is drawn from what it carries: its user profile if it has one, otherwise by the type
 * of its value, as a Google contact email, a formatted local contact phone number, or a group with
 * a plural member count. Tapping remove hands the entry to the ContactsView listener, drops it
 * from the list and clears its selected flag. countContacts sums the entries' member counts
 * instead of counting entries.
 */
package app.contacts2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.chat.item.ContactInfo;
import app.contact.select.ContactsView;
import app.meet.config.MeetFeatureConfig;
import app.model.Group;
import app.model.UserProfile;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.PluralRes;
import app.util4.PhoneFormatter;
import app.util5.SessionDisplayUtil;

public class SelectedContactsAdapter extends RecyclerView.Adapter<SelectedContactsAdapter.SelectedContactViewHolder> {

    /**
     * Insertion order is display order; addContact does not check for duplicates.
     */
    private List<ContactInfo> selectedContacts = new ArrayList<>();
    /**
     * Used only to look up the group member plural strings.
     */
    private Context context;

    /**
     * Told through addContact about each entry whose remove button is tapped; may be null.
     */
    private ContactsView listener;

    public SelectedContactsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Appends and redraws the whole list, with no duplicate check.
     */
    public void addContact(ContactInfo contactInfo) {
        this.selectedContacts.add(contactInfo);
        notifyDataSetChanged();
    }

    /**
     * Sums getMemberCount, so entries reporting 1 and 5 give 6, and an empty list gives 0.
     */
    public int countContacts() {
        int n = 0;
        for (ContactInfo item : selectedContacts) {
            n += item.getMemberCount();
        }
        return n;
    }

    @Override
    public SelectedContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(LayoutRes.item_selected_contact, viewGroup, false);
        return new SelectedContactViewHolder(v);
    }

    /**
     * Tries equals-based removal first; if nothing matched, removes only the first entry holding
     * the same value reference or an equal user id. TextUtils.equals treats two null ids as equal,
     * so an entry with no id can match the first other entry with no id. The list is redrawn even
     * when nothing was removed.
     */
    public void removeContact(ContactInfo contactInfo) {
        if (!this.selectedContacts.remove(contactInfo)) {
            Iterator<ContactInfo> it = this.selectedContacts.iterator();
            while (it.hasNext()) {
                ContactInfo item = it.next();
                if (item.getValue() == contactInfo.getValue() ||
                        TextUtils.equals(contactInfo.getUserId2(), item.getUserId2())) {
                    it.remove();
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.selectedContacts.size();
    }

    @Override
    public void onBindViewHolder(SelectedContactViewHolder viewHolder, int position) {
        ContactInfo selectedContact = this.selectedContacts.get(position);
        viewHolder.bind(selectedContact);
    }

    public void setListener(ContactsView listener) {
        this.listener = listener;
    }

    /**
     * Remembers the last bound entry so the remove button acts on the entry currently shown after
     * the holder is recycled.
     */
    class SelectedContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private MXCoverView coverView;
        private TextView titleView;
        private TextView subtitleView;
        private ImageView removeButton;

        private ContactInfo contact;

        public SelectedContactViewHolder(View itemView) {
            super(itemView);
            this.coverView = itemView.findViewById(IdRes.selected_contact_cover);
            this.titleView = itemView.findViewById(IdRes.selected_contact_title);
            this.subtitleView = itemView.findViewById(IdRes.selected_contact_subtitle);
            this.removeButton = itemView.findViewById(IdRes.selected_contact_remove);
            // Set once here because onClick reads the contact field at click time.
            this.removeButton.setOnClickListener(this);
        }

        public void bind(ContactInfo selectedContact) {
            this.contact = selectedContact;
            UserProfile selectedUser = selectedContact.getUser();
            // Subtitle and badge are reset first because a recycled holder may still show the
            // previous entry's.
            subtitleView.setVisibility(View.GONE);
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if (selectedUser != null) {
                titleView.setText(selectedContact.getDisplayName());
                // A badge marks users for which isOwnedByOtherHost holds.
                if (SessionDisplayUtil.isOwnedByOtherHost(selectedUser)) {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.title_badge, 0, 0, 0);
                } else {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                // Background mode applies only to anonymous users while meet branding is enabled.
                boolean backgroundMode = selectedUser.isAnonymous() && MeetFeatureConfig.isMeetBrandingEnabled();
                CoverImageHelper.setMemberCover(coverView, selectedUser, backgroundMode);
                subtitleView.setText(SessionDisplayUtil.resolveFallbackName(selectedUser));
                subtitleView.setVisibility(View.VISIBLE);
                // A user entry never reaches the value checks below.
                return;
            }

            Object value = selectedContact.getValue();

            // Value-based entries have no subtitle unless they are groups.
            if (value instanceof GoogleContact) {
                titleView.setText(selectedContact.getEmail2());
                CoverImageHelper.setUriCover(coverView, null);
            } else if (value instanceof LocalContact) {
                titleView.setText(PhoneFormatter.formatContactPhone(selectedContact));
                CoverImageHelper.setUriCover(coverView, null);
            } else if (value instanceof Group) {
                Group group = (Group) value;
                titleView.setText(group.getGroupName());
                CoverImageHelper.setTargetCover(coverView, group);
                // Group type 20 uses the team plural and any other type the group plural; the
                // member count both picks the plural form and fills it, so 3 members of a type 20
                // group show the team text for 3.
                String text = context.getResources().getQuantityString(
                        group.getGroupType() == 20 ? PluralRes.team_members : PluralRes.group_members, group.getMemberCount(), group.getMemberCount());
                subtitleView.setText(text);
                subtitleView.setVisibility(View.VISIBLE);

                // A badge marks groups for which isHostNotified holds.
                if (SessionDisplayUtil.isHostNotified(group)) {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.title_badge, 0, 0, 0);
                } else {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The listener is told first, while the entry is still in the list and still flagged
            // as selected; removal and clearing the flag follow.
            if (listener != null) {
                listener.addContact(contact);
            }
            removeContact(contact);
            contact.setSelected(false);
        }
    }
}
