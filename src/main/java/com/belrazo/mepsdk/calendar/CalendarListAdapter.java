/*
 * Binds a list of ContactInfo entries into bubble-style rows, plus one sentinel HEADER_ITEM that
 * is drawn with a footer layout carrying an All/None button. newView picks the layout by whether
 * the position holds HEADER_ITEM and stores an ItemViewHolder as the view tag, and bindView reads
 * that tag back and fills it by the wrapped value's type (GroupMembership, Group, UserProfile or
 * other). Selection state lives on each ContactInfo: setItems marks incoming entries selected,
 * getFilteredItems and getSelectedItems collect them, and the header row's label and allSelected
 * are recomputed from that count on every header bind. Clicks on the footer button or header
 * container go to the OnActionClickListener given to setListener.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.common.ListItemAdapter;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.chat.item.ContactInfo;
import app.kit.ApplicationDelegate;
import app.util4.PhoneFormatter;
import app.meet3.MyProfileInteractorImpl;
import app.model.BinderEntity;
import app.model.GenericObject;
import app.model.Group;
import app.model.GroupMembership;
import app.model.UserProfile;
import app.res.DrawableResources;
import app.res.FeatureConfig;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.PluralRes;
import app.res.StringRes;
import app.util5.SessionDisplayUtil;

public class CalendarListAdapter extends ListItemAdapter<ContactInfo> implements View.OnClickListener {

    private int mode;
    private OnActionClickListener listener;
    /**
     * When true, rows show a checkbox mirroring each item's selected flag and getFilteredItems
     * returns only selected entries; when false, rows show the indicator and every non-header
     * entry is returned.
     */
    private boolean selectionMode = false;
    private boolean showDetails = false;
    private boolean showSubtitle = true;
    private boolean showIndicator = true;
    /**
     * Rewritten on each header bind: true when getSelectedItems returns exactly getCount() - 1
     * entries, that is, every entry besides the header.
     */
    private boolean allSelected = true;

    // Sentinel entry rendered with the footer layout; always sorted ahead of the others.
    public static final ContactInfo<String> HEADER_ITEM = new ContactInfo<>(null);

    /**
     * Puts HEADER_ITEM first, and between two GroupMembership values puts an expired one before a
     * non-expired one; every other pair compares equal, so Collections.sort, being stable, keeps
     * their existing relative order.
     */
    private Comparator<ContactInfo> itemComparator = new Comparator<ContactInfo>() {
        @Override
        public int compare(ContactInfo o1, ContactInfo o2) {
            if (o1 == HEADER_ITEM) {
                return -1;
            } else if (o2 == HEADER_ITEM) {
                return 1;
            } else {
                Object v1 = o1.getValue();
                Object v2 = o2.getValue();
                if (v1 instanceof GroupMembership && v2 instanceof GroupMembership) {
                    GroupMembership m1 = (GroupMembership) v1;
                    GroupMembership m2 = (GroupMembership) v2;
                    if (m1.isExpired() && !m2.isExpired()) {
                        return -1;
                    } else if (!m1.isExpired() && m2.isExpired()) {
                        return 1;
                    }
                }
            }
            return 0;
        }
    };

    public CalendarListAdapter(Context context) {
        super(context);
    }

    /**
     * True for UserProfile values that are hosts or whose user id equals the one in
     * MyProfileInteractorImpl's config; bindView gives such rows the
     * ContactsList_ThisUserHasNameFormat title and hides their badge.
     */
    private boolean isCurrentUserItem(ContactInfo item) {
        Object obj = item.getValue();
        if (obj instanceof UserProfile) {
            UserProfile profile = (UserProfile) obj;
            if (profile.isHost()
                    || TextUtils.equals(profile.getUserId(),
                    MyProfileInteractorImpl.getInstance().getConfig().getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only UserProfile values can qualify; the result sets badge visibility for rows that are not
     * the current user.
     */
    private boolean isEditable(ContactInfo item) {
        Object obj = item.getValue();
        if (obj instanceof UserProfile) {
            return SessionDisplayUtil.isOwnedByOtherHost((UserProfile) obj);
        }
        return false;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        ContactInfo item = getItem(position);
        // The tag was set by newView for the matching layout; header holders leave cover, title,
        // status and the other row views null, which is why the header branch touches only
        // null-checked fields.
        ItemViewHolder holder = (ItemViewHolder) view.getTag();
        holder.item = item;
        // Reset to opaque first because a recycled view may still carry the 0.5 alpha from a
        // dimmed membership row.
        if (holder.contentView != null) {
            holder.contentView.setAlpha(1f);
        }

        if (item == HEADER_ITEM) {
            if (holder.footerButton != null) {
                // With only the header present (count 1 or less) the button is hidden and the
                // whole container takes clicks; otherwise the button is shown and the container's
                // listener is cleared so clicks go only to the button.
                if (getCount() <= 1) {
                    holder.footerButton.setVisibility(View.GONE);
                    if (holder.container != null) {
                        holder.container.setOnClickListener(this);
                    }
                } else {
                    holder.footerButton.setVisibility(View.VISIBLE);
                    if (holder.container != null) {
                        holder.container.setOnClickListener(null);
                    }
                }
                List<ContactInfo> list = getSelectedItems();
                // Example: header plus 3 contacts gives getCount() 4; with 3 entries returned by
                // getSelectedItems the label reads All and allSelected is true, with 2 it reads
                // None and allSelected is false.
                if (list.size() == getCount() - 1) {
                    allSelected = true;
                    holder.footerButton.setText(ApplicationDelegate
                            .getStringResource(StringRes.All));
                } else {
                    allSelected = false;
                    holder.footerButton.setText(ApplicationDelegate
                            .getStringResource(StringRes.None));
                }
                holder.footerButton.setOnClickListener(this);
            } else {
                if (holder.container != null) {
                    holder.container.setOnClickListener(this);
                }
            }
        } else {
            // Status text is cleared before branching so a recycled row never keeps the previous
            // item's label; only the membership branch writes it again.
            holder.status.setVisibility(showDetails ? View.VISIBLE : View.GONE);
            holder.status.setText("");
            Object obj = item.getValue();
            boolean isUserPresenceEnabled = FeatureConfig.isUserPresenceEnabled();
            boolean showOooOnly = FeatureConfig.isShowOooOnly();
            // These defaults hold for GenericObject and UserProfile values; only the membership
            // and Group branches change them.
            boolean isTempUserType = false;
            boolean isGroupType = false;
            int count = 0;
            String name = null;
            if (obj instanceof GenericObject) {
                // generic entries keep the defaults
            } else if (obj instanceof GroupMembership) {
                GroupMembership member = (GroupMembership) obj;
                // A self membership is drawn as a group (team name and member count); an external
                // one is treated as a temporary user with presence switched off, which affects its
                // cover and makes its indicator INVISIBLE.
                if (member.isSelf()) {
                    isGroupType = true;
                    name = member.getTeamName();
                    count = member.getCount();
                } else if (member.isExternal()) {
                    isTempUserType = true;
                    isUserPresenceEnabled = false;
                }
                // Disabled, board-user-deleted and external memberships are dimmed to half alpha;
                // all others are restored to opaque.
                if (member.isDisabled() || member.isBoardUserDeleted() || member.isExternal()) {
                    if (holder.contentView != null) {
                        holder.contentView.setAlpha(0.5f);
                    }

                } else {
                    if (holder.contentView != null) {
                        holder.contentView.setAlpha(1f);
                    }
                }
                // Expired memberships show Available whatever their access level. Otherwise
                // non-group memberships are labelled by access level: 10, or 0 together with
                // status 0, gives Guest; 20 gives Other_Host; anything else gives Member. Self
                // memberships get no status text. The "%s " format appends a trailing space to
                // each label.
                if (member.isExpired()) {
                    holder.status.setText(String.format("%s ", ApplicationDelegate
                            .getStringResource(StringRes.Available)));
                } else {
                    if (!isGroupType) {
                        if (member.getAccessLevel() == 10
                                || (member.getAccessLevel() == 0
                                && member.getStatus() == 0)) {
                            holder.status.setText(String.format("%s ", ApplicationDelegate
                                    .getStringResource(StringRes.Guest)));
                        } else if (member.getAccessLevel() == 20) {
                            holder.status.setText(String.format("%s ", ApplicationDelegate
                                    .getStringResource(StringRes.Other_Host)));
                        } else {
                            holder.status.setText(String.format("%s ", ApplicationDelegate
                                    .getStringResource(StringRes.Member)));
                        }
                    }
                }

            } else if (obj instanceof UserProfile) {
                // plain users keep the defaults
            } else if (obj instanceof Group) {
                isGroupType = true;
                Group group2 = (Group) obj;
                name = group2.getGroupName();
                count = group2.getMemberCount();
            }
            // Cover choice: Group values get the target cover, self memberships the chat cover,
            // UserProfile values the member cover with presence only when isUserPresenceEnabled is
            // still true (external memberships cleared it) and OOO-only display is off; any other
            // value gets a single-colour cover.
            if (isGroupType) {
                if (obj instanceof Group) {
                    CoverImageHelper.setTargetCover(holder.cover, (Group) obj);
                } else if (obj instanceof GroupMembership) {
                    CoverImageHelper.setChatCover(holder.cover, (GroupMembership) obj);
                }
            } else {
                if (obj instanceof UserProfile) {
                    CoverImageHelper.setMemberCover(holder.cover, (UserProfile) obj,
                            isUserPresenceEnabled && !showOooOnly);
                } else {
                    final int[] colors = { DrawableResources.cover_background };
                    CoverImageHelper.setColorCover(holder.cover, colors);
                }
            }

            if (isGroupType) {
                // isGroupType is set only in the Group and self-membership branches, so one of
                // these two assignments always runs and group is non-null below; a self membership
                // supplies its group through getTally().
                Group group = null;
                if (obj instanceof Group) {
                    group = (Group) obj;
                } else if (obj instanceof GroupMembership) {
                    group = ((GroupMembership) obj).getTally();
                }
                holder.title.setText(name);
                holder.subtitle.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);
                // count is passed both as the plural selector and as the format argument, so count
                // 3 picks the plural form and fills it with 3; group type 20 selects the
                // one_people resource, any other type multiple_people.
                holder.subtitle.setText(ApplicationDelegate.getContext().getResources().getQuantityString(
                        group.getGroupType() == 20 ? PluralRes.one_people :
                                PluralRes.multiple_people, count, count));
                if (holder.badge != null) {
                    holder.badge.setVisibility(
                            SessionDisplayUtil.isHostNotified(group) ? View.VISIBLE :
                                    View.GONE);
                }
            } else {
                if (isCurrentUserItem(item)) {
                    final String nameFormat = ApplicationDelegate
                            .getFormattedString(StringRes.ContactsList_ThisUserHasNameFormat,
                                    item.getDisplayName());
                    holder.title.setText(nameFormat);
                    if (holder.badge != null) {
                        holder.badge.setVisibility(View.GONE);
                    }
                } else {
                    name = item.getDisplayName();
                    // Title fallback order is display name, then getEmail2, then the formatted
                    // phone number; when all three are empty setText is not called on the title.
                    if (!TextUtils.isEmpty(name)) {
                        holder.title.setText(name);
                    } else if (!TextUtils.isEmpty(item.getEmail2())) {
                        holder.title.setText(item.getEmail2());
                    } else if (!TextUtils.isEmpty(item.getPhoneNumber())) {
                        holder.title.setText(
                                PhoneFormatter.formatPhoneNumber(item.getPhoneNumber()));
                    }
                    if (holder.badge != null) {
                        holder.badge.setVisibility(
                                isEditable(item) ? View.VISIBLE : View.GONE);
                    }
                }
                // Subtitle priority: external membership, then disabled membership (shown with the
                // Deleted_User label), then the resolved fallback name for UserProfile values; any
                // other value hides the subtitle.
                if (showSubtitle) {
                    holder.subtitle.setVisibility(View.VISIBLE);
                    boolean isDeleted = false;
                    boolean isExternal = false;
                    if (obj instanceof GroupMembership) {
                        GroupMembership gm = (GroupMembership) obj;
                        isDeleted = gm.isDisabled();
                        isExternal = gm.isExternal();
                    }
                    if (isExternal) {
                        holder.subtitle.setText(StringRes.External_User);
                    } else if (isDeleted) {
                        holder.subtitle.setText(StringRes.Deleted_User);
                    } else if (obj instanceof UserProfile) {
                        holder.subtitle
                                .setText(SessionDisplayUtil
                                        .resolveFallbackName((UserProfile) obj));
                    } else {
                        holder.subtitle.setVisibility(View.GONE);
                    }
                } else {
                    holder.subtitle.setVisibility(View.GONE);
                }
            }
            // The checkbox only reflects item.isSelected() here; this method attaches no listener
            // to it.
            if (selectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.indicator.setVisibility(View.GONE);
                holder.checkBox.setChecked(item.isSelected());
            } else {
                holder.checkBox.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the indicator's space for temporary users,
                // non-UserProfile values and profiles with an empty user id, so their rows stay
                // aligned with rows that show it.
                if (!showIndicator) {
                    holder.indicator.setVisibility(View.GONE);
                } else if (isGroupType) {
                    holder.indicator.setVisibility(View.VISIBLE);
                } else if (isTempUserType
                        || !(obj instanceof UserProfile)
                        || TextUtils.isEmpty(((UserProfile) obj).getUserId())) {
                    holder.indicator.setVisibility(View.INVISIBLE);
                } else {
                    holder.indicator.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        ItemViewHolder holder = new ItemViewHolder();
        View view;
        // Type 0 is the header, built from the footer layout; every other position uses the item
        // layout.
        int type = getItem(position) == HEADER_ITEM ? 0 : 1;
        if (type == 0) {
            view = View.inflate(context, LayoutRes.MX_CONTACT_BUBBLE_LIST_FOOTER,
                    null);
            holder.container = view.findViewById(IdRes.layout_container);
            Button button = (Button) view.findViewById(IdRes.footerButton);
            // newView wires the button to this adapter and sets its text but does not assign
            // holder.footerButton, so bindView's header branch for these holders attaches this
            // adapter to the container instead.
            button.setOnClickListener(this);
            button.setText(StringRes.Footer_Action);
            holder.contentView = view.findViewById(IdRes.footerContent);
        } else {
            view = View.inflate(context, LayoutRes.MX_CONTACT_BUBBLE_LIST_ITEM, null);
            holder.cover = (MXCoverView) view.findViewById(IdRes.listItemCover);
            holder.title = (TextView) view.findViewById(IdRes.listItemTitle);
            holder.title.setVisibility(View.VISIBLE);
            holder.status = view.findViewById(IdRes.listItemStatus);
            holder.indicator = view.findViewById(IdRes.indicator);
            holder.subtitle = (TextView) view.findViewById(IdRes.listItemSubtitleView);
            holder.checkBox = view.findViewById(IdRes.listItemCheckboxView);
            holder.badge = view.findViewById(IdRes.listItemBadgeView);
            holder.contentView = view.findViewById(IdRes.bubbleLayout);
        }

        // bindView depends on this tag to find the cached views without another findViewById.
        view.setTag(holder);
        return view;
    }

    /**
     * Marks every incoming entry selected before adding, so new entries start checked; a null list
     * skips the marking and is passed on to super.addAll.
     */
    public void setItems(List<ContactInfo> contacts) {
        if (contacts != null && !contacts.isEmpty()) {
            for (ContactInfo ci : contacts) {
                ci.setSelected(true);
            }
        }
        super.addAll(contacts);
    }

    /**
     * Matches by identity first, then compares one key per pair in priority order: getPhoneNumber,
     * getEmail2, getUserId2, then the BinderEntity id. The first key that is non-empty on both
     * sides decides that pair; for example, entries with different phone numbers but the same
     * email do not match, because the email is never compared.
     */
    public boolean containsItem(ContactInfo item) {
        if (item == null) {
            return false;
        }
        int count = super.getCount();
        String tagName = item.getPhoneNumber();
        String tagAddr = item.getEmail2();
        String tagPhone = item.getUserId2();
        String tagId = null;
        if (item.getValue() instanceof BinderEntity) {
            tagId = ((BinderEntity) item.getValue()).getId();
        }
        for (int i = 0; i < count; ++i) {
            ContactInfo ci = getItem(i);
            // Null entries and the header sentinel are never treated as matches.
            if (ci != null && ci != HEADER_ITEM) {
                if (item == ci) {
                    return true;
                }
                String titleName = ci.getPhoneNumber();
                String titleAddr = ci.getEmail2();
                String titlePhone = ci.getUserId2();
                String titleId = null;
                if (ci.getValue() instanceof BinderEntity) {
                    titleId = ((BinderEntity) ci.getValue()).getId();
                }
                if (!TextUtils.isEmpty(tagName) && !TextUtils.isEmpty(titleName)) {
                    if (TextUtils.equals(tagName, titleName)) {
                        return true;
                    }
                } else if (!TextUtils.isEmpty(tagAddr) && !TextUtils.isEmpty(titleAddr)) {
                    if (TextUtils.equals(tagAddr, titleAddr)) {
                        return true;
                    }
                } else if (!TextUtils.isEmpty(tagPhone) && !TextUtils.isEmpty(titlePhone)) {
                    if (TextUtils.equals(tagPhone, titlePhone)) {
                        return true;
                    }
                } else if (!TextUtils.isEmpty(tagId) && !TextUtils.isEmpty(titleId)) {
                    if (TextUtils.equals(tagId, titleId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * When ignoreVerifiedItems is false, verified entries are dropped; when true they are kept.
     * The header is always excluded, and in selection mode only entries with isSelected() true are
     * returned.
     */
    public List<ContactInfo> getFilteredItems(boolean ignoreVerifiedItems) {
        List<ContactInfo> list = new ArrayList<>();
        int count = super.getCount();
        for (int i = 0; i < count; ++i) {
            ContactInfo ci = getItem(i);
            if (!ignoreVerifiedItems && ci.isVerified()) {
                continue;
            }
            if (selectionMode) {
                if (ci != HEADER_ITEM && ci.isSelected()) {
                    list.add(ci);
                }
            } else {
                if (ci != HEADER_ITEM) {
                    list.add(ci);
                }
            }
        }
        return list;
    }

    @Override
    public void onClick(View view) {
        // Only the footer button and the header container ids reach the listener; with no listener
        // set these clicks are dropped.
        int id = view.getId();
        if (id == IdRes.footerButton
                || id == IdRes.layout_container) {
            if (listener != null) {
                listener.onActionClick(view);
            }
        }
    }

    /**
     * Removes the first matching entry and returns at once, so at most one entry goes per call.
     * Matching is by identity, then getEmail2, then getUserId2, with the same rule as
     * containsItem: the first key non-empty on both sides decides the pair.
     */
    public void selectItem(ContactInfo item) {
        if (item == null) {
            return;
        }
        int count = super.getCount();
        String tagName = item.getEmail2();
        String tagPhone = item.getUserId2();
        for (int i = 0; i < count; ++i) {
            ContactInfo ci = getItem(i);
            if (ci != null && ci != HEADER_ITEM) {
                if (item == ci) {
                    super.remove(ci);
                    return;
                }
                String titleName = ci.getEmail2();
                String titlePhone = ci.getUserId2();
                if (!TextUtils.isEmpty(tagName) && !TextUtils.isEmpty(titleName)) {
                    if (TextUtils.equals(tagName, titleName)) {
                        super.remove(ci);
                        return;
                    }
                } else if (!TextUtils.isEmpty(tagPhone) && !TextUtils.isEmpty(titlePhone)) {
                    if (TextUtils.equals(tagPhone, titlePhone)) {
                        super.remove(ci);
                        return;
                    }
                }
            }
        }
    }

    public List<ContactInfo> getSelectedItems() {
        // Passes true, so verified entries are kept; outside selection mode this returns every
        // non-header entry.
        return getFilteredItems(true);
    }

    public void setListener(OnActionClickListener listener) {
        this.listener = listener;
    }

    protected void setSelectionMode(boolean selected) {
        this.selectionMode = selected;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Receives the clicked footer button or header container view from onClick.
     */
    public interface OnActionClickListener {
        void onActionClick(View v);
    }

    public void setShowSubtitle(boolean show) {
        this.showSubtitle = show;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    /**
     * Sorts the inherited items list in place with itemComparator; this method issues no
     * data-change notification itself.
     */
    public void sortItems() {
        Collections.sort(items, itemComparator);
    }

    /**
     * Header holders fill only container and contentView, item holders fill the row views; item
     * records the ContactInfo last bound to the view.
     */
    public static class ItemViewHolder {
        public MXCoverView cover;
        public TextView title;
        public TextView status;
        public ImageView indicator;
        public TextView subtitle;
        public CheckBox checkBox;
        public ImageView badge;
        public ContactInfo item;
        public TextView footerButton;
        public ViewGroup container;
        public View contentView;
    }
}
