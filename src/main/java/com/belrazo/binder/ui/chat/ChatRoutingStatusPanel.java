/*
 * Drives a chat header panel from a Board's routing status. updateRoutingStatus picks one
 * transitTo method from the office-hours check, the click origin and the board's status code, and
 * that method sets the icon, tint, title, subtitle and which buttons show. bind must run first: it
 * finds the views, wires their clicks, starts a self-repeating 5 s office-hour poll and registers
 * for org config updates, which re-render through refreshStatus. Button clicks never change the
 * panel directly; they pass a requested status code to RoutingActionListener.setRoutingStatus.
 * clearTimer and unregister undo the timer and the listener.
 */
package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import app.attachment.LeaveMessageFragment;
import app.kit.ApplicationDelegate;
import app.meet3.ResultListener;
import app.model.UserBoard;
import app.model.Board;
import app.model.OrgConfig;
import app.res.ColorResources;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.sync.SessionManager;
import app.util4.ItemLookup;

/**
 * Implements OrgListener so that org group updates re-render the last known status.
 */
public class ChatRoutingStatusPanel implements OrgConfig.OrgListener {
    private final static String TAG = "a";
    private ImageView statusIcon;
    private MaterialButton primaryButton, secondaryButton, channelInfoButton, connectButton, officeHoursButton, callBackButton;
    private TextView statusTitle;
    private TextView statusSubtitle;
    /**
     * Last Board passed to updateRoutingStatus, and null until the first update. The click
     * handlers read its status code and routing channel.
     */
    private Board routingStatus;
    /**
     * Receives requested status codes. It is set in bind and may be null, which the main click
     * handlers check before use.
     */
    private RoutingActionListener listener;
    private Activity activity;
    // Polls the online status every 5 seconds.
    private Handler timerHandler = new Handler(Looper.getMainLooper()) {
        // Message 100 is the only one handled. It asks the message cache for the office-hour
        // status and publishes a successful value to the app's status observable. The handler is
        // on the main looper, so the debounce resets posted to it also run on the UI thread.
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                SessionManager.getInstance().getMessageCache().readOfficeHourStatus2(new ResultListener<Integer>() {
                    @Override
                    public void onSuccess(Integer status) {
                        ApplicationDelegate.getInstance().getStatusObservable().set(status);
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                    }
                });
                // The re-post happens here rather than in onSuccess, so the poll keeps running
                // after an error, which onError2 ignores. It runs from bind until clearTimer
                // removes it.
                super.sendEmptyMessageDelayed(100, 5000);
            }
        }
    };
    /**
     * Written at the end of each updateRoutingStatus and read only by its log line.
     */
    private long lastStatus = 0;
    /**
     * Taken at construction; transitToCloseTimeout measures elapsed time from here, not from bind
     * or from the status change.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Set from outside through setTimeoutReached and read by transitToCloseTimeout. Most
     * transitions clear it.
     */
    private boolean timeoutReached;

    /**
     * Used whenever updateRoutingStatus gets fromClick while the office is open. Clicking the
     * primary button asks for status 12 when the current status is 50 and for status 10 otherwise.
     * This listener replaces primaryClickListener until the opened, connected or bot-in-progress
     * transition puts it back.
     */
    private void transitToRetry() {
        Drawable bg = statusIcon.getBackground();
        statusSubtitle.setVisibility(View.GONE);
        channelInfoButton.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
        statusIcon.setImageResource(DrawableResources.drawableTimeout);
        statusIcon.clearColorFilter();

        // LightingColorFilter multiplies RGB by the first value and adds the second, leaving alpha
        // alone. Multiplying by 0xFF000000 zeroes the RGB, so the background becomes a flat fill
        // of the given color with its own alpha kept.
        bg.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(ColorResources.timeout)));
        statusTitle.setText(StringRes.retryTitle);
        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.GONE);
        primaryButton.setText(StringRes.retryAction);

        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null || routingStatus == null) {
                    return;
                }

                if (routingStatus.getAcdSrStatus() == 50) {
                    listener.setRoutingStatus(12);
                } else {
                    listener.setRoutingStatus(10);
                }

            }
        });
        callBackButton.setVisibility(View.GONE);

    }

    /**
     * Both non-bot branches build the same view. closeRequested only decides whether a bot on the
     * routing channel may divert to transitToBotAvailable. This is the only state that shows the
     * office-hours button, which updateRoutingStatus hides first.
     */
    private void transitToOfficeClosed() {
        Log.d(TAG, "transitToOfficeClosed: ");
        if (closeRequested) {
            Drawable bg = statusIcon.getBackground();
            statusSubtitle.setVisibility(View.GONE);
            channelInfoButton.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.GONE);
            officeHoursButton.setText(StringRes.officeHours);
            officeHoursButton.setVisibility(View.VISIBLE);
            statusTitle.setText(StringRes.officeClosedTitle);
            statusIcon.setImageResource(DrawableResources.drawableOfficeClosed);
            statusIcon.clearColorFilter();
            bg.setColorFilter(new LightingColorFilter(0xFF000000, 0x1F767680));
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            callBackButton.setVisibility(View.GONE);
        } else if (isBotHandling()) {
            transitToBotAvailable();
        } else {
            Drawable bg = statusIcon.getBackground();
            statusSubtitle.setVisibility(View.GONE);
            channelInfoButton.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.GONE);
            officeHoursButton.setText(StringRes.officeHours);
            officeHoursButton.setVisibility(View.VISIBLE);
            statusTitle.setText(StringRes.officeClosedTitle);
            statusIcon.setImageResource(DrawableResources.drawableOfficeClosed);
            statusIcon.clearColorFilter();
            bg.setColorFilter(new LightingColorFilter(0xFF000000, 0x1F767680));
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            callBackButton.setVisibility(View.GONE);
        }
    }

    /**
     * Used for status 12. It shows the subtitle and the connect button, which asks for status 40,
     * and no primary action.
     */
    private void transitToOpenTimeout() {
        Log.d(TAG, "transitToOpenTimeout: ");
        Drawable bg = statusIcon.getBackground();
        timeoutReached = false;
        statusSubtitle.setVisibility(View.VISIBLE);
        channelInfoButton.setVisibility(View.GONE);
        connectButton.setVisibility(View.VISIBLE);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        statusIcon.setImageResource(DrawableResources.drawableOpenTimeout);
        statusIcon.clearColorFilter();
        bg.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(ColorResources.openTimeout)));
        statusTitle.setText(StringRes.openTimeoutTitle);
        statusSubtitle.setText(StringRes.openTimeoutSubtitle);
        callBackButton.setVisibility(View.GONE);
    }

    /**
     * Used for status 10. The waiting icon is an animated GIF loaded by Glide against the
     * activity, so bind must already have set activity.
     */
    private void transitToOpened() {
        Log.d(TAG, "transitToOpened: ");
        Drawable bg = statusIcon.getBackground();
        timeoutReached = false;
        statusSubtitle.setVisibility(View.GONE);
        channelInfoButton.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
        Glide.with(activity).asGif().load(DrawableResources.drawableWaiting).into(statusIcon);
        statusIcon.clearColorFilter();
        // PorterDuff SRC replaces the background color outright with this fixed color, where the
        // other states use a LightingColorFilter.
        bg.setColorFilter(Color.parseColor("#F2D9CC"), PorterDuff.Mode.SRC);
        statusTitle.setText(StringRes.openedTitle);
        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.GONE);
        primaryButton.setText(StringRes.openedAction);
        primaryButton.setOnClickListener(primaryClickListener);
        callBackButton.setVisibility(View.GONE);
    }

    /**
     * True only when the routing channel resolves to a UserBoard that reports a bot; an unknown
     * channel counts as no bot. routingStatus must be non-null here.
     */
    private boolean isBotHandling() {
        UserBoard binder = ItemLookup.findItemById(routingStatus.getRoutingChannel());
        if (binder == null) return false;
        return binder.hasBot();
    }

    /**
     * Used for status 70. The primary button gets primaryClickListener, which turns 70 into a
     * request for 40.
     */
    private void transitToBotInProgress() {
        Log.d(TAG, "transitToBotInProgress: ");
        Drawable bg = statusIcon.getBackground();
        timeoutReached = false;
        statusSubtitle.setVisibility(View.GONE);
        channelInfoButton.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
        statusIcon.setImageResource(DrawableResources.drawableConnected);
        statusIcon.clearColorFilter();
        bg.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(ColorResources.connected)));
        statusTitle.setText(StringRes.botInProgressTitle);
        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.GONE);
        primaryButton.setText(StringRes.connectedAction);
        primaryButton.setOnClickListener(primaryClickListener);
        callBackButton.setVisibility(View.GONE);
    }

    /**
     * Text fits when its last laid-out line has no ellipsized characters. With no layout yet, or
     * no lines, the text counts as fitting, so the check only means something after layout, which
     * is why updateRoutingStatus runs it through post.
     */
    private boolean isTextFitting(TextView textView) {
        Layout layout = textView.getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0) {
                if (layout.getEllipsisCount(lines - 1) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Used for status 50. The timeout prompt needs more than 1000 ms since construction and
     * timeoutReached still false; otherwise the plain closed look is shown and the flag is
     * cleared. Example: an update 400 ms after construction gives the closed look, while one 3000
     * ms later with the flag false gives the timeout prompt. Without closeRequested, a channel
     * with a bot diverts to transitToBotAvailable first.
     */
    private void transitToCloseTimeout() {
        Log.d(TAG, "transitToCloseTimeout: ");
        if (closeRequested) {
            long elapsed = System.currentTimeMillis() - startTime;
            Drawable bg = statusIcon.getBackground();
            if (timeoutReached || elapsed < 1000) {
                statusSubtitle.setVisibility(View.GONE);
                channelInfoButton.setVisibility(View.GONE);
                connectButton.setVisibility(View.GONE);
                statusIcon.setImageResource(DrawableResources.drawableClosed);
                bg.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(ColorResources.closed)));
                statusTitle.setText(StringRes.closedTitle);
                primaryButton.setVisibility(View.GONE);
                secondaryButton.setVisibility(View.GONE);
                timeoutReached = false;
            } else {
                statusSubtitle.setVisibility(View.VISIBLE);
                channelInfoButton.setVisibility(View.VISIBLE);
                connectButton.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(DrawableResources.drawableTimeout);
                statusIcon.clearColorFilter();
                bg.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(ColorResources.timeout)));
                statusTitle.setText(StringRes.closeTimeoutTitle);
                // The org's own leave-message prompt is used when present; a null or empty one
                // falls back to the string resource.
                String PromptLeaveMessage = SessionManager.getInstance().getMessageCache().getOrgConfig().getPromptLeaveMessage();
                String leaveMsgPrompt = TextUtils.isEmpty(PromptLeaveMessage) ? statusSubtitle.getContext().getString(StringRes.leaveMessagePrompt) : PromptLeaveMessage;
                statusSubtitle.setText(leaveMsgPrompt);
                primaryButton.setVisibility(View.GONE);
                secondaryButton.setVisibility(View.GONE);
                primaryButton.setText(StringRes.retryAction);
            }
            callBackButton.setVisibility(View.GONE);
        } else if (isBotHandling()) {
            transitToBotAvailable();
        } else {
            // Same choice between the closed look and the timeout prompt as the closeRequested
            // branch above.
            long elapsed = System.currentTimeMillis() - startTime;
            Drawable bg = statusIcon.getBackground();
            if (timeoutReached || elapsed < 1000) {
                statusSubtitle.setVisibility(View.GONE);
                channelInfoButton.setVisibility(View.GONE);
                connectButton.setVisibility(View.GONE);
                statusIcon.setImageResource(DrawableResources.drawableClosed);
                bg.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(ColorResources.closed)));
                statusTitle.setText(StringRes.closedTitle);
                primaryButton.setVisibility(View.GONE);
                secondaryButton.setVisibility(View.GONE);
                timeoutReached = false;
            } else {
                statusSubtitle.setVisibility(View.VISIBLE);
                channelInfoButton.setVisibility(View.VISIBLE);
                connectButton.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(DrawableResources.drawableTimeout);
                statusIcon.clearColorFilter();
                bg.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(ColorResources.timeout)));
                statusTitle.setText(StringRes.closeTimeoutTitle);
                String PromptLeaveMessage = SessionManager.getInstance().getMessageCache().getOrgConfig().getPromptLeaveMessage();
                String leaveMsgPrompt = TextUtils.isEmpty(PromptLeaveMessage) ? statusSubtitle.getContext().getString(StringRes.leaveMessagePrompt) : PromptLeaveMessage;
                statusSubtitle.setText(leaveMsgPrompt);
                primaryButton.setVisibility(View.GONE);
                secondaryButton.setVisibility(View.GONE);
                primaryButton.setText(StringRes.retryAction);
            }
            callBackButton.setVisibility(View.GONE);
        }
    }

    /**
     * Used for statuses 40 and 0. A bot on the routing channel takes over with the call-back view.
     */
    private void transitToClosed() {
        Log.d(TAG, "transitToClosed: ");
        if (isBotHandling()) {
            transitToBotAvailable();
        } else {
            Drawable bg = statusIcon.getBackground();
            statusSubtitle.setVisibility(View.GONE);
            channelInfoButton.setVisibility(View.GONE);
            connectButton.setVisibility(View.GONE);
            statusIcon.setImageResource(DrawableResources.drawableClosed);
            bg.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(ColorResources.closed)));
            statusTitle.setText(StringRes.closedTitle);
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            callBackButton.setVisibility(View.GONE);
        }
    }

    /**
     * The only state that shows the call-back button; every other transition hides it. It reuses
     * the closed icon and tint with a bot title.
     */
    private void transitToBotAvailable() {
        Log.d(TAG, "transitToBotAvailable: ");
        Drawable bg = statusIcon.getBackground();
        statusSubtitle.setVisibility(View.GONE);
        channelInfoButton.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
        statusIcon.setImageResource(DrawableResources.drawableClosed);
        bg.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(ColorResources.closed)));
        statusTitle.setText(StringRes.botAvailableTitle);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        callBackButton.setVisibility(View.VISIBLE);
    }

    /**
     * Used for status 20. The primary button gets primaryClickListener, which turns 20 into a
     * request for 40.
     */
    private void transitToConnected() {
        Log.d(TAG, "transitToConnected: ");
        Drawable bg = statusIcon.getBackground();
        timeoutReached = false;
        statusSubtitle.setVisibility(View.GONE);
        channelInfoButton.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
        statusIcon.setImageResource(DrawableResources.drawableConnected);
        statusIcon.clearColorFilter();
        bg.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(ColorResources.connected)));
        statusTitle.setText(StringRes.connectedTitle);
        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.GONE);
        primaryButton.setText(StringRes.connectedAction);
        primaryButton.setOnClickListener(primaryClickListener);
        callBackButton.setVisibility(View.GONE);
    }

    /**
     * group must be non-null, because the log line reads its status before any check. The
     * office-hours check wins over fromClick, and fromClick wins over the status switch. A status
     * outside the switch leaves the views as they were, except for the office-hours button, hidden
     * first so only transitToOfficeClosed brings it back.
     */
    public void updateRoutingStatus(Board group, boolean fromClick) {
        Log.d(TAG, "routing status == " + group.getAcdSrStatus() + "  tmpStatus==" + lastStatus);
        routingStatus = group;
        officeHoursButton.setVisibility(View.GONE);
        if (ChatPresenterImpl.isOfficeClosed(routingStatus)) {
            Log.d(TAG, "updateACDStatus: office closed");
            transitToOfficeClosed();
        } else if (fromClick) {
            transitToRetry();
        } else if (routingStatus != null) {
            // The long code is cast to int for the switch; 40 and 0 share transitToClosed.
            switch ((int) routingStatus.getAcdSrStatus()) {
                case 12:
                    transitToOpenTimeout();
                    break;
                case 10:
                    transitToOpened();
                    break;
                case 40:
                    transitToClosed();
                    break;
                case 50:
                    transitToCloseTimeout();
                    break;
                case 20:
                    transitToConnected();
                    break;
                case 0:
                    transitToClosed();
                    break;
                case 70:
                    transitToBotInProgress();
                    break;
            }
        }


        // Moves the action to the secondary button while the title is ellipsized.
        statusTitle.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers this until the new title is laid out and getLayout is available.
                // The swap back needs a hidden primary and a visible secondary button. The
                // secondary button was given primaryClickListener in bind.
                if (primaryButton.getVisibility() == View.VISIBLE) {
                    if (!isTextFitting(statusTitle)) {
                        primaryButton.setVisibility(View.GONE);
                        secondaryButton.setText(primaryButton.getText());
                        secondaryButton.setVisibility(View.VISIBLE);
                    }
                } else if ((secondaryButton.getVisibility() == View.VISIBLE) && (isTextFitting(statusTitle))) {
                    primaryButton.setVisibility(View.VISIBLE);
                    secondaryButton.setVisibility(View.GONE);
                }
            }
        });

        // Kept only for the next call's log line.
        if (routingStatus != null) {
            lastStatus = routingStatus.getAcdSrStatus();
        }
        // Applied after every transition, so each state's fill shows at alpha 0x29 of 255, about
        // 16% opacity.
        Drawable background = statusIcon.getBackground();
        background.setAlpha(0x29);
        statusIcon.setBackground(background);
    }

    /**
     * Maps the current status to a request. 10 or 20 ask for 40, 40 or 50 ask for 10, 70 asks for
     * 40, and any other status sends 0. Clearing closeRequested lets a later office-closed or
     * close-timeout state divert to the bot view again.
     */
    private View.OnClickListener primaryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener == null || routingStatus == null || acdClickPending) {
                return;
            }

            // Ignores repeated clicks for 500 ms.
            acdClickPending = true;
            // The reset runs on timerHandler, so clearTimer also drops it and the flag stays set
            // until bind clears it.
            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    acdClickPending = false;
                }
            }, 500);

            closeRequested = false;
            long status = 0;
            if (routingStatus.getAcdSrStatus() == 10
                    || routingStatus.getAcdSrStatus() == 20) {
                status = 40;
            } else if (routingStatus.getAcdSrStatus() == 40
                    || routingStatus.getAcdSrStatus() == 50) {
                status = 10;
            } else if (routingStatus.getAcdSrStatus() == 70) {
                status = 40;
            }
            listener.setRoutingStatus(status);
        }
    };
    /**
     * Debounce flag for the call-back button. It and the two flags below are all cleared in bind.
     */
    private boolean closeClickPending;
    /**
     * Set only after a successful availability check from the call-back button, and cleared by the
     * primary action.
     */
    private boolean closeRequested;
    private boolean acdClickPending;

    /**
     * Must run before any update or refresh, because it finds every view under bodyHeader and sets
     * activity and listener. Each call posts a poll message and registers this panel as an org
     * listener, which clearTimer and unregister undo.
     */
    public void bind(Activity activity, View bodyHeader, RoutingActionListener listener) {
        this.activity = activity;
        this.listener = listener;
        bodyHeader.setVisibility(View.VISIBLE);
        statusIcon = bodyHeader.findViewById(IdRes.statusIcon);
        statusTitle = bodyHeader.findViewById(IdRes.statusTitle);
        primaryButton = bodyHeader.findViewById(IdRes.primaryButton);
        secondaryButton = bodyHeader.findViewById(IdRes.secondaryButton);
        statusSubtitle = bodyHeader.findViewById(IdRes.statusSubtitle);
        channelInfoButton = bodyHeader.findViewById(IdRes.channelInfoButton);
        channelInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Opens the leave-message screen as a stacked activity, passing the routing
                // channel id under channelId.
                bundle.putLong("channelId", routingStatus.getRoutingChannel());
                UiUtils.startStackActivityWithName(ChatRoutingStatusPanel.this.activity, Navigator.getActivityClass(8),
                        LeaveMessageFragment.class.getName(), bundle, LeaveMessageFragment.class.getSimpleName());
            }
        });
        connectButton = bodyHeader.findViewById(IdRes.connectButton);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Asks for status 40 directly, with no debounce.
                    listener.setRoutingStatus(40);
                }
            }
        });

        primaryButton.setOnClickListener(primaryClickListener);


        // Both buttons share one listener, so moving the action to the secondary button keeps its
        // behavior.
        secondaryButton.setOnClickListener(primaryClickListener);

        officeHoursButton = bodyHeader.findViewById(IdRes.officeHoursButton);
        officeHoursButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatRoutingStatusPanel.this.activity != null) {
                    Intent i = OfficeHoursActivity.createIntent(ChatRoutingStatusPanel.this.activity);
                    // The office-hours screen receives the same channelId extra as the
                    // leave-message screen.
                    i.putExtra("channelId", routingStatus.getRoutingChannel());
                    ChatRoutingStatusPanel.this.activity.startActivity(i);
                }
            }
        });
        callBackButton = bodyHeader.findViewById(IdRes.callBackButton);
        callBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatRoutingStatusPanel.this.listener != null) {
                    if (routingStatus == null) {
                        return;
                    }
                    if (closeClickPending) {
                        return;
                    }
                    // Ignores repeated clicks for 500 ms.
                    closeClickPending = true;
                    timerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeClickPending = false;
                        }
                    }, 500);

                    // The availability check is asynchronous. Only on success is closeRequested
                    // set and status 70 requested; an error is just logged.
                    ChatRoutingStatusPanel.this.listener.checkAvailability(new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            closeRequested = true;
                            ChatRoutingStatusPanel.this.listener.setRoutingStatus(70);
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "errorCode=" + errorCode + " ,message=" + message);
                        }
                    });
                }
            }
        });
        closeClickPending = false;
        acdClickPending = false;
        closeRequested = false;
        // The first poll runs 5000 ms after bind, not immediately.
        timerHandler.sendEmptyMessageDelayed(100, 5000);
        SessionManager.getInstance().getMessageCache().getOrgConfig().addListener(this);
    }

    /**
     * Re-renders the last board as a non-click update, but only for an ACD board whose status
     * MepClientInternal does not mark as ignored. Before the first update it does nothing.
     */
    public void refreshStatus() {
        if (routingStatus != null
                && routingStatus.isAcd()
                && !MepClientInternal.ignoreOfficeStatus((int) routingStatus.getAcdSrStatus())) {
            updateRoutingStatus(routingStatus, false);
        }
    }

    @Override
    public void onSubscribed() {
    }

    @Override
    public void onGroupUpdated() {
        // Each org group update re-runs refreshStatus. The subscribe and error callbacks are
        // ignored.
        refreshStatus();
    }

    @Override
    public void onError(int code, String message) {
    }

    public void unregister() {
        SessionManager.getInstance().getMessageCache().getOrgConfig().removeListener(this);
    }

    public void clearTimer() {
        // A null token removes every pending poll message and debounce reset.
        timerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Read by transitToCloseTimeout on the next status 50 update; setting it does not re-render by
     * itself.
     */
    public void setTimeoutReached(boolean timeoutReached) {
        this.timeoutReached = timeoutReached;
    }

    /**
     * The panel's only outlet. checkAvailability reports back through a ResultListener, and
     * setRoutingStatus receives the requested status code.
     */
    interface RoutingActionListener {
        void checkAvailability(ResultListener<Void> resultListener);

        void setRoutingStatus(long status);
    }
}
