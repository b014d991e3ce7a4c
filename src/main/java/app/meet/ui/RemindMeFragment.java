/*
 * Shows one row per entry of OFFSETS, checks the row whose offset equals the one passed in, and on
 * a tap sets the chosen offset as the host activity's result and finishes it. The list is built in
 * code with OptionAdapter, with no layout file.
 */
package app.meet.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.res.StringRes;
import app.ui.base.BaseViewFragment;
import app.util5.TimeUtils;

/**
 * Picks a meet reminder: -1 is none, 0 at the start, else milliseconds before it. The offset comes
 * in and goes back as "remind_me_offset".
 */
public class RemindMeFragment extends BaseViewFragment {
    /**
     * Row order follows this table: none, at start, 5, 15 and 30 minutes, one hour and one day
     * before; row i of the adapter maps to OFFSETS[i].
     */
    private static final long[] OFFSETS = {-1, 0, 5 * DateUtils.MINUTE_IN_MILLIS, 15 * DateUtils.MINUTE_IN_MILLIS,
            30 * DateUtils.MINUTE_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, DateUtils.DAY_IN_MILLIS};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments or without the key the offset is -1, which selects the none row.
        long current = getArguments() != null ? getArguments().getLong("remind_me_offset", -1) : -1;
        final OptionAdapter adapter = new OptionAdapter();
        List<String> options = new ArrayList<>();
        for (int i = 0; i < OFFSETS.length; i++) {
            options.add(OFFSETS[i] == -1 ? getString(StringRes.reminder_none) : OFFSETS[i] == 0 ? getString(StringRes.reminder_at_start)
                    : getString(StringRes.reminder_before, TimeUtils.buildDurationText(getResources(), OFFSETS[i])));
            // An offset not in the table selects no row, e.g. 10 minutes; 15 minutes selects index
            // 3.
            if (OFFSETS[i] == current) adapter.setSelectedIndex(i);
        }
        adapter.setOptions(options);
        adapter.setOnOptionSelectedListener(new OptionAdapter.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected() {
                // Reads the index the adapter has just set; the value returned is the offset in
                // milliseconds, not the index.
                getHostActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("remind_me_offset", OFFSETS[adapter.getSelectedIndex()]));
                getHostActivity().finish();
            }
        });
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }
}
