/*
 * Drives a status strip of icon, title, subtitle, action button and progress bar from a
 * ChatFeedViewModel. bind looks up the views inside the container, routes button clicks to an
 * ActionListener, and observes the view model's unread-count LiveData, so each change delivered
 * while the activity is active calls refresh. refresh sets the texts and icon tint from the feed
 * type or the flag. It then calls updateButton, which reads that same count as a button state of
 * 0, 100 or 200. setProgress and setComplete only write that count, so they reach the views
 * through the observer and refresh.
 */
package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import app.res.Colors;
import app.res.IdRes;
import app.res.StringRes;
import app.util4.DateFormatter;

public class ActionStatusController {

    /**
     * Public so callers can reach the button; it is assigned only in bind and stays null until
     * bind runs.
     */
    public Button actionButton;
    private Context context;
    private ChatFeedViewModel presenter;
    private ProgressBar progressBar;
    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * Only compared with 10 in refresh, where 10 selects the alternate closed-feed title and
     * subtitle.
     */
    private int mode = 0;
    /**
     * Receives clicks routed by the handler set in bind; when it is null, clicks do nothing.
     */
    private ActionListener listener;

    /**
     * Treats the count held in the view model's LiveData as a button state, not as a number of
     * messages. Values other than 0, 100 and 200 leave the button and progress bar as refresh set
     * them. Without a presenter the count stays 0 and the enabled branch runs. The 100 branch
     * leaves the enabled state and text alone, so they keep whatever the previous state set.
     */
    private void updateButton() {
        int unreadCount = 0;
        if (presenter != null) {
            unreadCount = presenter.getUnreadCount().getValue();
        }

        // 0: button enabled, 100: progress shown, 200: button disabled
        if (unreadCount == 0) {
            actionButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            actionButton.setEnabled(true);
        }
        else if (unreadCount == 100) {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // while the progress bar shows.
            actionButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
        else if (unreadCount == 200) {
            actionButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            actionButton.setEnabled(false);
            // presenter is non-null here, because without it the count stays 0 and this branch
            // cannot run.
            actionButton.setText(presenter.isFlagSet()
                    ? context.getString(StringRes.action_done_flagged)
                    : context.getString(StringRes.action_done));
        }
    }

    /**
     * Must run before refresh can change anything, since it fills the view fields and the
     * presenter. The activity is cast to LifecycleOwner, so it has to implement that interface.
     * The button is used at once, so the container has to hold status_action or this call fails.
     */
    public void bind(Activity context, ChatFeedViewModel chatFeedViewModel, View containerView, int mode,
                     ActionListener listener) {
        this.context = context;
        this.presenter = chatFeedViewModel;
        this.listener = listener;
        this.mode = mode;
        iconView = (ImageView) containerView.findViewById(IdRes.status_icon);

        titleView = (TextView) containerView.findViewById(IdRes.status_title);
        subtitleView = (TextView) containerView.findViewById(IdRes.status_subtitle);
        actionButton = (Button) containerView.findViewById(IdRes.status_action);
        progressBar = (ProgressBar) containerView.findViewById(IdRes.status_progress);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActionStatusController.this.listener != null) {
                    // Flagged items go to onSecondaryClick unless the feed type is 20. For
                    // example, flagged with type 10 calls onSecondaryClick, while flagged with
                    // type 20, or any unflagged item, calls onPrimaryClick.
                    if (presenter.isFlagSet() && presenter.getFeedType() != 20) {
                        ActionStatusController.this.listener.onSecondaryClick(v);
                    }
                    else {
                        ActionStatusController.this.listener.onPrimaryClick(v);
                    }
                }
            }
        });

        // The observer is bound to the activity's lifecycle and stops with it. If the LiveData
        // already holds a value, it is delivered once when the activity becomes active, which
        // gives the first refresh.
        presenter.getUnreadCount().observe((LifecycleOwner) context, new Observer<Integer>() {
            @Override
            public void onChanged(Integer i) {
                refresh();
            }
        });
    }

    /**
     * Writes the value unchanged; updateButton acts only on 0, 100 and 200, so other values rerun
     * refresh without changing the button. As a LiveData setValue call it has to run on the main
     * thread.
     */
    public void setProgress(int progress) {
        if (presenter != null) {
            presenter.getUnreadCount().setValue(progress);
        }
    }

    /**
     * Writes 100, which updateButton maps to hiding the button and showing the progress bar.
     */
    public void setComplete() {
        if (presenter != null) {
            presenter.getUnreadCount().setValue(100);
        }
    }

    /**
     * Checks feed type 10, then 20, then the flag, and applies the first that matches. When none
     * match, the title, subtitle and icon keep their previous values and only updateButton runs.
     * Each view is null-checked, so a view missing from the container is skipped.
     */
    public void refresh() {
        if (presenter == null) {
            return;
        }

        if (presenter.getFeedType() == 10) {
            if (iconView != null) {
                iconView.setColorFilter(context.getResources().getColor(Colors.status_highlight));
            }
            if (titleView != null) {
                titleView.setText(context.getString(StringRes.pending_title));
            }
            if (subtitleView != null) {
                // The feed id is passed to the relative-date formatter, and its result fills the
                // format argument of the pending subtitle.
                subtitleView.setText(context.getString(StringRes.pending_subtitle,
                        DateFormatter.formatRelativeDate(presenter.getFeedId(), false, false)));
            }
            if (actionButton != null) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(context.getString(StringRes.pending_action));
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
        else if (presenter.getFeedType() == 20) {
            if (iconView != null) {
                iconView.setColorFilter(context.getResources().getColor(Colors.status_dimmed));
            }
            if (titleView != null) {
                // mode 10, given in bind, picks the alternate texts; any other mode uses the
                // default ones.
                if (mode != 10) {
                    titleView.setText(context.getString(StringRes.closed_title));
                }
                else {
                    titleView.setText(context.getString(StringRes.closed_title_alternate));
                }
            }
            if (subtitleView != null) {
                if (mode != 10) {
                    subtitleView.setText(context.getString(StringRes.closed_subtitle));
                }
                else {
                    subtitleView.setText(context.getString(StringRes.closed_subtitle_alternate));
                }
            }
            if (actionButton != null) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(context.getString(StringRes.closed_action));
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
        else if (presenter.isFlagSet()) {
            if (iconView != null) {
                iconView.setColorFilter(context.getResources().getColor(Colors.status_highlight));
            }
            if (titleView != null) {
                titleView.setText(context.getString(StringRes.flagged_title));
            }
            if (subtitleView != null) {
                subtitleView.setText(context.getString(StringRes.flagged_subtitle));
            }
            if (actionButton != null) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(context.getString(StringRes.flagged_action));
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        // Runs last, so the button state from the count overrides the visibility set above; for
        // example, with a count of 100 the button just made visible becomes invisible again.
        updateButton();
    }

    /**
     * Which method fires is decided by the click handler in bind, from the flag and the feed type.
     */
    public interface ActionListener {
        void onPrimaryClick(View v);

        void onSecondaryClick(View v);
    }
}
