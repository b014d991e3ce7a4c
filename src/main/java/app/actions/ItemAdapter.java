/*
 * Shows a list of UserBinder entries in a RecyclerView, one row per entry, inflated from the
 * item_binder layout. onCreateViewHolder inflates a row, and the holder looks up its cover, title
 * and unread badge views once. onBindViewHolder fills those views from the binder at that position
 * and makes a tap open the chat for the binder's board. setItems supplies the list and
 * getItemCount reads its size, so an empty list shows no rows.
 */
package app.actions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

import app.model.UserBinder;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClient;
import app.util4.BoardMeetUtil;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
    /**
     * Starts empty, so getItemCount returns 0 until setItems is called.
     */
    private List<UserBinder> items = new ArrayList<>();

    private Context context;


    public ItemAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<UserBinder> itemList) {
        // Keeps the caller's list itself, not a copy, so later changes to that list show up at the
        // next bind.
        items = itemList;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private MXCoverView coverView;
        private TextView titleView;
        private  ExUnreadBadgeTextView badgeView;



        public ItemViewHolder(View itemView) {
            super(itemView);
            // Any of these lookups may find nothing; onBindViewHolder skips each view that is
            // null.
            coverView = itemView.findViewById(IdRes.binder_cover);
            titleView = itemView.findViewById(IdRes.binder_title);
            badgeView = itemView.findViewById(IdRes.unread_badge);
        }
    }

    @Override
    public @NonNull ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_binder, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        UserBinder binder = items.get(position);

        if(holder.titleView != null){
            holder.titleView.setText(BoardMeetUtil.buildMeetTitle(binder));
        }
        if(holder.coverView != null){
            CoverImageHelper.setBinderCoverDefault(holder.coverView, binder);
        }
        if(holder.badgeView != null){
            holder.badgeView.setUnreadCount(binder.getFeedUnreadCount());
        }
        // Set again on every bind because holders are reused; the listener captures the binder for
        // this position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MepClient.openChat(binder.getBoardId(), 0, null);
            }
        });
    }



}
