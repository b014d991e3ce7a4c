/*
 * Builds a plain list screen of office hours. onCreate reads the office hours from the session's
 * message cache and turns each into one formatted line. It then hands the lines to a ListView
 * through a simple ArrayAdapter. createIntent gives the intent that opens this screen from any
 * context.
 */
package com.belrazo.binder.ui.chat;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talmelor.pestdaily.R;

import java.util.ArrayList;
import java.util.List;

import app.sync.SessionManager;
import app.ui.base.BaseFragmentHostActivity;
import schedule.OfficeHour;

/**
 * The org's office hours, one line a weekday, as GroupManager reads them from the org config.
 */
public class OfficeHoursActivity extends BaseFragmentHostActivity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, OfficeHoursActivity.class);
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK; an
        // activity context starts it in its own task as usual.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_office_hours);
        List<String> lines = new ArrayList<>();
        // Lines follow the order of the cache's list. A closed day shows only its weekday; an open
        // day shows the weekday with start and end times.
        for (OfficeHour hour : SessionManager.getInstance().getMessageCache().getOfficeHours()) {
            if (hour.isClosed()) {
                lines.add(getString(R.string.office_hours_closed, hour.getDayOfWeek()));
            } else {
                lines.add(getString(R.string.office_hours_open, hour.getDayOfWeek(), hour.getStartTime(), hour.getEndTime()));
            }
        }
        ListView listView = findViewById(R.id.office_hours_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }
}
