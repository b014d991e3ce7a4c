/*
 * Renders a searchable list of chats in a RecyclerView, where each row pairs an optional board
 * with an optional user role. setItems copies rows into allItems, and applyFilter rebuilds
 * filteredItems from it using a case-insensitive title match; only filteredItems is counted and
 * bound. onBindViewHolder renders each row from filteredItems and highlights the current filter
 * text in its title. It also wires two click paths: a row tap opens a board's chat directly or
 * hands a role-only row to the listener, while the more button always goes to the listener.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.HighlightBuilder;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.actions.BoardRoleItem;

import theme.ThemeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;
import app.util4.TextValidator;

import app.model.UserBinder;
import app.model.UserProfile;
import app.model.UserRelation;

import app.res.ColorRes;
import app.res.FeatureConfig;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.util5.SessionDisplayUtil;
import app.util2.StringUtil;
import app.kit.ApplicationDelegate;
import app.sync.SessionManager;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> {

    private Context context;
    private OnItemClickListener listener;
    private List<BoardRoleItem> allItems;
    /**
     * Picks the row layout in onCreateViewHolder, and in Card style also lets onBindViewHolder
     * adjust the row's end margin.
     */
    private ViewStyle style = ViewStyle.Normal;// Normal by default.
    private List<BoardRoleItem> filteredItems;
    private String filter;// When filter is null or empty, all items are shown.
    private EmptyStateListener emptyStateListener;
    /**
     * Highlighter with a transparent background and the theme's primary colour; it marks
     * occurrences of the filter inside each row title.
     */
    private HighlightBuilder avatarLoader;

    /**
     * Uses the Normal style, so rows inflate item_chat.
     */
    public ChatListAdapter(Context context, OnItemClickListener onItemClickListener) {
        super();
        allItems = new ArrayList<>();
        filteredItems = new ArrayList<>();
        filter = "";
        this.context = context;
        this.listener = onItemClickListener;
        this.style = ViewStyle.Normal;
        avatarLoader = new HighlightBuilder();
        avatarLoader.setBackgroundColor(Color.TRANSPARENT)
                .setTextColor(ThemeUtils.getThemeColor(context, ColorRes.mepColorPrimary, 0));
    }

    /**
     * With Card, rows inflate item_chat_card and get the accessory end-margin handling in
     * onBindViewHolder.
     */
    public ChatListAdapter(Context context, OnItemClickListener onItemClickListener, ViewStyle style) {
        super();
        allItems = new ArrayList<>();
        filteredItems = new ArrayList<>();
        filter = "";
        this.context = context;
        this.listener = onItemClickListener;
        this.style = style;
        avatarLoader = new HighlightBuilder();
        avatarLoader.setBackgroundColor(Color.TRANSPARENT)
                .setTextColor(ThemeUtils.getThemeColor(context, ColorRes.mepColorPrimary, 0));
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view;
        if (style == ViewStyle.Normal) {
            view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_chat, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_chat_card, parent, false);
        }
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        final UserRelation role = filteredItems.get(position).getRole();
        final UserBinder board = filteredItems.get(position).getBoard();
        // The board's item replaces the role as the displayed profile when the role is null, has a
        // blank user id, or has relation status 0, but only when a board exists. Short-circuiting
        // means getRelationStatus is reached only when role is non-null.
        UserProfile profile = role;
        if ((profile == null || TextValidator.isBlank(profile.getUserId()) || role.getRelationStatus() == 0) && board != null) {
            profile = board.getItem();
        }

        // Builds the title text the same way applyFilter does (meet title for boards, fallback
        // name otherwise), so the highlighted rows are the ones that matched.
        if (board != null) {
            avatarLoader.highlight(BoardMeetUtil.buildMeetTitle(board), filter).into(holder.titleView);
        } else {
            avatarLoader.highlight(ActorNameUtils.getFallbackName(profile), filter).into(holder.titleView);
        }

        final boolean isPresenceEnabled;
        // Every view property set here is also set in the else branch, because holders are
        // recycled. A blocked row's dimming and hidden badge would otherwise carry over to an
        // unblocked row.
        if (board != null && BoardMeetUtil.isMeetBlocked(board)) {
            holder.subtitleView.setText(ApplicationDelegate.getStringResource(StringRes.blocked_chat_subtitle));
            holder.itemView.setAlpha(0.5f);
            holder.unreadBadge.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);
            isPresenceEnabled = false;
        } else {
            holder.subtitleView.setText(SessionDisplayUtil.resolveFallbackName(profile));
            holder.itemView.setAlpha(1);
            holder.unreadBadge.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);

            // Rows without a board always show an unread count of 0.
            holder.unreadBadge.setUnreadCount(board != null ? board.getFeedUnreadCount() : 0);
            isPresenceEnabled = true;
        }

        // Presence is shown only when the feature is on and the row isn't blocked.
        final boolean displayUserStatus = FeatureConfig.isUserPresenceEnabled() && isPresenceEnabled;
        final boolean isOooEnabled = FeatureConfig.isShowOooOnly();

        if (board != null) {
            // Passing a null member hides member presence on the board cover. The profile is
            // passed only when presence is shown and isShowOooOnly is false; for example, an
            // unblocked row with presence enabled and the flag off gets the profile.
            CoverImageHelper.setBinderCoverWithMember(holder.coverView, board, (!displayUserStatus || isOooEnabled) ? null : profile);
        } else {
            CoverImageHelper.setMemberCover(holder.coverView, profile, (displayUserStatus && !isOooEnabled));
        }

        // Set on every bind so that a recycled holder opens the board and role of its current row,
        // not those of the row it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A board takes precedence: its chat opens directly without consulting the
                // listener. Only rows with a role and no board reach onItemClick, and rows with
                // neither do nothing.
                if (board != null)

                {
                    new OpenChat(context, null).open(board);
                } else if (role != null) {
                    if (listener != null) {
                        listener.onItemClick(role);
                    }
                }
            }
        });

        // Re-evaluated on each bind. The accessory area shows only when the cached settings enable
        // it and the message manager is connected.
        boolean isAccessoryEnabled =
                SessionManager.getInstance().getMessageCache().getSettings().isAccessoryEnabled() &&
                        SessionManager.getInstance().getMessageManager().isConnected();
        // A user row is available when its role is active and any attached board isn't inactive. A
        // board is available when it is a conversation that isn't blocked. Either one enables the
        // more button.
        boolean isUserAvailable = role != null && role.isActive() && !(board != null && board.isInactive());
        boolean isMeetAvailable = board != null && board.isConversation() && !BoardMeetUtil.isMeetBlocked(board);
        boolean enableMore = isUserAvailable || isMeetAvailable;

        holder.accessoryView.setVisibility(isAccessoryEnabled ? View.VISIBLE : View.GONE);
        ViewGroup.LayoutParams layoutParams = holder.rowView.getLayoutParams();
        // Card rows reserve 40dp at the end for the accessory and reset the margin to 0 when it is
        // hidden, so recycled rows don't keep a stale margin.
        if (style == ViewStyle.Card && layoutParams instanceof ConstraintLayout.LayoutParams) {
            ((ConstraintLayout.LayoutParams) layoutParams).setMarginEnd(UiUtils.dpToPx(context, isAccessoryEnabled ? 40 : 0));
            holder.rowView.setLayoutParams(layoutParams);
        }

        // The enabled state is updated only while the accessory is visible.
        if (isAccessoryEnabled) {
            holder.moreButton.setEnabled(enableMore);
        }
        // Both arguments can be null: board for role-only rows, role for board-only rows.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemMenuClick(board, role);
                }
            }
        });


    }

    /**
     * The filter is stored first because onBindViewHolder highlights it. An empty filter restores
     * every item and returns early, so the empty-state listener is told nothing on that path.
     */
    public void applyFilter(String filter) {
        this.filter = filter;
        if (StringUtil.isEmpty(filter)) {
            filteredItems.clear();
            filteredItems.addAll(allItems);
            notifyDataSetChanged();
            return;
        }

        // Matches are case-insensitive substrings of the same title text used at bind time; for
        // example, filter "TEAM" keeps a board titled "Project Team" because "project team"
        // contains "team".
        final Iterator<BoardRoleItem> iterator = allItems.listIterator();
        filteredItems.clear();
        while (iterator.hasNext()) {
            BoardRoleItem boardRoleItem = iterator.next();
            final UserRelation role = boardRoleItem.getRole();
            UserProfile profile = role;
            final UserBinder board = boardRoleItem.getBoard();
            if ((profile == null || TextValidator.isBlank(profile.getUserId()) || role.getRelationStatus() == 0) && board != null) {
                profile = board.getItem();
            }

            if (board != null) {
                if (BoardMeetUtil.buildMeetTitle(board).toLowerCase().contains(filter.toLowerCase())) {
                    filteredItems.add(boardRoleItem);
                }
            } else {
                if (ActorNameUtils.getFallbackName(profile).toLowerCase().contains(filter.toLowerCase())) {
                    filteredItems.add(boardRoleItem);
                }
            }
        }
        // Reports whether the filtered result is empty. This runs only when the filter is
        // non-empty.
        if (emptyStateListener != null) {
            if (filteredItems.isEmpty()) {
                emptyStateListener.onListEmpty();
            } else {
                emptyStateListener.onListNotEmpty();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Copies the given rows into allItems rather than keeping the caller's list. If a filter is
     * active, it is re-applied so a search stays in effect when the data refreshes.
     */
    public void setItems(List<BoardRoleItem> chats) {
        allItems.clear();
        allItems.addAll(chats);
        filteredItems.clear();
        if (StringUtil.isEmpty(filter)) {
            filteredItems.addAll(chats);
            notifyDataSetChanged();
        } else {
            applyFilter(filter);
        }
    }

    @Override
    public int getItemCount() {
        return (filteredItems != null) ? filteredItems.size() : 0;
    }

    /**
     * Returns the internal unfiltered list itself, not a copy; changes made through it reach the
     * screen only after setItems or applyFilter.
     */
    public List<BoardRoleItem> getAllItems() {
        return allItems;
    }

    public void setEmptyStateListener(EmptyStateListener listener) {
        this.emptyStateListener = listener;
    }

    /**
     * onItemClick receives only rows that have a role but no board; onItemMenuClick comes from the
     * more button with whatever board and role the row has.
     */
    public interface OnItemClickListener {
        void onItemClick(UserRelation role);

        void onItemMenuClick(UserBinder board, UserRelation role);
    }

    public enum ViewStyle {
        Normal,
        Card
    }

    /**
     * Looks up each child view once per inflated row, so binding reuses the references.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {

        private final View accessoryView;
        private final View rowView;
        private final ImageButton moreButton;
        private MXCoverView coverView;
        private ImageView iconView;
        private TextView titleView;
        private TextView subtitleView;
        private ExUnreadBadgeTextView unreadBadge;

        public ChatViewHolder(final View view) {
            super(view);
            coverView = view.findViewById(IdRes.chat_cover);
            iconView = view.findViewById(IdRes.chat_icon);
            titleView = view.findViewById(IdRes.title_text);
            subtitleView = view.findViewById(IdRes.subtitle_text);
            unreadBadge = view.findViewById(IdRes.unread_badge);
            moreButton = view.findViewById(IdRes.more_button);
            accessoryView = view.findViewById(IdRes.accessory_container);
            rowView = view.findViewById(IdRes.content_layout);
        }
    }

    /**
     * Fired only from applyFilter with a non-empty filter.
     */
    interface EmptyStateListener {
        void onListEmpty();

        void onListNotEmpty();
    }
}
