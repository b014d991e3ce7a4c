/*
 * Binds a list of approval steps to recycler rows, one row per step showing the assignee's cover,
 * two name strings and a status icon. setItems replaces the adapter's own copy of the list and
 * refreshes every row. onCreateViewHolder inflates each row, and ItemHolder caches its child views
 * for onBindViewHolder.
 */
package app.process;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collection;

import app.model.BinderTransaction;
import app.model.GroupMembership;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.util4.ActorNameUtils;
import app.util5.SessionDisplayUtil;

final class StepAdapter extends RecyclerView.Adapter<StepAdapter.ItemHolder> {
    /**
     * Owned copy filled only by setItems, so later changes to the caller's collection reach the
     * rows only when setItems runs again.
     */
    private final ArrayList<BinderTransaction.Step> items = new ArrayList<>();

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        BinderTransaction.Step item = items.get(position);

        GroupMembership assignee = item.getAssignee();
        @SuppressWarnings("ConstantConditions")
        String contact = SessionDisplayUtil.resolveFallbackName(assignee);
        int status = item.getStatus();

        CoverImageHelper.setMemberCover(holder.cover, item.getAssignee(), false);
        holder.titleView.setText(ActorNameUtils.getFallbackName(assignee));
        holder.subtitleView.setText(contact);

        // Only 20 and 30 get an icon; every other status hides it. Hiding it on each bind also
        // clears an icon left on a recycled row, and INVISIBLE rather than GONE keeps the icon's
        // space reserved.
        if (20 == status) {
            holder.iconView.setImageResource(DrawableResources.approvedIcon);
            holder.iconView.setVisibility(View.VISIBLE);
        } else if (30 == status) {
            holder.iconView.setImageResource(DrawableResources.waitingIcon);
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.stepItem, parent, false);
        return new ItemHolder(view);
    }

    void setItems(Collection<BinderTransaction.Step> items) {
        this.items.clear();
        this.items.addAll(items);
        // Signals a full change because the whole list is replaced at once.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Looks up the row's views once per inflation, so binding does not repeat findViewById.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        final MXCoverView cover;
        final TextView titleView;
        final TextView subtitleView;
        final ImageView iconView;

        ItemHolder(View itemView) {
            super(itemView);

            cover = itemView.findViewById(IdRes.stepCover);
            titleView = itemView.findViewById(IdRes.stepName);
            subtitleView = itemView.findViewById(IdRes.stepContact);
            iconView = itemView.findViewById(IdRes.stepStatusIcon);
        }
    }
}
