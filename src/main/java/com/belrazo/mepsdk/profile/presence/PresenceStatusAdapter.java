/*
 * Shows presence statuses as radio rows with a status icon and checks the row that corresponds to
 * the presence passed to setStatus. setItems and setStatus both recompute selectedPosition through
 * updateSelection before rebinding, so binding always reads a selection consistent with the latest
 * items and status. Clicking a row does not move the selection itself; it only hands the message
 * to StatusListener.onSelect, and the check mark changes on a later setStatus or setItems call.
 * All rows are disabled and dimmed when the current presence cannot be selected.
 */
package com.belrazo.mepsdk.profile.presence;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.kit.ApplicationDelegate;
import com.belrazo.mepsdk.widget.MXPresenceImageView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;

import app.meet3.PresenceInteractor;

class PresenceStatusAdapter extends RecyclerView.Adapter<PresenceStatusAdapter.PresenceStatusViewHolder> {
    private final StatusListener listener;
    private final List<PresenceMessage> items = new ArrayList<>();
    private int selectedPosition = RecyclerView.NO_POSITION;

    /**
     * Current presence; it is null until setStatus is called, and while it is null no row is
     * checked.
     */
    private PresenceInteractor.PresenceData status;
    PresenceStatusAdapter(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Callers must ensure status is non-null; updateSelection checks this before calling here.
     */
    private boolean matches(PresenceMessage message) {
        Log.v("PresenceStatusAdapter", "isMatch() Current presence ={}, status={}", status, message);

        if (message.status != status.status) {
            // Status not matched
            return false;
        }

        // With no type on either side, the result depends on the presence's own text. A customized
        // presence with a title or message matches only entries with a negative index, by equal
        // title and content. Otherwise any entry with an index of 0 or more and the same status
        // matches, so the first such row wins.
        if(TextUtils.isEmpty(status.type) && TextUtils.isEmpty(message.type)) {
            // No type associated, check the title and message
            if (status.isCustomized && !(TextUtils.isEmpty(status.title) && TextUtils.isEmpty(status.message))) {
                if (message.isCustom()) {
                    return false;
                } else {
                    // Compare title and message
                    return message.title.equals(status.title) && message.content.equals(status.message);
                }
            } else {
                //Not customized
                return message.isCustom();
            }
        } else {
            // With a type on either side, only the types decide: a status-200 "away" presence
            // matches the preset at index 2 but not the plain 200 preset, whose type is null.
            return TextUtils.equals(message.type, status.type);
        }
    }

    /**
     * Decides whether rows are enabled: no presence, a busy presence, or an uncustomized status
     * 200 each disable every row.
     */
    private static boolean canSelect(PresenceInteractor.PresenceData contact) {
        if (contact == null) {
            return false;
        }

        if (contact.isBusy()) {
            // doesn't support busy
            return false;
        }

        if (contact.status == 200 && !contact.isCustomized) {
            return false;
        }

        return true;
    }

    private void updateSelection() {
        if (status == null) {
            selectedPosition = RecyclerView.NO_POSITION;
            return;
        }

        if (status.isBusy()) {
            // doesn't support busy
            selectedPosition = RecyclerView.NO_POSITION;
            return;
        }

        // Keeping a still-matching row stops the selection from jumping to an earlier row that
        // also matches, such as another entry with the same status.
        if (selectedPosition >= 0 && selectedPosition < items.size()
                && matches(items.get(selectedPosition))) {
            return;
        }

        // Scans in list order and takes the first match; if nothing matches, no row is checked.
        selectedPosition = RecyclerView.NO_POSITION;
        int index = 0;
        for (PresenceMessage message : items) {
            if (matches(message)) {
                selectedPosition = index;
                return;
            }
            index++;
        }
    }

    @Override
    public void onBindViewHolder(PresenceStatusViewHolder holder, int position) {
        PresenceMessage item = items.get(position);
        boolean canSelect = canSelect(status);

        holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.radioButton.setChecked(selectedPosition == position);
        holder.radioButton.setEnabled(canSelect(status));
        holder.presenceImage.setStatus(item.status);
        // Disabled rows dim the icon to an alpha of 51 (255 × 0.2).
        holder.presenceImage.setAlpha(canSelect ? 255 : (int)(255 * 0.2f));

        // Rows without content, and "away" rows, show a single title line; other rows show the
        // title plus the content formatted into the subtitle.
        if (TextUtils.isEmpty(item.content) || "away".equals(item.type)) {
            holder.statusTitle.setVisibility(View.VISIBLE);
            holder.statusTitle.setText(item.title);
            holder.titleText.setVisibility(View.GONE);
            holder.subtitleText.setVisibility(View.GONE);
        } else {
            holder.statusTitle.setVisibility(View.GONE);
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(item.title);
            holder.subtitleText.setVisibility(View.VISIBLE);
            holder.subtitleText.setText(ApplicationDelegate.getFormattedString(StringRes.presence_subtitle_format, item.content));

        }
        // When selection is not allowed, the click listener is cleared, so the row ignores taps.
        holder.itemView.setOnClickListener(canSelect ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                // Tapping the row that is already checked does nothing.
                if (adapterPosition == selectedPosition) {
                    return;
                }
                listener.onSelect(item);
            }
        } : null);

        // The overflow menu is offered only for entries with a negative index; unlike in the
        // message list, its delete item is never hidden.
        holder.moreButton.setVisibility(!item.isCustom() ? View.VISIBLE : View.GONE);
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                popupMenu.getMenuInflater().inflate(MenuRes.presence_message_menu, popupMenu.getMenu());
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
    }

    @Override
    public PresenceStatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.presence_status_item, parent, false);
        PresenceStatusViewHolder holder = new PresenceStatusViewHolder(view);
        // Holders are marked non-recyclable, so RecyclerView does not reuse them for other
        // positions.
        holder.setIsRecyclable(false);
        return holder;
    }

    void setStatus(PresenceInteractor.PresenceData status) {
        this.status = status;
        // The selection is recomputed before notifying, so the rebind reads the new
        // selectedPosition.
        updateSelection();
        notifyDataSetChanged();
    }

    void setItems(List<PresenceMessage> list) {
        items.clear();
        // Replacing the items can shift indexes, so the kept selection is checked again against
        // the new list.
        items.addAll(list);
        updateSelection();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    interface StatusListener {
        void onDelete(PresenceMessage message);

        void onEdit(PresenceMessage message);

        void onSelect(PresenceMessage message);
    }

    static class PresenceStatusViewHolder extends RecyclerView.ViewHolder {
        private View divider;
        private RadioButton radioButton;
        private MXPresenceImageView presenceImage;
        private TextView statusTitle;
        private TextView titleText;
        private TextView subtitleText;
        private ImageView moreButton;
        public PresenceStatusViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(IdRes.presence_status_divider);
            radioButton = itemView.findViewById(IdRes.presence_status_radio);
            presenceImage = itemView.findViewById(IdRes.presence_status_icon);
            statusTitle = itemView.findViewById(IdRes.presence_status_name);
            titleText = itemView.findViewById(IdRes.presence_status_title);
            subtitleText = itemView.findViewById(IdRes.presence_status_subtitle);
            moreButton = itemView.findViewById(IdRes.presence_status_more);
        }
    }
}
