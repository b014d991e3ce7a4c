/*
 * Backs the service request RecyclerView with two lists: items, the full set sorted in place by
 * the stored sort type, and displayedItems, the rows actually shown. setItems copies incoming
 * items, starts a channel retrieval whose callback fills srChannels, then sortItems sorts and
 * replays the last filter. filter rebuilds displayedItems and reports a count to the
 * OnCountChangedListener; when not filtering and the user's tip flag is set, it puts an empty
 * UserBinder at the top, rendered as a tip row. Bound rows take a badge color from their channel's
 * position in srChannels and open a chat or a comment screen on click.
 */
package app.attach;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.kit.ApplicationDelegate;
import app.meet3.ChannelRetrieverImpl;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.model.UserBoard;
import app.model.UserBinder;
import org.parceler.Parcels;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.util2.StringUtil;
import app.util4.BoardMeetUtil;
import app.util4.DateFormatter;
import app.util4.DateTimeUtils;
import app.util4.SharedPrefsUtil;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.UiConstants;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXSRTypeBadgeView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SrListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives the number of rows a filter kept, or the full item count when not filtering,
     * together with the adapter's isOpen flag.
     */
    interface OnCountChangedListener {
        void onCountChanged(int count, boolean isOpen);
    }

    private Context context;
    /**
     * Master list, replaced by setItems and sorted in place by sortItems; the tip placeholder is
     * never added here.
     */
    private List<UserBinder> items = new ArrayList<>();
    /**
     * getItemCount, getItemViewType and onBindViewHolder all index this list, and filter rebuilds
     * it.
     */
    private List<UserBinder> displayedItems = new ArrayList<>();
    /**
     * Emptied on each setItems and refilled by the retrieval callback; while empty, badge lookups
     * fall back to palette index 0.
     */
    private List<UserBoard> srChannels = new ArrayList<>();
    /**
     * query and isFiltering hold the last arguments passed to filter, replayed by sortItems;
     * before any filter call they are null and false, which shows the full list.
     */
    private String query;
    private boolean isFiltering;
    private OnCountChangedListener listener;
    /**
     * Set by the fragment from the selected tab; false draws rows at half opacity, and the value
     * travels with every count callback.
     */
    private boolean isOpen;

    public SrListAdapter(Context context) {
        this.context = context;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView amountView;
        private TextView dateView;
        private ImageView iconView;
        private ExUnreadBadgeTextView unreadBadge;
        private ConstraintLayout container;
        private MXSRTypeBadgeView typeBadge;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(IdRes.titleView);
            amountView = itemView.findViewById(IdRes.amountView);
            dateView = itemView.findViewById(IdRes.dateView);
            iconView = itemView.findViewById(IdRes.iconView);
            unreadBadge = itemView.findViewById(IdRes.unreadBadge);
            container = itemView.findViewById(IdRes.container);
            typeBadge = itemView.findViewById(IdRes.typeBadge);
        }
    }

    class TipViewHolder extends RecyclerView.ViewHolder {
        private ImageView tipImage;

        public TipViewHolder(@NonNull View itemView) {
            super(itemView);
            tipImage = itemView.findViewById(IdRes.tipImage);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ItemViewType.TIP) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.layout_tip, parent, false);
            return new TipViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.layout_item, parent, false);
            // On Android Q and later in dark mode the card, if the layout has one, gets an
            // elevation of 12; otherwise the layout's value stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
                    View itemCard = view.findViewById(IdRes.itemCard);
                    if (itemCard != null) {
                        itemCard.setElevation(12.0f);
                    }
                }
            }

            return new ItemViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any row whose id is empty renders as a tip, which is how the placeholder UserBinder from
        // filter is told apart.
        return StringUtil.isEmpty(displayedItems.get(position).getId()) ? ItemViewType.TIP : ItemViewType.ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            UserBinder item = displayedItems.get(position);

            viewHolder.container.setAlpha(isOpen ? 1.0f : 0.5f);
            viewHolder.titleView.setText(BoardMeetUtil.buildMeetTitle(item));

            int unReadCount = item.getFeedUnreadCount();
            // Titles go bold when at least one feed item is unread; the same count drives the
            // unread badge.
            viewHolder.titleView.getPaint().setFakeBoldText(unReadCount > 0);

            boolean isFile = item.getBoard().isIconVisible();
            viewHolder.iconView.setVisibility(isFile ? View.VISIBLE : View.GONE);

            long reopenTime = item.getApiReopenTime();
            // A non-zero reopen time shows a clock icon and a due label, the recent variant for
            // today or tomorrow; otherwise the icon is cleared, which matters for recycled rows,
            // and a created label is shown.
            if (reopenTime != 0) {
                viewHolder.amountView.setCompoundDrawablesWithIntrinsicBounds(ApplicationDelegate.getDrawable2(DrawableResources.mxs_ic_clock_p3), null, null, null);
                if (DateFormatter.isToday(reopenTime) || DateFormatter.isTomorrow(reopenTime)) {
                    viewHolder.amountView.setText(ApplicationDelegate.getFormattedString(StringRes.Calendar_dueRecentLabel, DateTimeUtils.formatDateTime(reopenTime), false, true));
                } else {
                    viewHolder.amountView.setText(ApplicationDelegate.getFormattedString(StringRes.Calendar_dueDateLabel, DateTimeUtils.formatDateTime(reopenTime), false, true));
                }
            } else {
                long createTime = item.getCreatedTime();
                viewHolder.amountView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                if (!DateFormatter.isToday(createTime) && !DateFormatter.isTomorrow(createTime)) {
                    viewHolder.amountView.setText(ApplicationDelegate.getFormattedString(StringRes.Calendar_createdDateLabel, DateTimeUtils.formatDateTimeFull(createTime, false, true)));
                } else {
                    viewHolder.amountView.setText(ApplicationDelegate.getFormattedString(StringRes.Calendar_createdRecentLabel, DateTimeUtils.formatDateTimeFull(createTime, false, true)));
                }
            }

            long updatedTime = item.getLastFeedTimestamp();
            // Here the recent variant covers today or yesterday, unlike the today-or-tomorrow
            // tests above.
            if (!DateFormatter.isToday(updatedTime) && !DateTimeUtils.isYesterday(updatedTime)) {
                viewHolder.dateView.setText(ApplicationDelegate.getFormattedString(StringRes.Calendar_lastUpdatedDateLabel, DateTimeUtils.formatDateTimeFull(updatedTime, false, true)));
            } else {
                viewHolder.dateView.setText(ApplicationDelegate.getFormattedString(StringRes.Calendar_lastUpdatedRecentLabel, DateTimeUtils.formatDateTimeFull(updatedTime, false, true)));
            }

            viewHolder.unreadBadge.setUnreadCount(unReadCount);

            UserBoard channel = new UserBoard();
            channel.setOrgName(MyProfileInteractorImpl.getInstance().getTitle());
            long itemChannelId = item.getRoutingChannel();
            // A zero routing channel falls back to the first retrieved channel. It stays zero if
            // srChannels is still empty, for example when retrieval failed or has not delivered
            // yet.
            if (itemChannelId == 0 && !srChannels.isEmpty()) {
                itemChannelId = srChannels.get(0).getSequence();
            }
            // The channel number fills the last 12 digits of the id: 42 gives
            // 00000000-0000-0000-0000-000000000042. indexOf then relies on UserBoard.equals to
            // match this built channel against the retrieved ones.
            channel.setId(String.format("00000000-0000-0000-0000-%012d", itemChannelId));
            int index = srChannels.indexOf(channel);
            // indexOf returns -1 when no channel matches. Java's remainder keeps that negative, so
            // the index is clamped to zero before the palette lookup.
            String hexColor = UiConstants.paletteHexColors[Math.max(index, 0) % UiConstants.paletteHexColors.length];
            // The index wraps over the palette, so with n colors the channels at index 2 and n+2
            // share a color.
            viewHolder.typeBadge.setTypeColor(Color.parseColor(hexColor));
            viewHolder.typeBadge.setText(channel.getName());

            // A copy is needed because itemChannelId is reassigned above, and the lambda can
            // capture only an effectively final local.
            long finalItemChannelId = itemChannelId;
            holder.itemView.setOnClickListener(view -> openItem(item, hexColor, finalItemChannelId, view));
        } else if (holder instanceof TipViewHolder) {
            TipViewHolder tipViewHolder = (TipViewHolder) holder;
            tipViewHolder.tipImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the flag stops later filter calls from adding the tip again;
                    // removing index 0 relies on filter always placing the tip first.
                    SharedPrefsUtil.putValue(ApplicationDelegate.getContext(), MyProfileInteractorImpl.getInstance().getConfig().getUserId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", false);
                    displayedItems.remove(0);
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Board type 100 items open in OpenChat; all others open CommentFragment in a stack activity,
     * passing a UserBinderVO copied from the item, the badge color and the resolved channel
     * number.
     */
    private void openItem(UserBinder item, String hexColor, long itemChannelId, View view) {
        // 如果是flow conversation则用OpenChat打开
        if (item.isBoardType100()) {
            Log.d(ServiceRequestListFragment.TAG, "onBindViewHolder: open flow conversation.");
            new OpenChat(context, null).open(item);
        } else {
            Log.d(ServiceRequestListFragment.TAG, "onBindViewHolder: open service request.");
            Bundle bundle = new Bundle();

            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(item);

            bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
            bundle.putString("type_badge_color", hexColor);
            bundle.putLong("type_channel_sequence", itemChannelId);
            UiUtils.startStackActivityWithName(ApplicationDelegate.getContext(),
                    Navigator.getActivityClass(8),
                    CommentFragment.class.getName(), bundle, CommentFragment.TAG);
        }
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    /**
     * Three outcomes: not filtering copies all items, may prepend the tip and reports
     * items.size(), which leaves the tip out; filtering with text keeps items whose title or board
     * name contains it, ignoring case, and reports that number; filtering with empty or null text
     * shows no rows and reports items.size().
     */
    public void filter(String s, boolean filtering) {
        isFiltering = filtering;
        query = s;

        displayedItems.clear();

        if (!filtering) {
            displayedItems.addAll(items);
            if ((boolean) SharedPrefsUtil.getValue(ApplicationDelegate.getContext(), MyProfileInteractorImpl.getInstance().getConfig().getUserId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", true)) {
                // An empty UserBinder stands for the tip row.
                displayedItems.add(0, new UserBinder());
            }
            if (listener != null) {
                listener.onCountChanged(items.size(), isOpen);
            }
        } else if (!StringUtil.isEmpty(s)) {
            for (UserBinder item : items) {
                // For example query tax keeps an item titled Quarterly Tax; the else-if adds an
                // item matching both title and board name only once.
                if (BoardMeetUtil.buildMeetTitle(item).toLowerCase().contains(s.toLowerCase())) {
                    displayedItems.add(item);
                } else if (item.getBoard().getName().toLowerCase().contains(s.toLowerCase())) {
                    displayedItems.add(item);
                }
            }
            if (listener != null) {
                listener.onCountChanged(displayedItems.size(), isOpen);
            }
        } else {
            if (listener != null) {
                listener.onCountChanged(items.size(), isOpen);
            }
        }

        notifyDataSetChanged();
    }

    public void setItems(List<UserBinder> items) {
        this.items.clear();
        this.items.addAll(items);

        srChannels.clear();
        // On success the callback adds the channels, sorts srChannels and rebinds every row so
        // badges get their colors; on error srChannels stays empty.
        new ChannelRetrieverImpl().retrieveChannels(MyProfileInteractorImpl.getInstance().getTitle(), new ResultListener<List<UserBoard>>() {
            @Override
            public void onSuccess(List<UserBoard> channels) {
                Log.d(ServiceRequestListFragment.TAG, "retrieveSRChannels: ");
                if (channels != null) {
                    srChannels.addAll(channels);
                }
                // srChannels is filled only here, so it is sorted here, and the rows refreshed.
                Collections.sort(srChannels, ItemComparatorHolder.timeComparator);
                notifyDataSetChanged();
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(ServiceRequestListFragment.TAG, "retrieveSRChannels: errorCode={}, message={}", errorCode, message);
            }
        });

        // Sorting and filtering run at once with the new items, without waiting for the channels.
        sortItems();
    }

    /**
     * Descending by last feed timestamp: 200 sorts before 100, and equal stamps compare 0, so the
     * stable Collections.sort keeps their prior order.
     */
    private final Comparator<UserBinder> newestFirst = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            long ts1 = o1.getLastFeedTimestamp();
            long ts2 = o2.getLastFeedTimestamp();
            if (ts1 > ts2) {
                return -1;
            } else if (ts1 == ts2) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    /**
     * Ascending by last feed timestamp, the reverse of newestFirst.
     */
    private final Comparator<UserBinder> oldestFirst = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            long ts1 = o1.getLastFeedTimestamp();
            long ts2 = o2.getLastFeedTimestamp();
            if (ts1 < ts2) {
                return -1;
            } else if (ts1 == ts2) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    // 新逾期优先
    private final Comparator<UserBinder> byCreatedOrEarliestFirst = new Comparator<UserBinder>() {
        // The key is the reopen time, or the created time when reopen is 0, in descending order: A
        // with reopen 0 and created 50 against B with reopen 80 gives keys 50 and 80, so B comes
        // first.
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            long o1apiDue = o1.getApiReopenTime();
            long ts1 = o1apiDue == 0 ? o1.getCreatedTime() : o1.getApiReopenTime();
            long o2apiDue = o2.getApiReopenTime();
            long ts2 = o2apiDue == 0 ? o2.getCreatedTime() : o2.getApiReopenTime();
            if (ts1 > ts2) {
                return -1;
            } else if (ts1 == ts2) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    // 旧逾期优先
    private final Comparator<UserBinder> byCreatedOrLatestFirst = new Comparator<UserBinder>() {
        // Same key in ascending order: in the example above A comes first.
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            long o1apiDue = o1.getApiReopenTime();
            long ts1 = o1apiDue == 0 ? o1.getCreatedTime() : o1.getApiReopenTime();
            long o2apiDue = o2.getApiReopenTime();
            long ts2 = o2apiDue == 0 ? o2.getCreatedTime() : o2.getApiReopenTime();
            if (ts1 < ts2) {
                return -1;
            } else if (ts1 == ts2) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    public void sortItems() {
        // Pref value 1 selects newestFirst, 3 oldestFirst, 2 byCreatedOrEarliestFirst, and every
        // other value, 4 included, byCreatedOrLatestFirst; 1 applies when unset.
        int sortType = (int) SharedPrefsUtil.getValue(context, MyProfileInteractorImpl.getInstance().getConfig().getUserId() + "_sr_sort_type", 1);
        if (sortType == 1) {
            Collections.sort(items, newestFirst);
        } else if (sortType == 3) {
            Collections.sort(items, oldestFirst);
        } else if (sortType == 2) {
            Collections.sort(items, byCreatedOrEarliestFirst);
        } else {
            Collections.sort(items, byCreatedOrLatestFirst);
        }
        // Replaying the last filter rebuilds displayedItems in the new order and refreshes the
        // view.
        filter(query, isFiltering);
    }

    public void setListener(OnCountChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the flag; rows and counts pick it up on the next filter or bind.
     */
    public void setOpen(boolean open) {
        isOpen = open;
    }

    /**
     * Constants shared by getItemViewType and onCreateViewHolder; any type other than TIP inflates
     * an item row.
     */
    @interface ItemViewType {
        int TIP = 1;
        int ITEM = 2;
    }
}
