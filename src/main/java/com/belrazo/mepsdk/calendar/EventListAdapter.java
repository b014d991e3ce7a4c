/*
 * Displays GroupMembership entries in a RecyclerView: self entries render as a team row with
 * member count and chat cover, others as a person row with name, role text, dimming and an expiry
 * badge. setEvents replaces the adapter's own list and notifies, onCreateViewHolder inflates a
 * single layout whose views EventViewHolder caches, and onBindViewHolder fills them. When a
 * listener is set at bind time, each row reports its membership on click and long click. The
 * binder given at construction decides the inbox behaviour.
 */
package com.belrazo.mepsdk.calendar;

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
import app.util4.ActorNameUtils;
import app.meet3.MyProfileInteractorImpl;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.PluralRes;
import app.res.StringRes;
import app.sync.SessionManager;
import app.util5.SessionDisplayUtil;

public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventViewHolder> {

    private final Context context;
    private final UserBinder binder;
    /**
     * The adapter keeps its own list; setEvents copies into it instead of keeping the caller's
     * list.
     */
    private List<GroupMembership> events = new ArrayList<>(0);
    private OnEventClickListener listener;

    public EventListAdapter(Context context, UserBinder binder) {
        this.context = context;
        this.binder = binder;
    }

    @Override
    public void onBindViewHolder(final EventViewHolder holder, int position) {
        final GroupMembership event = events.get(position);
        if (!event.isSelf()) {
            holder.icon.setVisibility(SessionDisplayUtil.isOwnedByOtherHost(event) ? View.VISIBLE : View.GONE);
            // An inbox binder with an available membership shows the current user's name from the
            // message cache, the current-user cover and, unless the member is a host, the
            // Lowercase_Me label.
            boolean isInbox = binder != null && binder.isInbox() && event.isAvailable();
            if (isInbox) {
                holder.title.setText(SessionManager.getInstance().getMessageCache().getCurrentUser().getName());
            } else {
                holder.title.setText(ActorNameUtils.getUserFallbackName(event));
            }
            final String status;
            if (event.isHost()) {
                status = ApplicationDelegate.getStringResource(StringRes.Host);
            } else {
                if (isInbox) {
                    status = ApplicationDelegate.getStringResource(StringRes.Lowercase_Me);
                } else {
                    status = SessionDisplayUtil.resolveFallbackName(event);
                }
            }
            holder.subtitle.setText(status);
            // Rows stay opaque unless disabled or board-user-deleted. When dimmed, a disabled row
            // that is not deleted shows Deleted_User, a deleted row that is also disabled shows
            // External_User, and a deleted row that is not disabled keeps the status set above.
            if (!event.isDisabled() && !event.isBoardUserDeleted()) {
                holder.itemView.setAlpha(1f);
            } else {
                if (!event.isBoardUserDeleted()) {
                    holder.subtitle.setText(StringRes.Deleted_User);
                } else if (event.isDisabled()) {
                    holder.subtitle.setText(StringRes.External_User);
                }
                holder.itemView.setAlpha(0.5f);
            }
            boolean isSupportUserChat = binder != null && binder.isInbox()
                    && MyProfileInteractorImpl.getInstance().getConfig().isEnabled();
            // The badge shows only for expired memberships that are not deleted-while-enabled, and
            // never when the binder is an inbox whose profile config is enabled; for example, an
            // expired, deleted and disabled member still gets the badge.
            boolean showIndicator = (!event.isBoardUserDeleted() || event.isDisabled())
                    && event.isExpired() && !isSupportUserChat;
            holder.badge.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
            holder.extra.setVisibility(View.GONE);
            if (isInbox) {
                CoverImageHelper.setCurrentUserCover(holder.cover, true);
            } else {
                CoverImageHelper.setMemberCover(holder.cover, event, true);
            }
        } else {
            // Alpha and badge are reset here as well because view holders are recycled between
            // self and non-self rows.
            holder.icon.setVisibility(SessionDisplayUtil.isHostNotified(event.getTally()) ? View.VISIBLE : View.GONE);
            holder.title.setText(event.getTeamName());
            holder.subtitle.setText(context.getResources().getQuantityString(
                    event.getTally().getGroupType() == 20 ? PluralRes.one_people :
                            PluralRes.multiple_people, event.getCount(), event.getCount()));
            CoverImageHelper.setChatCover(holder.cover, event);
            holder.itemView.setAlpha(1f);
            holder.badge.setVisibility(View.GONE);
            holder.extra.setVisibility(View.GONE);
        }
        // Handlers are attached only when a listener exists at bind time; with a null listener
        // nothing is attached or cleared. Long click returns true, marking the event as consumed.
        if (listener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onItemLongClick(view, event);
                    return true;
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(event);
                }
            });
        }
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(
                parent.getContext()).inflate(LayoutRes.MX_EVENT_LIST_ITEM, parent, false);
        return new EventViewHolder(v);
    }

    /**
     * A null list just empties the adapter; notifyDataSetChanged runs in both cases.
     */
    public void setEvents(List<GroupMembership> events) {
        this.events.clear();
        if (events != null) {
            this.events.addAll(events);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    void setListener(OnEventClickListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up all six views once per inflated layout so binding needs no further findViewById
     * calls.
     */
    class EventViewHolder extends RecyclerView.ViewHolder {

        private MXCoverView cover;
        private ImageView icon;
        private TextView title;
        private TextView subtitle;
        private TextView extra;
        private TextView badge;

        public EventViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(IdRes.itemCover);
            icon = itemView.findViewById(IdRes.itemIcon);
            title = itemView.findViewById(IdRes.itemTitleView);
            subtitle = itemView.findViewById(IdRes.itemSubtitleView);
            extra = itemView.findViewById(IdRes.itemExtraView);
            badge = itemView.findViewById(IdRes.itemBadgeView);
        }
    }

    /**
     * onItemLongClick also gets the row view, for use as an anchor.
     */
    public interface OnEventClickListener {

        void onItemClick(GroupMembership event);

        void onItemLongClick(View anchor, GroupMembership event);
    }
}
