/*
 * Lists BinderItem entries as rows, each showing a file-type icon, the item name and an "updated
 * at" line. Tapping a row opens the item's page through Navigator, passing a Board that holds only
 * the item's board id. Every list mutator calls notifyDataSetChanged, so any change rebinds all
 * rows. The Context given to the constructor is used only for that navigation.
 */
package app.attach;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.Navigator;

import java.util.ArrayList;
import java.util.List;

import app.kit.ApplicationDelegate;
import app.model.BinderItem;
import app.model.Board;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.util4.DateFormatter;
import app.util6.FileHelper;

public class RecentItemAdapter extends RecyclerView.Adapter<RecentItemAdapter.FileHolder> {
    private List<BinderItem> items = new ArrayList<>();
    /**
     * Held from construction and used only in the row click handler to start navigation.
     */
    private Context context;

    public RecentItemAdapter(Context context) {
        this.context = context;
    }

    @Override
    public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_recent_file, parent, false);
        return new FileHolder(convertView);
    }

    @Override
    public void onBindViewHolder(FileHolder holder, int position) {
        final BinderItem binder = items.get(position);
        holder.icon.setImageResource(FileHelper.getFileIconResId(binder, false));
        // An empty or null name writes an empty string, so a recycled row never keeps a previous
        // item's name.
        if (!TextUtils.isEmpty(binder.getName())) {
            holder.nameText.setText(binder.getName());
        } else {
            holder.nameText.setText("");
        }

        final long updatedTime = binder.getUpdatedTime();
        // A non-positive update time leaves the subtitle blank; otherwise the formatted date is
        // placed into the localized "updated at" string.
        if (updatedTime > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(ApplicationDelegate.getFormattedString(StringRes.updated_at, DateFormatter.formatTodayOrDate(updatedTime)));
            holder.sizeText.setText(sb.toString());
        } else {
            holder.sizeText.setText("");
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Board carries only the item's board id, which is enough for Navigator to
                // open the page together with the item.
                Board board = new Board();
                board.setId(binder.getBoardId());
                Navigator.navigateToPageViewDefault(context, board, binder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItems(List<BinderItem> list) {
        // Each mutator refreshes the whole list rather than the changed range.
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void removeItems(List<BinderItem> list) {
        // removeAll matches by equals and removes every matching entry.
        items.removeAll(list);
        notifyDataSetChanged();
    }

    public void setItems(List<BinderItem> list) {
        // Keeps the caller's list object itself rather than a copy.
        items = list;
        notifyDataSetChanged();
    }

    class FileHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView nameText;
        private TextView sizeText;

        public FileHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(IdRes.file_icon);
            nameText = itemView.findViewById(IdRes.item_title);
            sizeText = itemView.findViewById(IdRes.item_subtitle);
        }
    }
}
