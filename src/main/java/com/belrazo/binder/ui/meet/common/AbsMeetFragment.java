/*
 * Runs the screen of a live meeting or call: it restores state, takes the meeting link from
 * MeetManager when none is set, and builds a simple vertical view in code. The presenter reports
 * call states through onCallStateChanged. A CONNECTED state sets meetStartTime and starts a
 * once-a-second tick on the main-looper timeHandler, and each tick redraws the running time. A
 * finished meeting, an error or a completed leave all end in finishActivity. onDestroy stops the
 * tick chain, stops the ring tone and destroys the presenter, in that order.
 */
package com.belrazo.binder.ui.meet.common;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.Callback;

import java.util.List;

import app.boardlist.BoardListPresenter;
import app.meet3.ResultListener;
import app.model.UserBinder;
import app.res.IdRes;
import app.res.StringRes;
import app.ui.base.BaseViewFragment;
import app.user.CallObject;
import callinfo.CallState;
import icepick.Icepick;

/**
 * Base of the live meeting and call screens: call status and running time, a keypad panel, the
 * share and end buttons, the ring tone of an outgoing call, and ending a meeting whose files may
 * be saved first. Subclasses react to the call's states; the presenter drives them.
 */
public abstract class AbsMeetFragment extends BaseViewFragment {
    /**
     * Holds IdRes.keypad_container while the keypad panel should show and 0 after hideKeypadPanel;
     * onCreateView reads it, so a view built later still shows the panel.
     */
    int mPanelId;
    String mMeetLink;
    View mShareButton;
    protected LiveMeetPresenter mPresenter;
    protected CallObject peerUser;
    protected long meetStartTime;
    protected Handler timeHandler;
    protected TextView statusView;
    protected TextView meetTimeView;
    protected TextView keypadTimeView;
    protected View mKeypadPanel;
    protected boolean mHungUpLocally;
    private Ringtone ringtone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        // The manager's URL is read only when the link is still null after state is restored.
        if (mMeetLink == null) mMeetLink = MeetManager.getInstance().getMeetUrl();
        // Message 1004 is the once-a-second tick of the running time.
        timeHandler = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == 1004) updateMeetTime();
            return true;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(getContext());
        meetTimeView = new TextView(getContext());
        keypadTimeView = new TextView(getContext());
        keypadTimeView.setVisibility(View.GONE);
        mShareButton = button(StringRes.share, v -> showShareOptions(v));
        mShareButton.setId(IdRes.btn_share);
        View leave = button(StringRes.leave_action, v -> endMeetFiles());
        leave.setId(IdRes.btn_end);
        mKeypadPanel = new FrameLayout(getContext());
        mKeypadPanel.setId(IdRes.keypad_container);
        // Without this check, a keypad opened by initKeypadPanel before the view existed would
        // stay hidden.
        mKeypadPanel.setVisibility(mPanelId == IdRes.keypad_container ? View.VISIBLE : View.GONE);
        FrameLayout panel = new FrameLayout(getContext());
        panel.setId(IdRes.ul);
        // Views are added in this order, so they stack top to bottom: status, time, keypad time,
        // share, leave, keypad, then the last panel.
        for (View v : new View[]{statusView, meetTimeView, keypadTimeView, mShareButton,
                leave, mKeypadPanel, panel}) {
            root.addView(v);
        }
        return root;
    }

    private Button button(int text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onDestroyView() {
        // Only detached here; the presenter is destroyed in onDestroy, so it outlives a rebuilt
        // view.
        if (mPresenter != null) mPresenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Removing pending messages and nulling the handler ends the tick chain, and
        // updateMeetTime, onCallConnected and finishDelayed each check for null, so a late call
        // does nothing.
        timeHandler.removeCallbacksAndMessages(null);
        timeHandler = null;
        releaseRingtone();
        if (mPresenter != null) mPresenter.destroy();
        super.onDestroy();
    }

    public void onMeetViewReady() {
        meetStartTime = MeetManager.getInstance().getMeetStartTime();
    }

    public void onMeetError(int reason, int extra) {
        finishActivity();
    }

    public void onKeypadAction(String action) {
    }

    /** Shows the running time and ticks again a second later. */
    protected void updateMeetTime() {
        // A start time of 0 means none is known yet, so the text is left as it is. Example:
        // started 125000 ms ago gives 125 seconds, shown as 02:05.
        if (meetTimeView != null && meetStartTime > 0) {
            meetTimeView.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - meetStartTime) / 1000));
        }
        // The next tick is scheduled whether or not the time could be shown, so the chain runs
        // until onDestroy.
        if (timeHandler != null) timeHandler.sendEmptyMessageDelayed(1004, 1000);
    }

    /** The presenter's way in: a new state of the call. */
    public void onCallStateChanged(CallState state) {
        updateCallState(state);
    }

    /** The presenter's way in: the meeting is over. */
    public void onMeetEnded() {
        onMeetFinish();
    }

    /** States a subclass leaves: a connected call starts the running time. */
    protected void updateCallState(CallState state) {
        if (state == CallState.CONNECTED) onCallConnected();
    }

    protected void onCallConnected() {
        // An existing start time, such as the one from onMeetViewReady, is kept, so a second
        // CONNECTED state does not reset the clock.
        if (meetStartTime <= 0) meetStartTime = System.currentTimeMillis();
        // The hasMessages check stops a second chain from starting, which would redraw the time
        // twice a second.
        if (timeHandler != null && !timeHandler.hasMessages(1004)) timeHandler.sendEmptyMessage(1004);
    }

    protected void onMeetFinish() {
        finishActivity();
    }

    protected Activity getMeetActivity() {
        return getActivity();
    }

    protected void finishActivity() {
        if (getActivity() != null) getActivity().finish();
    }

    protected void finishDelayed(int what, long delay) {
        // Posted on the same handler, so onDestroy's removeCallbacksAndMessages also cancels a
        // pending finish.
        if (timeHandler != null) timeHandler.postDelayed(this::finishActivity, delay);
    }

    protected void initKeypadPanel() {
        mPanelId = IdRes.keypad_container;
        if (mKeypadPanel != null) mKeypadPanel.setVisibility(View.VISIBLE);
    }

    public void hideKeypadPanel() {
        mPanelId = 0;
        if (mKeypadPanel != null) mKeypadPanel.setVisibility(View.GONE);
        if (keypadTimeView != null) keypadTimeView.setVisibility(View.GONE);
    }

    protected boolean isKeypadAttached() {
        return mKeypadPanel != null && mKeypadPanel.getVisibility() == View.VISIBLE;
    }

    protected void playRingtone() {
        if (ringtone == null) {
            // The ring tone is fetched once and then reused; the lookup can come back null, hence
            // the null check before playing.
            ringtone = RingtoneManager.getRingtone(getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        }
        // Skipping play while it already rings keeps repeated calls from restarting the sound.
        if (ringtone != null && !ringtone.isPlaying()) ringtone.play();
    }

    protected void releaseRingtone() {
        if (ringtone != null) ringtone.stop();
        // Cleared so that the next playRingtone fetches a fresh ring tone.
        ringtone = null;
    }

    /** Shares the meeting's link. */
    void showShareOptions(View anchor) {
        // The link goes out as plain text through the system chooser, titled with the share
        // string.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, mMeetLink);
        startActivity(Intent.createChooser(send, getString(StringRes.share)));
    }

    boolean hasFilesToSave() {
        return MeetManager.getInstance().hasFilesToSave();
    }

    /** Loads the user's binders the meeting's files could go to, then goes on either way. */
    void retrieveBinders(Callback<Void> callback) {
        fetchBinders(new ResultListener<List<UserBinder>>() {
            @Override
            public void onSuccess(List<UserBinder> binders) {
                // Success and error both complete with null and drop the binder list, so the
                // caller goes on whatever the fetch returned.
                callback.onCompleted(null);
            }

            @Override
            public void onError2(int errorCode, String message) {
                callback.onCompleted(null);
            }
        });
    }

    private void fetchBinders(ResultListener<List<UserBinder>> listener) {
        BoardListPresenter binders = new BoardListPresenter();
        binders.bindModel(null);
        binders.fetchBinders(listener);
    }

    /** Ends the meeting; its files are saved by the session as it ends. */
    void saveFiles() {
        // The screen closes through onMeetFinish only after the manager reports the leave or end
        // as complete.
        MeetManager.getInstance().leaveOrEndMeet(true, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                onMeetFinish();
            }
        });
    }

    void finishWithoutSaving() {
        MeetManager.getInstance().leaveOrEndMeet(true, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                onMeetFinish();
            }
        });
    }

    /** Ends the meeting, saving its files when there are any and a writable binder to hold them. */
    protected void processEndMeetFiles() {
        // Binders are fetched only when the meeting has files to save; the listener gets this
        // fragment so it can go on from there.
        if (hasFilesToSave()) fetchBinders(new AbsMeetFragment$RetrieveBindersListener(this));
        else finishWithoutSaving();
    }

    protected void endMeetFiles() {
        // The leave button lands here, so it ends the meeting without checking for files.
        finishWithoutSaving();
    }
}
