/*
 * Shows a searchable list of time zones read from a JSON asset and returns the one the user picks.
 * allZones holds every zone, sorted by current offset and then by name; the adapter's Filter
 * copies it, keeps the matches and swaps the result into displayedZones, which the rows read from.
 * Tapping a row, or pressing done after a selection, puts the TimeZoneItem into extra "data" as a
 * Serializable, sets RESULT_OK and finishes. Opening the search narrows the list to the device's
 * own zone, and closing it shows every zone again.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewKt;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import app.calendar.TimeZoneItem;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.ui.base.BaseFragmentHostActivity;
import app.kit.ApplicationDelegate;
import app.util5.AssetReader;
import app.util5.EdgeToEdgeUtils;
import app.util5.TimeZoneUtils;
import app.util5.ViewMarginsKt;
import com.google.android.material.elevation.SurfaceColors;
import com.belrazo.binder.ui.util.AndroidUtils;
import ids.DialogIds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeZoneActivity extends BaseFragmentHostActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private TimeZoneAdapter adapter;

    /**
     * Read once in onCreate from the "startTime" extra; it defaults to 0 when the extra is absent.
     */
    private long startTime;

    /**
     * Set by a row tap, and compared by reference in bind to pick the highlighted row.
     */
    private TimeZoneItem selectedZone = null;
    /**
     * Replaced as a whole by publishResults rather than edited in place; it stays empty until the
     * first filter result is published.
     */
    private List<TimeZoneItem> displayedZones = new ArrayList<>();
    /**
     * The full sorted list, rebuilt only by loadTimeZones; filtering works on copies of it.
     */
    private ArrayList<TimeZoneItem> allZones = new ArrayList<>();

    @Override
    public void onClick(View v) {
        int clickId = v.getId();
        if (clickId == IdRes.btn_done) {
            // Done does nothing without a selection, and the activity stays open.
            if (selectedZone != null) {
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", selectedZone);
                data.putExtras(bundle);
                setResult(Activity.RESULT_OK, data);
                this.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(LayoutRes.activity_time_zone);

        toolbar = findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(StringRes.time_zone);

        recyclerView = (RecyclerView) findViewById(IdRes.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (AndroidUtils.isLollipopOrAbove()) {
            // Apply edge-to-edge, then explicitly apply insets for toolbar and recycler view.
            EdgeToEdgeUtils.enableEdgeToEdge(this, (top, bottom) -> {
                applyInsets(top, bottom);
            });
        }

        // Read time
        startTime = readStartTime();

        // Zones must be loaded before the adapter filters, because setFilterText("") publishes a
        // copy of allZones; an empty text publishes every zone.
        loadTimeZones();

        adapter = new TimeZoneAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setFilterText("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from being added twice if the menu is created again.
        menu.clear();
        getMenuInflater().inflate(MenuRes.menu_time_zone, menu);

        MenuItem searchItem = menu.findItem(IdRes.menu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The search field's plate is looked up by id and loses its background only if it exists.
        View searchPlate = searchView.findViewById(DialogIds.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                if (adapter != null) {
                    // Clearing the query after a filter was active narrows the list to the device
                    // zone instead of showing every zone. Because the filter text is then
                    // non-empty, clearing the query again resets to the device zone once more.
                    if (TextUtils.isEmpty(query) && !TextUtils.isEmpty(adapter.getFilterText())) {
                        resetQueryToCurrentZone();
                    } else {
                        adapter.setFilterText(query);
                    }
                }
                // Returning false leaves SearchView's own handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                resetQueryToCurrentZone();
                // Returning true lets the search view expand or collapse.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (adapter != null) {
                    // Closing the search drops the filter, which publishes the full list.
                    adapter.setFilterText("");
                }
                return true;
            }
        });

        return true;
    }

    private void resetQueryToCurrentZone() {
        Calendar c = Calendar.getInstance();
        if (adapter != null) {
            // The zone id is made to look like "Region - City": "America/New_York" becomes
            // "America - New York", so matchesFilter's last-part rule can match "new york" against
            // readable names.
            adapter.setFilterText(c.getTimeZone().getID().replace("_", " ").replace("/", " - "));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up finishes without setResult, so the caller receives the default RESULT_CANCELED.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The toolbar's top margin takes the top inset and the list's bottom margin takes the bottom
     * inset; every other margin keeps its current value.
     */
    private void applyInsets(int top, int bottom) {
        ViewMarginsKt.setMargins(
                toolbar,
                ViewKt.getMarginLeft(toolbar),
                top,
                ViewKt.getMarginRight(toolbar),
                ViewKt.getMarginBottom(toolbar));
        ViewMarginsKt.setMargins(
                recyclerView,
                ViewKt.getMarginLeft(recyclerView),
                ViewKt.getMarginTop(recyclerView),
                ViewKt.getMarginRight(recyclerView),
                bottom);
    }

    private long readStartTime() {
        Intent intent = getIntent();
        return intent.getLongExtra("startTime", 0);
    }

    public void loadTimeZones() {
        allZones.clear();
        // A malformed file, or JSON that is not an array, makes the parse throw and so stops
        // onCreate.
        String jsonFileString = AssetReader.readAssetText(ApplicationDelegate.getContext(), "time_zone_data.json");

        com.google.gson.JsonArray jsonArray =
                new com.google.gson.JsonParser().parse(jsonFileString).getAsJsonArray();

        Gson gson = new Gson();

        for (JsonElement obj : jsonArray) {
            TimeZoneItem aux = gson.fromJson(obj, TimeZoneItem.class);
            // Each deserialized item goes through TimeZoneUtils.fillZoneInfo before it is added,
            // so the item's time zone is set up before sorting, which calls getTimeZone().
            TimeZoneUtils.fillZoneInfo(aux);
            allZones.add(aux);
        }

        // The list is sorted once per load, so filtered copies keep this order.
        Collections.sort(allZones, zoneComparator);
    }

    // Sorts by the current UTC offset (including daylight time), then by name.
    private final Comparator<TimeZoneItem> zoneComparator = new Comparator<TimeZoneItem>() {
        @Override
        public int compare(TimeZoneItem o1, TimeZoneItem o2) {
            // The effective offset is the raw offset plus DST savings when the zone is in daylight
            // time at the moment of comparison. For example, New York in summer is -5h + 1h = -4h,
            // so it sorts after a -5h zone. Equal offsets fall back to a case-insensitive
            // comparison of readable names.
            long b1 = o1.getTimeZone().getRawOffset();
            long b2 = o2.getTimeZone().getRawOffset();
            Calendar c = GregorianCalendar.getInstance();
            if (o1.getTimeZone().inDaylightTime(c.getTime())) {
                b1 += o1.getTimeZone().getDSTSavings();
            }
            if (o2.getTimeZone().inDaylightTime(c.getTime())) {
                b2 += o2.getTimeZone().getDSTSavings();
            }
            if (b1 < b2) return -1;
            else if (b1 > b2) return 1;
            return o1.getReadableName().compareToIgnoreCase(o2.getReadableName());
        }
    };

    private class ZoneViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView offsetView;

        public ZoneViewHolder(View view) {
            super(view);

            nameView = view.findViewById(IdRes.tv_zone_name);
            offsetView = view.findViewById(IdRes.tv_zone_id);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag holds the position from the latest bind, so it indexes the list that
                    // is displayed when the tap happens.
                    int index = (int) view.getTag();
                    selectedZone = displayedZones.get(index);
                    // The list is redrawn, but with a non-null selection the activity finishes
                    // right after.
                    adapter.notifyDataSetChanged();

                    if (selectedZone != null) {
                        Intent data = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("data", selectedZone);
                        data.putExtras(bundle);
                        setResult(Activity.RESULT_OK, data);
                        TimeZoneActivity.this.finish();
                    }

                }
            });

        }

        public void bind(int position) {
            // The tag is reset on every bind so that a recycled view reports its new row.
            itemView.setTag(position);

            TimeZoneItem item = displayedZones.get(position);
            nameView.setText(item.getReadableName());

            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeInMillis(startTime);

            SimpleDateFormat stf = new SimpleDateFormat("HH:mm a");
            stf.setTimeZone(item.getTimeZone());
            // offsetView shows the zone id.
            offsetView.setText(item.getZoneId());

            // Setting or clearing the background each time keeps recycled rows from showing a
            // stale highlight.
            if (item == selectedZone) {
                itemView.setBackgroundColor(SurfaceColors.SURFACE_2.getColor(TimeZoneActivity.this));
            } else {
                itemView.setBackground(null);
            }

        }
    }

    private class TimeZoneAdapter extends RecyclerView.Adapter<ZoneViewHolder> {

        protected Filter filter;
        protected String filterText;
        /**
         * Guards the copies of allZones taken on the filtering thread.
         */
        protected final Object lock = new Object();

        public Filter getFilter() {
            if (filter == null) {
                // Created lazily, one per adapter, and reused for every later filter call.
                filter = new ZoneFilter();
            }
            return filter;
        }

        public void setFilterText(String text) {
            filterText = text;
            Filter filter = getFilter();
            if (filter != null) {
                // Filter.filter does the matching off the main thread and publishes on it, so the
                // list changes only after this call returns.
                filter.filter(filterText);
            }
        }

        protected boolean matchesFilter(TimeZoneItem zone) {
            // With an empty filter text, every zone matches.
            if (TextUtils.isEmpty(filterText)) {
                return true;
            }
            String name = filterText.toLowerCase(Locale.ENGLISH);
            // A zone matches if the query appears in its readable name, its id, or its non-null
            // display or DST display strings. Lowercasing in the English locale keeps the results
            // the same under any device locale.
            boolean matched = zone.getReadableName().toLowerCase(Locale.ENGLISH).contains(name)
                    || zone.getZoneId().toLowerCase(Locale.ENGLISH).contains(name)
                    || zone.getDisplay() != null
                    && zone.getDisplay().toLowerCase(Locale.ENGLISH).contains(name)
                    || zone.getDisplayDst() != null
                    && zone.getDisplayDst().toLowerCase(Locale.ENGLISH).contains(name);
            if (!matched) {
                // A query like "Region - City" also matches on its last part.
                String[] words = name.split(" - ");
                if (words.length > 1) {
                    matched = zone.getReadableName().toLowerCase(Locale.ENGLISH).contains(words[words.length - 1]);
                }
            }
            return matched;
        }

        @Override
        public ZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(TimeZoneActivity.this).inflate(LayoutRes.item_time_zone, parent, false);
            ZoneViewHolder holder = new ZoneViewHolder(view);
            return holder;
        }

        @Override
        public int getItemCount() {
            return displayedZones.size();
        }

        public String getFilterText() {
            return filterText;
        }

        @Override
        public void onBindViewHolder(ZoneViewHolder holder, int position) {
            holder.bind(position);
        }

        private class ZoneFilter extends Filter {

            @Override
            protected Filter.FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                // matchesFilter reads the filterText field, not prefix, so prefix only decides
                // whether to test the items or copy them all.
                if (prefix != null && prefix.length() != 0) {
                    ArrayList<TimeZoneItem> list;
                    synchronized (lock) {
                        list = new ArrayList<>(allZones);
                    }
                    int count = list.size();
                    final ArrayList<TimeZoneItem> newValues = new ArrayList<>();
                    TimeZoneItem item;
                    for (int i = 0; i < count; i++) {
                        item = list.get(i);
                        if (matchesFilter(item)) {
                            newValues.add(item);
                        }
                    }
                    results.values = newValues;
                    results.count = newValues.size();
                } else {
                    ArrayList<TimeZoneItem> values;
                    synchronized (lock) {
                        values = new ArrayList<TimeZoneItem>(allZones);
                    }
                    results.values = values;
                    results.count = values.size();
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // This runs on the main thread, which makes it safe to replace the list the
                // adapter reads.
                displayedZones = (List<TimeZoneItem>) results.values;
                adapter.notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return (String) resultValue;
            }
        }
    }
}
