/*
 * Dialog fragment listing entries whose enabled flags the user can switch and then save. The
 * entries arrive as a "code=flag;code=flag" string argument. onCreate parses them into FeedKeys
 * for an EntryListPresenterImpl, and onViewCreated attaches this view so the presenter fills the
 * adapter. Tapping a row flips that entry's flag in place. The done button collects every adapter
 * item, passes the list to saveEntries and finishes the activity. serializeEntries writes the same
 * string format that parseEntries reads back.
 */
package addfile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.ListItemAdapter;
import com.belrazo.binder.ui.util.UiUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import androidx.appcompat.widget.SwitchCompat;

import app.ui.base.BaseDialogFragment;

import app.chat.item.FeedKey;

import app.kit.ApplicationDelegate;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

public class FileImportFragment extends BaseDialogFragment implements EntryListView,
        View.OnClickListener {

    private static final String ARG_ENTRIES_SERIALIZED_STRING = "available-entries";

    private EntryAdapter addEntryAdapter;

    private EntryListPresenter presenter;

    /**
     * Example: codes 3 (enabled) and 7 (disabled) give "3=true;7=false"; an empty list gives "".
     * The capacity of size * 8 is only a sizing hint.
     */
    public static String serializeEntries(List<FeedKey> keys) {
        int size = keys.size();
        StringBuilder sb = new StringBuilder(size * 8);
        int count = 0;
        for (FeedKey entry : keys) {
            sb.append(entry.getCode());
            sb.append("=");
            sb.append(entry.isEnabled());
            // don't append the last delimiter
            if (++count != size) {
                sb.append(";");
            }
        }
        return sb.toString();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        if (addEntryAdapter != null) {
            // The toggle changes the same FeedKey object the adapter holds, so saveSelection later
            // reads the new flag; notifyDataSetChanged rebinds the rows so the switch shows it.
            FeedKey entry = addEntryAdapter.getItem(position);
            if (entry != null) {
                entry.setEnabled(!entry.isEnabled());
                addEntryAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must have been set before onCreate, and its string is read under
        // ARG_ENTRIES_SERIALIZED_STRING.
        Bundle bundle = super.getArguments();
        String serialized = bundle.getString(ARG_ENTRIES_SERIALIZED_STRING);
        // A null or empty argument gives an empty list, so setListItems returns early and the list
        // stays empty.
        List<FeedKey> keys = TextUtils.isEmpty(serialized)
                ? new ArrayList<>(0) : parseEntries(serialized);
        // The presenter is built before any view exists and only gets a view when onViewCreated
        // attaches it.
        presenter = new EntryListPresenterImpl(ApplicationDelegate.getContext(), keys);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Only the view is detached here, so the presenter is not left pointing at a destroyed
        // view; the presenter itself lives on until onDestroy.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.fragment_entry_list, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Toolbar
        MaterialToolbar toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        Menu menu = toolbar.getMenu();
        MenuItem item = menu.findItem(IdRes.action_done);
        // The done button is looked up inside the action view of the action_done menu item, so the
        // toolbar menu must already be inflated with that action layout.
        Button doneButton = item.getActionView().findViewById(IdRes.btn_done);
        doneButton.setText(StringRes.done);
        doneButton.setOnClickListener(this::onDoneClicked);

        // The adapter must exist before attachView, because attachView calls setListItems at once
        // and that writes into addEntryAdapter.
        addEntryAdapter = new EntryAdapter(getActivity());
        super.getListView().setAdapter(addEntryAdapter);

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void setListItems(List<FeedKey> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // After adding, refreshAdapter sorts the list so that entry 40 ends up at the top.
        addEntryAdapter.addAll(entries);
        addEntryAdapter.refreshAdapter();
    }

    private void onBackClicked(View view) {
        requireActivity().onBackPressed();
    }

    private void onDoneClicked(View view) {
        saveSelection();
    }

    private void saveSelection() {
        List<FeedKey> keys = new ArrayList<>();
        // Every adapter row is collected, hidden ones included, so their flags are saved along
        // with the visible ones.
        int count = addEntryAdapter.getCount();
        FeedKey entry;
        for (int i = 0; i < count; i++) {
            entry = addEntryAdapter.getItem(i);
            if (entry == null) continue;
            keys.add(entry);
        }
        if (presenter != null) {
            presenter.saveEntries(keys);
        }
        // The activity is finished even when there is no presenter and nothing was saved.
        UiUtils.finishActivity(getActivity());
    }

    /**
     * Example: "3=true;7=x;bad" gives FeedKey(3, true) and FeedKey(7, false), because
     * Boolean.valueOf treats anything but "true" as false; "bad" has no '=' and is skipped. A code
     * that is not a number throws NumberFormatException.
     */
    private static List<FeedKey> parseEntries(String str) {
        // entry code = true/false
        String[] tokens = str.split(";");
        List<FeedKey> keys = new ArrayList<>(tokens.length);
        int code;
        String[] codes;
        FeedKey feedKey;
        for (String token : tokens) {
            codes = token.split("=");
            if (codes.length == 2) {
                code = Integer.parseInt(codes[0]);
                feedKey = new FeedKey(code, Boolean.valueOf(codes[1]));
                // Codes that are not a visible type are marked invisible, which makes
                // getItemViewType choose the hidden row layout.
                if (!AddFileUtils.isVisibleType(code)) {
                    feedKey.setVisible(false);
                }
                keys.add(feedKey);
            }
        }
        return keys;
    }

    private static class EntryAdapter extends ListItemAdapter<FeedKey> {

        EntryAdapter(Context context) {
            super(context);
        }

        /**
         * The entry code is used as the stable row id.
         */
        @Override
        public long getItemId(int position) {
            // using the code as item ID
            return super.getItem(position).getCode();
        }

        @Override
        public int getViewTypeCount() {
            // 2 types 'visible' and 'hidden'
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 0 for visible and 1 for hidden entries, which must stay within the two types
            // declared by getViewTypeCount.
            return getItem(position).isVisible() ? 0 : 1;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            EntryItemViewHolder holder = (EntryItemViewHolder) view.getTag();
            FeedKey entry = super.getItem(position);
            holder.bind(entry);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup viewGroup, int type) {
            View view;
            // The layout is chosen from the item's own view type at this position, not from the
            // type parameter.
            if (getItemViewType(position) == 0) {
                view = LayoutInflater.from(context).inflate(LayoutRes.item_entry, null);
            } else {
                view = LayoutInflater.from(context).inflate(LayoutRes.item_entry_hidden, null);
            }
            // The holder is stored in the view's tag so that bindView can read it back without
            // looking up views again.
            view.setTag(new EntryItemViewHolder(view));
            return view;
        }

        void refreshAdapter() {
            sort(comparator);
        }

        // entry 40 is moved to the top
        private Comparator<FeedKey> comparator = new Comparator<FeedKey>() {
            @Override
            public int compare(FeedKey lhs, FeedKey rhs) {
                // Code 40 compares as smaller than any other entry, and every other pair compares
                // as equal, so the sort only moves 40 ahead of the rest.
                if (lhs.getCode() == 40) {
                    return -1;
                } else if (rhs.getCode() == 40) {
                    return 1;
                }
                return 0;
            }
        };

        private static class EntryItemViewHolder {
            final ImageView icon;
            final TextView label;
            final SwitchCompat checkBox;

            EntryItemViewHolder(View view) {
                icon = view.findViewById(IdRes.entry_icon);
                label = view.findViewById(IdRes.entry_label);
                checkBox = view.findViewById(IdRes.entry_checkbox);
            }

            void bind(FeedKey entry) {
                int code = entry.getCode();
                // The icon and the label text are both resolved from the entry code through
                // EntryTypeResources.
                icon.setImageResource(AddFileUtils.EntryTypeResources.getIconRes(code));
                label.setText(ApplicationDelegate.getStringResource(AddFileUtils.EntryTypeResources.getLabelRes(code)));
                // The switch only shows the enabled flag; the flag is changed by onListItemClick.
                checkBox.setChecked(entry.isEnabled());
            }
        }
    } // end of EntryAdapter

}
