/*
 * Builds a backup user's row in code: a 32dp cover, a name that fills the middle, and a remove
 * image at the end. setUserProfile fills the cover and name and shows the remove image only when
 * the user may be removed. The owner attaches the remove action through
 * setRemoveButtonOnClickListener.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.util.UiUtils;
import com.talmelor.pestdaily.R;

import app.model.UserProfile;
import app.util4.ActorNameUtils;

/**
 * A backup user's row: cover, name and, where the user may be taken off, a remove button.
 */
public class MXBackupUserItemView extends LinearLayout {
    private final MXCoverView coverView;
    private final TextView nameView;
    private final ImageView removeButton;

    public MXBackupUserItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = UiUtils.dpToPx(context, 32);
        coverView = new MXCoverView(context, null);
        // A square 32dp by 32dp cover, converted to pixels for the device density.
        addView(coverView, new LayoutParams(size, size));
        nameView = new TextView(context);
        LayoutParams nameParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        // A 12dp gap between cover and name. Weight 1 with width 0 lets the name take the leftover
        // width, which pushes the remove image to the end.
        nameParams.setMarginStart(UiUtils.dpToPx(context, 12));
        addView(nameView, nameParams);
        removeButton = new ImageView(context);
        removeButton.setImageResource(R.drawable.ic_close);
        addView(removeButton);
    }

    public void setUserProfile(UserProfile user, boolean removable) {
        CoverImageHelper.setMemberCover(coverView, user, false);
        nameView.setText(ActorNameUtils.getDisplayName(user));
        // GONE rather than INVISIBLE, so a row that cannot be removed gives the remove image's
        // space back to the name.
        removeButton.setVisibility(removable ? VISIBLE : GONE);
    }

    public void setRemoveButtonOnClickListener(OnClickListener listener) {
        removeButton.setOnClickListener(listener);
    }
}
