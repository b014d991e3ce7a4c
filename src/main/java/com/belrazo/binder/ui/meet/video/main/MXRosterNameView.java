/*
 * Shows a participant's name beside an icon that is visible only for presenters, and recolors the
 * name by a size tier the caller passes in.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.belrazo.util.Log;

import app.branding.OrgBranding;
import app.res.IdRes;
import app.res.LayoutRes;

public class MXRosterNameView extends LinearLayout {

    private ImageView statusIcon;
    private TextView nameView;


    public MXRosterNameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        // Inflates with the branding theme wrapped around the context, so the inflated children
        // take the organization's styling.
        Context context = new ContextThemeWrapper(getContext(), OrgBranding.getInstance().getThemeRes(getContext()));
        LayoutInflater.from(context).inflate(LayoutRes.roster_name_view, this);

        statusIcon = super.findViewById(IdRes.roster_icon);
        nameView = super.findViewById(IdRes.roster_name);
    }

    public void setName(String name, boolean isPresenter) {
        nameView.setText(name);
        // GONE rather than INVISIBLE, so for non-presenters the icon takes no space in the row.
        statusIcon.setVisibility(isPresenter ? VISIBLE : GONE);
    }

    public void updateNameColor(int size) {
        Log.d("MXRosterNameView", "updateNameColorForVideoSize: videoSize={}", size);
        // Tier 2 is green and tier 1 is white; any other value, including 0 or a negative one, is
        // red.
        if (size == 2) {
            nameView.setTextColor(Color.GREEN);
        } else if (size == 1) {
            nameView.setTextColor(Color.WHITE);
        } else {
            nameView.setTextColor(Color.RED);
        }
    }
}
