/*
 * Backs a RecyclerView with a list of team members plus, when showFooter is set, one footer row at
 * the end. The view type comes from position alone: positions below the list size are members, and
 * the one after is the footer. Member rows show name, email and an avatar whose presence display
 * depends on two feature flags. Taps on a row or the footer go to the ItemClickListener.
 */
package app.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

import app.cards.view.ViewIds;
import app.model.BizGroupMember;
import app.res.FeatureConfig;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.resources.ids.LayoutIds;

/**
 * Team members, one row each, with an optional "view more" footer after the last row.
 */
public class TeamListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(@Nullable BizGroupMember item);

        void onFooterClick();
    }

    /**
     * Returned by getItemViewType and compared in onCreateViewHolder; the footer type appears only
     * when showFooter adds the extra count.
     */
    private static final int TYPE_MEMBER = 0;
    private static final int TYPE_FOOTER = 1;

    private final Context context;
    private final ItemClickListener listener;
    /**
     * Starts empty so the counts work before setItems, which replaces the list rather than copying
     * it.
     */
    private List<BizGroupMember> items = new ArrayList<>();
    private boolean showFooter;

    public TeamListAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The list is kept by reference; call notifyDataSetChanged afterwards.
     */
    public void setItems(List<BizGroupMember> items, boolean showFooter) {
        this.items = items;
        this.showFooter = showFooter;
    }

    @Override
    public int getItemViewType(int position) {
        // Assumes the footer is last: any position at or past items.size() is treated as the
        // footer.
        return position < items.size() ? TYPE_MEMBER : TYPE_FOOTER;
    }

    @Override
    public int getItemCount() {
        // Example: three members with showFooter give 4 rows, with position 3 the footer; without
        // it there are 3 rows.
        return items.size() + (showFooter ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FOOTER) {
            return new FooterViewHolder(inflater.inflate(LayoutIds.footerLayout, parent, false));
        }
        return new MemberViewHolder(inflater.inflate(LayoutRes.item_member, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Branches on the holder class rather than the view type; the two agree because each type
        // creates its own holder class.
        if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).moreView.setText(context.getString(StringRes.View_More));
            holder.itemView.setOnClickListener(v -> listener.onFooterClick());
            return;
        }
        final BizGroupMember member = items.get(position);
        MemberViewHolder memberHolder = (MemberViewHolder) holder;
        memberHolder.nameView.setText(member.getFullName());
        memberHolder.emailView.setText(member.getEmail());
        // Presence is passed as true only when isUserPresenceEnabled holds and isShowOooOnly does
        // not.
        CoverImageHelper.setMemberCover(memberHolder.avatar, member,
                FeatureConfig.isUserPresenceEnabled() && !FeatureConfig.isShowOooOnly());
        // Captures this row's member, so a recycled holder gets a new listener bound to its new
        // member.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(member));
    }

    static class MemberViewHolder extends RecyclerView.ViewHolder {
        final MXCoverView avatar;
        final TextView nameView;
        final TextView emailView;

        MemberViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(IdRes.member_avatar);
            nameView = itemView.findViewById(IdRes.member_name);
            // The email is shown in the view with the member_status id.
            emailView = itemView.findViewById(IdRes.member_status);
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        final TextView moreView;

        FooterViewHolder(View itemView) {
            super(itemView);
            moreView = itemView.findViewById(ViewIds.footerMoreView);
        }
    }
}
