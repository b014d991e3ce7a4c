/*
 * Reads a ListItem parcelable from the extra set by createIntent and shows its name, subtitle and
 * description. Its key/value items are joined as one text with one line per item.
 */
package com.belrazo.mepsdk.subscription;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.talmelor.pestdaily.R;

import app.actions.ListItem;
import app.ui.base.BaseFragmentHostActivity;

/**
 * One subscription feed entry: its name, subtitle, description and key/value lines.
 */
public class GeneralFeedDetailActivity extends BaseFragmentHostActivity {

    private static final String EXTRA_FEED = "feed";

    public static Intent createIntent(Context context, ListItem feed) {
        Intent intent = new Intent(context, GeneralFeedDetailActivity.class);
        intent.putExtra(EXTRA_FEED, feed);
        // An Application context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_feed_detail);
        ListItem feed = getIntent().getParcelableExtra(EXTRA_FEED);
        // Without a feed there is nothing to show, so the screen closes at once.
        if (feed == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.feed_detail_name)).setText(feed.getName());
        ((TextView) findViewById(R.id.feed_detail_subtitle)).setText(feed.getSubtitle());
        ((TextView) findViewById(R.id.feed_detail_description)).setText(feed.getDescription());
        StringBuilder lines = new StringBuilder();
        // Null items leave the text empty.
        if (feed.getItems() != null) {
            for (ListItem.KeyValue item : feed.getItems()) {
                // A newline goes only between items, so two items give "a: 1\nb: 2" with no
                // trailing newline.
                if (lines.length() > 0) {
                    lines.append('\n');
                }
                lines.append(item.getKey()).append(": ").append(item.getValue());
            }
        }
        ((TextView) findViewById(R.id.feed_detail_items)).setText(lines);
    }
}
