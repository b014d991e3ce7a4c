/*
 * Shows a user's binders in a RecyclerView in two sections, recent and other, each with a header
 * row, followed by one loading row at the very end. setBinders copies both lists, sorts the recent
 * list newest first, puts a header entry at the top of each section that is not empty, and
 * refreshes the list. getItemViewType and onBindViewHolder map each adapter position onto one of
 * the two lists, with the other-section index offset by the recent list's size. Rows highlight the
 * shared filterText, which setFilterText changes without a refresh. Tapping a binder row opens its
 * chat.
 */
package app.actions;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.widget.HighlightTextBuilder;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.kit.ApplicationDelegate;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.util4.ActorNameUtils;
import app.util4.BinderUtil;
import app.util4.DateFormatter;

/**
 * For 2 recent and 1 other binder, the lists hold 3 and 2 entries after setBinders, so there are 6
 * positions: 0 recent header, 1-2 recent rows, 3 other header, 4 other row, 5 loading row.
 */
public class BinderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private boolean sorting = false;
    private List<UserBinder> recentBinders = new ArrayList<>();
    private List<UserBinder> otherBinders = new ArrayList<>();
    private String filterText = "";
    /**
     * Builds highlighted text for row titles and subtitles, with the colour from the theme's
     * highlight attribute (0 if the attribute is not set).
     */
    private HighlightTextBuilder imageLoader;
    /**
     * Read only when the loading row is bound, so a change shows up after the next refresh.
     */
    private boolean loadingMore;

    private Context context;
    /**
     * Newest first, by the time getSortTime picks for each binder.
     */
    private final Comparator<UserBinder> binderOrder = (binder1, binder2) -> compareBySortTime(binder1, binder2);

    public BinderListAdapter(Context context) {
        this.context = context;

        imageLoader = new HighlightTextBuilder();
        imageLoader.setStyle(0)
                .setHighlightColor(com.google.android.material.color.MaterialColors.getColor(context, ColorRes.highlight_color, 0));
    }

    /**
     * The subtitle lists member names that match filterText first, then the remaining members, and
     * highlights every match within it.
     */
    private void bindOtherBinder(OtherBinderHolder holder, final UserBinder binder, int position) {
        binder.ensureLoaded();
        String name = "";
        String members = "";

        name = BinderUtil.getBinderName(binder);
        holder.titleView.setText(name);

        // Members matching the filter are listed first
        List<GroupMembership> participants = binder.getBinder().getMembers();
        // Matching members are taken out of the list that getMembers returned, so the second loop
        // adds only the members that did not match and no name appears twice. With an empty filter
        // every member matches, so all of them are listed here in their original order.
        Iterator<GroupMembership> it = participants.iterator();
        while (it.hasNext()) {
            GroupMembership user = it.next();
            if (matchesFilter(user, filterText)) {
                members += ActorNameUtils.getDisplayName(user) + ", ";
                it.remove();
            }
        }

        Iterator<GroupMembership> it2 = participants.iterator();
        while (it2.hasNext()) {
            GroupMembership user = it2.next();
            members += ActorNameUtils.getDisplayName(user) + ", ";
        }

        if (!TextUtils.isEmpty(members)) {
            // Cuts the trailing ", " left by the loops, so "Ann, Bo, " becomes "Ann, Bo".
            members = members.substring(0, members.length() - 2);
            holder.subtitleView.setVisibility(View.VISIBLE);
            imageLoader.highlightAll(members, filterText, true)
                    .into(holder.subtitleView);
        } else {
            // Only the text is cleared here; the view's visibility is left as it was.
            holder.subtitleView.setText("");
        }

        //Unread count
        holder.badgeView.setUnreadCount(binder.getUnreadCount());

        bindOtherBadges(holder, binder);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OpenChat(context, null).execute(binder);
            }
        });
    }

    /**
     * The recent row highlights the filter in the title and shows the same time used for sorting
     * as "last updated".
     */
    private void bindRecentBinder(RecentBinderHolder holder, final UserBinder binder, int position) {
        binder.ensureLoaded();
        String name = "";

        name = BinderUtil.getBinderName(binder);
        imageLoader.highlight(name, filterText)
                .into(holder.titleView);

        holder.subtitleView.setText(ApplicationDelegate.formatString(StringRes.last_updated_format, DateFormatter.formatTimestamp(getSortTime(binder), false)));

        // Unread count
        holder.badgeView.setUnreadCount(binder.getUnreadCount());

        bindRecentBadges(holder, binder);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OpenChat(context, null).execute(binder);
            }
        });
    }

    /**
     * Started meets use their actual start time and unstarted meets use their scheduled start.
     * Other binders use their latest feed time, or their creation time when that time is zero or
     * negative, so a binder with no feed still gets a place in the order.
     */
    private long getSortTime(UserBinder binder) {
        long sortingTimestamp = 0;
        if (binder.isMeet()) {
            if (binder.isMeetStarted()) {
                sortingTimestamp = binder.getMeetStartTime();
            } else {
                sortingTimestamp = binder.getScheduledStartTime();
            }
        } else {
            sortingTimestamp = binder.getLastFeedTimestamp();
            if (sortingTimestamp <= 0) {
                sortingTimestamp = binder.getBinder().getCreatedTime();
            }
        }
        return sortingTimestamp;
    }

    /**
     * Up to three members are shown without a count; above that the count shows only the extra
     * ones, so 5 members gives 2.
     */
    private void bindRecentBadges(RecentBinderHolder holder, UserBinder binder) {
        int n = binder.getMemberCount();

        if (n > 3) {
            holder.countView.setText(ApplicationDelegate.formatString(StringRes.more_count_format, n - 3));
            holder.countView.setVisibility(View.VISIBLE);
        } else {
            holder.countView.setVisibility(View.GONE);
        }

        // Made visible on every bind because recycled row views are reused.
        holder.coverView.setVisibility(View.VISIBLE);

        if (!binder.hasCover()) {
            CoverImageHelper.setBinderCoverStyled(holder.coverView, binder, false);
        } else {
            CoverImageHelper.setBinderCover(holder.coverView, binder);
        }
    }

    private void bindOtherBadges(OtherBinderHolder holder, UserBinder binder) {
        int n = binder.getMemberCount();

        if (n > 3) {
            holder.countView.setText(ApplicationDelegate.formatString(StringRes.more_count_format, n - 3));
            holder.countView.setVisibility(View.VISIBLE);
        } else {
            holder.countView.setVisibility(View.GONE);
        }

        holder.coverView.setVisibility(View.VISIBLE);

        if (!binder.hasCover()) {
            CoverImageHelper.setBinderCoverStyled(holder.coverView, binder, false);
        } else {
            CoverImageHelper.setBinderCover(holder.coverView, binder);
        }
    }

    /**
     * Matching is a case-insensitive substring test against the display name, email, phone, first
     * name, last name, user id and employee id, checked in that order. Only the display name is
     * tested against the filter as typed; spaces are stripped before the other fields, so "jo
     * smith" fails the name "Jo Smith" only if that also fails "josmith" in the other fields. An
     * empty filter matches every member. Null or empty fields are skipped.
     */
    private boolean matchesFilter(GroupMembership user, String filter) {
        String name = ActorNameUtils.getDisplayName(user);
        if (name.toLowerCase().contains(filter.toLowerCase())) {
            return true;
        }

        if (!TextUtils.isEmpty(filter)) {
            filter = filter.replaceAll(" ", "");
        }

        String email = user.getEmail();
        if (!TextUtils.isEmpty(email) && email.toLowerCase().contains(filter.toLowerCase())) {
            return true;
        }

        String phone = user.getPhoneNumber();
        if (!TextUtils.isEmpty(phone) && phone.toLowerCase().contains(filter.toLowerCase())) {
            return true;
        }

        String firstname = user.getFirstName();
        if (!TextUtils.isEmpty(firstname) && firstname.toLowerCase().contains(filter.toLowerCase())) {
            return true;
        }

        String lastname = user.getLastName();
        if (!TextUtils.isEmpty(lastname) && lastname.toLowerCase().contains(filter.toLowerCase())) {
            return true;
        }

        String user_id = user.getUserId();
        if (!TextUtils.isEmpty(user_id) && user_id.toLowerCase().contains(filter.toLowerCase())) {
            return true;
        }

        String employeeID = user.getEmployeeId();
        if (!TextUtils.isEmpty(employeeID) && employeeID.toLowerCase().contains(filter.toLowerCase())) {
            return true;
        }

        return false;
    }

    /**
     * Reversed comparison, so larger timestamps sort first and equal timestamps keep their order
     * under the stable Collections.sort.
     */
    private int compareBySortTime(UserBinder binder1, UserBinder binder2) {
        long t1 = getSortTime(binder1);
        long t2 = getSortTime(binder2);
        if (t1 < t2) {
            return 1;
        }

        if (t1 > t2) {
            return -1;
        }

        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the loading footer, because getItemCount adds one row for
        // it. Any entry whose id is empty is drawn as a header (type 0). Otherwise type 1 is a
        // recent row and type 2 is an other row.
        if (position == getItemCount() - 1) {
            return 3;
        } else if (recentBinders.size() > 0 && position < recentBinders.size()) {
            if (TextUtils.isEmpty(recentBinders.get(position).getId())) {
                return 0;
            }
            return 1;
        } else {
            if (TextUtils.isEmpty(otherBinders.get(position - recentBinders.size()).getId())) {
                return 0;
            }
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof HeaderHolder) {
            // A header in the recent range gets the recent title; any other header gets the other
            // title.
            if (recentBinders.size() > 0 && position < recentBinders.size()) {
                ((HeaderHolder) holder).headerText.setText(StringRes.recent_header);
            } else {
                ((HeaderHolder) holder).headerText.setText(StringRes.other_header);
            }
        } else if (holder instanceof LoadingHolder) {
            ((LoadingHolder) holder).progressBar.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
        } else if (holder instanceof RecentBinderHolder) {
            bindRecentBinder((RecentBinderHolder) holder, recentBinders.get(position), position);
        } else if (holder instanceof OtherBinderHolder) {
            // Other-section positions follow the whole recent list, header included, so its size
            // is subtracted to get the index.
            bindOtherBinder((OtherBinderHolder) holder, otherBinders.get(position - recentBinders.size()), position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Types 1 and 2 inflate the same layout but get different holder classes, which
        // onBindViewHolder uses to pick the list.
        if (viewType == 0) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_section_header, viewGroup, false);
            return new HeaderHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_binder, viewGroup, false);
            return new RecentBinderHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_binder, viewGroup, false);
            return new OtherBinderHolder(v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_loading, viewGroup, false);
            return new LoadingHolder(v);
        }
    }

    /**
     * Both lists are copied into the adapter's own lists, so later changes to the caller's lists
     * do not show until the next call.
     */
    public void setBinders(List<UserBinder> binders, List<UserBinder> otherBinders) {
        recentBinders.clear();
        recentBinders.addAll(binders);
        // Sorting runs before the header is inserted, so the header stays at index 0 instead of
        // being placed by its timestamps.
        sortRecent();

        // An empty entry at the top of each section is shown as its header
        if (recentBinders != null && recentBinders.size() > 0) {
            recentBinders.add(0, new UserBinder());
        }

        this.otherBinders.clear();
        this.otherBinders.addAll(otherBinders);

        if (this.otherBinders != null && this.otherBinders.size() > 0) {
            this.otherBinders.add(0, new UserBinder());
        }
        notifyDataSetChanged();
    }

    /**
     * Only turning loading on triggers a refresh.
     */
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        if (loadingMore) {
            notifyDataSetChanged();
        }
    }

    /**
     * Caching stays on only while the sort runs, when the comparator reads each binder's times
     * many times. Because the header entry is also sorted, this is meant to run before the header
     * is added, as setBinders does.
     */
    public void sortRecent() {
        for (UserBinder binder : recentBinders) {
            binder.setCacheEnabled(true);
        }
        Collections.sort(recentBinders, binderOrder);

        for (UserBinder binder : recentBinders) {
            binder.setCacheEnabled(false);
        }
    }

    @Override
    public int getItemCount() {
        // The extra one is the loading footer, so the count is at least 1 even when both lists are
        // empty.
        return recentBinders.size() + otherBinders.size() + 1;
    }

    /**
     * No refresh happens here; the new filter applies as rows are next bound.
     */
    public void setFilterText(String filter) {
        filterText = filter;
    }

    class OtherBinderHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private ExUnreadBadgeTextView badgeView;
        public MXCoverView coverView;
        public TextView countView;

        public OtherBinderHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(IdRes.tv_title);
            subtitleView = (TextView) itemView.findViewById(IdRes.tv_subtitle);
            badgeView = (ExUnreadBadgeTextView) itemView.findViewById(IdRes.tv_unread_badge);
            coverView = (MXCoverView) itemView.findViewById(IdRes.cover_view);
            countView = (TextView) itemView.findViewById(IdRes.tv_member_count);
        }
    }

    class RecentBinderHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private ExUnreadBadgeTextView badgeView;
        public MXCoverView coverView;
        public TextView countView;

        public RecentBinderHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(IdRes.tv_title);
            subtitleView = (TextView) itemView.findViewById(IdRes.tv_subtitle);
            badgeView = (ExUnreadBadgeTextView) itemView.findViewById(IdRes.tv_unread_badge);
            coverView = (MXCoverView) itemView.findViewById(IdRes.cover_view);
            countView = (TextView) itemView.findViewById(IdRes.tv_member_count);
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        private TextView headerText;

        public HeaderHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(IdRes.tv_header);
        }
    }

    class LoadingHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public LoadingHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(IdRes.progress_bar);
        }
    }
}
