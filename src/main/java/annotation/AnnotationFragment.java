/*
 * Shows a checklist of tool types, lets the user toggle them, and hands the checked ones to a
 * presenter for saving. onCreate reads an optional bit mask from the arguments, then creates the
 * presenter and binds it to the context. onViewCreated sets up the toolbar, creates the adapter
 * and only then attaches the view, which makes the presenter push the stored items back through
 * setListItems. Items pass through filterItems before they reach the adapter. Tapping a row flips
 * its checked state, and the Done button in the options menu gathers the checked items, saves them
 * and finishes the activity.
 */
package annotation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;

import app.ui.base.BaseDialogFragment;

import com.belrazo.binder.ui.common.ListItemAdapter;
import com.belrazo.binder.ui.util.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the ToolView for its presenter: the presenter calls setListItems on this fragment, and
 * this fragment calls saveSelection on the presenter.
 */
public class AnnotationFragment extends BaseDialogFragment implements ToolView {
    /**
     * Created in onViewCreated; while it is still null, setListItems ignores the items it is
     * given.
     */
    protected AnnotationAdapter adapter;
    /**
     * Created in onCreate and released and set to null in onDestroy; every use in this class
     * checks it for null first.
     */
    private ToolPresenter presenter;
    // -1 disables filtering, 0 filters out every item
    private int filterMask = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without the key, the mask stays -1 and no filtering happens; a key with a non-int value
        // also falls back to -1 through the default.
        if (args.containsKey("extra_annotation_config")) {
            filterMask = args.getInt("extra_annotation_config", -1);
        }

        // bindModel must run before attachView, which loads from the store that bindModel creates;
        // doing both here in onCreate puts them ahead of onViewCreated.
        presenter = new ToolPresenterImpl();
        presenter.bindModel(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout is kept in the inherited contentView field as well as returned.
        contentView = inflater.inflate(LayoutRes.layoutAnnotation, container, false);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This runs only after setHasOptionsMenu(true), which onViewCreated calls only inside an
        // AppCompatActivity; with any other host there is no Done button, and submitSelection is
        // never reached.
        inflater.inflate(MenuRes.menuAnnotation, menu);
        MenuItem item = menu.findItem(IdRes.menuItemSubmit);
        // The menu item shows a custom action view, so the click listener goes on the button
        // inside it.
        Button submitBtn = item.getActionView().findViewById(IdRes.actionButton);
        submitBtn.setText(StringRes.stringDone);
        submitBtn.setOnClickListener((v) -> onSaveClicked(v));
    }

    @Override
    public void onDestroy() {
        // Android calls onDestroyView before onDestroy, so by this point the view has already been
        // detached.
        if (this.presenter != null) {
            this.presenter.destroy();
            this.presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Only detaches the view; the presenter is kept so that a recreated view can attach again
        // in onViewCreated.
        if (this.presenter != null) {
            this.presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        FragmentActivity activity = getActivity();
        // The toolbar, the up arrow and the options menu are set up only for an AppCompatActivity
        // host; any other host still gets the list.
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            setHasOptionsMenu(true);

            // The up arrow behaves like the system Back button.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }

        // The adapter must exist before attachView below, because attachView calls setListItems
        // straight away, and setListItems drops the items while adapter is null.
        createAdapter();
        ListView listView = super.getListView();
        listView.setAdapter(adapter);

        if (this.presenter != null)
            this.presenter.attachView(this);
    }

    @Override
    public void setListItems(List<ToolItem> items) {
        // Adds to the adapter rather than replacing its contents; each onViewCreated builds a new
        // adapter, so items from an earlier view are not carried over.
        if (adapter == null)
            return;

        // A null result (mask 0) or an empty list leaves the adapter unchanged.
        items = filterItems(items);
        if (items != null && !items.isEmpty()) {
            adapter.addAll(items);
        }
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        if (adapter != null) {
            // The toggle changes only the item in memory, and the notify rebinds the rows so the
            // switch shows the new state; nothing is stored until Done is pressed.
            ToolItem item = adapter.getItem(position);
            if (item != null) {
                item.setChecked(!item.isChecked());
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void onSaveClicked(View view) {
        submitSelection();
    }

    /**
     * Returns the list unchanged when it is null or empty or when the mask is -1, and returns null
     * when the mask is 0. For any other mask it removes items from the caller's list in place and
     * returns that same list.
     */
    private List<ToolItem> filterItems(List<ToolItem> items) {
        if (items == null || items.isEmpty() || filterMask == -1)
            return items;

        if (filterMask == 0)
            return null;

        // an item is kept only when the bit (type + 1) is set in the mask
        Iterator<ToolItem> pos = items.iterator();
        while (pos.hasNext()) {
            ToolItem item = pos.next();
            for (int i = 1; i < 12; i++) {
                // Example: mask 6 (binary 110) sets bits 1 and 2, so types 0 and 1 stay, while
                // type 2 needs bit 3 (value 8) and is removed.
                if (((1 << (item.getType() + 1)) & filterMask) == 0) {
                    pos.remove();
                    break;
                }

            }
        }

        return items;
    }

    private void submitSelection() {
        // Only the checked items are passed on; unchecked ones are left out rather than stored as
        // false.
        List<ToolItem> list = new ArrayList<>();
        int total = adapter.getCount();
        for (int i = 0; i < total; i++) {
            ToolItem item = adapter.getItem(i);
            if (item != null && item.isChecked()) {
                list.add(item);
            }
        }

        if (this.presenter != null) {
            this.presenter.saveSelection(list);
        }

        // The activity finishes whether or not a presenter was still there to save.
        UiUtils.finishActivity(getActivity());
    }

    /**
     * Called from onViewCreated each time the view is created.
     */
    protected void createAdapter() {
        adapter = new AnnotationAdapter(getActivity());
    }

    /**
     * Rows are built in two steps: newView inflates the row layout and tags it with a ViewHolder,
     * and bindView reads that tag back, so bindView works only on views made by newView.
     */
    private static class AnnotationAdapter extends ListItemAdapter<ToolItem> {
        public AnnotationAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View convertView, Context context, int position) {
            ViewHolder theViewHolder = (ViewHolder) convertView.getTag();
            theViewHolder.bind(getItem(position));
        }

        @Override
        public long getItemId(int position) {
            // The item type doubles as the row id, so two items of the same type share an id.
            return getItem(position).getType();
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int itemViewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View theView = inflater.inflate(LayoutRes.layoutToolItem, null);
            ViewHolder viewHolder = new ViewHolder(theView);
            theView.setTag(viewHolder);
            return theView;
        }

        private static class ViewHolder {
            public ImageView icon;
            public TextView label;
            public SwitchCompat checkBox;

            public ViewHolder(View view) {
                this.icon = view.findViewById(IdRes.iconView);
                this.label = view.findViewById(IdRes.labelView);
                this.checkBox = view.findViewById(IdRes.checkBox);
            }

            public void bind(ToolItem item) {
                // Types 0 to 10 each get their own icon and label; any other type falls to the
                // default branch.
                switch (item.getType()) {
                    case 5:
                        this.icon.setImageResource(DrawableResources.drawableTool5);
                        this.label.setText(StringRes.stringTool5);
                        break;
                    case 4:
                        this.icon.setImageResource(DrawableResources.drawableTool4);
                        this.label.setText(StringRes.stringTool4);
                        break;
                    case 3:
                        this.icon.setImageResource(DrawableResources.drawableTool3);
                        this.label.setText(StringRes.stringTool3);
                        break;
                    case 2:
                        this.icon.setImageResource(DrawableResources.drawableTool2);
                        this.label.setText(StringRes.stringTool2);
                        break;
                    case 8:
                        this.icon.setImageResource(DrawableResources.drawableTool8);
                        this.label.setText(StringRes.stringTool8);
                        break;
                    case 1:
                        this.icon.setImageResource(DrawableResources.drawableTool1);
                        this.label.setText(StringRes.stringTool1);
                        break;
                    case 7:
                        this.icon.setImageResource(DrawableResources.drawableTool7);
                        this.label.setText(StringRes.stringTool7);
                        break;
                    case 6:
                        this.icon.setImageResource(DrawableResources.drawableTool6);
                        this.label.setText(StringRes.stringTool6);
                        break;
                    case 10:
                        this.icon.setImageResource(DrawableResources.drawableTool10);
                        this.label.setText(StringRes.stringTool10);
                        break;
                    case 0:
                        this.icon.setImageResource(DrawableResources.drawableTool0);
                        this.label.setText(StringRes.stringTool0);
                        break;
                    case 9:
                        this.icon.setImageResource(DrawableResources.drawableTool9);
                        this.label.setText(StringRes.stringTool9);
                        break;
                    default:
                        this.icon.setImageResource(0);
                        this.label.setText(0);
                        break;
                }

                // The switch is set from the item on every bind, so a reused row never keeps an
                // earlier item's state.
                this.checkBox.setChecked(item.isChecked());
            }

        }
    }
}
