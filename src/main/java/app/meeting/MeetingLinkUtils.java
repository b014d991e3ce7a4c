/*
 * Helpers for opening meeting links: they rebuild a meeting URI from stored arguments or a pending
 * task, route a pending link either to the binder flow or to the join screen, and show the loading
 * and result dialogs. For a binder, handleMeetingBinder2 shows loading and calls queryMeetBinder2,
 * whose result goes to MeetingBinderCallback. That callback and the waiting-room callbacks call
 * back into dismissLoading and the dialog helpers here.
 */
package app.meeting;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.talmelor.pestdaily.R;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.util.Log;

import app.core.ErrorMapper;
import app.core.TermsManager;
import app.link.LinkUtils;
import app.link.PendingTask;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.model.UserBinder;
import app.res.MepClient;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.parceler.Parcels;

public class MeetingLinkUtils {

    /**
     * Get meeting uri from arguments
     *
     * @param arguments Bundle object contains meeting uri parameters
     * @return uri
     */
    public static Uri getMeetUri(Bundle arguments) {
        if (arguments == null) {
            return null;
        }
        Uri argUri = arguments.getParcelable("arg_uri");
        if (argUri != null) {
            return argUri;
        }
        // With no stored URI, the wrapped meeting is unwrapped and its session key is formatted
        // into a meeting URL for the stored domain, passing the tablet flag through.
        UserBinder userBinder = null;
        UserBinderVO meet = Parcels.unwrap(arguments.getParcelable("meet"));
        userBinder = meet != null ? meet.toUserBinder() : null;
        if (userBinder != null) {
            String domain = arguments.getString("domain");
            return Uri.parse(LinkUtils.formatMeetUrl(domain, userBinder.getMeetSessionKey(), LinkUtils.isTablet()));
        }
        // argUri is null here, so the result is null when neither a URI nor a meeting is stored.
        return argUri;
    }

    /**
     * Same fallback as getMeetUri but fed from a pending task: a stored URI wins, else one is
     * built from the binder's session key and the task's domain, else null.
     */
    public static Uri getPendingTaskUri(PendingTask task) {
        if (task == null) {
            return null;
        }
        Uri uri = task.getUri();
        if (uri != null) {
            return uri;
        }
        UserBinder meetingBinder = task.getMeetingBinder();
        if (meetingBinder != null) {
            return Uri.parse(LinkUtils.formatMeetUrl(task.getDomain(), meetingBinder.getMeetSessionKey(), LinkUtils.isTablet()));
        }
        return uri;
    }

    /**
     * A null binder is ignored. When the client is linked, the binder's session key becomes the
     * session code, falling back to the URI's sessioncode parameter if it is empty, and the
     * meeting is queried behind a loading dialog. When it is not linked, the pre-join info screen
     * opens with both flags false.
     */
    public static void handleMeetingBinder2(Context context, String domain, Uri uri, UserBinder meetingBinder) {
        Log.d("MeetingLinkUtils", "handleMeetingBinder(), domain={}, uri={}, meetingBinder={}", domain, uri, meetingBinder);
        if (meetingBinder == null) {
            return;
        }
        if (MepClient.isLinked()) {
            String sessionCode = meetingBinder.getMeetSessionKey();
            if (TextUtils.isEmpty(sessionCode) && uri != null) {
                sessionCode = uri.getQueryParameter("sessioncode");
            }
            showLoading(context);
            queryMeetBinder2(sessionCode, new MeetingBinderCallback(context, domain, uri, sessionCode));
        } else {
            PreJoinMeetingActivity.launchInfoInput(context, domain, uri, meetingBinder, false, false);
        }
    }

    /**
     * A binder on the task takes priority over its URI. A task with only a URI goes to the join
     * screen with the task's options and extras, and a task with neither does nothing.
     */
    public static void handleMeetingLink2(Context context, PendingTask pendingTask) {
        Log.d("MeetingLinkUtils", "handleMeetingLink(), pendingTask={}", pendingTask);
        Uri uri = pendingTask.getUri();
        UserBinder meetingBinder = pendingTask.getMeetingBinder();
        if (meetingBinder != null) {
            handleMeetingBinder2(context, pendingTask.getDomain(), uri, meetingBinder);
        } else if (uri != null) {
            Log.d("MeetingLinkUtils", "handleMeetingUri()");
            HandleJoinMeetActivity.startWithOptions(context, uri, pendingTask.getJoinOptions(), pendingTask.getJoinExtras());
        }
    }

    /**
     * Fetches the meeting binder for a session code and forwards the outcome to callback, which
     * may be null. Linked clients query the meeting directly; unlinked ones first obtain the
     * device id, then call createFolder with the code and that id.
     */
    private static void queryMeetBinder2(final String binderToken, final ResultListener<UserBinder> callback) {
        Log.d("MeetingLinkUtils", "queryMeetBinder(), meetId = {}", binderToken);
        if (MepClient.isLinked()) {
            TermsManager.getInstance().newFileService().queryMeet(binderToken, new ResultListener<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    Log.d("MeetingLinkUtils", "queryMeetBinder() onCompleted userBinder = {}" + binder);
                    if (callback != null) {
                        callback.onSuccess(binder);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("MeetingLinkUtils", "queryMeetBinder() errCode {} errMsg {} ", errorCode, message);
                    if (callback != null) {
                        callback.onError2(errorCode, message);
                    }
                }
            });
        } else {
            MyProfileInteractorImpl.getInstance().getDeviceId(new ResultListener<String>() {
                @Override
                public void onSuccess(String deviceId) {
                    TermsManager.getInstance().newFileService().createFolder(binderToken, deviceId, null, new ResultListener<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder binder) {
                            Log.d("MeetingLinkUtils", "queryMeetAnonymous userBinder = {}", binder);
                            if (callback != null) {
                                callback.onSuccess(binder);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMsg) {
                            // The mapped code and message are only logged; the callback receives
                            // the original values, so MeetingBinderCallback's check for 2083 sees
                            // the raw code.
                            int mappedCode = ErrorMapper.toErrorCode(errorCode);
                            String mappedMsg = ErrorMapper.getErrorMessage(mappedCode);
                            Log.e("MeetingLinkUtils", "queryMeetAnonymous errCode {} errMsg {} ", mappedCode, mappedMsg);
                            if (callback != null) {
                                callback.onError2(errorCode, errorMsg);
                            }
                        }
                    });
                }

                @Override
                public void onError2(int i, String s) {
                    Log.e("MeetingLinkUtils", "getAnonymousUser errCode {} errMsg {} ", i, s);
                }
            });
        }
    }

    /**
     * Non-cancelable, so the user must press the single button, whose handler does nothing beyond
     * closing the dialog.
     */
    public static void showUnableToJoinDialog(Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.Unable_to_Join)
                .setMessage(R.string.Please_contact_the_host_abd_request_an_invitation_to_join)
                .setCancelable(false)
                .setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * The context is unused; dismissal goes through the static ProgressDialogManager, matching
     * showLoading.
     */
    static void dismissLoading(Context context) {
        ProgressDialogManager.dismissDialog();
    }

    private static void onDismissClick(DialogInterface di, int id) {
    }

    public static void showMeetingNotFoundDialog(Context context) {
        AndroidUtils.showAlertDialog(context, R.string.Meeting_Doesnt_Exist, R.string.This_meeting_was_likely_canceled_by_the_host, R.string.Dismiss, (DialogInterface.OnClickListener) (di, id) -> onDismissClick(di, id), 0,  null, false);
    }

    private static void showLoading(Context context) {
        ProgressDialogManager.showDefault(context);
    }
}
