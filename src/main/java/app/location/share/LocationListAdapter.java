/*
 * Renders the selectable list of call-in entries, one row per KeyValuePair showing its value. A
 * row gets a check mark when its value and key both match the location and number passed at
 * construction. newView inflates a row and stores its two child views in a ViewHolder tag, and
 * bindView reads that tag back to fill the row.
 */
package app.location.share;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.KeyValuePair;

import app.res.IdRes;
import app.res.LayoutRes;

import com.belrazo.binder.ui.common.ListItemAdapter;

public class LocationListAdapter extends ListItemAdapter<KeyValuePair> {
    private String selectedLocation;
    private String selectedNumber;

    public LocationListAdapter(Context context, String lastLocation, String lastNumber) {
        super(context);
        selectedLocation = lastLocation;
        selectedNumber = lastNumber;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        KeyValuePair item = getItem(position);

        // Relies on newView having stored a ViewHolder as the tag of every row view this adapter
        // creates.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.bind(item);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        View view = LayoutInflater.from(getContext2()).inflate(LayoutRes.location_list_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.locationView = view.findViewById(IdRes.tv_location);
        holder.checkView = view.findViewById(IdRes.iv_check);
        view.setTag(holder);

        return view;
    }

    private class ViewHolder {
        public TextView locationView;
        public ImageView checkView;

        public void bind(KeyValuePair item) {
            locationView.setText(item.getValue());
            // TextUtils.equals treats two nulls as equal, so a null selection still checks a row
            // whose field is also null. A match on the value alone, or on the key alone, leaves
            // the mark hidden.
            checkView.setVisibility((TextUtils.equals(item.getValue(), selectedLocation) && TextUtils.equals(item.getKey(), selectedNumber)) ? View.VISIBLE : View.GONE);
        }
    }
}
