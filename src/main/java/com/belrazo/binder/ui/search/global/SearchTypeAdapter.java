/*
 * Lists the search types the user can pick and reports the chosen one's TYPE_ string through
 * OnTypeSelectedListener. updateTypes fills the list from the board and the feature settings. The
 * layoutMode given at construction fixes how every row looks. TYPE_LIST rows are tab-like labels
 * with one selected row and edge margins, and any other mode shows an icon with text and no
 * selection state.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.kit.ApplicationDelegate;
import app.meet.config.MeetFeatureConfig;
import app.model.Board;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.sync.SessionManager;
import com.belrazo.binder.ui.util.UiUtils;

public class SearchTypeAdapter extends RecyclerView.Adapter<SearchTypeAdapter.TypeViewHolder> {

    /**
     * These strings name a type both here and in GlobalSearchResultLayout, which matches them to
     * tabs.
     */
    public static final String TYPE_MESSAGE = "search_type_message";
    public static final String TYPE_FILES = "search_type_files";
    public static final String TYPE_ACTIONS = "search_type_actions";

    public static final String TYPE_MEETINGS = "search_type_meetings";

    /**
     * Layout modes for the constructor; getItemViewType returns the mode, so all rows share one
     * view type.
     */
    public static final int TYPE_LIST = 1;
    public static final int TYPE_SCROLL = 2;

    interface OnTypeSelectedListener {
        void onTypeSelected(String type);
    }

    private OnTypeSelectedListener typeListener;

    /**
     * Binding uses only the views the current mode needs: label in list mode, icon and text
     * otherwise.
     */
    class TypeViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView label;
        TextView text;
        public TypeViewHolder(View itemView) {
            super(itemView);

            label = itemView.findViewById(IdRes.tab_label);
            icon = itemView.findViewById(IdRes.type_icon);
            // setForceDarkAllowed exists from API 29 and keeps the system's force-dark pass from
            // recoloring the icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (icon != null) {
                    icon.setForceDarkAllowed(false);
                }
            }
            text = itemView.findViewById(IdRes.type_text);
        }
    }

    class SearchType {
        private String label;
        private int iconRes;
        private String type;

        public SearchType (String label, int iconRes, String type) {
            this.label = label;
            this.iconRes = iconRes;
            this.type = type;
        }

        public String getLabel() {
            return label;
        }
        public int getIconRes() {
            return iconRes;
        }
        public String getType() {
            return type;
        }
    }

    private List<SearchType> types = new ArrayList<>();
    /**
     * Index of the highlighted row in list mode; starts at the first row.
     */
    private int selectedPosition = 0;
    private Context context;
    private int layoutMode = 0;

    public SearchTypeAdapter(Context context, int layoutMode) {
        this.context = context;
        this.layoutMode = layoutMode;
    }

    /**
     * Rows are appended to the existing list, and messages always come first. Example: with a
     * board set, the first flag on and the second flag off, you get messages and files only,
     * because actions need the second flag when a board is set and meetings need no board.
     */
    public void updateTypes(Board board){
        types.add(new SearchType(ApplicationDelegate.getStringResource(StringRes.messages), DrawableResources.ic_search_messages, TYPE_MESSAGE));
        if (board == null || MeetFeatureConfig.hasFirstFeatureFlag()) {
            types.add(new SearchType(ApplicationDelegate.getStringResource(StringRes.files), DrawableResources.ic_search_files, TYPE_FILES));
        }
        if (!((board != null && board.isAcd()) || (SessionManager.getInstance().getMessageCache().getGroup().isActionEntriesHidden())) && (board == null || MeetFeatureConfig.hasSecondFeatureFlag())) {
            types.add(new SearchType(ApplicationDelegate.getStringResource(StringRes.actions), DrawableResources.ic_search_actions, TYPE_ACTIONS));
        }
        if (SessionManager.getInstance().getMessageManager().isMeetEnabled() && board == null) {
            types.add(new SearchType(ApplicationDelegate.getStringResource(StringRes.meetings), DrawableResources.ic_search_meetings, TYPE_MEETINGS));
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TypeViewHolder holder, int position) {
        SearchType type = types.get(position);
        if (layoutMode == TYPE_LIST) {
            holder.label.setText(type.getLabel());
            holder.itemView.setTag(position);

            holder.label.setSelected(selectedPosition == position);

            // Example with 3 rows: row 0 gets 16dp left and 0 right; row 1 gets 8dp left and 0
            // right; row 2 gets 8dp left and 16dp right. A single row is row 0, so it keeps 16dp
            // left and no right margin.
            int verticalMargin = UiUtils.dpToPx(context, 8.0F);
            int leftMargin = UiUtils.dpToPx(context, 16.0F);
            int rightMargin = 0;
            // The first item keeps the wide left margin, the last one gets a wide right margin
            if (position != 0) {
                if (position == getItemCount() - 1) {
                    rightMargin = leftMargin;
                }
                leftMargin = verticalMargin;
            }
            // The cast needs label's parent in the item layout to be a LinearLayout.
            LinearLayout.LayoutParams labelLayoutParam = (LinearLayout.LayoutParams) holder.label.getLayoutParams();
            labelLayoutParam.setMargins(leftMargin, verticalMargin, rightMargin, verticalMargin);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the position set at bind time. The full refresh rebinds every
                    // row, so only the newly chosen row is marked selected.
                    selectedPosition = (int)v.getTag();
                    notifyDataSetChanged();
                    if (typeListener != null) {
                        typeListener.onTypeSelected(type.getType());
                    }
                }
            });
        } else {
            holder.icon.setImageResource(type.getIconRes());
            holder.text.setText(type.getLabel());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (typeListener != null) {
                        typeListener.onTypeSelected(type.getType());
                    }
                }
            });
        }
    }

    @Override
    public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (layoutMode == TYPE_LIST) {
            // List mode inflates without a parent, so layout_ attributes on the row's root element
            // are not applied.
            v = LayoutInflater.from(context).inflate(LayoutRes.search_tab_item, null);

        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.search_type_item, parent, false);
        }
        return new TypeViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @Override
    public int getItemViewType(int position) {
        return layoutMode;
    }

    public void setTypeListener(OnTypeSelectedListener listener) {
        typeListener = listener;
    }
}
