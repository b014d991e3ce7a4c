/*
 * Adapts a list of ContactInfo rows for a RecyclerView whose first two positions are fixed rows: a
 * search field at 0 and an invite button at 1, with contacts from position 2 on. The item list is
 * held by reference, so removals from a row's menu and additions through addContacts change the
 * caller's list. A single enabled flag, changed by setInteractive, disables the invite button,
 * search field and row menus on the next bind. Search text, removals and invite taps reach the
 * owner through SearchListener and ContactActionListener.
 */
package app.contacts2;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.chat.item.ContactInfo;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.model.Group;
import app.model.UserProfile;
import app.res.ColorResources;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.PluralRes;
import app.res.StringRes;
import app.util4.ActorNameUtils;
import app.util5.SessionDisplayUtil;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import feature.FeatureToggles;

public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read during every bind; setInteractive changes it and rebinds all rows.
     */
    private boolean enabled = true;

    protected Context context;
    protected List<ContactInfo> items;

    private ContactActionListener contactListener;
    private ContactsPanel.SearchListener searchListener;

    /**
     * Sorts verified contacts ahead of unverified ones, then by lower-cased display name. For
     * example, a verified Zoe comes before an unverified adam, and adam comes before Bob when both
     * are unverified.
     */
    private Comparator<ContactInfo> comparator = new Comparator<ContactInfo>() {

        @Override
        public int compare(ContactInfo contactItem1, ContactInfo contactItem2) {
            if (contactItem1.isVerified() && !contactItem2.isVerified()) {
                return -1;
            } else if (contactItem2.isVerified() && !contactItem1.isVerified()) {
                return 1;
            }
            return contactItem1.getDisplayName().toLowerCase().compareTo(contactItem2.getDisplayName().toLowerCase());
        }
    };

    /**
     * Kept in the adapter so that bindSearchHolder can put the typed text back whenever the search
     * row is rebound.
     */
    private String searchText;
    /**
     * One-shot flag: the next bind of the search row requests focus and then clears it.
     */
    private boolean focusRequested;

    public ContactListAdapter(Context context, List<ContactInfo> items) {
        this.context = context;
        this.items = items;
    }

    private void bindSearchHolder(SearchHolder holder) {
        // The old watcher is detached first, so that restoring searchText with setText does not
        // run its afterTextChanged and notify the search listener.
        holder.inputField.removeTextChangedListener(holder.watcher);
        String hintText = ApplicationDelegate.getStringResource(MyProfileInteractorImpl.getInstance().getConfig().usesAlternateSearchHint() ? StringRes.search_hint_alternate : StringRes.search_hint);
        holder.inputLayout.setHint(hintText);
        if (!TextUtils.isEmpty(searchText)) {
            holder.inputField.setText(searchText);
            // Puts the cursor after the restored text.
            holder.inputField.setSelection(searchText.length());
        }
        if(focusRequested){
            holder.inputField.requestFocus();
            focusRequested = false;
        }
        holder.watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The raw text is stored, but the listener is told the field is filled only when
                // the trimmed text is non-empty, so three spaces count as empty.
                searchText = s.toString();
                if (searchListener != null) {
                    searchListener.onSearchFilled(s.toString().trim().length() > 0);
                }
            }
        };
        holder.inputField.addTextChangedListener(holder.watcher);
        holder.inputLayout.setEnabled(enabled);
    }
    private void bindInviteHolder(InviteHolder holder) {
        holder.inviteButton.setEnabled(enabled);
        holder.inviteButton.setClickable(enabled);
    }



    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on holder class; contact rows are offset by the two fixed rows, so position 4
        // binds items.get(2).
        if (holder instanceof SearchHolder) {
            bindSearchHolder((SearchHolder) holder);
        }else if(holder instanceof InviteHolder){
            bindInviteHolder((InviteHolder) holder);
        }else if(holder instanceof ContactHolder){
            ((ContactHolder)holder).bindContact(items.get(position-2),position-2);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the search row (type 1), position 1 the invite row (type 2), and every
        // later position a contact (type 3); onCreateViewHolder maps these types back to their
        // holders.
        if(position == 0 ){
            return 1;
        }else if(position == 1){
            return 2;
        }else{
            return 3;
        }
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == 1){
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.contact_search,parent,false);
            return new SearchHolder(view);
        }else if(viewType == 2){
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.contact_invite,parent,false);
            return new InviteHolder(view);
        }else{
            // Contact holders are built with the one-argument constructor, so they are not
            // selectable and use mode 0.
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.contact_item_invite,parent,false);
            return new ContactHolder(view);
        }
    }

    public void addContacts(List<ContactInfo> contactItems) {
        // When items is null the new contacts are dropped and only a refresh happens; otherwise
        // the list is re-sorted, which may move entries the caller placed first.
        if (items != null) {
            items.addAll(contactItems);
            Collections.sort(items, comparator);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns true as soon as any entry is a UserProfile flagged as host or a Group found in the
     * current profile's team list. Entries of other types are ignored, and an empty or null list
     * gives false.
     */
    public boolean hasInvalidMember() {
        if (items != null) {
            for (ContactInfo contactItem : items) {
                Object obj = contactItem.getValue();
                if (obj instanceof UserProfile) {
                    UserProfile userObject = (UserProfile) obj;
                    if (userObject.isHost()) {
                        return true;
                    }
                } else if (obj instanceof Group) {
                    Group userTeam = (Group) obj;
                    List<Group> teams = MyProfileInteractorImpl.getInstance().getConfig().getTeams();
                    if (teams.contains(userTeam)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setInteractive(boolean enabled) {
        this.enabled = enabled;
        // Rebinds every position, including the two fixed rows, so the new flag reaches the search
        // field and the invite button too.
        notifyItemRangeChanged(0, getItemCount());
    }

    public void setSearchText(String text) {
        this.searchText = text;
        // Rebinds only the search row, which puts the text back into the field; the listener is
        // told the search is filled whatever text was given.
        notifyItemChanged(0);
        if (searchListener != null) {
            searchListener.onSearchFilled(true);
        }
    }

    @Override
    public int getItemCount() {
        int count = items != null ? items.size() : 0;
        // Adds the search and invite rows, so an empty or null list still gives a count of 2.
        count += 2;
        return count;
    }

    public List<ContactInfo> getItems() {
        // Returns the live list rather than a copy, so callers see later removals and additions.
        return items;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setContactListener(ContactActionListener contactListener) {
        this.contactListener = contactListener;
    }

    public void setSearchListener(ContactsPanel.SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public void setFocusRequested(boolean focusRequested){
        this.focusRequested = focusRequested;
    }

    /**
     * Implemented by the owner to learn of rows removed from the list and of invite taps.
     */
    public interface ContactActionListener {
        void onContactRemoved(ContactInfo contactItem);
        void onInvite(List<ContactInfo> contactItems);
    }

    class SearchHolder extends RecyclerView.ViewHolder{

        private TextInputLayout inputLayout;
        private TextInputEditText inputField;
        /**
         * Remembered per holder so that the next bind can detach it before attaching a fresh one.
         */
        private TextWatcher watcher;
        public SearchHolder(@NonNull View itemView) {
            super(itemView);
            inputLayout = itemView.findViewById(IdRes.contact_search_contact_input_layout);
            inputField = itemView.findViewById(IdRes.contact_search_contact_input);

        }

    }
    class InviteHolder extends RecyclerView.ViewHolder{

        private AppCompatTextView inviteButton;

        public InviteHolder(@NonNull View itemView) {
            super(itemView);
            inviteButton = itemView.findViewById(IdRes.invite_participant_button_invite_participant);
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contactListener != null) {
                        // Passes the adapter's own list, including any entries the owner placed in
                        // it.
                        contactListener.onInvite(items);
                    }
                }
            });
        }

    }

    public class ContactHolder extends RecyclerView.ViewHolder {

        MXCoverView avatarView;
        TextView nameView;
        TextView infoView;
        ImageView checkView;
        ImageView menuView;
        View divider;

        /**
         * Zero selects the remove label and the verified-contact guard; any other value is itself
         * used as the popup label's string resource.
         */
        private int mode;
        private boolean selectable;

        public ContactHolder(View parent) {
            this(parent, false, 0);
        }
        public ContactHolder(View parent, boolean selectable, int mode) {
            super(parent);
            this.selectable = selectable;
            avatarView = parent.findViewById(IdRes.contact_item_avatar);
            nameView = parent.findViewById(IdRes.contact_item_contact_name);
            infoView = parent.findViewById(IdRes.contact_item_contact_info);
            checkView = parent.findViewById(IdRes.contact_item_check);
            menuView = parent.findViewById(IdRes.contact_item_menu);
            this.mode = mode;
            divider = parent.findViewById(IdRes.contact_item_divider);
        }


        private boolean onRemoveItem(ContactInfo contactItem, MenuItem menuItem) {
            // In mode 0 a verified contact is not removed; a dialog is shown instead. Otherwise
            // the row leaves the shared list, the whole list rebinds so later positions shift, and
            // the listener is told.
            if (contactItem.isVerified() && mode == 0) {
                showRemoveConfirm();
            } else {
                items.remove(contactItem);
                notifyDataSetChanged();
                if (contactListener != null) {
                    contactListener.onContactRemoved(contactItem);
                }
            }
            // Returning false tells PopupMenu that the click was not consumed.
            return false;
        }

        private void showPopupMenu(View v, ContactInfo contactItem) {
            PopupMenu popup = new PopupMenu(context, v);
            SpannableString str = new SpannableString(ApplicationDelegate.getStringResource(mode == 0 ? StringRes.remove : mode));
            // Colours the whole label with the popup text colour.
            str.setSpan(new ForegroundColorSpan(ApplicationDelegate.getColor2(ColorResources.popup_menu_text)), 0, str.length(), 0);
            popup.getMenu().add(str);
            popup.setGravity(Gravity.END);
            popup.setOnMenuItemClickListener(menuItem -> onRemoveItem(contactItem, menuItem));
            popup.show();
        }

        private void showRemoveConfirm() {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
            builder.setMessage(StringRes.cannot_remove_message).setPositiveButton(StringRes.ok, null);
            builder.show();
        }

        private void onMenuClick(ContactInfo contactItem, View v) {
            showPopupMenu(v, contactItem);
        }


        public void bindContact(ContactInfo contactItem, int position) {
            // Ordinary binding never allows swipe, so the divider stays hidden and the menu
            // follows the enabled flag.
            bindContactDetail(contactItem, position, false);
        }
        public void bindContactDetail(ContactInfo contactItem, int position, boolean allowSwipe) {
            Object obj = contactItem.getValue();
            if (obj instanceof UserProfile) {
                UserProfile actor = (UserProfile) obj;
                // Copies the list entry's order onto the profile before it is drawn.
                actor.setDisplayOrder(contactItem.getOrder());
                CoverImageHelper.setMemberCover(avatarView, actor, true);
                nameView.setText(ActorNameUtils.getNameOrEmpty(actor));
                if(SessionDisplayUtil.isOwnedByOtherHost(actor)){
                    nameView.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_name_badge,0,0,0);
                }else{
                    nameView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                }

                // Hosts show a fixed label; other contacts show the fallback name when there is
                // one, and the info line is hidden otherwise.
                if (actor.isHost()) {
                    infoView.setVisibility(View.VISIBLE);
                    infoView.setText(StringRes.host_label);
                } else {
                    String str = SessionDisplayUtil.resolveFallbackName(actor);
                    if (TextUtils.isEmpty(str)) {
                        infoView.setVisibility(View.GONE);
                    } else {
                        infoView.setVisibility(View.VISIBLE);
                        infoView.setText(str);
                    }
                }

                // The check mark is hidden while the profile is not ready, when the contact's user
                // group id equals the profile title, or when the member check feature is off.
                if (!MyProfileInteractorImpl.getInstance().isReady() || TextUtils.equals(actor.getUserGroupId(), MyProfileInteractorImpl.getInstance().getTitle())
                        || (!FeatureToggles.getInstance().isEnabled(FeatureFlags.member_check_enabled))) {
                    checkView.setVisibility(View.GONE);
                } else {
                    if (checkView != null) {

                        checkView.setVisibility(View.VISIBLE);
                    } else {
                        checkView.setVisibility(View.GONE);
                    }
                }
            } else if (obj instanceof Group) {
                Group team = (Group) obj;
                CoverImageHelper.setTargetCover(avatarView, team);

                nameView.setText(team.getGroupName());
                if(SessionDisplayUtil.isHostNotified(team)){
                    nameView.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_name_badge,0,0,0);
                }else{
                    nameView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

                }
                // Groups never show a check mark and always show a member-count line.
                checkView.setVisibility(View.GONE);

                infoView.setVisibility(View.VISIBLE);

                // The member count both picks the plural form and fills it in; a group type of 20
                // switches to the alternate plural.
                infoView.setText(context.getResources().getQuantityString((team.getGroupType() == 20)?PluralRes.team_member_count_alternate:PluralRes.team_member_count,team.getMemberCount(),team.getMemberCount()));
            }
            // When the adapter is disabled, the menu icon fades to alpha 0x66, about 40 percent,
            // and stops taking clicks unless swipe is allowed.
            if (!enabled && !allowSwipe) {
                menuView.setClickable(false);
                menuView.setImageAlpha(0x66);
            } else {
                menuView.setImageAlpha(0xFF);
                menuView.setClickable(true);
                menuView.setOnClickListener(v -> onMenuClick(contactItem,v));
            }

            divider.setVisibility(allowSwipe ? View.VISIBLE : View.GONE);
        }
    }

}
