/*
 * Shows a binder's feed as a RecyclerView list with one header row at adapter position 0, built
 * from the binder, followed by one row per Feed. Feed types 104 and 250 get separator rows, and
 * every other type gets a message row. Every position past 0 maps to items index position - 1, and
 * getItemViewType, onBindViewHolder and getSelectedItem all apply that offset. The header's state
 * (binder, count, color, userId) is set through setters and read only at bind time; setCount is
 * the only setter that triggers a rebind. Long-pressing a message row records its position so that
 * getSelectedItem can return it if it is a type 102 feed.
 */
package app.attach;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.FilesFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXSRTypeBadgeView;

import java.util.ArrayList;
import java.util.List;

import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.model.UserBoard;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.UserBinder;
import org.parceler.Parcels;
import app.richtext.ContentItem;
import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import theme.ThemeUtils;
import app.util4.BinderUtil;
import app.util4.BoardMeetUtil;
import app.util4.DateFormatter;
import app.util4.DateTimeUtils;
import app.util4.StatusMessages;

public class BinderItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * Feed rows after the header: items[i] is shown at adapter position i + 1. The list starts
     * empty, so before any data is added only the header row exists.
     */
    private List<Feed> items = new ArrayList<>();
    private ItemClickListener clickListener;
    private UserBinder binder;
    /**
     * Number shown in the header's reply views; a value of zero or less hides all three of those
     * views.
     */
    private int count;
    private static final int ITEM_TYPE_MY_MSG = 0;
    private static final int ITEM_TYPE_SUB_HEADER = 1;
    private static final int ITEM_TYPE_HEADER = 2;
    /**
     * Read only in bindHeader, where it becomes part of the badge's id string.
     */
    private long userId;

    /**
     * Header badge color as a string. It must be parseable by Color.parseColor by the time the
     * header binds, because that call throws IllegalArgumentException for an unknown color.
     */
    private String color;
    /**
     * Adapter position of the last long-pressed message row, with the header offset included;
     * getSelectedItem reads it.
     */
    private int selectedPosition;

    public Feed getSelectedItem() {
        // selectedPosition is written from getAdapterPosition(), which counts the header row, so
        // one is subtracted before indexing items; it may be -1 after a removed row.
        if (selectedPosition >= 1 && items != null && selectedPosition - 1 < items.size()) {
            Feed feed = items.get(selectedPosition - 1);
            if (feed.getType() == 102) {
                return feed;
            }
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types come from getItemViewType, and any type other than message or header (in
        // practice the sub-header type) gets the separator layout.
        if (viewType == ITEM_TYPE_MY_MSG) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_binder_message, parent, false);
            return new MessageHolder(convertView);
        }
        if (viewType == ITEM_TYPE_HEADER) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_binder_header, parent, false);
            return new HeaderHolder(convertView);
        }
        View convertView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_binder_separator, parent, false);
        return new SeparatorHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Working copy of the adapter position, decremented below to turn it into an items index;
        // for example, position 3 reads items[2].
        int position = pos;

        if (holder instanceof HeaderHolder) {
            bindHeader((HeaderHolder) holder);
        } else if (holder instanceof MessageHolder) {
            final MessageHolder fileHolder = (MessageHolder) holder;
            final Feed feed = items.get(--position);
            final GroupMembership membership = feed.getMembership();
            CoverImageHelper.setMemberCover(fileHolder.avatar, membership, false);
            fileHolder.nameTimeView.setNameAndTime(StatusMessages.getFallbackName(feed),
                    DateFormatter.formatTodayOrDate(feed.getTimestamp()));
            // Type 200 hides the rich text and shows the status text in link color, and tapping it
            // forwards the feed to the click listener. Type 102 does the reverse and shows the
            // comment's title. Both branches set visibility for both views, so a recycled holder
            // that changes type is corrected.
            if (feed.getType() == 200) {
                fileHolder.messageText.setVisibility(View.GONE);
                fileHolder.statusText.setTextColor(ThemeUtils.getColor(fileHolder.statusText, ColorRes.link_color));
                String notes = StatusMessages.getSourceName(feed);
                if (fileHolder.statusText != null) {
                    fileHolder.statusText.setText(notes);
                }
                fileHolder.statusText.setVisibility(View.VISIBLE);
                fileHolder.statusText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            clickListener.onItemClick(feed);
                        }
                    }
                });
            } else if (feed.getType() == 102) {
                fileHolder.statusText.setVisibility(View.GONE);
                fileHolder.messageText.setVisibility(View.VISIBLE);
                final MessageEntity message = feed.getBoardComment();
                String title = BinderUtil.getTitle(message);
                // For modified comments, a fixed marker is appended to the title before it reaches
                // the rich text view.
                if (message.isModified()) {
                    fileHolder.messageText.setText(title + "~!@#_EDIT_TAG_~!@#");
                } else {
                    fileHolder.messageText.setText(title);
                }
            }
        } else if (holder instanceof SeparatorHolder) {
            final Feed feed = items.get(--position);
            SeparatorHolder fileHolder = (SeparatorHolder) holder;
            fileHolder.separatorIcon.setImageResource(DrawableResources.ic_separator);
            // These are the two types that getItemViewType routes here. Each picks its own "by"
            // string with the feed's display name, and the time below is set for both.
            if (feed.getType() == 104) {
                fileHolder.separatorTitle.setText(ApplicationDelegate.getFormattedString(StringRes.page_added_by,
                        StatusMessages.getDisplayName(feed)));
            } else if (feed.getType() == 250) {
                fileHolder.separatorTitle.setText(ApplicationDelegate.getFormattedString(StringRes.page_deleted_by,
                        StatusMessages.getDisplayName(feed)));
            }
            fileHolder.separatorTime.setText(DateTimeUtils.formatTimeOrDate(feed.getTimestamp()));
        }
    }

    private void bindHeader(HeaderHolder holder) {
        // If no binder has been set, the header row stays exactly as it was inflated.
        if (binder != null) {
            holder.titleText.setText(BoardMeetUtil.buildMeetTitle(binder));
            holder.dateText.setText(binder.getBoard().getDescription());
            final long scheduleTime = binder.getScheduledStartTime();
            // A start time that falls today or tomorrow uses the relative format string, and any
            // other day uses the plain one. The same choice is made for the completed time below.
            if (DateFormatter.isToday(scheduleTime) || DateFormatter.isTomorrow(scheduleTime)) {
                holder.countText.setText(ApplicationDelegate.getFormattedString(StringRes.schedule_date_relative,
                        DateTimeUtils.formatDateTime(scheduleTime), false, true));
            } else {
                holder.countText.setText(ApplicationDelegate.getFormattedString(StringRes.schedule_date, DateTimeUtils.formatDateTime(scheduleTime), false, true));
            }

            long completedDate = binder.getCompletedTime();
            // A completed time of 0 hides the end-time text and its icon. Visibility is set in
            // both branches so that a rebound header never keeps the previous state.
            if (completedDate != 0) {
                holder.sizeText.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.VISIBLE);

                if (DateFormatter.isToday(completedDate) || DateFormatter.isTomorrow(completedDate)) {
                    holder.sizeText.setText(ApplicationDelegate.getFormattedString(StringRes.due_date_relative,
                            DateTimeUtils.formatDateTime(completedDate), false, true));
                } else {
                    holder.sizeText.setText(ApplicationDelegate.getFormattedString(StringRes.due_date, DateTimeUtils.formatDateTime(completedDate), false, true));
                }
            } else {
                holder.sizeText.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
            }
            // All three reply views share the adapter's onClick, which opens the files screen for
            // this binder.
            holder.replyText.setOnClickListener(this);
            holder.iconView.setOnClickListener(this);
            holder.typeText.setOnClickListener(this);
            // The count drives the three reply views together; for example, setCount(5) rebinds
            // the header and shows "5" in replyText.
            if (count > 0) {
                if (holder.typeText != null) {
                    holder.typeText.setVisibility(View.VISIBLE);
                }
                if (holder.iconView != null) {
                    holder.iconView.setVisibility(View.VISIBLE);
                }
                if (holder.replyText != null) {
                    holder.replyText.setVisibility(View.VISIBLE);
                    holder.replyText.setText(count + "");
                }
            } else {
                if (holder.typeText != null) {
                    holder.typeText.setVisibility(View.GONE);
                }
                if (holder.iconView != null) {
                    holder.iconView.setVisibility(View.GONE);
                }
                if (holder.replyText != null) {
                    holder.replyText.setVisibility(View.GONE);
                }
            }

            holder.typeBadge.setTypeColor(Color.parseColor(color));
            if (binder != null) {
                // A throwaway UserBoard is built only to get a display name for the badge, using
                // the profile title and an id derived from userId.
                UserBoard owner = new UserBoard();
                owner.setTitle(MyProfileInteractorImpl.getInstance()
                        .getTitle());
                // UUID-style id whose last group is the zero-padded numeric value
                owner.setId(String.format("00000000-0000-0000-0000-%012d",
                        userId));
                holder.typeBadge.setText(owner.getDisplayName());
            }

            // Tint the header icons white in dark mode
            if (Build.VERSION.SDK_INT >= 29) {
                boolean isDark = AndroidUtils.isDarkMode(ApplicationDelegate.getContext());
                if (isDark) {
                    holder.lockIcon.setColorFilter(Color.WHITE);
                    holder.pinIcon.setColorFilter(Color.WHITE);
                    holder.starIcon.setColorFilter(Color.WHITE);
                    holder.moreIcon.setColorFilter(Color.WHITE);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Any of the three header views leads here. The current binder is copied into a
        // UserBinderVO, parcel-wrapped under the key UserBinderVO, and passed to a stack activity
        // that hosts FilesFragment. bindHeader attaches this listener only when binder is
        // non-null.
        Bundle args = new Bundle();
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        args.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        UiUtils.startStackActivityWithName(ApplicationDelegate.getContext(), Navigator.getActivityClass(8),
                FilesFragment.class.getName(), args, FilesFragment.class.getSimpleName());
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header, and every other position reads items[position - 1]. The
        // pre-decrement in the first get leaves position already lowered, so the second get reads
        // the same feed; for example, position 3 checks items[2] twice.
        if (position == 0) {
            return ITEM_TYPE_HEADER;
        }
        if (items.get(--position).getType() == 104 || items.get(position).getType() == 250) {
            return ITEM_TYPE_SUB_HEADER;
        }
        return ITEM_TYPE_MY_MSG;
    }


    @Override
    public int getItemCount() {
        // The extra row is the header, so an empty list still yields one row.
        return items.size() + 1;
    }

    /**
     * addItems, removeItems and setItems do not notify the RecyclerView, so the caller has to call
     * a notify method afterwards for the list to redraw.
     */
    public void addItems(List<Feed> list) {
        items.addAll(list);
    }

    public void removeItems(List<Feed> list) {
        // removeAll matches feeds by equals and drops every matching entry.
        items.removeAll(list);
    }

    public void setItems(List<Feed> list) {
        // Keeps the caller's list object itself, so later changes the caller makes to that list
        // show up in this adapter.
        items = list;
    }

    public void setCount(int count) {
        // Only position 0 is notified, so only the header row rebinds with the new count.
        this.count = count;
        notifyItemChanged(0);
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }

    public void setColor(String color) {
        this.color = color;
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView dateText;
        private TextView countText;
        private TextView sizeText;
        private TextView replyText;
        private ImageView iconView;
        private TextView typeText;
        private MXSRTypeBadgeView typeBadge;
        private ImageView statusIcon;

        private ImageView lockIcon;
        private ImageView pinIcon;
        private ImageView starIcon;
        private ImageView moreIcon;

        public HeaderHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(IdRes.header_title);
            dateText = itemView.findViewById(IdRes.header_description);
            countText = itemView.findViewById(IdRes.header_start_time);
            sizeText = itemView.findViewById(IdRes.header_end_time);
            replyText = itemView.findViewById(IdRes.header_reply_count);
            iconView = itemView.findViewById(IdRes.header_reply_icon);
            typeText = itemView.findViewById(IdRes.header_reply_label);
            typeBadge = itemView.findViewById(IdRes.header_type_badge);
            statusIcon = itemView.findViewById(IdRes.header_end_time_icon);

            lockIcon = itemView.findViewById(IdRes.header_lock_icon);
            pinIcon = itemView.findViewById(IdRes.header_pin_icon);
            starIcon = itemView.findViewById(IdRes.header_star_icon);
            moreIcon = itemView.findViewById(IdRes.header_reply_icon);
        }
    }

    class MessageHolder extends RecyclerView.ViewHolder {
        private MXCoverView avatar;
        private NameAndTimeTextView nameTimeView;
        private FlexibleRichTextView messageText;
        private TextView statusText;

        public MessageHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(IdRes.cover_view);
            // Long click is turned off on the avatar and name views; the row and the rich text
            // each record the pressed position in their own long-click handlers below.
            avatar.setLongClickable(false);
            nameTimeView = itemView.findViewById(IdRes.name_and_time);
            nameTimeView.setLongClickable(false);

            messageText = itemView.findViewById(IdRes.rich_text);
            messageText.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
                @Override
                public void onViewClick(View view) {

                }

                @Override
                public void onTextClick(View view) {

                }

                @Override
                public void onImageClick(ImageView view) {

                }

                @Override
                public void onContentItemClick(ContentItem item) {

                }

                @Override
                public boolean onViewLongClick(View v) {
                    // Only records the position and returns false, so the long press is not
                    // reported as consumed.
                    selectedPosition = getAdapterPosition();
                    return false;
                }
            });
            statusText = itemView.findViewById(IdRes.link_text);

            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Same as the rich text handler: it stores the position for getSelectedItem
                    // and does not consume the event.
                    selectedPosition = getAdapterPosition();
                    return false;
                }
            });
        }
    }

    class SeparatorHolder extends RecyclerView.ViewHolder {
        private ImageView separatorIcon;
        private TextView separatorTitle;
        private TextView separatorTime;

        public SeparatorHolder(View itemView) {
            super(itemView);
            separatorIcon = itemView.findViewById(IdRes.separator_icon);
            separatorTitle = itemView.findViewById(IdRes.item_title);
            separatorTime = itemView.findViewById(IdRes.item_subtitle);
        }
    }

    /**
     * Receives the feed of a type 200 row when that row's status text is tapped.
     */
    interface ItemClickListener {
        void onItemClick(Feed feed);
    }
}
