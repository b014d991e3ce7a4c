/*
 * A vertical LinearLayout that keeps its own list of UserBinder entries and rebuilds every child
 * view on each change. setSRBinders replaces the list, updateSRBinders replaces matching entries
 * or appends new ones, and removeSRBinders drops them; each then calls refresh. A tap anywhere on
 * the layout opens SRListActivity.
 */
package com.belrazo.mepsdk.sr;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.model.UserBinder;

/**
 * The dashboard's service requests, one row a request; a tap opens the request list. With the get-started
 * tips on (the empty dashboard) it stays shown with no request.
 */
public class SRLayout extends LinearLayout {
    /**
     * Kept in insertion order, and update and remove match entries through UserBinder.equals.
     */
    private final List<UserBinder> binders = new ArrayList<>();
    private boolean showTips;

    public SRLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setOnClickListener(v -> getContext().startActivity(new Intent(getContext(), SRListActivity.class)));
    }

    public void setShowGetStartTips(boolean show) {
        showTips = show;
        refresh();
    }

    public void setSRBinders(List<UserBinder> list) {
        binders.clear();
        binders.addAll(list);
        refresh();
    }

    public void updateSRBinders(Collection<UserBinder> list) {
        for (UserBinder binder : list) {
            // For example, a binder equal to the second entry replaces it in place, and one not
            // found is appended at the end.
            int index = binders.indexOf(binder);
            if (index >= 0) {
                binders.set(index, binder);
            } else {
                binders.add(binder);
            }
        }
        refresh();
    }

    public void removeSRBinders(Collection<UserBinder> list) {
        binders.removeAll(list);
        refresh();
    }

    private void refresh() {
        // Children are rebuilt from scratch: a title, then one text row per binder.
        removeAllViews();
        TextView title = new TextView(getContext());
        title.setText(com.talmelor.pestdaily.R.string.service_requests);
        title.setTextSize(18);
        addView(title);
        for (UserBinder binder : binders) {
            TextView row = new TextView(getContext());
            row.setText(binder.getName());
            addView(row);
        }
        // With tips on and no binders, a quarter of the screen height keeps the empty layout
        // visible, for example 500 px on a 2000 px screen; otherwise there is no minimum.
        setMinimumHeight(showTips && binders.isEmpty() ? getResources().getDisplayMetrics().heightPixels / 4 : 0);
    }
}
