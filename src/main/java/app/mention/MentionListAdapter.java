package app.mention;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

import app.kit.ApplicationDelegate;
import app.meet3.MxTag;
import app.meet3.MyProfileInteractorImpl;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.UserBinder;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.StyleResources;
import app.richtext.ContentItem;
import app.sync.SessionManager;
import theme.ThemeUtils;
import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;
import app.util4.BrandingStyle;
import app.util4.DateFormatter;
import app.model.PositionComment;

/**
 * Shows mention rows plus one trailing placeholder row that holds the load-more spinner. The
 * placeholder is any item with empty text, and it is only ever added at the end of the list.
 */
public class MentionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int EVENT_VIEW_TYPE_NORMAL = 0;
    private static final int EVENT_VIEW_TYPE_LOADING = 1;

    /**
     * Holds real rows and at most one trailing placeholder. getItemCount counts the placeholder
     * too.
     */
    private final List<BinderFeedWrapper> items = new ArrayList<>(0);

    private final OnMentionClickListener listener;
    private final long lastReadTimestamp;

    private boolean showLoadMore;

    /**
     * Appends a page of rows, replacing any old trailing placeholder with a new one when more
     * pages remain. Even when items is null, the placeholder may still be dropped and showLoadMore
     * is updated.
     */
    public void appendItems(List<BinderFeedWrapper> items, boolean showLoadMore) {
        this.showLoadMore = showLoadMore;
        int itemsLen = this.items.size();
        // With a single stored item, a trailing placeholder is left in place. Only lists of two or
        // more have it removed, so the new page is appended after it.
        if (itemsLen > 1) {
            // drop the trailing load-more placeholder
            BinderFeedWrapper item = this.items.get(itemsLen - 1);
            // An empty text marks the placeholder, the same test getItemViewType uses.
            if (TextUtils.isEmpty(item.getText())) {
                this.items.remove(item);
            }
        }
        if (items != null) {
            this.items.addAll(items);
            if (showLoadMore) {
                // An empty wrapper has null text, so it renders as the spinner row.
                this.items.add(new BinderFeedWrapper());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null for an index past the end instead of throwing. A negative index still throws.
     */
    public BinderFeedWrapper getItem(int i) {
        if (items.size() > i) {
            return items.get(i);
        }

        return null;
    }

    public interface OnMentionClickListener {
        void onMentionClick(BinderFeedWrapper feedWrapper);
    }

    /**
     * Reads the last-read timestamp once here, so rows stay marked unread against that value for
     * the life of the adapter. A missing entry gives 0, which marks every row unread. A
     * non-numeric value throws NumberFormatException.
     */
    public MentionListAdapter(OnMentionClickListener listener) {
        this.listener = listener;
        MxTag lastReadItem = MyProfileInteractorImpl.getInstance().findEntryByKey("Mention_List_Last_Timestamp");
        lastReadTimestamp = lastReadItem == null ? 0 : Long.valueOf(lastReadItem.getValue());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof MentionViewHolder) {
            BinderFeedWrapper item = items.get(i);

            if (item == null) {
                return;
            }

            // Looks up the binder by the row's text. The fragment also passes this text to
            // openChatWithWarning.
            UserBinder binder = SessionManager.getInstance().getSyncManager().findBinderByUserId(item.getText());

            long createdTime = item.getCreatedTime();
            // A row is unread only when created strictly after the stored timestamp. A row created
            // at exactly that time counts as read.
            boolean unread = createdTime > lastReadTimestamp;

            MentionViewHolder holder = (MentionViewHolder) viewHolder;

            // The container is the unread marker, hidden for read rows.
            holder.container.setVisibility(unread ? View.VISIBLE : View.GONE);

            GroupMembership user = item.getUser();
            // A recycled holder keeps the previous row's avatar when user is null.
            if (user != null) {
                CoverImageHelper.setMemberCover(holder.avatar, user, false);
            }

            String binderTitle = BoardMeetUtil.buildMeetTitle(binder);
            // Falls back to the wrapper's own name when no title can be built from the binder.
            binderTitle = TextUtils.isEmpty(binderTitle) ? item.getName() : binderTitle;
            holder.titleView.setText(ApplicationDelegate.getFormattedString(StringRes.ey, binderTitle));

            String displayName = ActorNameUtils.getUserFallbackName(user);
            holder.nameView.setText(displayName);

            holder.messageView.setMaxLines(4);
            holder.messageView.setEllipsize(TextUtils.TruncateAt.END);
            holder.messageView.setNeedHighLightMentionMe(true);
            holder.messageView.setHighlightType(BrandingStyle.BOLD);
            holder.messageView.setTextColor(ThemeUtils.getColor(holder.messageView, ColorRes.h));
            holder.messageView.setLineHeight(24);
            holder.messageView.setFirstBaselineToTopHeight(11);
            holder.messageView.setLastBaselineToBottomHeight(7);
            holder.messageView.setTextAppearance(StyleResources.X2);
            holder.messageView.setLinkClickable(true);
            holder.messageView.setImgClickable(true);
            holder.messageView.setRootViewClickEnabled(false);
            // Width is the screen width minus 96dp. For example, 1080px at density 3 gives 1080 −
            // 288 = 792px.
            holder.messageView.setMaxWidth((int) UiUtils.getScreenSize(holder.messageView.getContext()).first
                    - UiUtils.dpToPx(holder.messageView.getContext(), 96));
            holder.messageView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {

                @Override
                public void onViewClick(View view) {

                }

                @Override
                public void onTextClick(View view) {

                }

                @Override
                public void onImageClick(ImageView view) {
                    UiUtils.openImageTag(view.getContext(), view);
                }

                @Override
                public void onContentItemClick(ContentItem contentItem) {

                }

                @Override
                public boolean onViewLongClick(View view) {
                    return false;
                }
            });

            MessageEntity messageEntity = item.getMediaObject();
            // A recycled holder keeps the previous row's message text when there is no media
            // object.
            if (messageEntity != null) {
                String mentionItemText = PositionComment.buildText(messageEntity);
                holder.messageView.setText(mentionItemText);
            }

            final String date = DateFormatter.formatDateTimeWith(createdTime, false);
            holder.timeView.setText(date);
            viewHolder.itemView.setLongClickable(true);
            viewHolder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onMentionClick(item);
                }
            });
        } else {
            // Any holder that is not a MentionViewHolder is assumed to be the progress holder.
            ProgressViewHolder progressHolder = (ProgressViewHolder) viewHolder;
            progressHolder.progressBar.setVisibility(showLoadMore ? View.VISIBLE : View.GONE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        if (i == EVENT_VIEW_TYPE_NORMAL) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.h4, viewGroup, false);
            return new MentionViewHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.p8, viewGroup, false);
            return new ProgressViewHolder(view);
        }
    }

    /**
     * Replaces all rows but does not notify. Callers must call notifyDataSetChanged themselves.
     */
    public void setItems(List<BinderFeedWrapper> newData, boolean hasMore) {
        items.clear();
        items.addAll(newData);
        this.showLoadMore = hasMore;
        if (this.showLoadMore) {
            this.items.add(new BinderFeedWrapper());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        BinderFeedWrapper item = items.get(position);
        String itemText = item.getText();
        return TextUtils.isEmpty(itemText) ? EVENT_VIEW_TYPE_LOADING : EVENT_VIEW_TYPE_NORMAL;
    }

    class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(IdRes.Wk);
        }
    }

    /**
     * Returns the live backing list, placeholder included, so callers can change the adapter's
     * contents directly.
     */
    public List<BinderFeedWrapper> getItems() {
        return items;
    }

    /**
     * Does not notify, so callers must refresh afterwards.
     */
    public void clear() {
        items.clear();
    }

    /**
     * Removes by equals. Without an equals override this means by reference, so the argument must
     * be the same instance that is held in the list.
     */
    public void removeItem(BinderFeedWrapper data) {
        items.remove(data);
    }

    public static class MentionViewHolder extends RecyclerView.ViewHolder {
        //unread flag
        View container;
        TextView nameView;
        TextView titleView;
        FlexibleRichTextView messageView;
        TextView timeView;
        MXCoverView avatar;

        public MentionViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(IdRes.kG);
            nameView = itemView.findViewById(IdRes.mF);
            timeView = itemView.findViewById(IdRes.jA);
            avatar = itemView.findViewById(IdRes.u1);
            messageView = itemView.findViewById(IdRes.kC);
            titleView = itemView.findViewById(IdRes.Xz);
        }
    }
}
