package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.talmelor.pestdaily.R;

/**
 * The notice over an archived chat; a chat the system archived by itself says so.
 */
public class MXBinderArchiveBanner extends AppCompatTextView {

    public MXBinderArchiveBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.archived_notice);
    }

    public void setAutoArchived(boolean autoArchived) {
        setText(autoArchived ? R.string.auto_archived_notice : R.string.archived_notice);
    }
}
