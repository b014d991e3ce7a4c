/*
 * Lists who has read a chat item, in two sections. Records with a positive timestamp go to the
 * first (read) section and the rest to the second (unread). setParticipants keeps the caller's
 * list and rebuilds the sections without notifying the view. updateParticipant writes a new
 * timestamp into the matching stored record, then rebuilds and notifies. The section index decides
 * the item view type, which bindItem uses to show or hide the read time; the Board from
 * setListener is used only for name formatting.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.participant.SectionedAdapter;
import com.belrazo.binder.ui.meet.participant.SectionedAdapter.ViewHolder;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.kit.ApplicationDelegate;
import app.meet3.ApiClient;
import app.model.Board;
import app.model.GroupMembership;
import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import theme.ThemeUtils;
import app.util4.ActorNameUtils;
import app.util4.AvatarUtil;
import app.util4.DateFormatter;

public class ParticipantReadAdapter extends SectionedAdapter {
    /**
     * Pairs a header title with the records bound under it; the list is the one built in
     * rebuildSections, not a copy.
     */
    static class Section {
        private String title;
        private List<ApiClient.ItemRecord> items;

        public Section(String title, List<ApiClient.ItemRecord> items) {
            this.title = title;
            this.items = items;
        }

        public String getTitle() {
            return title;
        }

        public List<ApiClient.ItemRecord> getItems() {
            return items;
        }
    }

    /**
     * Empty until setParticipants or updateParticipant runs; after that it holds exactly two
     * sections, read first and unread second, even when both are empty.
     */
    private List<Section> sections = new ArrayList<>();
    /**
     * Held by reference, so updateParticipant changes timestamps in the caller's own records.
     */
    private List<ApiClient.ItemRecord> participants;
    private Board listener;

    public ParticipantReadAdapter(Context context) {
        super(context);
    }

    /**
     * Keeps input order inside each section, and a timestamp of 0 or below counts as unread.
     * Example: timestamps 5, 0 and 12 give read [5, 12] and unread [0]. A null or empty list still
     * yields both sections, each with no items.
     */
    private void rebuildSections() {
        sections.clear();
        List<ApiClient.ItemRecord> readList = new ArrayList<>();
        List<ApiClient.ItemRecord> unreadList = new ArrayList<>();
        if (participants != null && participants.size()>0) {
            Iterator<ApiClient.ItemRecord> iterator = participants.iterator();
            while (iterator.hasNext()) {
                ApiClient.ItemRecord rec = iterator.next();
                if (rec.timestamp > 0) {
                    readList.add(rec);
                } else {
                    unreadList.add(rec);
                }
            }
        }

        Section readSection = new Section(ApplicationDelegate.getStringResource(StringRes.section_read), readList);
        Section unreadSection = new Section(ApplicationDelegate.getStringResource(StringRes.section_unread), unreadList);
        sections.add(readSection);
        sections.add(unreadSection);
    }

    @Override
    public int getHeaderLayout(int section) {
        return LayoutRes.participant_section_header;
    }

    @Override
    public int getFooterLayout(int section) {
        // No footer layout, matching hasFooter, which returns false for every section.
        return 0;
    }

    @Override
    public int getItemLayout(int section) {
        return LayoutRes.participant_item;
    }

    @Override
    public int getSectionCount() {
        return sections.size();
    }

    @Override
    public int getItemCount(int section) {
        List<ApiClient.ItemRecord> items = sections.get(section).getItems();

        return items == null ? 0 : items.size();
    }

    @Override
    public boolean hasFooter(int section) {
        return false;
    }

    @Override
    public boolean hasItems(int section) {
        // Items are never null once rebuildSections has run, so this skips the null check that
        // getItemCount keeps.
        return sections.get(section).getItems().size() != 0;
    }

    /**
     * The view type comes from the section alone: 1 for read rows and 2 for unread rows. bindItem
     * reads it back to decide on the read-time line.
     */
    @Override
    public int getItemViewType(int section, int position) {
        if (section == 0) {
            return 1;
        }
        else if (section == 1) {
            return 2;
        }
        else {
            return super.getItemViewType(section, position);
        }
    }

    @Override
    public void bindHeader(ViewHolder holder, int section) {
        Section sectionItem = sections.get(section);
        ImageView iconView = (ImageView) holder.findView(IdRes.section_icon);
        TextView titleView = (TextView) holder.findView(IdRes.section_title);
        if (titleView != null) {
            titleView.setText(sectionItem.getTitle());
        }
        if (iconView != null) {
            iconView.setImageResource(DrawableResources.section_indicator);
            // Section 0 takes the read colour; every other section takes the unread colour.
            int colorId = section == 0 ? ColorRes.read_color : ColorRes.unread_color;
            int color =  ThemeUtils.resolveColor(iconView, colorId);
            // The multiply value has zero red, green and blue, so the filter drops the icon's own
            // colour and adds the resolved one. This tints the icon solid while leaving its alpha
            // unchanged.
            iconView.setColorFilter(new LightingColorFilter(0xFF000000, color));
        }
    }

    @Override
    public void bindItem(ViewHolder holder, int section, int position) {
        // Looks the record up by section and position in the current sections; names go through
        // the Board from setListener, which is null if setListener was never called.
        ApiClient.ItemRecord rec = sections.get(section).getItems().get(position);
        GroupMembership member = rec.item;
        MXAvatarImageView avatarView = (MXAvatarImageView) holder.findView(IdRes.participant_avatar);
        avatarView.showAvatarPlaceholder(
                AvatarUtil.getAvatarSubtitle(member),
                ActorNameUtils.buildInitials(member.getFirstName(), member.getLastName()));
        TextView titleView = (TextView) holder.findView(IdRes.participant_name);
        titleView.setText(ActorNameUtils.getUserNameForMode(member, listener));

        TextView subtitleView = (TextView)holder.findView(IdRes.participant_read_time);
        int viewType = getItemViewType(section, position);
        if (viewType == 1) {
            subtitleView.setVisibility(View.VISIBLE);
            // Archived records show an absolute date and time; the others show a value computed
            // from the current time and the read timestamp.
            if (rec.archived) {
                subtitleView.setText(DateFormatter.formatDateTimeWith(rec.timestamp, false));
            }
            else {
                subtitleView.setText(DateFormatter.formatDaysAgo(System.currentTimeMillis(), rec.timestamp));
            }
        }
        else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindFooter(ViewHolder holder, int section) {

    }

    /**
     * Matches the stored record by the member's id and stops at the first match. An equal
     * timestamp returns without rebuilding or notifying; a different one is copied in. If nothing
     * matches, or no list is held, the sections are still rebuilt and the view notified, but the
     * incoming record is not added. Example: a stored timestamp of 0 updated to a positive value
     * moves that member from the unread section to the read section.
     */
    public void updateParticipant(ApiClient.ItemRecord participant) {
        if (participants != null && participants.size()>0) {
            Iterator<ApiClient.ItemRecord> iterator = participants.iterator();
            while (iterator.hasNext()) {
                ApiClient.ItemRecord rec = iterator.next();
                if (rec.item.getId().equals(participant.item.getId())) {
                    if (rec.timestamp == participant.timestamp) {
                        return;
                    }
                    else {
                        rec.timestamp = participant.timestamp;
                        break;
                    }
                }
            }
        }

        rebuildSections();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds but does not call notifyDataSetChanged, so the caller has to refresh the view after
     * each set.
     */
    public void setParticipants(List<ApiClient.ItemRecord> participants) {
        this.participants = participants;

        rebuildSections();
    }

    public void setListener(Board listener) {
        this.listener = listener;
    }
}
