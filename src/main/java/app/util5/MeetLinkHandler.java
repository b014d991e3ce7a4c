/*
 * Detects meeting links in https URIs and sends them to the caller's callback, either directly or
 * after a confirmation dialog. A clipboard check runs in this order: postCheckClipboard queues a
 * delayed message on postHandler, which runs ClipboardCheckTask, then ClipboardReadTask, then
 * processUri. processUri records the link as pending and sets processing. The dialog's buttons,
 * its dismissal or a direct callback clear the pending flag, and moving the app to the background
 * clears processing.
 */
package app.util5;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.res.StringRes;

public class MeetLinkHandler {

    static final String LOG_TAG = "q";
    public static boolean sEnabled = false;

    public enum MeetLinkType {
        NONE,
        JOIN_MEET,
        VIEW_MEET,
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes sure this happens only once.
     */
    private static class InstanceHolder {
        public static final MeetLinkHandler INSTANCE = new MeetLinkHandler();
    }

    private Uri pendingUri;
    private String pendingHost;
    private String pendingSessionCode;
    private boolean processing = false;
    private boolean hasPendingLink = false;


    /**
     * The no-argument Handler binds to the looper of the thread that creates the singleton, so the
     * queued tasks run on that thread.
     */
    Handler postHandler = new Handler();

    private MeetLinkHandler() {
        // Registered once in the private constructor and never removed. Going to the background
        // resets only processing, not the pending link.
        Foreground.getInstance().addListener(new Foreground.ForegroundListener() {
            @Override
            public void onBecameForeground2() {
                Log.d(LOG_TAG, "onBecameForeground: ");
            }

            @Override
            public void onBecameBackground2() {
                Log.d(LOG_TAG, "onBecameBackground: ");
                processing = false;
            }
        });
    }

    public static MeetLinkHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static boolean isHierarchicalUri(Uri uri) {
        return uri != null && uri.isHierarchical();
    }

    /**
     * Requires the scheme to be exactly "https", the action to be "join" or "view" in any case,
     * and a non-empty sessioncode. For example, action=View with sessioncode=42 over https gives
     * VIEW_MEET; the same link over http, or one without a sessioncode, gives NONE.
     */
    public static MeetLinkType getMeetLinkType(Uri uri) {
        if (!isHierarchicalUri(uri)) {
            return MeetLinkType.NONE;
        }

        MeetLinkType type = MeetLinkType.NONE;
        String scheme = uri.getScheme();
        String action = uri.getQueryParameter("action");
        if ("https".equals(scheme)) {
            if ("join".equalsIgnoreCase(action)) {
                String sessionCode = uri.getQueryParameter("sessioncode");
                if (!TextUtils.isEmpty(sessionCode)) {
                    type = MeetLinkType.JOIN_MEET;
                }
            } else if ("view".equalsIgnoreCase(action)) {
                String sessionCode = uri.getQueryParameter("sessioncode");
                if (!TextUtils.isEmpty(sessionCode)) {
                    type = MeetLinkType.VIEW_MEET;
                }
            }
        }
        return type;
    }

    public Uri getLink() {
        return getPendingUri();
    }

    public Uri getPendingUri() {
        return pendingUri;
    }

    public boolean hasPendingLink() {
        return hasPendingLink;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void checkClipboard(Context context, MeetLinkCallback callback) {
        postCheckClipboard(context, true, callback);
    }

    public void postCheckClipboard(Context context, boolean showDialog, MeetLinkCallback callback) {
        Log.d(LOG_TAG, "postCheckUriFromClipboard()");
        // Message code 256 marks a queued check, so a second call within the 100 ms delay is
        // dropped and the first call's context, flag and callback are used.
        if (postHandler.hasMessages(256)) {
            Log.i(LOG_TAG, "CheckClipboard has been posted.");
            return;
        }
        // Message.obtain with a Runnable makes the handler run ClipboardCheckTask when the message
        // comes due.
        Message message = Message.obtain(postHandler, new ClipboardCheckTask(this, context, showDialog, callback));
        message.what = 256;
        postHandler.sendMessageDelayed(message, 100L);
    }

    /**
     * Removes every queued message and callback on postHandler, including a ClipboardReadTask that
     * a check has already posted.
     */
    public void cancelPendingCheck() {
        postHandler.removeCallbacksAndMessages(null);
    }

    public boolean processUri(Context context, Uri uri, final boolean showDialog, MeetLinkCallback callback) {
        if (uri == null) {
            Log.w(LOG_TAG, "process(), uri is empty");
            return false;
        }
        // Meet links are not opened directly; with showDialog the user is asked to confirm first.
        processing = true;

        // processing stays true even when the link is rejected below.
        MeetLinkType type = getMeetLinkType(uri);
        switch (type) {
            case JOIN_MEET:
            case VIEW_MEET:
                String sessionCode = uri.getQueryParameter("sessioncode");
                String host = uri.getHost();
                if (TextUtils.isEmpty(sessionCode)) {
                    return false;
                }
                // The pending fields are set before any dialog or callback, so getPendingUri
                // reports this link while the user is being asked.
                pendingUri = uri;
                pendingHost = host;
                pendingSessionCode = sessionCode;
                hasPendingLink = true;
                if (showDialog) {
                    // While a session is in progress, ask only after it has ended.
                    if (SessionState.getInstance().isInProgress()) {
                        // processUri still returns true at once, so the caller clears the
                        // clipboard before the deferred dialog appears.
                        SessionState.getInstance().setCallback(new SessionState.Callback() {
                            @Override
                            public void onTerminate() {
                                showConfirmDialog(context, uri, host, sessionCode, callback);
                            }
                        });
                    } else {
                        showConfirmDialog(context, uri, host, sessionCode, callback);
                    }
                } else if (callback != null) {
                    callback.onMeetLink(context, uri, host, sessionCode);
                    hasPendingLink = false;
                }
                break;
            case NONE:
            default:
                return false;
        }
        // True means a meet link was accepted, whether the callback ran, a dialog was shown or a
        // dialog is waiting for the session to end.
        return true;
    }

    /**
     * Every way out of the dialog clears hasPendingLink. The positive button runs the callback
     * first; the negative button or a cancel closes the dialog, which calls onDismiss.
     */
    private void showConfirmDialog(final Context context, final Uri uri, final String host, final String sessionCode, final MeetLinkCallback callback) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(StringRes.meet_link_dialog_title)
                .setMessage(StringRes.meet_link_dialog_message)
                .setPositiveButton(StringRes.meet_link_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onMeetLink(context, uri, host, sessionCode);
                        }
                        hasPendingLink = false;
                    }
                })
                .setNegativeButton(StringRes.meet_link_dialog_negative, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        hasPendingLink = false;
                    }
                });
        builder.show();
    }

    public interface MeetLinkCallback {
        void onMeetLink(Context context, Uri uri, String host, String sessionCode);
    }
}
