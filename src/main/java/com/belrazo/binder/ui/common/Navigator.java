/*
 * Starts the app's screens from model objects: it builds an Intent or argument Bundle, wraps model
 * data in parcelable VO copies through Parceler, and either starts an activity directly or hosts a
 * fragment class in the stack activity registered under id 8. A static id-to-activity map is
 * shared by every lookup and can be changed at runtime through registerActivity. Document, page
 * and some task launches go through startActivityChecking2FA, which may hold the launch until a
 * cached chat controller's loading handler reports success. For the "SERVICE_ZOOM" session type,
 * and for meets whose vendor service type is 1, a client token is first requested asynchronously
 * while a progress dialog is shown, and the target screen opens from the success or error
 * callback. Most public methods near the end forward to one of the overloads without adding
 * behaviour.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;

import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.files.FileAdapter;
import com.belrazo.binder.ui.flow.HalfFlowDetailActivity;
import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.MeetBinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.WebClipActivity;
import com.belrazo.binder.ui.webnote.WebNoteActivity;
import com.belrazo.mepsdk.calendar.CallNowFragment;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;


import app.core.KeyValueCache;

import call.CallInfo;

import app.chat3.ChatController;

import app.res.MepClientInternal;

import ui.comment.CommentFragment;

import app.model.docs.OAuthClientTokens;

import app.esign.SignatureFragment;

import app.binder.pages.FileActionsFragment;

import todo2.TodoDetailsFragment;

import app.call4.IncomingCallActivity;

import app.kit.ApplicationDelegate;

import kotlin.Unit;

import app.ui.listener.Callback;
import app.ui.listener.ResultCallback;

import attachment.MandatoryReadAttachment;

import app.meet.ui.MeetFlowEditFragment;

import app.meet.impl.MeetSessionInfo;

import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.BinderTransaction;
import app.model.SignDocument;
import app.model.Board;
import app.model.Call;
import app.model.Feed;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.Page;
import app.model.SignatureFile;
import app.model.Task;
import app.model.UserBinder;
import app.model.WorkflowTask;

import com.belrazo.binder.ui.page.PageFragment;

import org.parceler.Parcels;

import callinfo.PbxCallInfo;

import app.call2.CallScreenActivity;
import app.call2.RingCallManager;

import app.calendar.SchedulerFragment;

import app.sync.SessionManager;

import app.process.TransactionDetailFragment;

import app.util4.BoardMeetUtil;

import app.zoom.view.EditMeetFragment;
import app.zoom.view.InstantCallFragment;
import app.zoom.view.ZoomRepository;
import app.zoom.view.ZoomSchedulerFragment;

public class Navigator {

    /**
     * Lookup table from integer id to activity class, read by getActivityClass and createOptions.
     * The static block seeds it once at class load, and registerActivity can add ids or replace a
     * seeded class later. Ids 8 and 25 both start out mapped to MXStackActivity. Every fragment
     * launch in this class that calls getActivityClass(8) depends on id 8 staying mapped.
     */
    private static SparseArray<Class> activityClasses = new SparseArray<>();
    /**
     * Tag for every Log call here; it is the simple class name, "Navigator".
     */
    private static final String logTag = Navigator.class.getSimpleName();

    static {
        // Default registrations. A later registerActivity call with one of these ids replaces the
        // entry instead of adding a second one, because SparseArray keeps one value per key.
        activityClasses.put(4, LiveMeetActivity.class);
        activityClasses.put(5, MeetRingActivity.class);
        activityClasses.put(7, PagerActivity.class);
        activityClasses.put(8, MXStackActivity.class);
        activityClasses.put(9, WebClipActivity.class);
        activityClasses.put(10, WebNoteActivity.class);
        activityClasses.put(17, IncomingCallActivity.class);
        activityClasses.put(25, MXStackActivity.class);
    }

    /**
     * Never returns null: an id with no entry throws IllegalArgumentException. With only the
     * seeded table, getActivityClass(6) throws with the message "Class not found for #6", while
     * getActivityClass(25) returns MXStackActivity.
     */
    public static Class getActivityClass(int clazzId) {
        Class cls = activityClasses.get(clazzId);
        if (cls == null) {
            throw new IllegalArgumentException(String.format("Class not found for #%d", clazzId));
        }
        return cls;
    }

    /**
     * Overwrites any earlier class for the same id. Storing null makes the id count as missing, so
     * a later getActivityClass for it throws.
     */
    public static void registerActivity(int clazzId, Class cls) {
        activityClasses.put(clazzId, cls);
    }

    /**
     * The class that was passed in is ignored whenever MepClientInternal.canInviteUsers() is true,
     * and ClientProjectActivity is returned instead. Otherwise the argument comes back unchanged,
     * including null.
     */
    public static Class<? extends Activity> resolveActivityClass(Class<? extends Activity> cls) {
        if (MepClientInternal.canInviteUsers()) {
            return ClientProjectActivity.class;
        }
        return cls;
    }

    /**
     * Opens the call screen for a ring. The meet object is taken from a UserBinder's board or from
     * a Call's meet key and is used only as a presence check. Any other entity type, or a
     * UserBinder with no board or a Call with no key, logs a warning and starts nothing.
     */
    public static void navigateToRing(Context context, BinderEntity binderObject,
                                      String meetSessionKey, String account_id, RingCallManager.CallType ringType, boolean autoAccept, boolean isFromNormalMIA) {
        Object meetObj = null;
        if (binderObject instanceof UserBinder) {
            meetObj = ((UserBinder) binderObject).getBoard();
        } else if (binderObject instanceof Call) {
            meetObj = ((Call) binderObject).getMeetKey();
        }

        if (meetObj == null) {
            Log.w(logTag, "navigateToRing: invalid meet object!");
            return;
        }

        // Logged before the context check, so a call with a null context still shows up in the log
        // even though no screen opens.
        Log.i(logTag, "navigateToRing: accountId={}, type={}, autoAccept={}, isFromNormalMIA={}", account_id, ringType, autoAccept, isFromNormalMIA);
        // A null context skips the launch silently after the meet object has already passed its
        // check.
        if (context != null) {
            Intent intent = CallScreenActivity.createIntent(context, meetSessionKey, account_id);
            // setFlags replaces every flag already on the Intent with NEW_TASK alone. NEW_TASK
            // lets a non-Activity context, such as a service or the application, start this
            // screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The entity is copied into a VO and stored under the VO's simple class name. The
            // receiving screen has to read the same key and call Parcels.unwrap to get the copy
            // back.
            if (binderObject instanceof UserBinder) {
                UserBinderVO binderVO = new UserBinderVO();
                binderVO.copyFrom((UserBinder) binderObject);
                intent.putExtra(UserBinderVO.class.getSimpleName(), Parcels.wrap(binderVO));
            } else if (binderObject instanceof Call) {
                MeetBinderObjectVO objectVO = MeetBinderObjectVO.copyFrom((Call) binderObject);
                intent.putExtra(MeetBinderObjectVO.class.getSimpleName(), Parcels.wrap(objectVO));
            }
            // The account id goes into an extra only when it is neither null nor empty; it was
            // also passed to createIntent above.
            if (!TextUtils.isEmpty(account_id)) {
                intent.putExtra("account_id", account_id);
            }
            // The ring type is an enum, so it goes into the Intent as a Serializable extra.
            intent.putExtra("ring_type", ringType);
            intent.putExtra("auto_accept", autoAccept);
            intent.putExtra("fromNormalMIA", isFromNormalMIA);
            context.startActivity(intent);
        }
    }

    /**
     * Short form with no account id and with isFromNormalMIA set to false.
     */
    public static void navigateToRing(Context context, BinderEntity binderObject, String meetSessionKey,
                                      RingCallManager.CallType ringType, boolean autoAccept) {
        navigateToRing(context, binderObject, meetSessionKey, null, ringType, autoAccept, false);
    }

    /**
     * Does nothing while a meet is in progress or being joined, so an incoming call never covers
     * an active meet screen.
     */
    public static void navigateToIncomingCall(Context context, PbxCallInfo callItem, Bundle bundle) {
        if (MeetManager.isInMeet() || MeetManager.isJoiningMeet()) {
            Log.w(logTag, "navigateToIncomingCall: meet existing");
            return;
        }
        Log.i(logTag, "navigateToIncomingCall");
        if (context != null) {
            Intent intent = IncomingCallActivity.newIntent(context, callItem);
            // putExtras merges the caller's bundle after newIntent has filled the Intent, so any
            // bundle key that has the same name as an extra set by newIntent replaces it.
            if (bundle != null)
                intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    /**
     * The three startLiveMeetKind methods differ only in the last argument given to
     * createMeetIntent: 0 here, then 1 and 2 below.
     */
    public static void startLiveMeetKindZero(Context context, Bundle bundle, int meetMask) {
        if (context != null) {
            context.startActivity(LiveMeetActivity.createMeetIntent(context, bundle, meetMask, 0));
        }
    }

    public static void navigateToCallNow(Context context, Bundle bundle) {
        Log.d(logTag, "navigateToMeetEdit: ");
        // The service type comes from the current group in the session's message cache. It must
        // not be null, because a switch on a null String throws NullPointerException.
        String meetServiceType = SessionManager.getInstance().getMessageCache().getGroup().getSessionServiceType();
        Log.d(logTag, "navigateToCallNow: meetServiceType={}", meetServiceType);
        switch (meetServiceType) {
            case "SERVICE_ZOOM":
                // The dialog is shown before the asynchronous token request starts, and both
                // callbacks dismiss it. The context must be an AppCompatActivity, since the cast
                // on the next line needs one to get a lifecycle scope.
                ProgressDialogManager.showDefault(context);
                LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope((AppCompatActivity) context);
                // The request runs in the activity's lifecycleScope. On success onZoomCallNow
                // opens the call-now screen. On error onZoomError shows a generic alert and opens
                // nothing.
                ZoomRepository.Companion.requestClientToken(lifecycleScope,
                        "zoom",
                        callToken -> onZoomCallNow(bundle, context, callToken),
                        (code, message) -> onZoomError(context, code, message));
                break;
            default:
                // Any other service type opens the local CallNowFragment in the id-8 host straight
                // away, without a token.
                UiUtils.startStackActivityWithName(context, getActivityClass(8), CallNowFragment.class.getName(), bundle, CallNowFragment.TAG);
                break;
        }
    }

    public static void startLiveMeetKindOne(Context context, Bundle bundle, int meetMask) {
        if (context != null) {
            context.startActivity(LiveMeetActivity.createMeetIntent(context, bundle, meetMask, 1));
        }
    }

    public static void startLiveMeetKindTwo(Context context, Bundle bundle, int meetMask) {
        if (context != null) {
            context.startActivity(LiveMeetActivity.createMeetIntent(context, bundle, meetMask, 2));
        }
    }

    /**
     * Passes 1 as the call kind. The call item is added only when present, so the receiving screen
     * has to handle a missing "call_item" extra.
     */
    public static void navigateToLiveMeetCall(Context context, PbxCallInfo callItem, Bundle bundle) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createCallIntent(context, bundle, 1);
            if (callItem != null) {
                intent.putExtra("call_item", callItem);
            }
            context.startActivity(intent);
        }
    }

    public static void navigateToAudioCall(Context context, CallInfo callItem, Bundle bundle) {
        if (context == null) {
            Log.w(logTag, "navigateToAudioCall: invalid context!");
            return;
        }
        String meetServiceType;
        // Picks the service type. With no call item it falls back to the group's session type.
        // With a call item, that item must be a MeetSessionInfo because of the cast. A meet type
        // of 1 gives "SERVICE_ZOOM", and any other meet type gives "SERVICE_DEFAULT".
        if (callItem == null) {
            meetServiceType = SessionManager.getInstance().getMessageCache().getGroup().getSessionServiceType();
        } else {
            MeetSessionInfo sessionInfo = (MeetSessionInfo) callItem;
            if (sessionInfo.getMeetType() == 1) {
                meetServiceType = "SERVICE_ZOOM";
            } else {
                meetServiceType = "SERVICE_DEFAULT";
            }
        }

        Log.d(logTag, "navigateToAudioCall: meetServiceType={}", meetServiceType);
        switch (meetServiceType) {
            case "SERVICE_ZOOM":
                // On this route the call item is not passed on: only the bundle reaches the
                // instant-meet screen. For example, a MeetSessionInfo with meet type 1 ends here.
                navigateToZoomInstantMeet(context, bundle);
                break;
            default:
                // All other service types, including a null-item group type that is not
                // "SERVICE_ZOOM", open the built-in call screen.
                startDefaultAudioCall(context, callItem, bundle);
                break;
        }
    }

    /**
     * Checks for a null context again, because callers other than navigateToAudioCall could reach
     * it. The 0 passed to createCallIntent is what separates it from navigateToLiveMeetCall (1)
     * and navigateToLiveMeet (2).
     */
    private static void startDefaultAudioCall(Context context, CallInfo callItem, Bundle bundle) {
        if (context == null) {
            Log.w(logTag, "startDefaultAudioCall: invalid context!");
            return;
        }
        Intent intent = LiveMeetActivity.createCallIntent(context, bundle, 0);
        if (callItem != null) {
            intent.putExtra("call_item", callItem);
        }
        context.startActivity(intent);
    }

    /**
     * Same as the default audio call, but passes 2 and no call item.
     */
    public static void navigateToLiveMeet(Context context, Bundle bundle) {
        if (context != null) {
            context.startActivity(LiveMeetActivity.createCallIntent(context, bundle, 2));
        }
    }

    public static void exitApp(Context context) {
        ExitActivity.start(context);
    }

    /**
     * The opened entity must be a Page or a BinderFile. A null value fails both instanceof checks,
     * so it is logged and dropped. binderObject must not be null, because its object id selects
     * the chat controller for the two-factor check.
     */
    public static void navigateToPageView(Context context, Board binderObject, BinderEntity openedPage, boolean isChainOfFilesModel) {
        Log.i(logTag, "navigateToPageView()");
        if (!(openedPage instanceof Page) && !(openedPage instanceof BinderFile)) {
            Log.w(logTag, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.createIntent(context, binderObject, openedPage);
            // "@pageview_refresh@" is written only when the flag is true. The receiver therefore
            // has to treat a missing key as false.
            if (isChainOfFilesModel) {
                intent.putExtra("@pageview_refresh@", true);
            }
            startActivityChecking2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Sort extras follow fixed rules. With no sort field, "sortType" is -1 and no "sortOrdering"
     * is written, even when a sort order is given. With a sort field but no order, "sortOrdering"
     * defaults to 0.
     */
    public static void navigateToPageView(Context context, Board binderObject, BinderEntity openedPage,
                                          FileAdapter.SortField sortField,
                                          FileAdapter.SortOrder sortOrder,
                                          boolean isChainOfFilesModel,
                                          Bundle ext) {
        Log.i(logTag, "navigateToPageView()");
        if (!(openedPage instanceof Page) && !(openedPage instanceof BinderFile)) {
            Log.w(logTag, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.createIntent(context, binderObject, openedPage);
            if (sortField != null) {
                intent.putExtra("sortType", sortField.getValue());
                if (sortOrder != null) {
                    intent.putExtra("sortOrdering", sortOrder.getValue());
                } else {
                    intent.putExtra("sortOrdering", 0);
                }
            } else {
                intent.putExtra("sortType", -1);
            }
            if (isChainOfFilesModel) {
                intent.putExtra("@pageview_refresh@", true);
            }
            // ext is merged last, so its keys replace any of the sort or refresh extras set above
            // that have the same name.
            if (ext != null) {
                intent.putExtras(ext);
            }
            startActivityChecking2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * createFullIntent gets -1L for the open time and true for the flag that follows the separate
     * binderId. The two-factor lookup still uses binderObject's id, not the binderId parameter.
     */
    public static void navigateToPageView(Context context, Board binderObject,
                                          BinderEntity openedPage,
                                          boolean isChainOfFilesModel,
                                          String binderId,
                                          BinderFolderVO initParentFolder,
                                          Bundle ext) {
        Log.i(logTag, "navigateToPageView()");
        if (!(openedPage instanceof Page) && !(openedPage instanceof BinderFile)) {
            Log.w(logTag, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.createFullIntent(context, binderObject, openedPage, -1L, binderId, true, initParentFolder, ext);
            if (isChainOfFilesModel) {
                intent.putExtra("@pageview_refresh@", true);
            }
            startActivityChecking2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Like the previous overload, but it passes the caller's openTime, a null binder id, false for
     * that flag and no extra bundle.
     */
    public static void navigateToPageView(Context context, Board binderObject, BinderEntity openedPage, boolean isChainOfFilesModel, long openTime, BinderFolderVO initParentFolder) {
        Log.i(logTag, "navigateToPageView()");
        if (!(openedPage instanceof Page) && !(openedPage instanceof BinderFile)) {
            Log.w(logTag, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.createFullIntent(context, binderObject, openedPage, openTime, null, false, initParentFolder, null);
            if (isChainOfFilesModel) {
                intent.putExtra("@pageview_refresh@", true);
            }
            startActivityChecking2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Builds a view Intent from the annotation and sign flags. Unlike the other page-view
     * overloads, it never sets the refresh extra.
     */
    public static void navigateToPageView(Context context, Board binderObject,
                                          BinderEntity openedPage,
                                          boolean isAnnotationGranted,
                                          boolean isSignFile,
                                          boolean isOpenAnnotationOrSign) {
        Log.i(logTag, "navigateToPageView()");
        if (!(openedPage instanceof Page) && !(openedPage instanceof BinderFile)) {
            Log.w(logTag, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.createViewIntent(context,
                    binderObject,
                    openedPage,
                    isAnnotationGranted,
                    isSignFile,
                    isOpenAnnotationOrSign);
            startActivityChecking2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Opens the pager in annotation mode with the caller's grant flag, behind the same two-factor
     * check.
     */
    public static void navigateToAnnotationPager(Context context, Board binderObject, BinderEntity openedPage, boolean isAnnotationGranted) {
        Log.i(logTag, "navigateToAnnotationAtPageView()");
        if (!(openedPage instanceof Page) && !(openedPage instanceof BinderFile)) {
            Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.createAnnotationIntent(context, binderObject, openedPage, isAnnotationGranted);
            startActivityChecking2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Unlike the other pager launches, this one does no entity type check and no two-factor check;
     * it starts the Intent directly when a context is present.
     */
    public static void navigateToBinderClipAtPageView(Context context, UserBinder userBinder, Folder folder) {
        Log.i(logTag, "navigateToBinderClipAtPageView()");
        if (context != null) {
            Intent intent = PagerActivity.createBinderClipIntent(context, userBinder, folder);
            context.startActivity(intent);
        }
    }

    /**
     * Short form of the transaction attachment viewer. Going by the parameter order of the full
     * overload below, it passes no mandatory-read attachment, false for sign instruction, flow,
     * edit and annotate, and true for full screen and chain-of-files.
     */
    public static void navigateToAttachmentsPageView(Context context, Board binderObject,
                                                     BinderTransaction action,
                                                     BinderEntity openedAttachment) {
        Log.i(logTag, "navigateToAttachmentsPageView()");
        // The attachment check here is the reverse of the page-view checks, but the outcome is the
        // same: a Page or a BinderFile goes on, and anything else, including null, only logs a
        // warning.
        if (openedAttachment instanceof Page || openedAttachment instanceof BinderFile) {
            if (context != null) {
                Intent intent = PagerActivity.createTransactionIntent(context, binderObject, action, openedAttachment, null, false, false, false, false, true, true);
                startActivityChecking2FA(context, binderObject.getObjectId(), intent);
            }
        } else {
            Log.w(logTag, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
        }
    }

    /**
     * Same as the full overload below, except that isOpenedFromFullScreen is always true.
     */
    public static void navigateToAttachmentsPageView(Context context, Board binderObject,
                                                     BinderTransaction action,
                                                     BinderEntity openedAttachment,
                                                     MandatoryReadAttachment readAttachment,
                                                     boolean canDrawSignInstruction,
                                                     boolean canStartFlow,
                                                     boolean canEdit,
                                                     boolean canAnnotate,
                                                     boolean isChainOfFilesModel) {
        Log.i(logTag, "navigateToAttachmentsPageView()");
        if (openedAttachment instanceof Page || openedAttachment instanceof BinderFile) {
            if (context != null) {
                Intent intent = PagerActivity.createTransactionIntent(context,
                        binderObject,
                        action,
                        openedAttachment,
                        readAttachment,
                        canDrawSignInstruction,
                        canStartFlow,
                        canEdit,
                        canAnnotate,
                        true,
                        isChainOfFilesModel);
                startActivityChecking2FA(context, binderObject.getObjectId(), intent);
            }
        } else {
            Log.w(logTag, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
        }
    }

    /**
     * Full form: every permission flag and both mode flags are passed to createTransactionIntent
     * in the order received.
     */
    public static void navigateToAttachmentsPageView(Context context, Board binderObject,
                                                     BinderTransaction action,
                                                     BinderEntity openedAttachment,
                                                     MandatoryReadAttachment readAttachment,
                                                     boolean canDrawSignInstruction,
                                                     boolean canStartFlow,
                                                     boolean canEdit,
                                                     boolean canAnnotate,
                                                     boolean isOpenedFromFullScreen,
                                                     boolean isChainOfFilesModel) {

        Log.i(logTag, "navigateToAttachmentsPageView()");
        if (openedAttachment instanceof Page || openedAttachment instanceof BinderFile) {
            if (context != null) {
                Intent intent = PagerActivity.createTransactionIntent(context,
                        binderObject,
                        action,
                        openedAttachment,
                        readAttachment,
                        canDrawSignInstruction,
                        canStartFlow,
                        canEdit,
                        canAnnotate,
                        isOpenedFromFullScreen,
                        isChainOfFilesModel);
                startActivityChecking2FA(context, binderObject.getObjectId(), intent);
            }
        } else {
            Log.w(logTag, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
        }
    }

    /**
     * Workflow-task form: the flags go unchanged to createTodoIntent, and the launch is gated by
     * the binder's two-factor check.
     */
    public static void navigateToAttachmentsPageView(Context context, Board binderObject,
                                                     WorkflowTask workflowTask,
                                                     BinderEntity openedAttachment,
                                                     boolean isEditEnable,
                                                     boolean isFlowEnable,
                                                     boolean isSignInstructionEnable,
                                                     boolean isAnnotationEnable,
                                                     boolean isFullScreen,
                                                     boolean isChainOfFilesModel) {
        Log.i(logTag, "navigateToAttachmentsPageView()");
        if (openedAttachment instanceof Page || openedAttachment instanceof BinderFile) {
            if (context != null) {
                Intent intent = PagerActivity.createTodoIntent(context,
                        binderObject,
                        workflowTask,
                        openedAttachment,
                        isEditEnable,
                        isFlowEnable,
                        isSignInstructionEnable,
                        isAnnotationEnable,
                        isFullScreen,
                        isChainOfFilesModel);
                startActivityChecking2FA(context, binderObject.getObjectId(), intent);
            }
        } else {
            Log.w(logTag, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
        }
    }

    /**
     * Signature-file form: passes four false flags followed by two true flags to
     * createSignatureFileIntent, with no caller control.
     */
    public static void navigateToAttachmentsPageView(Context context, Board binderObject, SignatureFile document, BinderEntity openedAttachment) {
        Log.i(logTag, "navigateToAttachmentsPageView()");
        if (openedAttachment instanceof Page || openedAttachment instanceof BinderFile) {
            if (context != null) {
                Intent intent = PagerActivity.createSignatureFileIntent(context, binderObject, document, openedAttachment, false, false, false, false, true, true);
                startActivityChecking2FA(context, binderObject.getObjectId(), intent);
            }
        } else {
            Log.w(logTag, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
        }
    }

    /**
     * Defaults for the workflow-task overload: editing, flow, sign instruction and annotation are
     * off, and full screen and chain-of-files are on.
     */
    public static void navigateToAttachmentsPageView(Context context, Board binderObject,
                                                     WorkflowTask workflowTask,
                                                     BinderEntity openedAttachment) {
        navigateToAttachmentsPageView(context, binderObject, workflowTask, openedAttachment, false, false, false, false, true, true);
    }

    /**
     * Opens in SignMode.SIGN and forwards the open time. The launch waits for the two-factor check
     * when the binder's controller requires one.
     */
    public static void navigateToSignAtFile(Context context, Board binderObject, SignatureFile signatureFile,
                                            boolean callFromAnnotationSDK, long openTime) {
        Log.i(logTag, "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}", context, binderObject, signatureFile, callFromAnnotationSDK);
        if (context != null) {
            Intent intent = PagerActivity.createSignIntent(context, binderObject, signatureFile, PagerActivity.SignMode.SIGN, callFromAnnotationSDK, false, null, openTime);
            startActivityChecking2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Always passes false as the grant flag to createAnnotationIntent, whereas
     * navigateToAnnotationPager passes the caller's value.
     */
    public static void navigateToAnnotationAtPageView(Context context, Board binderObject, BinderEntity entity, boolean dontShowGatheringActivity) {
        Log.i(logTag, "navigateToAnnotationAtPageView()");
        if (!(entity instanceof Page) && !(entity instanceof BinderFile)) {
            Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.createAnnotationIntent(context, binderObject, entity, false);
            startActivityChecking2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * dontShowGatheringActivity is forwarded to createWebDocIntent, which builds the editing
     * Intent.
     */
    public static void navigateToEditAtPageView(Context context, Board binderObject, BinderEntity entity, boolean dontShowGatheringActivity) {
        Log.i(logTag, "navigateToEditAtPageView()");
        if (!(entity instanceof Page) && !(entity instanceof BinderFile)) {
            Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.createWebDocIntent(context, binderObject, entity, dontShowGatheringActivity);
            startActivityChecking2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Opens the recording view for a page or file, behind the same type check and two-factor check
     * as the other pager launches.
     */
    public static void navigateToAutoRecordingAtPageView(Context context, Board binderObject, BinderEntity entity) {
        Log.i(logTag, "navigateToAutoRecordingAtPageView()");
        if (!(entity instanceof Page) && !(entity instanceof BinderFile)) {
            Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.createRecordingIntent(context, binderObject, entity);
            startActivityChecking2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * parentFolder and extras go unchanged to createCommentIntent, so either may be null when the
     * caller has none.
     */
    public static void navigateToCommentAtPageView(Context context, Board binderObject, Folder parentFolder, BinderEntity entity, Bundle extras) {
        Log.i(logTag, "navigateToCommentAtPageView()");
        if (!(entity instanceof Page) && !(entity instanceof BinderFile)) {
            Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.createCommentIntent(context, binderObject, parentFolder, entity, extras);
            startActivityChecking2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Form without extras; null is passed through.
     */
    public static void navigateToCommentAtPageView(Context context, Board binderObject, Folder parentFolder, BinderEntity entity) {
        navigateToCommentAtPageView(context, binderObject, parentFolder, entity, null);
    }

    /**
     * Forwards to the sorted overload with no sort field, so "sortType" becomes -1. Chain-of-files
     * is on, and there are no extra arguments.
     */
    public static void navigateToPageView(Context context, Board binderObject, BinderEntity openedPage) {
        navigateToPageView(context, binderObject, openedPage, null, null, true, null);
    }

    /**
     * Hosts any fragment class full screen in the id-8 activity, passing the class name and the
     * arguments under fixed keys. target must not be null, because getName is called on it.
     */
    public static void navigateToFragmentFullscreen(Context context, Class<? extends Fragment> target, Bundle args) {
        Intent intent = new Intent(context, getActivityClass(8));
        intent.putExtra("force_fullscreen", true);
        String clazz = target.getName();
        if (!TextUtils.isEmpty(clazz)) {
            intent.putExtra("primary_fragment_clazz", clazz);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }

        // NEW_TASK is added only when the caller passed the Application. With an Activity context,
        // the screen opens in the caller's task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // Starts the intent directly, or only after the binder's two-factor check passes when its chat controller requires one.
    private static void startActivityChecking2FA(Context context, String binderId, Intent intent) {
        // The controller is looked up in KeyValueCache under the binder id with the key
        // "ChatController". When there is no controller, or it has no loading handler, the Intent
        // starts at once. Otherwise starting it is left to the handler's callback.
        Log.i(logTag, "check2FA() called with: context = {}, binderId = {}, intent = {}", context, binderId, intent);
        ChatController controller = (ChatController) KeyValueCache.getInstance().get(binderId, "ChatController");
        if (controller == null || controller.getLoading() == null) {
            Log.i(logTag, "check2FA: No 2FA required");
            context.startActivity(intent);
        } else {
            // The handler gets the activity's content root view when the context is an Activity,
            // and null for any other context.
            controller.getLoading().onEvent((context != null && context instanceof Activity) ? ((Activity) context).findViewById(android.R.id.content) : null, new ResultCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(logTag, "check2FA: onCompleted() called with: result = {}", result);
                    // The screen opens only on a true result. A false result drops the launch
                    // without any message, and the Boolean is unboxed, so a null result would
                    // throw.
                    if (result) {
                        context.startActivity(intent);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // An error is only logged. The caller is not told, and no screen opens.
                    Log.e(logTag, "check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Uses MXStackActivity directly rather than getActivityClass(8), so a replacement registered
     * for id 8 does not affect this screen. The document is copied into a BinderFileVO under the
     * VO's simple class name.
     */
    public static void navigateToFileDetails(Context context, String chatId, SignDocument chatFile) {
        Bundle args = new Bundle();
        args.putString("binderId", chatId);
        BinderFileVO file = new BinderFileVO();
        file.copyFrom(chatFile);
        args.putParcelable(BinderFileVO.class.getSimpleName(), Parcels.wrap(file));
        UiUtils.startStackActivityWithName(context, MXStackActivity.class, SignatureFragment.class.getName(), args, SignatureFragment.TAG);
    }

    /**
     * Like navigateToFileDetails, but it also passes the start tag and the feed sequence for the
     * signature screen to use.
     */
    public static void navigateToFileDetailsWithFeed(Context context, String chatId, SignDocument chatFile, int tag, long sequence) {
        Bundle args = new Bundle();
        args.putString("binderId", chatId);
        args.putInt("arg_start_from_tag", tag);
        args.putLong("feed_sequence", sequence);
        BinderFileVO file = new BinderFileVO();
        file.copyFrom(chatFile);
        args.putParcelable(BinderFileVO.class.getSimpleName(), Parcels.wrap(file));
        UiUtils.startStackActivityWithName(context, MXStackActivity.class, SignatureFragment.class.getName(), args, SignatureFragment.TAG);
    }

    /**
     * Main flow router. It either opens a comment page view directly or picks a fragment class
     * from flow.getType() and hosts it in the id-8 activity. Type 60 is handed to a meet listener
     * or to the token handler instead. Every other overload and alias of navigateToFlow ends here.
     */
    public static void navigateToFlow(Context context, Task flow, Bundle extras, boolean dont_show_loading_page) {
        Log.i(logTag, "navigateToFlow");
        if (flow == null) {
            Log.w(logTag, "navigateToFlow: no binder flow object!");
            return;
        }
        int type = flow.getType();
        // Shortcut for types 20 and 70 when the loading page is skipped. The base object must not
        // be null, because its id is overwritten below. A base object that is neither a Page nor a
        // BinderFile reaches navigateToCommentAtPageView, which logs it and returns.
        if (dont_show_loading_page && (type == 20 || type == 70)) {
            // Open comment page view directly
            Board binderObject = new Board();
            binderObject.setObjectId(flow.getBinderId());
            BinderEntity openedPage = flow.getBaseObject();
            BinderFile book = null;
            // A Page is resolved to its file and a BinderFile is used as it is. Only the file's
            // parent folder is kept, and it goes to the comment view as parentFolder.
            if (openedPage instanceof Page) {
                book = ((Page) openedPage).getFile();
            } else if (openedPage instanceof BinderFile) {
                book = (BinderFile) openedPage;
            }
            Folder currentFolder = null;
            if (book != null) {
                currentFolder = book.getParent();
                if (currentFolder != null) {
                    // This writes the binder id into the model objects held by the flow itself:
                    // the parent folder here and the base object below. It is not done on copies.
                    currentFolder.setObjectId(flow.getBinderId());
                }
            }
            openedPage.setObjectId(flow.getBinderId());
            navigateToCommentAtPageView(context, binderObject, currentFolder, openedPage, extras);
            return;
        }
        Board binderObject = new Board();
        binderObject.setObjectId(flow.getBinderId());

        // Applies only to the fragment route: a blocked conversation stops the launch before any
        // Intent is built. The shortcut above has already returned by this point.
        if (BoardMeetUtil.isConversationBlocked(binderObject)) {
            return;
        }


        String name = null;
        String flowTag = null;
        // Only types 10, 20, 30, 40, 50, 70 and 80 set a fragment name. Type 60 and any other
        // value leave name null, and the later branches depend on that.
        switch (type) {
            case 10:
                name = chat.audio.CommentFragment.class.getName();
                flowTag = chat.audio.CommentFragment.TAG;
                break;
            case 20:
                name = FileActionsFragment.class.getName();
                flowTag = FileActionsFragment.TAG;
                break;
            case 30:
                name = CommentFragment.class.getName();
                flowTag = CommentFragment.TAG;
                break;
            case 40:
                name = TodoDetailsFragment.class.getName();
                break;
            case 50:
                name = SignatureFragment.class.getName();
                flowTag = SignatureFragment.TAG;
                break;
            case 70:
                name = PageFragment.class.getName();
                flowTag = PageFragment.TAG;
                break;
            case 80:
                BinderEntity entity = flow.getBaseObject();
                // Type 80 opens ActionDetailsFragment when the base object is a BinderTransaction
                // with a non-zero custom type, and TransactionDetailFragment in every other case,
                // including a null base object.
                if (entity instanceof BinderTransaction && ((BinderTransaction) entity).getCustomType() != 0) {
                    name = ActionDetailsFragment.class.getName();
                } else {
                    name = TransactionDetailFragment.class.getName();
                    flowTag = TransactionDetailFragment.TAG;
                }
                break;
        }

        // A flow with a null or empty id whose extras contain key "x" is always sent to
        // CommentFragment, whatever the type chose. For example, type 40 with an empty id and "x"
        // opens CommentFragment. Type 60 is still handled by the meet branch below.
        if (TextUtils.isEmpty(flow.getId())) {
            if (extras != null && extras.containsKey("x")) {
                name = CommentFragment.class.getName();
                flowTag = CommentFragment.TAG;
            }
        }

        // The flow is copied into a VO before the Intent is built. When the caller passed a
        // Bundle, that same Bundle receives the VO and the focus flag.
        BinderFlowVO flowVO = new BinderFlowVO();
        flowVO.copyFrom(flow);

        if (extras == null) {
            extras = new Bundle();
        }
        extras.putParcelable(BinderFlowVO.class.getSimpleName(), Parcels.wrap(flowVO));
        extras.putBoolean("extra_need_clear_focus_for_edittext", true);

        // Type 60 opens no activity here. When a "MeetViewListener" callback is cached under a
        // null namespace and the base object is a UserBinder, the callback is told about the meet.
        // Otherwise the token handler, when one is set, is launched with the extras. When neither
        // exists, nothing happens.
        if (type == 60) {
            BinderEntity entity = flow.getBaseObject();
            Callback callback = (Callback) KeyValueCache.getInstance().get(null, "MeetViewListener");
            if (callback != null && entity instanceof UserBinder) {
                Log.i(logTag, "Show meet detail: notify callback");
                callback.onEvent(null, new MeetSessionInfo((UserBinder) entity));
            } else {
                if (ApplicationDelegate.getInstance().getTokenHandler() != null) {
                    ApplicationDelegate.getInstance().getTokenHandler().onLaunch(context, extras);
                }
            }
        } else if (name != null) {
            Intent intent = new Intent(context, getActivityClass(8));
            if (!TextUtils.isEmpty(name)) {
                intent.putExtra("primary_fragment_clazz", name);
            }
            intent.putExtra("primary_fragment_args", extras);
            // Same rule as in navigateToFragmentFullscreen: NEW_TASK is added only for an
            // Application context.
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Only types 20, 70 and 30 wait for the two-factor check. Types 20 and 70 get here
            // only when dont_show_loading_page was false, because otherwise they took the
            // shortcut.
            if (type == 20 || type == 70 || type == 30) {
                startActivityChecking2FA(context, flow.getBinderId(), intent);
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * feed must not be null. For feed type 102 a BinderFeedVO copy is added to the extras. The
     * loading page is always skipped, and a feed without a flow is rejected by the main
     * navigateToFlow.
     */
    public static void navigateToFlow(Context context, Feed feed, boolean showFeedKeyboard) {
        Bundle extras = new Bundle();

        Task task = feed.getFlow();
        if (feed.getFeedType() == 102) {
            BinderFeedVO feedVO = new BinderFeedVO();
            feedVO.copyFrom(feed);
            extras.putParcelable(BinderFeedVO.class.getSimpleName(), Parcels.wrap(feedVO));
        }
        extras.putBoolean("arg_flow_detail_show_keyboard", showFeedKeyboard);
        navigateToFlow(context, task, extras, true);
    }

    /**
     * Adds only the keyboard flag and skips the loading page. Several aliases at the end of this
     * class forward here.
     */
    public static void navigateToFlow(Context context, Task flow, boolean showFeedKeyboard) {
        Bundle extras = new Bundle();
        extras.putBoolean("arg_flow_detail_show_keyboard", showFeedKeyboard);
        navigateToFlow(context, flow, extras, true);
    }

    /**
     * Same as the five-argument form, with showBinderName set to false.
     */
    public static void navigateToFlow(Context context, Task flow, boolean showFeedKeyboard, boolean dont_show_loading_page) {
        navigateToFlow(context, flow, showFeedKeyboard, dont_show_loading_page, false);
    }

    /**
     * Sets both the keyboard flag and the binder-name flag, and lets the caller decide whether the
     * loading page is skipped.
     */
    public static void navigateToFlow(Context context, Task flow, boolean showFeedKeyboard, boolean dont_show_loading_page, boolean showBinderName) {
        Bundle extras = new Bundle();
        extras.putBoolean("arg_flow_detail_show_keyboard", showFeedKeyboard);
        extras.putBoolean("arg_flow_detail_show_binder_name", showBinderName);
        navigateToFlow(context, flow, extras, dont_show_loading_page);
    }

    /**
     * Opens a flow in HalfFlowDetailActivity. Only types 20, 50 and 70 get a fragment, and the
     * other types use the tag "AbsFlowDetailsFragment" but open nothing unless the "x" override
     * applies. Unlike navigateToFlow, it does no blocked-conversation check and no two-factor
     * check.
     */
    public static void navigateToHalfFlow(Context context, Task flow, Bundle extras) {
        Log.i(logTag, "navigateToHalfFlow");
        if (flow == null) {
            Log.w(logTag, "navigateToHalfFlow: no binder flow object!");
            return;
        }

        String name = null;
        String flowTag;
        int type = flow.getType();
        switch (type) {
            case 20:
                name = FileActionsFragment.class.getName();
                flowTag = FileActionsFragment.TAG;
                break;
            case 50:
                name = SignatureFragment.class.getName();
                flowTag = SignatureFragment.TAG;
                break;
            case 70:
                name = PageFragment.class.getName();
                flowTag = PageFragment.TAG;
                break;
            default:
                flowTag = "AbsFlowDetailsFragment";
                break;
        }
        // Same override as in navigateToFlow: an empty id plus key "x" switches to
        // CommentFragment, which also lets types that are not handled here open.
        if (TextUtils.isEmpty(flow.getId())) {
            if (extras != null && extras.containsKey("x")) {
                name = CommentFragment.class.getName();
                flowTag = CommentFragment.TAG;
            }
        }

        BinderFlowVO flowVO = new BinderFlowVO();
        flowVO.copyFrom(flow);

        if (extras == null) {
            extras = new Bundle();
        }
        extras.putParcelable(BinderFlowVO.class.getSimpleName(), Parcels.wrap(flowVO));
        // Fixed flags for the half-height screen: base info hidden, half mode on, and the
        // edit-text focus cleared.
        extras.putBoolean("arg_flow_show_base_info", false);
        extras.putBoolean("extra_need_clear_focus_for_edittext", true);
        extras.putBoolean("arg_flow_show_is_half", true);

        if (name != null) {
            UiUtils.startStackActivityWithName(context, HalfFlowDetailActivity.class, name, extras, flowTag);
        }
    }

    /**
     * Forwards with the loading page skipped.
     */
    public static void navigateToFlow(Context context, Task flow, Bundle extras) {
        navigateToFlow(context, flow, extras, true);
    }

    /**
     * Opens in SignMode.VIEW through navigateToSignAtFileWithComment with no automatic comment and
     * no arguments, whereas the five-argument navigateToSignAtFile uses SignMode.SIGN.
     */
    public static void navigateToSignAtFile(Context context, Board binderObject, SignatureFile signatureFile, boolean callFromAnnotationSDK) {
        navigateToSignAtFileWithComment(context, binderObject, signatureFile, callFromAnnotationSDK, false, null);
    }

    /**
     * Uses createSignIntentDefault in view mode. The auto-comment flag and args are passed to the
     * pager, and the launch is gated by the two-factor check.
     */
    public static void navigateToSignAtFileWithComment(Context context, Board binderObject, SignatureFile signatureFile,
                                                       boolean callFromAnnotationSDK, boolean isAutoShowComment, Bundle args) {
        Log.i(logTag, "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}, autoEnableComment = {}",
                context, binderObject, signatureFile, callFromAnnotationSDK, isAutoShowComment);
        if (context != null) {
            Intent intent = PagerActivity.createSignIntentDefault(context, binderObject, signatureFile, PagerActivity.SignMode.VIEW, callFromAnnotationSDK, isAutoShowComment, args);
            startActivityChecking2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Same as navigateToSignAtFile with an open time, but in SignMode.VIEW. Unlike that overload,
     * it writes nothing to the log.
     */
    public static void navigateToViewFile(Context context, Board binderObject, SignatureFile signatureFile,
                                          boolean callFromAnnotationSDK, long openTime) {
        if (context != null) {
            Intent intent = PagerActivity.createSignIntent(context, binderObject, signatureFile, PagerActivity.SignMode.VIEW,
                    callFromAnnotationSDK, false, null, openTime);
            startActivityChecking2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * The recurring save type and a UserBinderVO copy go into the bundle for either editor. A
     * vendor service type of 1 requests a token first, and the context must then be an
     * AppCompatActivity. Any other value opens MeetFlowEditFragment at once.
     */
    public static void navigateToMeetEdit(Context context, UserBinder userBinder, int recurringSaveType) {
        Log.d(logTag, "navigateToMeetEdit: ");
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(userBinder);
        Bundle bundle = new Bundle();
        bundle.putParcelable(UserBinderVO.class.getSimpleName(), Parcels.wrap(binderVO));
        bundle.putInt("RecurringMeetSaveType", recurringSaveType);
        int meetServiceType = userBinder.getVendorServiceType();
        Log.d(logTag, "navigateToMeetEdit: meetServiceType={}", meetServiceType);
        if (meetServiceType != 1) {
            UiUtils.startStackActivityWithName(context, getActivityClass(8), MeetFlowEditFragment.class.getName(), bundle, "MeetFlowEditFragment");
        } else {
            ProgressDialogManager.showDefault(context);
            LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope((AppCompatActivity) context);
            ZoomRepository.Companion.requestClientToken(lifecycleScope,
                    "zoom",
                    callToken -> onZoomEditMeet(bundle, context, callToken),
                    (code, message) -> onZoomEditMeetError(context, bundle, code, message));
        }
    }

    /**
     * Success callback: it dismisses the dialog shown before the request and adds the token only
     * when one arrived. Its Unit result, always null here, lets it serve as the body of the Kotlin
     * function-typed callback.
     */
    private static Unit onZoomEditMeet(Bundle bundle, Context context, OAuthClientTokens.Item callToken) {
        ProgressDialogManager.dismissDialog();

        if (callToken != null)
            bundle.putParcelable("client_token", callToken);

        UiUtils.startStackActivityWithName(context, getActivityClass(8), EditMeetFragment.class.getName(), bundle, "ZMEditMeetFragment");

        return null;
    }

    /**
     * Error callback: it ignores the code and message, dismisses the dialog, and opens the same
     * editor with the bundle as built before the request.
     */
    private static Unit onZoomEditMeetError(Context context, Bundle bundle, Integer code, String message) {
        ProgressDialogManager.dismissDialog();
        UiUtils.startStackActivityWithName(context, getActivityClass(8), EditMeetFragment.class.getName(), bundle, "ZMEditMeetFragment");
        return null;
    }

    /**
     * Opens the scheduler with no source meet and no invitees, so only the time is set.
     */
    public static void navigateToMeetScheduler(Context context, long timeStamp) {
        Log.d(logTag, "navigateToMeetScheduler: ");
        navigateToMeetSchedulerWithInvitees(context, null, null, timeStamp);
    }

    /**
     * A time of 0 means no preset time, and "schedule_time" is then left out. A source meet sets
     * "schedule_type" to 1 and adds its VO copy.
     */
    public static void navigateToMeetSchedulerWithInvitees(Context context, UserBinder originalBinder, List<GroupMembership> invitees, long time) {
        Log.d(logTag, "navigateToMeetScheduler: originalBinder={}", originalBinder);
        Bundle bundle = new Bundle();
        if (time != 0L)
            bundle.putLong("schedule_time", time);
        if (originalBinder != null) {
            bundle.putInt("schedule_type", 1);
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(originalBinder);
            bundle.putParcelable(UserBinderVO.class.getSimpleName(), Parcels.wrap(binderVO));
        }
        if (invitees != null) {
            ArrayList<BinderMemberVO> vos = new ArrayList<>();
            BinderMemberVO vo;
            // The current user is skipped. For three memberships of which one is the user, two VOs
            // are stored. A non-null empty list still stores an empty "invitees" list.
            for (GroupMembership user : invitees) {
                if (user.isSelf()) {
                    continue;
                }
                vo = new BinderMemberVO();
                vo.setObjectId(user.getObjectId());
                vo.setItemId(user.getId());
                vos.add(vo);
            }
            bundle.putParcelable("invitees", Parcels.wrap(vos));
        }
        // Same service-type switch as navigateToCallNow. On this path a token error shows a
        // generic alert instead of opening the scheduler.
        String meetServiceType = SessionManager.getInstance().getMessageCache().getGroup().getSessionServiceType();
        Log.d(logTag, "navigateToMeetScheduler: meetServiceType={}", meetServiceType);
        switch (meetServiceType) {
            case "SERVICE_ZOOM":
                ProgressDialogManager.showDefault(context);
                LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope((AppCompatActivity) context);
                ZoomRepository.Companion.requestClientToken(lifecycleScope,
                        "zoom",
                        callToken -> onZoomScheduler(bundle, context, callToken),
                        (code, message) -> onZoomSchedulerError(context, code, message));
                break;
            default:
                // Default scheduler without a token, hosted directly in MXStackActivity rather
                // than through the id map.
                UiUtils.startStackActivityWithFragmentClass(context, MXStackActivity.class, SchedulerFragment.class, bundle);
                break;
        }
    }

    /**
     * Always requests a token, without checking the session type. The context must be an
     * AppCompatActivity, and the instant-call screen opens on success and on failure alike.
     */
    public static void navigateToZoomInstantMeet(Context context, Bundle bundle) {
        Log.d(logTag, "navigateToZoomInstantMeet: ");
        ProgressDialogManager.showDefault(context);
        LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope((AppCompatActivity) context);
        ZoomRepository.Companion.requestClientToken(lifecycleScope,
                "zoom",
                callToken -> onZoomInstantMeet(bundle, context, callToken),
                (code, message) -> onZoomInstantMeetError(context, bundle, code, message));
    }

    /**
     * Dismisses the dialog, adds the token when present and opens ZoomSchedulerFragment with the
     * bundle that was built before the request.
     */
    private static Unit onZoomScheduler(Bundle bundle, Context context, OAuthClientTokens.Item callToken) {
        ProgressDialogManager.dismissDialog();
        if (callToken != null)
            bundle.putParcelable("client_token", callToken);

        UiUtils.startStackActivityWithFragmentClass(context, MXStackActivity.class, ZoomSchedulerFragment.class, bundle);
        return null;
    }

    /**
     * Scheduler failure: it shows only the generic alert, and the code and message are not used.
     */
    private static Unit onZoomSchedulerError(Context context, Integer code, String message) {
        ProgressDialogManager.dismissDialog();
        AndroidUtils.showGenericErrorAlert(context);
        return null;
    }

    /**
     * Instant-meet success: it adds the token when present, then opens InstantCallFragment.
     */
    private static Unit onZoomInstantMeet(Bundle bundle, Context context, OAuthClientTokens.Item callToken) {
        ProgressDialogManager.dismissDialog();
        if (callToken != null)
            bundle.putParcelable("client_token", callToken);

        UiUtils.startStackActivityWithFragmentClass(context, MXStackActivity.class, InstantCallFragment.class, bundle);
        return null;
    }

    /**
     * Instant-meet failure still opens InstantCallFragment with the caller's extras and no token.
     */
    private static Unit onZoomInstantMeetError(Context context, Bundle extras, Integer code, String message) {
        ProgressDialogManager.dismissDialog();
        UiUtils.startStackActivityWithFragmentClass(context, MXStackActivity.class, InstantCallFragment.class, extras);
        return null;
    }

    /**
     * Uses the application context, which needs NEW_TASK. CLEAR_TOP brings an existing
     * LiveMeetActivity to the front and removes any activities above it in its task. The class is
     * named directly and is not taken from the id map.
     */
    public static void navigateToActiveMeet() {
        Intent intent = new Intent(ApplicationDelegate.getContext(), LiveMeetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ApplicationDelegate.getContext().startActivity(intent);
    }

    /**
     * Call-now failure: it dismisses the dialog and shows a generic alert, and no screen opens.
     */
    private static Unit onZoomError(Context context, Integer code, String message) {
        ProgressDialogManager.dismissDialog();
        AndroidUtils.showGenericErrorAlert(context);
        return null;
    }


    /**
     * Opens app.zoom.view.CallNowFragment under the tag "ZMCallNow". This fragment class is
     * separate from the CallNowFragment used by the default branch of navigateToCallNow.
     */
    private static Unit onZoomCallNow(Bundle bundle, Context context, OAuthClientTokens.Item callToken) {
        ProgressDialogManager.dismissDialog();

        if (callToken != null)
            bundle.putParcelable("client_token", callToken);

        UiUtils.startStackActivityWithName(context, getActivityClass(8), app.zoom.view.CallNowFragment.class.getName(), bundle, "ZMCallNow");
        return null;
    }

    /**
     * Has the same onLaunch(Context, Bundle) signature as the token-handler call in
     * navigateToFlow's type-60 branch.
     */
    public interface LaunchCallback {
        void onLaunch(Context context, Bundle extras);
    }

    /**
     * Returns the same result as getActivityClass and throws the same IllegalArgumentException for
     * an unmapped id.
     */
    public static Class createOptions(int clazzId) {
        return getActivityClass(clazzId);
    }

    /**
     * Ring form with no meet session key, with the caller's account id, and with isFromNormalMIA
     * false.
     */
    public static void navigateToRingDefault(Context context, BinderEntity binderObject, String accountId, RingCallManager.CallType ringType, boolean autoAccept) {
        navigateToRing(context, binderObject, null, accountId, ringType, autoAccept, false);
    }

    /**
     * Same as the three-argument navigateToPageView: no sort field, chain-of-files on, and no
     * extras.
     */
    public static void navigateToPageViewDefault(Context context, Board binderObject, BinderEntity openedPage) {
        navigateToPageView(context, binderObject, openedPage);
    }

    /**
     * This and navigateToPageView3 both forward to the view-Intent overload with the same
     * arguments.
     */
    public static void navigateToPageView2(Context context, Board binderObject, BinderEntity openedPage, boolean isAnnotationGranted, boolean isSignFile, boolean isOpenAnnotationOrSign) {
        navigateToPageView(context, binderObject, openedPage, isAnnotationGranted, isSignFile, isOpenAnnotationOrSign);
    }

    public static void navigateToPageView3(Context context, Board binderObject, BinderEntity openedPage, boolean isAnnotationGranted, boolean isSignFile, boolean isOpenAnnotationOrSign) {
        navigateToPageView(context, binderObject, openedPage, isAnnotationGranted, isSignFile, isOpenAnnotationOrSign);
    }

    /**
     * Forwards to the overload that takes an open time and a parent folder.
     */
    public static void navigateToPageView4(Context context, Board binderObject, BinderEntity openedPage, boolean isChainOfFilesModel, long openTime, BinderFolderVO initParentFolder) {
        navigateToPageView(context, binderObject, openedPage, isChainOfFilesModel, openTime, initParentFolder);
    }

    /**
     * This and navigateToTodoAttachment both use the workflow-task defaults: permissions off, and
     * full screen and chain-of-files on.
     */
    public static void navigateToAttachmentsPageViewDefault(Context context, Board binderObject, WorkflowTask workflowTask, BinderEntity openedAttachment) {
        navigateToAttachmentsPageView(context, binderObject, workflowTask, openedAttachment);
    }

    public static void navigateToTodoAttachment(Context context, Board binderObject, WorkflowTask workflowTask, BinderEntity openedAttachment) {
        navigateToAttachmentsPageView(context, binderObject, workflowTask, openedAttachment);
    }

    /**
     * This and navigateToTransactionAttachment both use the short transaction overload with every
     * permission off.
     */
    public static void navigateToAttachmentsPageView5(Context context, Board binderObject, BinderTransaction action, BinderEntity openedAttachment) {
        navigateToAttachmentsPageView(context, binderObject, action, openedAttachment);
    }

    public static void navigateToTransactionAttachment(Context context, Board binderObject, BinderTransaction action, BinderEntity openedAttachment) {
        navigateToAttachmentsPageView(context, binderObject, action, openedAttachment);
    }

    /**
     * document must be a SignatureFile; any other SignDocument fails the cast before any check
     * runs.
     */
    public static void navigateToAttachmentsPageView2(Context context, Board binderObject, SignDocument document, BinderEntity openedAttachment) {
        navigateToAttachmentsPageView(context, binderObject, (SignatureFile) document, openedAttachment);
    }

    /**
     * Uses the signature-file overload with its fixed flags.
     */
    public static void navigateToSignatureAttachment(Context context, Board binderObject, SignatureFile document, BinderEntity openedAttachment) {
        navigateToAttachmentsPageView(context, binderObject, document, openedAttachment);
    }

    /**
     * Casts to SignatureFile and opens in SignMode.VIEW through navigateToSignAtFileWithComment.
     */
    public static void navigateToSignAtFileDefault(Context context, Board binderObject, SignDocument signatureFile, boolean callFromAnnotationSDK) {
        navigateToSignAtFile(context, binderObject, (SignatureFile) signatureFile, callFromAnnotationSDK);
    }

    /**
     * Goes through navigateToSignAtFileDefault, so the same cast applies.
     */
    public static void openSignFile(Context context, Board binderObject, SignDocument signatureFile, boolean callFromAnnotationSDK) {
        navigateToSignAtFileDefault(context, binderObject, signatureFile, callFromAnnotationSDK);
    }

    /**
     * Forwards unchanged to the web-document editor launch.
     */
    public static void navigateToEditAtPageView2(Context context, Board binderObject, BinderEntity entity, boolean dontShowGatheringActivity) {
        navigateToEditAtPageView(context, binderObject, entity, dontShowGatheringActivity);
    }

    /**
     * Forwards unchanged to the recording view.
     */
    public static void navigateToAutoRecordingAtPageView2(Context context, Board binderObject, BinderEntity entity) {
        navigateToAutoRecordingAtPageView(context, binderObject, entity);
    }

    /**
     * Forwards with no extras.
     */
    public static void navigateToCommentAtPageViewDefault(Context context, Board binderObject, Folder parentFolder, BinderEntity entity) {
        navigateToCommentAtPageView(context, binderObject, parentFolder, entity);
    }

    /**
     * Forwards to the feed overload: type 102 feeds add their VO, and the loading page is skipped.
     */
    public static void navigateToFlowFromFeed(Context context, Feed feed, boolean showFeedKeyboard) {
        navigateToFlow(context, feed, showFeedKeyboard);
    }

    /**
     * This and each following task alias up to navigateTo call the same overload: the keyboard
     * flag is set and the loading page is skipped.
     */
    public static void navigateToTask(Context context, Task flow, boolean showFeedKeyboard) {
        navigateToFlow(context, flow, showFeedKeyboard);
    }

    public static void openTaskDetails(Context context, Task flow, boolean showFeedKeyboard) {
        navigateToFlow(context, flow, showFeedKeyboard);
    }

    public static void navigateToFlowSimple(Context context, Task flow, boolean showFeedKeyboard) {
        navigateToFlow(context, flow, showFeedKeyboard);
    }

    /**
     * Forwards the caller's bundle with the loading page skipped. When the bundle is not null, it
     * is changed by the main navigateToFlow.
     */
    public static void navigateToFlowWithBundle(Context context, Task flow, Bundle extras) {
        navigateToFlow(context, flow, extras);
    }

    public static void navigateToTodo(Context context, Task flow, boolean showFeedKeyboard) {
        navigateToFlow(context, flow, showFeedKeyboard);
    }

    public static void navigateTo(Context context, Task flow, boolean showFeedKeyboard) {
        navigateToFlow(context, flow, showFeedKeyboard);
    }

    /**
     * Uses the ten-argument transaction overload, which always marks the viewer as opened from
     * full screen.
     */
    public static void viewAttachment(Context context, Board binderObject, BinderTransaction action, BinderEntity openedAttachment,
                                      MandatoryReadAttachment readAttachment, boolean canDrawSignInstruction, boolean canStartFlow,
                                      boolean canEdit, boolean canAnnotate, boolean isChainOfFilesModel) {
        navigateToAttachmentsPageView(context, binderObject, action, openedAttachment, readAttachment, canDrawSignInstruction,
                canStartFlow, canEdit, canAnnotate, isChainOfFilesModel);
    }

    /**
     * Passes every flag through, including isOpenedFromFullScreen.
     */
    public static void viewTemplateAttachment(Context context, Board binderObject, BinderTransaction action, BinderEntity openedAttachment,
                                              MandatoryReadAttachment readAttachment, boolean canDrawSignInstruction, boolean canStartFlow,
                                              boolean canEdit, boolean canAnnotate, boolean isOpenedFromFullScreen, boolean isChainOfFilesModel) {
        navigateToAttachmentsPageView(context, binderObject, action, openedAttachment, readAttachment, canDrawSignInstruction,
                canStartFlow, canEdit, canAnnotate, isOpenedFromFullScreen, isChainOfFilesModel);
    }

    /**
     * Forwards through viewTemplateAttachment, so it gives the same result as the full transaction
     * overload.
     */
    public static void navigateToAttachmentsPageView4(Context context, Board binderObject, BinderTransaction action, BinderEntity openedAttachment,
                                                      MandatoryReadAttachment readAttachment, boolean canDrawSignInstruction, boolean canStartFlow,
                                                      boolean canEdit, boolean canAnnotate, boolean isOpenedFromFullScreen, boolean isChainOfFilesModel) {
        viewTemplateAttachment(context, binderObject, action, openedAttachment, readAttachment, canDrawSignInstruction,
                canStartFlow, canEdit, canAnnotate, isOpenedFromFullScreen, isChainOfFilesModel);
    }
}
