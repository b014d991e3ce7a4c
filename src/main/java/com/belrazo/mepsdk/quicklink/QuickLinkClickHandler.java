/*
 * Handles a tap on a chat quick link. It picks a generator from QuickLinkHandlerFactory by the
 * link's identity, lets it produce a URL or token, and then opens the result in the system browser
 * or in BrowserActivity. Links with identity "app", and "normal" links set to open natively, are
 * handled directly and return early. For JWT links, the member and link data are first written as
 * JSON into the link's subtitle, which JwtQuickLink sends to the token service. A progress dialog
 * spans the asynchronous generation; on error, an alert is shown on the main thread.
 */
package com.belrazo.mepsdk.quicklink;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.actions.ActionLink;
import com.belrazo.mepsdk.browser.BrowserActivity;
import app.core.ErrorMapper;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.model.Folder;
import app.model.Member;
import app.model.UserProfile;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.sync.SessionManager;
import app.ui.listener.ResultCallback;

import com.belrazo.binder.ui.common.LocaleManager;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class QuickLinkClickHandler implements MepClientInternal.ChatActionListener {

    /**
     * Fallback context for opening links, and the one used to start BrowserActivity when no
     * fragment is given.
     */
    private final Context context;

    public QuickLinkClickHandler(Context context) {
        this.context = context;
    }

    /**
     * Builds a JSON string from the given profile, the signed-in member and the link: org_id and
     * an optional binder_id, a nested "client" object, the member's ids at top level, the link URL
     * and title, and the app language. Empty values are left out, so a profile with only an email
     * yields "client":{"email":...}. Any exception is caught, and the object built up to that
     * point is returned.
     */
    public static String buildLinkJson(UserProfile userProfile, String binderId, String quickLinkUrl,
                                       String quickLinkTitle) {
        Member member = MyProfileInteractorImpl.getInstance().getConfig();

        JSONObject json = new JSONObject();
        try {
            json.put("org_id", member.getUserGroupId());
            if (!TextUtils.isEmpty(binderId)) {
                json.put("binder_id", binderId);
            }

            // The client block holds userProfile's fields, while the top-level keys below hold the
            // member's, so the same key names can appear at both levels.
            JSONObject client = new JSONObject();
            String uid = userProfile.getUniqueId();//user uuid
            if (!TextUtils.isEmpty(uid)) {
                client.put("unique_id", uid);
            }
            String emailId = userProfile.getEmail();
            if (!TextUtils.isEmpty(emailId)) {
                client.put("email", emailId);
            }
            String userId = userProfile.getUserId();
            if (!TextUtils.isEmpty(userId)) {
                client.put("id", userId);
            }
            String phoneNumber = userProfile.getPhoneNumber();
            if (!TextUtils.isEmpty(phoneNumber)) {
                client.put("phone_number", phoneNumber);
            }

            String displayId = userProfile.getDisplayId();
            if (!TextUtils.isEmpty(displayId)) {
                client.put("display_id", displayId);
            }

            json.put("client", client);

            uid = member.getUniqueId();//user uuid
            if (!TextUtils.isEmpty(uid)) {
                json.put("unique_id", uid);
            }
            emailId = member.getEmail();
            if (!TextUtils.isEmpty(emailId)) {
                json.put("email", emailId);
            }
            userId = member.getUserId();
            if (!TextUtils.isEmpty(userId)) {
                json.put("id", userId);
            }
            phoneNumber = member.getPhoneNumber();
            if (!TextUtils.isEmpty(phoneNumber)) {
                json.put("phone_number", phoneNumber);
            }
            displayId = member.getDisplayId();
            if (!TextUtils.isEmpty(displayId)) {
                json.put("display_id", displayId);
            }

            if (!TextUtils.isEmpty(quickLinkUrl)) {
                json.put("quicklink_url", quickLinkUrl);
            }
            if (!TextUtils.isEmpty(quickLinkTitle)) {
                json.put("quicklink_title", quickLinkTitle);
            }

            json.put("app_language", LocaleManager.getAcceptLanguage(MepClientInternal.getAppContext()));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Writes the JSON that JwtQuickLink later reads back with getSubtitle. It overwrites any
     * subtitle the link had, so it must run before generateLink.
     */
    private void populateJwtLink(String binderId, ActionLink actionLink) {
        JSONObject jwtServiceData = new JSONObject();
        try {
            if (!TextUtils.isEmpty(binderId)) {
                jwtServiceData.put("binder_id", binderId);
            }
            Member member = MyProfileInteractorImpl.getInstance().getConfig();

            // Only one identifier is sent, in the order email, unique_id, phone_number. A member
            // with no email but both a unique id and a phone gets only unique_id.
            if (!TextUtils.isEmpty(member.getEmail())) {
                jwtServiceData.put("email", member.getEmail());
            } else if (!TextUtils.isEmpty(member.getUniqueId())) {
                jwtServiceData.put("unique_id", member.getUniqueId());
            } else if (!TextUtils.isEmpty(member.getPhoneNumber())) {
                jwtServiceData.put("phone_number", member.getPhoneNumber());
            }

            if (!TextUtils.isEmpty(member.getDisplayId())) {
                jwtServiceData.put("display_id", member.getDisplayId());
            }

            if (!TextUtils.isEmpty(actionLink.getName())) {
                jwtServiceData.put("quicklink_title", actionLink.getName());
            }

            if (!TextUtils.isEmpty(actionLink.getDescription())) {
                jwtServiceData.put("quicklink_description", actionLink.getDescription());
            }

            if (!TextUtils.isEmpty(actionLink.getUrl())) {
                jwtServiceData.put("quicklink_url", actionLink.getUrl());
            }

            // org_id and app_language are written on every call, even when the other fields are
            // empty.
            jwtServiceData.put("org_id",  member.getUserGroupId());
            jwtServiceData.put("app_language",
                    LocaleManager.getAcceptLanguage(MepClientInternal.getAppContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even if a JSONException stopped the puts part way, storing the partial object.
        actionLink.setSubtitle(jwtServiceData.toString());
    }

    @Override
    public void onChatAction(String binderId, Folder folder, ActionLink actionLink,
                                 Fragment fragment) {
        // The factory returns a new generator on each call; identities it does not list, such as
        // "normal", get WebQuickLink.
        QuickLinkGenerator quickLinkGenerator = QuickLinkHandlerFactory.create(actionLink);
        if (quickLinkGenerator != null) {
            if ("app".equals(actionLink.getIdentity())) {
                // AppSchemeQuickLink fires its intent itself and ignores the callback, so no
                // progress dialog is shown for this case.
                quickLinkGenerator.generateLink(actionLink, null);
                return;
            } else if ("normal".equals(actionLink.getIdentity())
                    && actionLink.isOpenInNativeBrowser()
                    && !TextUtils.isEmpty(actionLink.getUrl())) {
                Log.d("QuickLinkCallback", "onQuickLinkClick: open in mobile browser.");
                UiUtils.openUri(context, Uri.parse(actionLink.getUrl()));
                return;
            }

            // Held in a final local so the anonymous callback can read it after this method has
            // returned.
            final boolean isJwt = "JWT".equals(actionLink.getIdentity());
            if (isJwt) {
                populateJwtLink(binderId, actionLink);
            }

            // Shown on the current activity before the asynchronous call; both callback paths
            // dismiss it.
            ProgressDialogManager.showDefault(ApplicationDelegate.getCurrentActivityStatic());
            quickLinkGenerator.generateLink(actionLink, new ResultCallback<String>() {
                @Override
                public void onSuccess(String token) {
                    ProgressDialogManager.dismissDialog();

                    if (isJwt && actionLink.isOpenInNativeBrowser()) {
                        Uri uri = Uri.parse(actionLink.getUrl()).buildUpon()
                                .appendQueryParameter("jwt", token)
                                .build();
                        if (fragment != null) {
                            UiUtils.openUri(fragment.getContext(), uri);
                        } else {
                            UiUtils.openUri(context, uri);
                        }

                        return;
                    }

                    // For other generators the token is the final URL: WebQuickLink returns the
                    // link's own URL, and SrlQuickLink returns the URL with its placeholder
                    // filled. The token therefore replaces the stored URL, while an empty result
                    // keeps the old one. For JWT, the URL stays and the token travels as an extra.
                    if (!isJwt && !TextUtils.isEmpty(token)) {
                        actionLink.setUrl(token);
                    }

                    // Shadows the field: it uses the fragment's context when there is a fragment,
                    // and the handler's own context otherwise.
                    Context context = (fragment != null ? fragment.getContext() : QuickLinkClickHandler.this.context);
                    Intent intent = BrowserActivity.createDefaultIntent(context, actionLink);
                    intent.putExtra("chatId", binderId);
                    if (isJwt) {
                        intent.putExtra("jwt", token);
                    }
                    // The folder is copied into a BinderFolderVO and wrapped with Parceler so it
                    // can travel in the intent.
                    if(folder != null) {
                        BinderFolderVO flowFolderVO = new BinderFolderVO();
                        flowFolderVO.copyFrom(folder);
                        intent.putExtra("folder", Parcels.wrap(flowFolderVO));
                    }

                    // With a fragment, the browser is started for a result, tagged with the
                    // web-clip action and request code 301, so the fragment receives what the
                    // browser returns.
                    if (fragment != null) {
                        intent.putExtra("action", "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW");
                        fragment.startActivityForResult(intent, 301);
                        return;
                    }
                    if (!(QuickLinkClickHandler.this.context instanceof android.app.Activity)) {
                        // The handler holds the application's context: no task to start into.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    QuickLinkClickHandler.this.context.startActivity(intent);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("QuickLinkCallback", "onQuickLinkClick: errorCode={}, errorMsg={}",
                            errorCode, message);
                    ProgressDialogManager.dismissDialog();

                    // A Handler on the main looper makes sure the alert is built and shown on the
                    // UI thread, whichever thread delivers the error; sendEmptyMessage below
                    // triggers handleMessage once.
                    Handler handler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message message) {
                            super.handleMessage(message);

                            //set error title and content;
                            int error = ErrorMapper.toErrorCode(errorCode);
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ApplicationDelegate.getCurrentActivityStatic());
                            // ErrorMapper's result 2 selects the specific error strings, and every
                            // other mapped code gets the generic ones. Both dialogs offer only a
                            // dismiss button.
                            if (error == 2) {
                                builder.setTitle(ApplicationDelegate.getStringResource(StringRes.specificErrorTitle))
                                        .setMessage(ApplicationDelegate.getStringResource(StringRes.specificErrorMessage))
                                        .setPositiveButton(ApplicationDelegate.getStringResource(StringRes.dismissButton), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                            } else {
                                builder.setTitle(ApplicationDelegate.getStringResource(StringRes.genericErrorTitle))
                                        .setMessage(ApplicationDelegate.getStringResource(StringRes.genericErrorMessage))
                                        .setPositiveButton(ApplicationDelegate.getStringResource(StringRes.dismissButton), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                            }
                            builder.show();
                        }
                    };

                    handler.sendEmptyMessage(0);
                }
            });
        }
    }
}
