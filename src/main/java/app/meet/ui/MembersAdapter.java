/*
 * RecyclerView adapter that shows sorted MemberItems. Each row shows a name (host format, else
 * name, else email, else formatted phone), an optional badge, an avatar cover with or without
 * presence, and a status text from the RSVP flag or the access level. Tapping a row opens profile
 * details when the user id is not empty. setItems sorts the caller's list in place and rebinds all
 * rows.
 */
package app.meet.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.kit.ApplicationDelegate;
import app.model.GroupMembership;
import app.model.UserProfile;
import app.res.FeatureConfig;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.util4.PhoneFormatter;
import app.util5.SessionDisplayUtil;

public class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.MemberViewHolder> {
    protected Context context;
    /**
     * Package-private; setItems replaces this reference with the caller's list instead of copying
     * it.
     */
    List<MemberItem> items = new ArrayList<>();
    /**
     * Owner delegates sort first, then names in case-insensitive order. When both items are
     * delegates they are ordered by name.
     */
    private static Comparator<MemberItem> memberComparator = new Comparator<MemberItem>() {

        @Override
        public int compare(MemberItem lhs, MemberItem rhs) {

            UserProfile lm = lhs.getEntity();
            if(lm instanceof GroupMembership && ((GroupMembership)lm).isOwnerDelegate()
                    && !(rhs.getEntity() instanceof GroupMembership && ((GroupMembership)rhs.getEntity()).isOwnerDelegate()))
            {
                return -1;
            }

            UserProfile rm = rhs.getEntity();
            if(rm instanceof GroupMembership && ((GroupMembership)rm).isOwnerDelegate()
                    && !(lm instanceof GroupMembership && ((GroupMembership)lm).isOwnerDelegate()))
            {
                return 1;
            }

            return  lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };

    public MembersAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        final MemberItem member = items.get(position);
        final UserProfile profile = member.getEntity();
        if (profile.isHost()) {
            holder.nameView.setText(ApplicationDelegate.getFormattedString(StringRes.host_name_format, member.getName()));
        } else {
            String displayName = member.getName();
            if (!TextUtils.isEmpty(displayName)) {
                holder.nameView.setText(displayName);
            } else {
                //show the email or phone in the meet list.
                if (!TextUtils.isEmpty(profile.getEmail())) {
                    holder.nameView.setText(profile.getEmail());
                } else if (!TextUtils.isEmpty(profile.getPhoneNumber())) {
                    holder.nameView.setText(PhoneFormatter.formatPhoneNumber(profile.getPhoneNumber()));
                }
            }
        }

        if (holder.badgeView != null) {
            holder.badgeView.setVisibility(shouldShowBadge(profile) ? View.VISIBLE : View.GONE);
        }

        // The avatar shows presence only when user presence is enabled and
        // FeatureConfig.isShowOooOnly() is false.
        boolean isPresenceEnabled = FeatureConfig.isUserPresenceEnabled();
        boolean isAvailabilityEnabled = FeatureConfig.isShowOooOnly();
        CoverImageHelper.setMemberCover(holder.avatar, profile, isPresenceEnabled && !isAvailabilityEnabled);
        // An explicit RSVP flag takes priority over the membership access level. Status text is
        // cleared when neither applies.
        if (member.getRsvp() != null) {
            // An owner delegate with a flag shows "<owner_delegate>(<yes or no>)"; others show
            // just yes or no.
            if(profile instanceof GroupMembership && ((GroupMembership) profile).isOwnerDelegate())
            {
                holder.statusView.setText(String.format("%s(%s)", ApplicationDelegate.getStringResource(StringRes.owner_delegate)
                  , ApplicationDelegate.getStringResource(member.getRsvp() ? StringRes.rsvp_yes : StringRes.rsvp_no)));
            } else {
                holder.statusView.setText(ApplicationDelegate.getStringResource(member.getRsvp() ? StringRes.rsvp_yes : StringRes.rsvp_no));
            }
        }
        else if (profile instanceof GroupMembership) {
            GroupMembership membership = (GroupMembership) profile;
            if (membership.isOwnerDelegate()) {
                holder.statusView.setText(String.format("%s ", ApplicationDelegate.getStringResource(StringRes.owner_delegate)));
            }
            else if (membership.getAccessLevel() == 10) {
                holder.statusView.setText(String.format("%s ", ApplicationDelegate.getStringResource(StringRes.rsvp_not_attending)));
            }
            else if (membership.getAccessLevel() == 20) {
                holder.statusView.setText(String.format("%s ", ApplicationDelegate.getStringResource(StringRes.rsvp_attending)));
            }
            else {
                holder.statusView.setText(String.format("%s ", ApplicationDelegate.getStringResource(StringRes.rsvp_no_response)));
            }
        }
        else {
            holder.statusView.setText("");
        }

        // A new listener is set on every bind, so each row opens the profile it was bound with.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(profile.getUserId())) {
                    context.startActivity(ProfileDetailsActivity.newIntentWithChatFlags(context, profile, true, true));
                }
            }
        });
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutRes.item_member, parent, false);
        return new MemberViewHolder(view);
    }

    /**
     * Sorts the given list in place with memberComparator and refreshes every row.
     */
    public void setItems(List<MemberItem> items) {
        this.items = items;
        Collections.sort(this.items, memberComparator);
        notifyDataSetChanged();
    }

    private boolean shouldShowBadge(UserProfile profile) {
        // The badge shows when SessionDisplayUtil reports the profile as owned by another host.
        return SessionDisplayUtil.isOwnedByOtherHost(profile);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<MemberItem> getItems() {
        return items;
    }


    /**
     * Caches the four row views. onBindViewHolder checks badgeView for null before using it.
     */
    class MemberViewHolder extends RecyclerView.ViewHolder {
        public MXCoverView avatar;
        public TextView nameView;
        public TextView statusView;
        public ImageView badgeView;

        public MemberViewHolder(View itemView) {
            super(itemView);
            avatar = (MXCoverView) itemView.findViewById(IdRes.member_avatar);
            nameView = (TextView) itemView.findViewById(IdRes.member_name);
            statusView = (TextView) itemView.findViewById(IdRes.member_status);
            badgeView = (ImageView) itemView.findViewById(IdRes.member_badge);
        }
    }
}
