/*
 * Feeds a RecyclerView with group memberships, one row per entry in an internally owned list that
 * setMembers replaces wholesale. Each holder caches its six child views once, and onBindViewHolder
 * fills them from the membership at the bound position. A self entry renders as a team row with a
 * plural member count. Other entries render as a person row whose name, status, dimming, badge,
 * role and cover depend on membership flags, the optional UserBinder and global feature settings.
 * Clicks and long clicks go to the MemberClickListener, if one was set before binding.
 */
package app.conversation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.res.FeatureConfig;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.PluralRes;
import app.res.StringRes;
import app.sync.SessionManager;
import app.util4.ActorNameUtils;
import app.util5.SessionDisplayUtil;

/**
 * The list adapter binds the member data to view
 */
class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder>   {
    /**
     * This is the owned backing list. setMembers copies into it, and getMembers returns this same
     * instance, so outside changes skip notifyDataSetChanged.
     */
    private List<GroupMembership> members = new ArrayList<>(0);
    private final UserBinder board;
    private final Context context;
    private MemberClickListener listener;

    public interface MemberClickListener {
        /**
         * Fires if the member view is clicked
         */
        void onMemberClick(GroupMembership m);

        /**
         * Fires when the member is long clicked
         */
        void onMemberLongClick(View target, GroupMembership m);
    }

    MemberAdapter(Context mContext, UserBinder mBoard) {
        context = mContext;
        board = mBoard;
    }

    /**
     * A null argument leaves the list empty instead of failing. Every row is redrawn either way,
     * because notifyDataSetChanged gives no per-item diff.
     */
    void setMembers(List<GroupMembership> members) {
        this.members.clear();
        if (members != null) {
            this.members.addAll(members);
        }
        this.notifyDataSetChanged();
    }

    public List<GroupMembership> getMembers() {
        return members;
    }

    void setListener(MemberClickListener listener) {
        this.listener = listener;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        View view = li.inflate(LayoutRes.memberItem, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        final GroupMembership member = members.get(position);
        /* user is in team */
        if (member.isSelf()) {
            boolean show = SessionDisplayUtil.isHostNotified(member.getTally()) ? true : false;
            holder.avatar.setVisibility(show ? View.VISIBLE : View.GONE);
            holder.name.setText(member.getTeamName());
            // The alternate plural resource is used when the tally's group type is 20. The count
            // is both quantity selector and format argument, so a count of 3 picks the form for 3
            // and prints 3.
            String text = context.getResources().getQuantityString(
                    member.getTally().getGroupType() == 20
                            ? PluralRes.membersCountTwenty : PluralRes.membersCount,
                    member.getCount(),
                    member.getCount()
            );
            holder.status.setText(text);
            CoverImageHelper.setChatCover(holder.cover, member);
            // Alpha, badge and role are reset because holders are recycled, and a previous
            // non-self bind may have dimmed the row or shown them.
            holder.itemView.setAlpha(1F);
            holder.badge.setVisibility(View.GONE);
            holder.role.setVisibility(View.GONE);
        } else {
            boolean show = SessionDisplayUtil.isOwnedByOtherHost(member) ? true : false;
            holder.avatar.setVisibility(show ? View.VISIBLE : View.GONE);
            // The current user's name, the guest label and the current-user cover are shown only
            // when the board exists, is an inbox and the member is available.
            boolean isInbox = board != null && board.isInbox() && member.isAvailable();
            if (isInbox) {
                holder.name.setText(SessionManager.getInstance().getMessageCache().getCurrentUser().getDisplayName());
            } else {
                holder.name.setText(ActorNameUtils.getUserFallbackName(member));
            }
            String status;
            // Status text priority is the host label, then the guest label in an inbox, then a
            // fallback name. Declined or deleted members overwrite it just below.
            if (member.isHost()) {
                status = ApplicationDelegate.getStringResource(StringRes.hostLabel);
            } else if (isInbox) {
                status = ApplicationDelegate.getStringResource(StringRes.guestLabel);
            } else {
                status = SessionDisplayUtil.resolveFallbackName(member);
            }
            holder.status.setText(status);
            boolean showOoo = false;
            /* enable user presence or not? */
            if (member.isDeclined() || member.isBoardUserDeleted()) {
                if (member.isDeclined()) {
                    holder.status.setText(StringRes.textDeclined);
                } else {
                    holder.status.setText(StringRes.textNotJoined);
                }
                holder.itemView.setAlpha(0.5F);
            } else {
                holder.itemView.setAlpha(1F);
                showOoo = FeatureConfig.isUserPresenceEnabled();
            }
            boolean isB2bMsg = board != null && board.isInbox()
                    && MyProfileInteractorImpl.getInstance().getConfig().isRestricted();
            // A deleted member who has not declined never gets the badge. A declined, expired
            // member gets it unless the board is an inbox under a restricted config.
            boolean isShowRemoved = (!member.isBoardUserDeleted() || member.isDeclined())
                    && member.isExpired() && !isB2bMsg;
            holder.badge.setVisibility(isShowRemoved ? View.VISIBLE : View.GONE);
            boolean isMeetGroup = board != null && (board.isBoardType100() || board.isRegularBoard());
            // The role label needs a type-100 or regular board, no badge, and status 10.
            holder.role.setVisibility(isMeetGroup
                    && !isShowRemoved && member.getStatus() == 10
                    ? View.VISIBLE : View.GONE);
            if (isInbox) {
                CoverImageHelper.setCurrentUserCover(holder.cover, true);
            } else {
                boolean showOooOnly = FeatureConfig.isShowOooOnly() ? true : false;
                // The presence overlay is requested only for active rows with presence enabled,
                // the show-only flag off and isMember false.
                CoverImageHelper.setMemberCover(holder.cover, member, showOoo && !showOooOnly && !member.isMember());
            }
        }
        /* bind click listener */
        if (listener != null) {
            // Fresh listeners are attached on each bind, so a recycled view reports its current
            // member. Returning true consumes the long press, so no click follows.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onMemberLongClick(v, member);
                    return true;
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMemberClick(member);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView cover;
        private ImageView avatar;
        private TextView name;
        private TextView status;
        private TextView role;
        private TextView badge;
        public MemberViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(IdRes.cover);
            avatar = itemView.findViewById(IdRes.avatar);
            name = itemView.findViewById(IdRes.name);
            status = itemView.findViewById(IdRes.status);
            role = itemView.findViewById(IdRes.role);
            badge = itemView.findViewById(IdRes.badge);
        }
    }
}
