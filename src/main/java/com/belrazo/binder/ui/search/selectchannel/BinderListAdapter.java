/*
 * Lists the selected UserBinders as rows that each have a remove control. A tap on that control
 * first tells the optional listener which binder it was, and then removes that binder from the
 * list. Every change ends in notifyDataSetChanged, which is the one signal any registered observer
 * receives.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.UserBinder;
import app.res.IdRes;
import app.res.LayoutRes;
import app.util4.BoardMeetUtil;

import java.util.ArrayList;
import java.util.List;

public class BinderListAdapter extends RecyclerView.Adapter<BinderListAdapter.BinderViewHolder> {

    private List<UserBinder> binders = new ArrayList<>();
    private OnBinderClickListener clickListener;

    /**
     * Duplicates are not filtered; the same binder added twice appears twice.
     */
    public void addBinder(UserBinder binder) {
        binders.add(binder);
        notifyDataSetChanged();
    }


    public void addBinders(List<UserBinder> binders) {
        this.binders.addAll(binders);
        notifyDataSetChanged();
    }

    @Override
    public BinderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_select_channel, parent, false);
        return new BinderViewHolder(view);
    }

    /**
     * List.remove uses equals and drops only the first match; an absent binder changes nothing but
     * still triggers a notification.
     */
    public void removeBinder(UserBinder binder) {
        binders.remove(binder);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return binders.size();
    }

    @Override
    public void onBindViewHolder(BinderViewHolder holder, int position) {
        holder.bind(binders.get(position));
    }

    public void setOnBinderClickListener(OnBinderClickListener listener) {
        clickListener = listener;
    }

    interface OnBinderClickListener {
        void onBinderClick(UserBinder binder);
    }

     /**
      * Non-static so the click handler can reach the adapter's listener and its removeBinder.
      */
     class BinderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private ImageView removeButton;

        public BinderViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(IdRes.channel_name);
            removeButton = itemView.findViewById(IdRes.channel_remove);
            // The layout is also the picker's rows, which have no remove control.
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(this);
        }

        public void bind(UserBinder binder) {
            String name = BoardMeetUtil.buildMeetTitle(binder);
            nameView.setText(name);
            // The binder rides on the button's tag so a click resolves to what this recycled
            // holder currently shows.
            removeButton.setTag(binder);
        }

        @Override
        public void onClick(View v) {
            // The listener sees the binder before it is removed, so it can still look it up in the
            // list.
            UserBinder clickedBinder = (UserBinder) v.getTag();
            if (clickListener != null) {
                clickListener.onBinderClick(clickedBinder);
            }
            removeBinder(clickedBinder);
        }
    }
}
