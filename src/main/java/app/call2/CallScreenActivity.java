/*
 * Builds the ringing-call screen. It shows the caller's name, wires the accept and decline buttons
 * to subclass actions, and closes itself on each outcome the presenter reports, such as rejection,
 * join, meeting end or dismissal. Subclasses supply the meet data and what accepting and declining
 * do. createIntent picks which ring screen to launch from the account id.
 */
package app.call2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.account.MultiMeetRingActivity;

import app.kit.ApplicationDelegate;
import app.model.Board;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserRelation;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.util4.BinderOpener;

/**
 * Screen of a ringing meeting or call: who calls, and buttons to accept or decline. Subclasses
 * say which meeting rings and what accepting and declining do; the presenter closes the screen
 * once the ring is answered, declined or over.
 */
public abstract class CallScreenActivity extends AppCompatActivity implements CallView {
    /**
     * Set by subclasses and may be null, so onDestroy detaches it only when present.
     */
    protected CallPresenter presenter;

    /** A ring for another signed-in account goes to the multi-account screen. */
    public static Intent createIntent(Context context, String meetKey, String accountId) {
        // A null or empty account id opens the single-account ring screen, any other opens the
        // multi-account one. Both extras are put either way, so account_id may carry null.
        Intent intent = new Intent(context, TextUtils.isEmpty(accountId) ? MeetRingActivity.class : MultiMeetRingActivity.class);
        intent.putExtra("meet_key", meetKey);
        intent.putExtra("account_id", accountId);
        return intent;
    }

    /** Opens the live meeting after a ring was accepted. */
    public static void navigateToMeet(Activity activity) {
        Navigator.startLiveMeetKindOne(activity, null, 0);
    }

    protected abstract boolean canJoinMeet();

    protected abstract void acceptCall(View view);

    protected abstract void rejectCall(View view);

    protected abstract String getMeetId();

    protected abstract String getDisplayName();

    protected abstract GroupMembership getMeetInfo();

    protected abstract boolean isMeetingInProgress();

    protected abstract boolean isInCall();

    protected abstract boolean isIncomingCall();

    protected abstract void performMenuAction(String action, boolean open);

    /**
     * Defaults to false; subclasses override it to mark a ring as silenced.
     */
    protected boolean isSilencedCall() {
        return false;
    }

    protected void handleSessionTimeout(Activity activity, String userId) {
        // The dialog's dismiss button finishes this activity, so the ring screen closes after the
        // expiry notice.
        MXAlertDialog.showTitledAlert(activity, ApplicationDelegate.getStringResource(StringRes.session_expired_title),
                ApplicationDelegate.getStringResource(StringRes.session_expired_message), StringRes.button_dismiss, activity::finish);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityIncomingCall);
        ((TextView) findViewById(IdRes.peerNameText)).setText(getDisplayName());
        View accept = findViewById(IdRes.acceptButton);
        // Read once here; if canJoinMeet changes later, the button keeps the state it had at
        // creation.
        accept.setEnabled(canJoinMeet());
        accept.setOnClickListener(this::acceptCall);
        findViewById(IdRes.declineButton).setOnClickListener(this::rejectCall);
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) presenter.detachView();
        super.onDestroy();
    }

    @Override
    public void setCallerName(String name) {
        ((TextView) findViewById(IdRes.callInfoText)).setText(name);
    }

    @Override
    public void showMeet(UserBinder binder) {
        // The meet is opened before finishing, so the next screen is started from this still-live
        // activity.
        BinderOpener.openUserBinder(binder, this);
        finish();
    }

    @Override
    public void showChannel(UserRelation relation) {
        finish();
    }

    @Override
    public void showJoinInfo(Board board) {
        // Finishing waits until the message is dismissed.
        MXAlertDialog.showMessage(this, ApplicationDelegate.getStringResource(StringRes.join_call_failed), this::finish);
    }

    /**
     * This outcome and each of the ones below only close the screen.
     */
    @Override
    public void onRejected() {
        finish();
    }

    @Override
    public void onMeetJoined() {
        finish();
    }

    @Override
    public void dismiss() {
        finish();
    }

    @Override
    public void onUserJoined() {
        finish();
    }

    @Override
    public void onMeetEnded() {
        finish();
    }

    /**
     * Progress calls are no-ops on this screen.
     */
    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    /**
     * Short toast on this activity's context.
     */
    @Override
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
