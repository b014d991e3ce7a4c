package com.belrazo.binder.ui.pageview;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;
import app.annotation.AnnotationState;
import app.kit.ApplicationDelegate;
import attachment.MandatoryReadAttachment;
import app.core.KeyValueCache;
import app.meet3.ResultListener;
import app.chat3.Chat;
import app.chat3.ChatController;
import app.chat.live.MepClientDelegate;
import app.chatconfig.ChatConfig;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import esign.PageThumbnailAdapter;
import esign.SignFieldView;
import app.meetings.model.BusEvent;
import eventbus.EventDispatcher;
import feature.FeatureToggles;
import binder.folder.select.SelectFolderFragment;
import app.ui.listener.ViewDataListener;
import app.meet.config.MeetConfig;
import app.model.BinderEntity;
import model.BinderFeed;
import app.model.BinderFile;
import app.model.Page;
import app.model.SignatureFile;
import app.model.SignatureRequest;
import org.parceler.Parcels;
import permission.PermissionHelper;
import app.binder.fileviewer.BinderFileView;
import app.binder.fileviewer.BinderPageView;
import presenter.PageViewPresenter;
import app.binder.fileviewer.PageVisibilityListener;
import presenter.SignSubmitCallback;
import recorder.ScreenRecorder;
import app.res.ColorRes;
import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.LayoutRes;
import sdk.SdkClient;
import app.res.StringRes;
import app.sync.SessionManager;
import app.signature.ui.SignStatusFragment;
import app.common.listener.SizeListener;
import theme.ThemeUtils;
import utils.BinderUtils;
import app.util4.ChatFileUtils;
import app.util4.ChatPermissions;
import utils.PageUtils;

public class PageViewFragment extends BinderPageFragment implements BinderPageView, PageVisibilityListener,
        BinderFileView, PageThumbnailAdapter.SelectionListener, ScreenRecorder.RecorderListener,
        FloatingWindowService.FacingClickListener, SizeListener, PositionCommentLayer.PositionCommentDragListener {
    private static final String TAG = "PageView";
    protected MenuItem signMenuItem;
    protected ActionBar actionBar;
    protected PageDetailActionPanel actionPanel;
    protected PageThumbnailAdapter pageAdapter;
    private final Handler mainHandler = new Handler();
    private boolean clipEnabled = false;
    private boolean folderSelectPending = false;
    private boolean cameraFullScreen = false;
    private int cameraId;
    private FloatingWindowService floatingWindowService;
    private ServiceConnection floatingServiceConnection;
    private boolean canPositionComments = false;
    private PageViewPresenter pageController;
    private long feedSequence = -1;
    private ChatConfig annotationConfig;
    private SignFieldView fileActionSheet;
    private View anchorView;
    private MandatoryReadAttachment currentObject;
    private int colorIndex;
    private void requestCameraPermission() {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        permissionHelper.request(activity, 20210,
                new PermissionHelper.Callback() {
                    @Override
                    public void onGranted(int requestCode) {
                        Log.i(TAG, "startFullscreenCamera: CAMERA permission is granted.");
                        // The camera mode is read when the permission is granted, not when it is
                        // requested, so cameraFullScreen and cameraId must be set before calling
                        // this.
                        if (cameraFullScreen) {
                            startFullScreenCamera(cameraId);
                        } else {
                            startFloatingCamera(cameraId);
                        }
                    }
                });
    }

    private void onFirstDialogClick(DialogInterface dialog, int which) {
        // Both dialog buttons post the same bus event 222 and close the dialog.
        EventDispatcher.getDefault().post(new BusEvent(222));
        dismiss();
    }
    private void onSecondDialogClick(DialogInterface dialog, int which) {
        EventDispatcher.getDefault().post(new BusEvent(222));
        dismiss();
    }

    private void startFloatingCamera(int cameraId) {
        Log.i(TAG, "startFloatingCamera: cameraId={}", cameraId);
        // From Android M on, drawing a floating window needs the overlay permission. The user is
        // sent to settings with request code 109 and the camera is not started here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
            super.startActivityForResult(intent, 109);
            return;
        }

        Context context = getContext();
        if (context != null) {
            Intent startIntent = new Intent(getContext(), FloatingWindowService.class);
            // The connection is created once and reused by later binds. stopFloatingCamera sets it
            // back to null, so the next start builds a fresh one.
            if (floatingServiceConnection == null) {
                floatingServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.i(TAG, "onServiceConnected");
                        // check Activity is destroyed or not.
                        if (getActivity() == null) {
                            Log.w(TAG, "onServiceConnected: activity is destroyed!");
                            return;
                        }
                        FloatingWindowService.LocalBinder localBinder = (FloatingWindowService.LocalBinder) service;
                        floatingWindowService = localBinder.getService();
                        floatingWindowService.setFacingClickListener(PageViewFragment.this);
                        setCameraView(floatingWindowService.getCameraView());
                        actionPanel.startCameraPreview();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Log.i(TAG, "onServiceDisconnected");
                        floatingWindowService.setFacingClickListener(null);
                        floatingWindowService = null;
                        setCameraView(null);
                        actionPanel.stopCameraPreview();
                    }
                };
            }

            // The service receives the camera id and the status bar height through intent extras.
            startIntent.putExtra("cameraId", cameraId);
            startIntent.putExtra("statusBarHeight", UiUtils.getStatusBarHeight(getActivity()));
            context.bindService(startIntent, floatingServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void startFullScreenCamera(int cameraId) {
        Log.i(TAG, "startFullScreenCamera");
        if(actionPanel != null) {
            try {
                actionPanel.startFullscreenCamera(cameraId);
                setCameraView(actionPanel.getCameraView());
                if(actionPanel.isCollapsed()){
                    actionPanel.resetToolbar();
                }
            }catch (Exception e){
                if(isBinderClip()){
                    getActivity().finish();
                }
            }
        }

    }

    private void selectFirstPage(boolean forceSelect) {
        if (pageAdapter != null) {
            final SignatureRequest signatureRequest = pageAdapter.getItem(0);
            // Only a forced call selects page 0, and only if the adapter holds an item there.
            if (signatureRequest != null && forceSelect) {
                onItemSelected(signatureRequest, 0, false);
            }
        }
    }

    private void requestScreenCapture() {
        // The media projection path is taken only when clipping is enabled and the screen-capture
        // feature is on. The result comes back with request code 129. Every other case records at
        // once.
        if (clipEnabled) {
            if (FeatureToggles.getInstance().isEnabled(FeatureFlags.screen_capture_clip)) {
                final Context context = getContext();
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 129);
            } else {
                doRecord(true);
            }
        } else {
            doRecord(true);
        }
    }

    private void showAddToDoDialog(BinderEntity entity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(ApplicationDelegate.getString(StringRes.add_to_do_title));
        builder.setListener(this);
        builder.setPositiveButton(ApplicationDelegate.getString(StringRes.add_to_do_action), this);
        builder.setNegativeButton(ApplicationDelegate.getString(StringRes.cancel), this);
        builder.setCancelable(false);

        Bundle args = new Bundle();
        // Only pages and files are wrapped into the arguments. Other entities open the dialog with
        // no entity argument.
        if (entity instanceof Page) {
            EntityVO entityVO = new BinderPageVO();
            entityVO.setItemId(entity.getId());
            entityVO.setObjectId(entity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(entityVO));
        } else if (entity instanceof BinderFile) {
            EntityVO entityVO = new BinderFileVO();
            entityVO.setItemId(entity.getId());
            entityVO.setObjectId(entity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(entityVO));
        }

        builder.setArguments(args);
        super.showDialogFragment(builder.create(), "add_to_do_dlg");
    }

    private void startCreateSignActivity() {
        if (pageController != null) {
            if (pageController.isSignable()) {
                startActivity(CreateSignActivity.createIntent(
                        0, requireContext(), binder.getBinderId(), pageController.getSignatureFile().getId(), getArguments()));
            } else {
                new MaterialAlertDialogBuilder(requireActivity()).setTitle(StringRes.create_signature_unavailable_title)
                        .setMessage(StringRes.create_signature_unavailable_message)
                        .setCancelable(false)
                        .setPositiveButton(StringRes.ok, null)
                        .show();
            }
        }
    }

    private boolean canUseFloatingCamera() {
        // check config
        if (annotationConfig != null && !annotationConfig.isFloatingCameraEnabled()) {
            return false;
        }

        if (BinderUtils.isRestricted(binder)) {
            return false;
        }

        if (!hasPageModel()) {
            return false;
        }

        return SessionManager.getInstance().getFeatures().isFloatingCameraEnabled();
    }

    private void showMoveFileDialog(final BinderFile file) {
        if (file == null) {
            return;
        }

        // Marks that a folder choice is in progress before the picker opens.
        folderSelectPending = true;

        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", binder.getObjectId());
        bundle.putBoolean("only_show_folders", true);
        bundle.putString("action_type", "action_move_files");
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(binder.getUserBinder());
        bundle.putParcelable("UserBinderVO", Parcels.wrap(vo));
        EntityVO fileVO = new BinderFileVO();
        fileVO.setItemId(file.getId());
        fileVO.setObjectId(file.getObjectId());
        bundle.putParcelable("entity", Parcels.wrap(fileVO));
        // The picker is opened with action id 126 and jumps straight to folder selection, showing
        // folders only.
        bundle.putInt("action_id", 126);
        bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
        UiUtils.showFragment(getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), bundle, "SelectFolderFragment");
    }

    private void stopFloatingCamera() {
        // Nothing happens unless the service connected. A bind that never reached
        // onServiceConnected is not undone here.
        if (floatingWindowService == null) {
            Log.w(TAG, "stopFloatingCamera: floating window service is not registered!");
            return;
        }

        Context context = getContext();
        if (context != null) {
            // The connection is unbound before the service is stopped. A service bound with
            // BIND_AUTO_CREATE keeps running while a binding is still active.
            if (floatingServiceConnection != null) {
                floatingWindowService.hide();
                context.unbindService(floatingServiceConnection);
                floatingServiceConnection = null;
            }
            context.stopService(new Intent(context, FloatingWindowService.class));
        }
    }

    private boolean canEdit() {
        if (!hasPageModel()) {
            return false;
        }

        // A loaded presenter decides read-only. The meeting config is used only when there is no
        // presenter, and an unloaded model always blocks editing.
        if (pageController != null) {
            return !pageController.isReadOnly();
        }

        return !MeetConfig.isReadOnly();
    }

    private void onMoreActionItemClick(int id) {
        BinderFile file = null;
        switch (id) {
            case -10:
                openCurrentFileInfo();
                break;

            case 0:
                showRenameDialog(getCurrentEntity());
                break;

            case 1: {
                BinderEntity entity = getCurrentEntity();
                if (entity instanceof Page) {
                    file = ((Page) entity).getFile();
                } else if (entity instanceof BinderFile) {
                    file = (BinderFile) entity;
                }
                showCopyFileDialog(file);
                break;
            }

            case 2: {
                BinderEntity entity = getCurrentEntity();
                if (entity instanceof Page) {
                    updateSignInfo((Page) entity);
                }
                break;
            }

            case 3:
                showDeleteConfirmDialog(getCurrentEntity());
                break;

            case 4:
                selectSignTarget(getCurrentEntity());
                break;

            case 5:
                launchSignDocument(getCurrentEntity());
                break;

            case 8:
                showRearrangePagesDialog();
                break;

            case 9:
                showAddToDoDialog(getCurrentEntity());
                break;

            case 10:
                PageUtils.sharePage((Page) getCurrentEntity());
                break;

            case 11:
                showCommentsPrivately(false);
                break;

            case 13:
                openSignatureSettings();
                break;

            case 15: {
                BinderEntity entity = getCurrentEntity();
                if (entity instanceof Page) {
                    file = ((Page) entity).getFile();
                } else if (entity instanceof BinderFile) {
                    file = (BinderFile) entity;
                }
                showMoveFileDialog(file);
                break;
            }

            case 16:
                openNoteAutoSaveSettings();
                break;

            case 17:
                SdkClient.openChat(binder.getObjectId(), feedSequence, null);
                break;

            case 18: {
                BinderEntity entity = getCurrentEntity();
                BinderFile targetFile;
                if (entity instanceof Page) {
                    targetFile = ((Page) entity).getFile();
                } else {
                    // Any entity that is not a Page is treated as a BinderFile here.
                    targetFile = (BinderFile) entity;
                }
                boolean empty = TextUtils.isEmpty(targetFile.getExternalId());
                String fileId = targetFile.getId();
                pageController.openItemDetails("file", fileId, empty);
                break;
            }

            case 19:
            case 20: {
                BinderEntity entity = getCurrentEntity();
                if (entity instanceof BinderFile) {
                    file = (BinderFile) entity;
                } else if (entity instanceof Page) {
                    file = ((Page) entity).getFile();
                }
                // Entities that are neither a page nor a file yield no file, so no new-action
                // screen is opened.
                if (file == null) {
                    Log.w(TAG, "onMoreActionItemClick: new action, unknown file!");
                    break;
                }
                // Menu id 19 opens the new-action screen with type 10, and id 20 with type 20,
                // both for the same file.
                startActivity(id == 19
                        ? NewActionActivity.createIntent(requireContext(), binder.getObjectId(), 10, file)
                        : NewActionActivity.createIntent(requireContext(), binder.getObjectId(), 20, file));
                break;
            }

            case 21: {
                BinderEntity entity = getCurrentEntity();
                if (entity instanceof Page) {
                    String link = ((Page) entity).getLink();
                    if (link != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        if (getActivity() != null) {
                            // The link is opened only when some activity can handle it, which
                            // avoids an exception when no activity matches.
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    }
                }
                break;
            }

            case 22:
                refreshPrimaryFragment();
                break;

            default:
                break;
        }
    }

    private void stopFullScreenCamera(boolean closeRecorder) {
        Log.i(TAG, "stopFullScreenCamera");
        if (actionPanel != null) {
            try {
                actionPanel.stopFullscreenCamera(closeRecorder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setCameraView(null);
    }

    private void onSignMenuItemClick(int id) {
        switch (id) {
            case -10:
                openCurrentFileInfo();
                break;

            case 0:
                showRenameDialog(pageController.getSignatureFile());
                break;

            case 4:
                selectSignTarget(pageController.getSignatureFile());
                break;
            case 5:
                launchSignDocument(pageController.getSignatureFile());
                break;
            case 11:
                // When the file supports sign mode, the sign-mode dialog replaces the
                // private-comments toggle.
                if (ChatFileUtils.supportsSignMode(pageController.getSignatureFile())) {
                    showSignModeDialog();
                } else {
                    showCommentsPrivately(false);
                }
                break;
            case 12:
                // Show sign status
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.copyFrom(pageController.getSignatureFile());
                fileVO.setSignFile(true);
                // Copies the fragment's own arguments, so the sign status screen gets them along
                // with the file and binder values.
                Bundle bundle = new Bundle(getArguments());
                bundle.putParcelable("BinderFileVO", Parcels.wrap(fileVO));

                UserBinderVO binderVO = new UserBinderVO();
                binderVO.copyFrom(binder.getUserBinder());
                bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
                UiUtils.startFragment(getContext(), Navigator.getActivityClass(8), SignStatusFragment.class, bundle);
                break;
            case 17:
                SdkClient.openChat(binder.getObjectId(), feedSequence, null);
                break;
            case 18:
                SignatureFile signatureFile = pageController.getSignatureFile();
                boolean empty = TextUtils.isEmpty(signatureFile.getExternalId());
                String fileId = signatureFile.getId();
                pageController.openItemDetails("signature", fileId, empty);
                break;
            default:
                break;
        }
    }

    private boolean canSign() {
        if (BinderUtils.isRestricted(binder)) {
            return false;
        }
        if (!hasPageModel()) {
            return false;
        }
        return SessionManager.getInstance().getFeatures().isSignatureEnabled();
    }

    private void updateAccordingToSignStatus() {
        Log.i(TAG, "updateAccordingToSignStatus() called");
        // Toolbar changes are posted to the main thread through the handler, so callers on any
        // thread may use this. Modes other than 1, 2 and 4 change nothing.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (AnnotationState.getInstance().getMode() == 1) {
                    getPrimaryFragment().showSignToolbar();
                } else if (AnnotationState.getInstance().getMode() == 2) {
                    getPrimaryFragment().showAnnotationToolbar(false);
                } else if (AnnotationState.getInstance().getMode() == 4) {
                    getPrimaryFragment().showAnnotationToolbar(true);
                }
            }
        });
    }

    private boolean canShowCameraButton() {
        if (binder.isArchived()) {
            return false;
        }
        if (isOfficeClosed(binder)) {
            return false;
        } else if (isFinalized()) {
            return false;
        }
        // Owners get the camera button regardless of the session feature. Archived, closed-office
        // and finalized binders hide it for everyone.
        if (binder.isOwner()) {
            return true;
        }
        return SessionManager.getInstance().getFeatures().isCameraEnabled();
    }

    private void showSignPopupMenu(final View anchor, boolean selectSigner) {
        SignatureFile file = pageController.getSignatureFile();
        ChatPermissions permissions = new ChatPermissions(binder, pageController.getCurrentMember());
        BinderUtils.applyConfig(annotationConfig);

        PopupMenu pop = new PopupMenu(getActivity(), anchor);
        Menu menu = pop.a();

        menu.add(0, -10, 0, StringRes.file_info);
        menu.add(0, 12, 0, StringRes.signature_status);

        if (ChatFileUtils.canRename(file) && permissions.canRenameFile()) {
            menu.add(0, 0, 0, StringRes.rename);
        }

        if (ChatFileUtils.canChangeVisibility(file) && permissions.canManageComments()) {
            menu.add(0, 11, 0, StringRes.show_comments_privately);
        }

        // Register listener
        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onSignMenuItemClick(item.getItemId());
                // Returning false leaves the click unconsumed after it has been handled.
                return false;
            }
        });

        // Show the menu
        pop.g();

    }

    private boolean hasPageModel() {
        return (pageController != null) && pageController.isLoaded();
    }

    private void handleSignClick(final View anchor) {

        // Without a network the sign click does nothing.
        if (!AndroidUtils.isNetworkAvailable(getContext())) return;

        // Save pending changes of the primary page before starting to sign
        if (getPrimaryFragment().hasPendingChanges()) {
            showProgress();
            getPrimaryFragment().commitChanges(new ResultListener<Void>() {
                @Override
                public void onError(int code, String message) {
                    hideProgress();
                    showError();
                }

                @Override
                public void onCompleted(Void result) {
                    startSignFlow(anchor);
                }
            });
        } else {
            startSignFlow(anchor);
        }

    }

    private void setSignMenuEnabled(boolean enabled) {

        if (enabled) {
            if (signMenuItem != null) {
                signMenuItem.setEnabled(true);
                actionBar.y(true);
                Drawable drawable = ApplicationDelegate.getDrawable(DrawableResources.ic_sign);
                drawable.setColorFilter(new LightingColorFilter(Color.BLACK, ThemeUtils.getColor(requireContext(), ColorRes.menu_icon_color, 0)));
                actionBar.x(drawable);
                // Clearing the action view restores the normal icon after the progress view was
                // shown.
                signMenuItem.setActionView(null);
            }
        } else {
            if (signMenuItem != null) {
                signMenuItem.setEnabled(false);
                actionBar.y(false);
                Drawable drawable = ApplicationDelegate.getDrawable(DrawableResources.ic_sign);
                // 26 out of 255 makes the disabled icon about ten percent opaque. A progress view
                // takes the place of the item.
                drawable.setAlpha(26);
                drawable.setColorFilter(new LightingColorFilter(Color.BLACK, ThemeUtils.getColor(requireContext(), ColorRes.menu_icon_disabled_color, 0)));
                actionBar.x(drawable);
                signMenuItem.setActionView(LayoutRes.menu_progress);
            }
        }
    }

    private void startSignFlow(View anchor) {

        if (pageController != null) {
            if (pageController.isSignable()) {
                // Signing goes on only if pending sign fields exist. Otherwise a warning is shown
                // and the progress started by the caller is hidden.
                if (pageController.hasPendingSignFields(null)) {
                    onSignConfirmAction(anchor, false, true, null);
                } else {
                    hideProgress();
                    // Show a warning dialog
                    new MaterialAlertDialogBuilder(requireActivity()).setTitle(StringRes.no_signature_fields_title)
                            .setMessage(StringRes.no_signature_fields_message)
                            .setCancelable(false)
                            .setPositiveButton(StringRes.ok, null)
                            .show();
                }
            } else {
                hideProgress();
                // Show a warning dialog
                new MaterialAlertDialogBuilder(requireActivity()).setTitle(StringRes.sign_unavailable_title)
                        .setMessage(StringRes.sign_unavailable_message)
                        .setCancelable(false)
                        .setPositiveButton(StringRes.ok, null).show();
            }
        }
    }

    private void updatePageViewForStatus(SignatureFile doc) {
        if (binder.isCompleted()) {
            this.updateMenuItems(true);
            return;
        }
        // Each branch below is checked only if the binder is not completed. Completed binders just
        // refresh the menu items.
        if (binder.isSigning()) {
            AnnotationState.getInstance().setSigner(ApplicationDelegate.getCurrentUser());
            if (isSigningInProgress()) {
                this.updateMenuItems(true);
            } else if (doc.getStatus() == 30 || doc.getStatus() == 40 || doc.getStatus() == 0 || doc.getStatus() == 20) {
                actionPanel.setCameraButtonEnabled(false);
                updateMenuVisibility();
            }
        } else if (doc.getCurrentSignee() != null && !doc.getCurrentSignee().hasSigned()
                && doc.getCurrentSignee().getUser().isMyself() && doc.getStatus() == 20) {
            // It is the current user's turn to sign
            actionPanel.setCameraButtonEnabled(canShowCameraButton());
            updateMenuVisibility();
        } else {
            Log.i(TAG, "status===" + doc.getStatus());
            // Statuses 30, 40 and 0 always disable the camera. Status 20 disables it only when the
            // current signee is someone else or has already signed.
            if (doc.getStatus() != 30 && doc.getStatus() != 40 && doc.getStatus() != 0) {
                if (doc.getStatus() == 20 && doc.getCurrentSignee() != null
                        && (!doc.getCurrentSignee().getUser().isMyself() || doc.getCurrentSignee().hasSigned())) {
                    actionPanel.setCameraButtonEnabled(false);
                    updateMenuVisibility();
                }
            } else {
                actionPanel.setCameraButtonEnabled(false);
                updateMenuVisibility();
            }
        }
    }

    private void notifyChatController(BinderFeed feed, boolean isLink) {
        ChatController chatController = (ChatController) KeyValueCache.getInstance().get(binder.getUserBinder().getBoardId(), "ChatController");
        // The chat callback is notified only for link feeds, and only when a controller is cached
        // for this board.
        if (chatController != null && chatController.getCallback() != null && isLink) {
            chatController.getCallback().onChat(new Chat(feed));
        }
    }

    private void onSignConfirmAction(final View anchor, final boolean handled, final boolean my, final String comments) {

        ViewDataListener<String> listener = ((MepClientDelegate) SdkClient.getDelegate()).getWillSubmitESignListener();

        // An embedder's submit listener gets the first chance to handle the submit.
        // SignSubmitCallback is given the anchor and the self-sign flag, so the flow can come back
        // here with handled set to true and skip this branch.
        if (listener != null && !handled) {
            Log.d(TAG, "onSignConfirmAction: WillSubmitESignListener triggered");
            listener.onSubmit(anchor, "", new SignSubmitCallback(this, anchor, my));
            return;
        }

        Log.d(TAG, "onSignConfirmAction: handled={}, selfSign={}", handled, my);

        // Self-signing submits the sign file of a page, or the file itself. Otherwise the comment
        // update runs directly when already handled, or after the user confirms.
        if (my) {
            if (pageController != null) {
                BinderEntity entity = getPrimaryFragment().getEntity();
                if (entity instanceof Page) {
                    pageController.submitSignature(((Page) entity).getSignFile(), comments);
                } else if (entity instanceof BinderFile) {
                    pageController.submitSignature((BinderFile) entity, comments);
                }
            }
        } else {
            final Runnable runnable = () -> updateComment(comments);

            if (handled) {
                runnable.run();
            } else {
                new MaterialAlertDialogBuilder(requireActivity())
                        .setMessage(StringRes.sign_confirm_message)
                        .setCancelable(false)
                        .setNegativeButton(StringRes.cancel, null)
                        .setPositiveButton(StringRes.sign_confirm, (d, w) -> runOnConfirm(runnable, d, w))
                        .show();
            }
        }
    }

    private void updatePageIndicator() {
        int position = pager.getCurrentItem();
        int count = pagerAdapter.getCount();
        BinderEntity entity = pagerAdapter.getEntity(position);
        if (entity instanceof Page) {
            BinderFile file = ((Page) entity).getFile();
            // Only files that report at least one page replace the pager values; otherwise the
            // pager position and total count are shown.
            if (file != null && file.getPageCount() > 0) {
                // Convert the pager position into a position within the owning file, so the
                // indicator counts pages of this file only. For example, the pager item may be 7
                // while the entity is the file's third page, giving position 2 of the file's
                // count.
                position = file.getPages().indexOf(entity);
                count = file.getPageCount();
            }
            actionPanel.showPageControls(true);
        } else {
            actionPanel.showPageControls(false);
        }
        int offset = 0;
        // The indicator is pushed up by the height of whatever bar covers the bottom: the
        // annotation toolbar in mode 2, the sign toolbar in mode 1, or else the anchor view if it
        // is visible.
        if (AnnotationState.getInstance().getMode() == 2) {
            offset = ApplicationDelegate.getDimensionPixelSize(DimenIds.annotation_toolbar_height);
        } else if(AnnotationState.getInstance().getMode() == 1){
            offset = ApplicationDelegate.getDimensionPixelSize(DimenIds.sign_toolbar_height);
        } else {
            if (anchorView != null && anchorView.isShown()) {
                offset = anchorView.getMeasuredHeight();
            }
        }
        // The shown number is one-based, so position 2 reads as page 3. The second argument is
        // false only when there is exactly one page.
        actionPanel.showPageIndicator(getString(StringRes.page_indicator, position + 1, count),
                count != 1, offset);

        // Page progress is updated only while a signature file is loaded.
        if (pageController.getSignatureFile() != null) {
            actionPanel.updatePageProgress(position, count);
        }
    }
}
