/*
 * Resolves group-join deep links and joins a group from an invite token, reporting each outcome
 * through listener callbacks. A URI is a group-join link when its path, after an optional leading
 * /universal is removed, is /groupjoin. It is an invite link when its action query parameter is
 * invite, qr_invite or rm_invite and it carries a non-empty token; the build methods produce URLs
 * of exactly these shapes. onGroupResolved looks up the org config for the link's host, then the
 * group member for the token, and tells the GroupJoinListener which path applies. joinByToken runs
 * a separate chain that ends with a binder id, an already-member notice or an error code.
 */
package app.util5;

import app.model.AttachmentRemover;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import session.ServiceLocator;
import app.kit.ApplicationDelegate;
import app.link.GroupLinkRequest;
import app.link.LinkUtils;
import app.meet3.BinderInteractorImpl;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.FileInteractor;
import app.meet3.RelationInteractorImpl;
import app.meet3.ResultCallback;
import app.meet3.ResultListener;
import app.meet3.BizGroupInteractor;
import app.meet3.TeamRepository;
import app.model.BizGroupMember;
import app.model.UserBoard;
import app.model.OrgConfig;
import app.model.UserProfile;
import app.model.UserBinder;
import app.model.UserRelation;
import query.BinderQuery;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.sync.SessionManager;
import app.sync.UnreadBinderIndex;

import com.belrazo.mepsdk.account.AccountManager;

public final class GroupJoinLinkHandler extends GroupLinkRequest {
    static final String TAG = "i";

    /**
     * Receives every outcome of onGroupResolved; it is set once in the constructor.
     */
    final GroupJoinListener listener;

    public GroupJoinLinkHandler(@NonNull Uri uri, @NonNull GroupJoinListener listener) {
        super(uri);
        this.listener = listener;
    }

    /**
     * onStart fires synchronously before the member lookup, and every later path calls onFinish
     * immediately before one of onError, onAlreadyMember or onBinderReady. A null callback is
     * allowed and every use checks for it, so the chain still runs but reports nothing.
     */
    public static void joinByToken(@NonNull String token, @Nullable JoinResultCallback callback) {
        BizGroupInteractor interactor = new TeamRepository();

        if (callback != null) {
            callback.onStart();
        }

        // The host argument is null here, whereas onGroupResolved passes the link's host.
        interactor.retrieveMemberInSession(null, token, new ResultCallback<BizGroupMember>() {
            // Ends the chain for a known relation. A binder already synced for the relation's user
            // id is reported directly; otherwise shareTimeSlot is asked for one, and the string it
            // returns is passed on as the binder id.
            private void handleTimeSlot(UserRelation relation) {
                UnreadBinderIndex localBinderSync = SessionManager.getInstance().getSyncManager();
                UserBoard binder = localBinderSync.findBinderByUserId(relation.getUserId());
                if (binder == null) {
                    binder = localBinderSync.findBinderByUserId(relation.getUserId());
                }
                if (binder != null) {
                    if (callback != null) {
                        callback.onFinish();
                        callback.onBinderReady(binder.getBoardId());
                    }
                } else {
                    FileInteractor relationInteractor = new RelationInteractorImpl();
                    relationInteractor.init(ServiceLocator.getInstance(), null);
                    relationInteractor.shareTimeSlot(relation, false, new ResultListener<String>() {
                        @Override
                        public void onSuccess(String s) {
                            if (callback != null) {
                                callback.onFinish();
                                callback.onBinderReady(s);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            if (callback != null) {
                                callback.onFinish();
                                // Server error code 3000 is reported as 200 and every other code
                                // as 100, the same mapping used by the other error handlers in
                                // this chain.
                                callback.onError(errorCode == 3000 ? 200 : 100);
                            }
                        }
                    });
                }
            }

            // An existing relation for the member's user id skips the network. Otherwise
            // retrieveTimeSlot resolves one from the token, and only the entry's key, the
            // relation, is used.
            private void handleGroupMember(BizGroupMember bizGroupMember) {
                UserRelation existingRelation = SessionManager.getInstance().getConferenceSession().getRelation(bizGroupMember.getUserId());
                if (existingRelation != null) {
                    handleTimeSlot(existingRelation);
                    return;
                }
                FileInteractor relationInteractor = new RelationInteractorImpl();
                relationInteractor.init(ServiceLocator.getInstance(), null);
                relationInteractor.retrieveTimeSlot(token, new ResultListener<Map.Entry<UserRelation, String>>() {
                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        if (callback != null) {
                            callback.onFinish();
                            callback.onError(errorCode == 3000 ? 200 : 100);
                        }
                    }

                    @Override
                    public void onSuccess(Map.Entry<UserRelation, String> entry) {
                        UserRelation relation = entry.getKey();
                        handleTimeSlot(relation);
                    }
                });
            }

            // Reuses a binder synced for the member's user id. Otherwise it opens one whose query
            // ids are the member's user id followed by the current profile's user id, e.g.
            // [memberId, myId].
            private void handleBinderMember(BizGroupMember bizGroupMember, UserProfile orgConfig) {
                UserBoard binder = SessionManager.getInstance().getSyncManager().findBinderByUserId(bizGroupMember.getUserId());
                if (binder != null) {
                    if (callback != null) {
                        callback.onFinish();
                        callback.onBinderReady(binder.getBoardId());
                    }
                } else {
                    BinderQuery query = new BinderQuery();
                    query.setIds(Arrays.asList(bizGroupMember.getUserId(), orgConfig.getUserId()));

                    BinderInteractorImpl binderInteractor = new BinderInteractorImpl();
                    binderInteractor.openItem(query, false, new ResultListener<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder binder2) {
                            if (callback != null) {
                                callback.onFinish();
                                callback.onBinderReady(binder2.getBoardId());
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            if (callback != null) {
                                callback.onFinish();
                                callback.onError(errorCode == 3000 ? 200 : 100);
                            }
                        }
                    });
                }
            }

            @Override
            public void onSuccess(BizGroupMember bizGroupMember) {
                UserProfile profile = MyProfileInteractorImpl.getInstance().getConfig();
                // A null member is reported as error 100, the same code a non-3000 server error
                // produces.
                if (bizGroupMember == null) {
                    if (callback != null) {
                        callback.onFinish();
                        callback.onError(100);
                    }
                } else if (bizGroupMember.isMember()) {
                    if (callback != null) {
                        callback.onFinish();
                        callback.onAlreadyMember();
                    }
                } else {
                    // The profile config picks the path: weblink upload enabled goes through a
                    // binder with the member, disabled goes through a relation.
                    if (MyProfileInteractorImpl.getInstance().getConfig().isWeblinkUploadEnabled()) {
                        handleBinderMember(bizGroupMember, profile);
                    } else {
                        handleGroupMember(bizGroupMember);
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onFinish();
                    callback.onError(errorCode == 3000 ? 200 : 100);
                }
            }
        });
    }

    /**
     * The first %s is the string from the biz server config and the second is the token. So token
     * t gives prefix/groupjoin?action=invite&token=t, or
     * prefix/universal/groupjoin?action=invite&token=t&universal=true when universal is set. The
     * token is inserted as given, without URL encoding.
     */
    @NonNull
    public static String buildInviteUrl(@NonNull String token, boolean universal) {
        return String.format(
                Locale.getDefault(),
                universal ? "%s/universal/groupjoin?action=invite&token=%s&universal=true" : "%s/groupjoin?action=invite&token=%s",
                ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(),
                token);
    }

    /**
     * Same shape as buildInviteUrl with action=qr_invite, which isQrInviteLink recognises.
     */
    @NonNull
    public static String buildQrInviteUrl(@NonNull String token, boolean universal) {
        return String.format(
                Locale.getDefault(),
                universal ? "%s/universal/groupjoin?action=qr_invite&token=%s&universal=true" : "%s/groupjoin?action=qr_invite&token=%s",
                ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(),
                token);
    }

    /**
     * Same shape with action=rm_invite, which onGroupResolved handles differently when no member
     * is found.
     */
    @NonNull
    public static String buildRemoveInviteUrl(@NonNull String token, boolean universal) {
        return String.format(
                Locale.getDefault(),
                universal ? "%s/universal/groupjoin?action=rm_invite&token=%s&universal=true" : "%s/groupjoin?action=rm_invite&token=%s",
                ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(),
                token);
    }

    /**
     * Forwards the URI to the registered deep-link listener; with none registered nothing happens.
     */
    public static void routeLink(@NonNull Context context, @NonNull Uri uri) {
        MepClientInternal.DeepLinkListener deepLinkListener = MepClientInternal.getDeepLinkListener();
        if (deepLinkListener != null) {
            deepLinkListener.onDeepLink(uri);
        }
    }

    /**
     * Cuts the 10-character /universal prefix, then compares with /groupjoin case-insensitively.
     * E.g. /universal/groupjoin becomes /groupjoin and passes, while an empty path or
     * /universal/other fails. The prefix check itself is case-sensitive, so /Universal/groupjoin
     * is not stripped and fails.
     */
    public static boolean isGroupJoinLink(@NonNull Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (path.startsWith("/universal")) {
            path = path.substring(10);
        }
        if (!"/groupjoin".equalsIgnoreCase(path)) {
            Log.d(TAG, "This is not group join link, path[{}] not matched!", path);
            return false;
        }
        return true;
    }

    public static boolean isQrInviteLink(Uri uri) {
        String action = uri.getQueryParameter("action");
        return "qr_invite".equalsIgnoreCase(action);
    }

    public static boolean isRemoveInviteLink(Uri uri) {
        String action = uri.getQueryParameter("action");
        return "rm_invite".equalsIgnoreCase(action);
    }

    /**
     * Unlike the single-action checks, this also needs a non-empty token: ?action=invite alone
     * gives false, while ?action=INVITE&token=t gives true.
     */
    public static boolean isInviteLink(Uri uri) {
        String action = uri.getQueryParameter("action");
        if (!"qr_invite".equalsIgnoreCase(action) &&
                !"invite".equalsIgnoreCase(action) &&
                !"rm_invite".equalsIgnoreCase(action)) {
            return false;
        }

        String token = uri.getQueryParameter("token");
        return !TextUtils.isEmpty(token);
    }

    /**
     * fromConfig selects the unavailable title and message; otherwise the failed pair is used.
     */
    public static void showJoinErrorDialog(Context context, boolean fromConfig, @NonNull MXAlertDialog.AlertCallback callback) {
        @androidx.annotation.StringRes int titleResId = fromConfig ? StringRes.join_unavailable_title : StringRes.join_failed_title;
        @androidx.annotation.StringRes int messageResId = fromConfig ? StringRes.join_unavailable_message : StringRes.join_failed_message;

        MXAlertDialog.showTitledAlert(
                context,
                context.getResources().getString(titleResId),
                context.getResources().getString(messageResId),
                StringRes.ok,
                callback);
    }

    /**
     * Phones whose cached org config has a brand name get the branded message with that name
     * filled in. Tablets, or an empty brand name, get the generic message. The OK button is wired
     * to clickListener.
     */
    public static void showJoinConfirmDialog(Context context, DialogInterface.OnClickListener clickListener) {
        OrgConfig orgConfig = SessionManager.getInstance().getMessageCache().getOrgConfig();
        String brandName = orgConfig.getOrgConfigBrandName();
        String msg;
        if (!LinkUtils.isTablet() && !TextUtils.isEmpty(brandName)) {
            msg = context.getResources().getString(StringRes.join_confirm_message_with_brand, brandName);
        } else {
            msg = context.getResources().getString(StringRes.join_confirm_message);
        }
        String title = context.getResources().getString(StringRes.join_confirm_title);
        AndroidUtils.showAlertWithButtons(context, title, msg, StringRes.ok, clickListener, 0, null);
    }

    /**
     * Retry is offered exactly when isInviteLink accepts the stored URI.
     */
    @Override
    public boolean canRetry() {
        return isInviteLink(mUri);
    }

    @Override
    public boolean isAvailable() {
        return isGroupJoinLink(mUri);
    }

    public static void showErrorDialog(Context context, DialogInterface.OnClickListener clickListener) {
        AndroidUtils.showAlertDialog(context, StringRes.join_unavailable_title, StringRes.join_unavailable_message, StringRes.ok, clickListener, 0, null, false);
    }

    /**
     * The token is read and onDismissed fires before any network work. Then the org config for the
     * link's host is queried and, on success, the group member for that host and token.
     * onConfirmed fires before each member-stage outcome, and an org-config error ends with
     * onConfirmed then onCancelled. Inside the callbacks, orgConfig is the freshly queried value,
     * which shadows the parameter.
     */
    @Override
    public void onGroupResolved(@Nullable OrgConfig orgConfig) {
        String token = mUri.getQueryParameter("token");
        listener.onDismissed();
        String host = mUri.getHost();
        SessionManager.getInstance().getMessageCache().queryOrgConfig(host, new ResultCallback<OrgConfig>() {
            @Override
            public void onSuccess(OrgConfig orgConfig) {
                BizGroupInteractor interactor = new TeamRepository();
                interactor.retrieveMemberInSession(host, token, new ResultCallback<BizGroupMember>() {
                    // The link is not allowed when a tablet already has an account for this host,
                    // when a phone is already linked, or when the org disallows client
                    // self-signup. Since && binds tighter than ||, these are three separate
                    // alternatives. Otherwise the link resolves with the host only, and the token
                    // and member are both null.
                    private void joinOrShowRequest() {
                        boolean isSelfSignupEnabled = orgConfig.isClientSelfSignupEnabled();
                        if (LinkUtils.isTablet() && AccountManager.getInstance().findAccountByDomainAlias(mUri.getHost()) != null ||
                                !LinkUtils.isTablet() && MepClient.isLinked() ||
                                !isSelfSignupEnabled) {
                            listener.onLinkNotAllowed();
                        } else {
                            listener.onLinkResolved(
                                    host,
                                    null,
                                    null);
                        }
                    }

                    @Override
                    public void onSuccess(BizGroupMember bizGroupMember) {
                        listener.onConfirmed();
                        // With no member, rm_invite links ask for an invite using the org config
                        // and token, and any other action goes to the self-signup decision.
                        if (bizGroupMember == null) {
                            if (isRemoveInviteLink(mUri)) {
                                listener.onMemberRequiresInvite(host, orgConfig, token);
                            } else {
                                joinOrShowRequest();
                            }
                        } else if (bizGroupMember.isClientLinkUnsupported()) {
                            Log.d(TAG, "handleLink failed, client link/QR code is NOT supported!");
                            listener.onFailed();
                        } else {
                            listener.onLinkResolved(host, token, bizGroupMember);
                        }
                    }

                    // A lookup error is handled like a null member, except that rm_invite links
                    // fail instead of asking for an invite.
                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.i(TAG, "handleLink failed, retrieve group member error[code={}, msg={}]", errorCode, errorMessage);
                        if (isRemoveInviteLink(mUri)) {
                            listener.onConfirmed();
                            listener.onFailed();
                        } else {
                            listener.onConfirmed();
                            joinOrShowRequest();
                        }
                    }
                });
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                listener.onConfirmed();
                listener.onCancelled();
            }
        });
    }

    /**
     * Adds group-specific outcomes to LinkCallback, whose onDismissed, onConfirmed, onFailed and
     * onCancelled are also called by onGroupResolved.
     */
    public interface GroupJoinListener extends LinkCallback {
        void onMemberRequiresInvite(@NonNull String host, @NonNull OrgConfig orgConfig, @NonNull String token);

        void onLinkResolved(@NonNull String host, @NonNull String token, @Nullable BizGroupMember bizGroupMember);

        void onLinkNotAllowed();
    }

    /**
     * Error codes delivered to onError are 100 or 200, as mapped in joinByToken.
     */
    public interface JoinResultCallback {
        void onStart();

        void onFinish();

        void onError(int errorCode);

        void onAlreadyMember();

        void onBinderReady(@NonNull String binderId);
    }
}
