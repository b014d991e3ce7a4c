/*
 * Holds optional UI hooks for a meet, exposed through getters: a session state, a permission
 * request, action callbacks for record, video, mute, end and share, two button callbacks, an
 * annotation config and an invite listener. onComplete drops all of them. After that getDialog
 * still returns a value, while every other getter returns null.
 */
package app.meet.impl;

import android.widget.Button;

import app.config.CompletionCallback;
import app.meet.state.MeetSessionState;
import app.ui.listener.Callback;
import app.ui.listener.ResultCallback;
import com.belrazo.binder.ui.meet.MeetManager;

@SuppressWarnings("unused")
public class MeetUiCallbacks implements CompletionCallback {


    private MeetSessionState dialog;
    private Callback<ResultCallback<Boolean>> permissionRequest;

    private Callback<Void> onRecordAction;
    private Callback<Void> onVideoAction;
    private Callback<Void> onMuteAction;
    private Callback<Void> onEndAction;

    private Callback<Void> onShareAction;

    private ResultCallback<Button> primaryButton;
    private ResultCallback<Button> secondaryButton;

    private AnnotationConfig annotationConfig;

    private MeetManager.InviteListener inviteCallback;


    public MeetSessionState getDialog() {
        // getDialog never returns null. When no state is set, each call returns a new
        // MeetSessionState, so changes made to that returned object are not kept.
        MeetSessionState dialog = this.dialog;
        return dialog == null ? new MeetSessionState() : dialog;
    }

    public Callback<ResultCallback<Boolean>> getPermissionRequest() {
        return permissionRequest;
    }

    public Callback<Void> getOnRecordAction() {
        return onRecordAction;
    }

    public Callback<Void> getOnVideoAction() {
        return onVideoAction;
    }

    public Callback<Void> getOnMuteAction() {
        return onMuteAction;
    }

    public ResultCallback<Button> getPrimaryButton() {
        return primaryButton;
    }

    public ResultCallback<Button> getSecondaryButton() {
        return secondaryButton;
    }

    public Callback<Void> getOnEndAction() {
        return onEndAction;
    }

    public Callback<Void> getOnShareAction() {
        return onShareAction;
    }

    public AnnotationConfig getAnnotationConfig() {
        return annotationConfig;
    }

    public MeetManager.InviteListener getInviteCallback() {
        return inviteCallback;
    }

    /** The meeting is over: drops every hook. */
    @Override
    public void onComplete() {
        dialog = null;
        permissionRequest = null;
        onRecordAction = onVideoAction = onMuteAction = onEndAction = onShareAction = null;
        primaryButton = secondaryButton = null;
        annotationConfig = null;
        inviteCallback = null;
    }
}
