/*
 * RecyclerView holder that looks up a row's title and icon views once by id, so that binding code
 * can reuse them without new lookups.
 */
package addfile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.IdRes;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    final TextView titleView;
    final ImageView iconView;

    public ItemViewHolder(View view) {
        super(view);
        titleView = view.findViewById(IdRes.item_title);
        iconView = view.findViewById(IdRes.item_icon);
    }
}
