/*
 * Binds PlaceInfo rows for the place search lists. newView inflates item_place and stores a
 * PlaceViewHolder as the row's tag. bindView reads that holder back, gets the item at the
 * position, and lets the holder fill in the views. The fragment keeps two instances, one for
 * results and one for suggestions, and writes selectedIndex directly when a list is refilled or a
 * row is clicked.
 */
package app.place;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import app.kit.ApplicationDelegate;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import com.belrazo.binder.ui.common.ListItemAdapter;

public class PlaceAdapter extends ListItemAdapter<PlaceInfo> {
    /**
     * Position of the highlighted row. The search fragment resets it to 0 whenever it clears or
     * refills the results, and sets it to the clicked position.
     */
    public int selectedIndex = 0;

    public PlaceAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView(View v, Context context, int position) {
        // Relies on newView having stored the holder as the tag; a row view without that tag fails
        // this cast.
        final PlaceViewHolder viewHolder = (PlaceViewHolder) v.getTag();
        final PlaceInfo place2 = getItem(position);
        viewHolder.bind(context, place2, position);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        // Inflated without a parent, so the root layout params of item_place are not applied at
        // inflate time.
        View pv = LayoutInflater.from(context).inflate(LayoutRes.item_place, null);
        pv.setTag(new PlaceViewHolder(pv));
        return pv;
    }

    public class PlaceViewHolder {
        public TextView titleView;
        public TextView addressView;
        public ImageView thumbView;
        public Space spacer;

        public PlaceViewHolder(View v) {
            titleView = (TextView) v.findViewById(IdRes.place_item_title);
            addressView = (TextView) v.findViewById(IdRes.place_item_address);
            thumbView = (ImageView) v.findViewById(IdRes.place_item_thumb);
            spacer = (Space) v.findViewById(IdRes.place_item_space);
        }

        public void bind(Context context, PlaceInfo place2, int position) {
            String title = place2.getTitle();
            String address = place2.getAddress();
            // There are three cases. With neither text, the title line shows a formatted
            // placeholder name. With only an address, the address moves into the title line and
            // the second line is hidden. Otherwise both lines show, even with an empty address:
            // title "Cafe" and address "" gives a visible, blank address line.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(address)) {
                titleView.setText(ApplicationDelegate.getFormattedString(StringRes.place_item_empty_format, context.getString(StringRes.place_item_empty_name)));
                spacer.setVisibility(View.GONE);
                addressView.setVisibility(View.GONE);
            } else if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(address)) {
                titleView.setText(address);
                spacer.setVisibility(View.GONE);
                addressView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
                addressView.setText(address);
                spacer.setVisibility(View.VISIBLE);
                addressView.setVisibility(View.VISIBLE);
            }

            if (position == selectedIndex) {
                thumbView.setVisibility(View.INVISIBLE);
            } else {
                thumbView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
