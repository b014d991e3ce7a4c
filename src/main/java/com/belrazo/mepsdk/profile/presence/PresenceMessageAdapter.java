/*
 * Shows a list of presence messages as single-choice rows and reports edits, deletions and
 * selection changes to a MessageListener. selectedIndex is the only selection state: row clicks
 * move it and refresh the two affected rows. setMessages replaces the list and recomputes the
 * selection from an explicit index, from the previously selected message, or from the first row.
 * getSelectedMessage reads the list at selectedIndex, so it needs a non-empty list that was set
 * through setMessages.
 */
package com.belrazo.mepsdk.profile.presence;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;

class PresenceMessageAdapter extends RecyclerView.Adapter<PresenceMessageAdapter.PresenceMessageViewHolder> {
    private final List<PresenceMessage> messages = new ArrayList<>();
    private final MessageListener listener;
    /**
     * Starts as NO_POSITION (-1) until setMessages or a row click sets it.
     */
    private int selectedIndex = RecyclerView.NO_POSITION;

    PresenceMessageAdapter(MessageListener messageListener) {
        this.listener = messageListener;
    }

    @Override
    public void onBindViewHolder(PresenceMessageViewHolder holder, int position) {
        PresenceMessage item = messages.get(position);
        // The first row has no divider above it.
        holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.radioButton.setChecked(position == selectedIndex);
        holder.titleText.setText(item.title);
        holder.contentText.setText(item.content);
        // Rows whose index is exactly 0 get no overflow button.
        holder.moreButton.setVisibility(item.index != 0 ? View.VISIBLE : View.GONE);
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                popupMenu.getMenuInflater().inflate(MenuRes.presence_message_menu, popupMenu.getMenu());
                // Delete is hidden for entries with an index of 0 or more, which leaves only edit
                // in the menu.
                if (item.isCustom()) {
                    popupMenu.getMenu().findItem(IdRes.presence_menu_delete).setVisible(false);
                }
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        int id = menuItem.getItemId();
                        if (id == IdRes.presence_menu_edit) {
                            listener.onEdit(item);
                        } else if (id == IdRes.presence_menu_delete) {
                            listener.onDelete(item);
                        }
                        return true;
                    }
                });
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time, because the bound position can be stale after
                // inserts or removals; this local shadows the method parameter.
                int position = holder.getAdapterPosition();
                if (selectedIndex == position) {
                    return;
                }
                int lastIndex = selectedIndex;
                selectedIndex = position;
                // Both the old and the new row are rebound, so the old radio button clears and the
                // new one checks; the listener then gets both positions, and the old one is -1
                // before any selection.
                notifyItemChanged(lastIndex);
                notifyItemChanged(selectedIndex);
                if (listener != null) {
                    listener.onSelectionChanged(lastIndex, selectedIndex);
                }
            }
        });
    }

    @Override
    public PresenceMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.presence_message_item, parent, false);
        return new PresenceMessageViewHolder(view);
    }

    void setMessages(List<PresenceMessage> list, int index) {
        int lastIndex = selectedIndex;
        PresenceMessage lastMessage = null;
        // The previous message must be read before the list is cleared, because it is found by its
        // old position.
        if (lastIndex >= 0) {
            lastMessage = messages.get(lastIndex);
        }
        messages.clear();
        messages.addAll(list);
        // Selection priority: a caller-given index wins; otherwise the previously selected message
        // is looked up by equal title and content, so an old row 2 titled "Lunch" found at row 4
        // gives 4; with no prior selection, row 0 is chosen.
        if (index >= 0) {
            selectedIndex = index;
        } else if (lastMessage != null) {
            for (PresenceMessage message : list) {
                if (message.title.equals(lastMessage.title) &&
                        message.content.equals(lastMessage.content)) {
                    selectedIndex = list.indexOf(message);
                    break;
                }
            }
        } else {
            selectedIndex = 0;
        }

        // If the previous message was not found, the old index is kept and clamped here, so index
        // 5 with three items becomes 2; with an empty list the clamp yields -1.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        } else if (selectedIndex >= list.size()) {
            selectedIndex = list.size() - 1;
        }

        // The whole list is rebound, then the listener gets the old and new indexes even when they
        // are equal.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged(lastIndex, selectedIndex);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    PresenceMessage getSelectedMessage() {
        return messages.get(selectedIndex);
    }

    interface MessageListener {
        void onDelete(PresenceMessage message);

        void onEdit(PresenceMessage message);

        void onSelectionChanged(int lastIndex, int index);
    }

    class PresenceMessageViewHolder extends RecyclerView.ViewHolder {
        private View divider;
        private RadioButton radioButton;
        private TextView titleText;
        private TextView contentText;
        private ImageView moreButton;
        public PresenceMessageViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(IdRes.presence_message_divider);
            radioButton = itemView.findViewById(IdRes.presence_message_radio);
            titleText = itemView.findViewById(IdRes.presence_message_title);
            contentText = itemView.findViewById(IdRes.presence_message_content);
            moreButton = itemView.findViewById(IdRes.presence_message_more);
        }
    }
}
