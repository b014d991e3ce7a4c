package com.belrazo.binder.ui.pageview;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.chat.BinderViewModel;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.ActionDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.common.PrefsHelper;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.meetsdk.CameraController;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import app.kit.ApplicationDelegate;
import app.kit.IntentActions;
import app.util4.TempBinderUtils;
import app.util4.UserCapUtil;
import app.util4.ActorNameUtils;

import app.pdf.PageReader;

import app.binder.fileviewer.BinderFileView;
import app.binder.fileviewer.BinderFileViewPresenter;
import app.binder.fileviewer.BinderPageView;
import app.binder.fileviewer.PageVisibilityListener;

import app.model.Binder3;
import app.model.BinderEntity;
import app.model.Board;
import app.model.Document2;
import app.model.Element2;
import app.model.GroupMembership;
import app.model.Page;
import app.model.PositionComment;
import app.model.SignatureRequest;
import app.model.Task;
import app.model.UserProfile;

import app.res.IdRes;
import app.res.IntRes;
import app.res.StringRes;

import app.meet3.ResultListener;

import esign.SignFieldView;
import esign.PageThumbnailAdapter;

import broadcast.LocalBroadcaster;
import bus.MessageBus;
import app.clip.ClipCreateFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.annotation.AnnotationState;
import app.annotation.TextTagData;
import app.meetings.model.BusEvent;
import overlay.OverlayController;
import org.parceler.Parcels;
import app.camera.CameraRecorder;
import app.common.listener.SizeListener;
import state.ViewState;
import time.TimeFormat;

public class PageViewFragment extends BinderPageFragment
        implements
        BinderPageView, PageVisibilityListener, BinderFileView,
        PageThumbnailAdapter.SelectionListener, CameraRecorder.RecorderListener, FloatingWindowService.FacingClickListener,
        SizeListener, PositionCommentLayer.PositionCommentDragListener {

    private static final String TAG = "PageView";

    private static final String DLG_ENTERP = "enter_password_dlg";
    private static final String DLG_RENAME = "rename_dlg";
    private static final String DLG_ADDTODO = "add_to_do_dlg";
    private static final String DLG_REARRANGE_PAGES = "rearrange_pages_dlg";
    private static final String DLG_ROTATE_PAGE = "rotate_page_dlg";

    private static final long PAGE_STATUS1_MAX_UPLOAD_FILE_SIZE = 500L; //500MB
    private static final String ENTITY_VO = "entity";
    private static final String ENTITY_VO_PAGE = "BinderPageVO";
    private static final String ENTITY_VO_FILE = "BinderFileVO";

    private boolean isBusy;
    private String entityId;
    private int cameraId;
    private EmojiconAutoMentionedTextView mentionTextView;
    private OverlayController overlayController;

    private PingUserAlertsManager objectPanel;

    /**
     * Page Adapter
     */
    protected PageThumbnailAdapter pageAdapter;

    /**
     * The bottom panel layout
     */
    protected LinearLayout bottomLayout;

    /**
     * The content view of action panel
     */
    private SignFieldView fileActionSheet, initialsButton, binderActionSheet, dateButton, checkboxButton;

    private ViewState viewState;

    /**
     * The current selected object
     */
    private BinderEntity currentItem;

    /**
     * The action panel for common usage
     */
    protected PageDetailActionPanel actionPanel;
    private View bottomBarView;

    protected ActionBar actionBar;

    private BinderFileViewPresenter pageController;
    private CameraRecorder cameraPresenter;
    private BinderViewModel chatHelper;
    private View anchorView2;
    private PopupWindow popupWindow;
    private PageReader captureHelper;

    protected String[] fillColors;
    private int pageIndex;
    private String[] actionLabels;

    private AlertDialog confirmDialog;
    private boolean actionEnabled;
    private final Handler mainHandler = new Handler();
    private int pageStatus = 0;
    private boolean cameraFullScreen = false;
    private boolean refreshPending = false;

    @Override
    public void validatePdfPassword(Binder3 file, String path, String password) {
        Log.v(TAG, "validatePdfPwd(), path = {}", path);
        if (!TextUtils.isEmpty(path)) {
            int ret = captureHelper.open(path, password);
            Log.v(TAG, "validatePdfPwd(), ret = {}", ret);
            // A zero result from open means the password unlocked the file; the reader is closed
            // right away so the viewer opens its own handle, and any other result re-prompts
            // through the invalid-password path.
            if (ret == 0) {
                captureHelper.close();
                openPdfViewer(file, path, password);
            } else {
                showFileLoading(file);
            }
        }
    }

    @Override
    public void handlePageEvent(CameraController.CameraFacing cameraFacing) {
        Log.i("PageView", "onStartFullScreenCamera: cameraId={}", cameraFacing);
        this.cameraId = cameraFacing.getValue();
        cameraFullScreen = true;
        requestCameraPermission();
    }

    @Override
    public void onRecordingFinished(String path, final long recorderStartTime) {
        FragmentActivity activity = getHostActivity();
        AndroidUtils.lockOrientation(false, activity);
        if (!TextUtils.isEmpty(path)) {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

            FileInputStream inputStream = null;
            long duration = 0;
            int videoWidth = 0;
            int videoHeight = 0;
            try {
                inputStream = new FileInputStream(path);
                metaRetriever.setDataSource(inputStream.getFD());

                String sDuration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String sWidth = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String sHeight = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // Any missing or non-numeric metadata lands in the NumberFormatException branch,
                // which keeps going with whatever values were already parsed and leaves the rest
                // at zero, so the clip screen still opens.
                duration = Long.parseLong(sDuration);
                videoWidth = Integer.parseInt(sWidth);
                videoHeight = Integer.parseInt(sHeight);
            } catch (NumberFormatException n) {
                n.printStackTrace();
            } catch (Throwable ex) {
                Log.e(TAG, "onRecordStopped() - ", ex);
                UiUtils.showLongToastRes(ApplicationDelegate.getContext(), StringRes.recording_failed);
                return;
            } finally {
                IOUtilsCompat.closeQuietly(inputStream);
                try {
                    // API 29 and later use close(); older releases only have release().
                    if (Build.VERSION.SDK_INT >= 29/* Build.VERSION_CODES.Q */) {
                        metaRetriever.close();
                    } else {
                        metaRetriever.release();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            Bundle bundle = new Bundle();
            bundle.putLong("startTime", recorderStartTime);
            bundle.putLong("duration", duration);
            String timeFormat = TimeFormat.format(System.currentTimeMillis(), "MM-dd-yyyy");
            String recordName = ApplicationDelegate.getFormattedString(StringRes.recording_name_format, timeFormat) + ".mp4";
            bundle.putString("recordName", recordName);
            bundle.putString("path", path);
            bundle.putInt("video_width", videoWidth);
            bundle.putInt("video_height", videoHeight);
            EntityVO entityVO;
            entityVO = new EntityVO();

            entityVO.setObjectId(binder.getObjectId());
            bundle.putParcelable(ENTITY_VO, Parcels.wrap(entityVO));
            Context context = getHostActivity();
            // The recording can finish after the host activity is gone, so the application context
            // is used to start the next screen.
            if (context == null) {
                context = ApplicationDelegate.getContext();
                Log.d(TAG, "onRecordStopped activity is destroyed!");
            }

            // Only a Page or a Binder3 selection is passed on; any other entity type adds nothing
            // to the bundle.
            if (currentItem != null) {
                if (currentItem instanceof Page) {
                    BinderPageVO binderPageVO = new BinderPageVO();
                    binderPageVO.copyFrom((Page)currentItem);
                    bundle.putParcelable(ENTITY_VO_PAGE, Parcels.wrap(binderPageVO));
                } else if (currentItem instanceof Binder3) {
                    BinderFileVO binderFileVO = new BinderFileVO();
                    binderFileVO.copyFrom((Binder3)currentItem);
                    bundle.putParcelable(ENTITY_VO_FILE, Parcels.wrap(binderFileVO));
                }
            }

            // Status 1 adds a size-limit message; with the 500 limit the argument reads "500MB".
            if (pageStatus == 1) {
                bundle.putString("message", ApplicationDelegate.getFormattedString(StringRes.upload_size_limit,
                        String.format("%dMB", PAGE_STATUS1_MAX_UPLOAD_FILE_SIZE)));
            }
            if (getFolderArgument() != null) {
                bundle.putParcelable("folder", getFolderArgument());
            }
            // Read-only controllers ask the clip screen to show sharing; a null controller counts
            // as not read-only.
            bundle.putBoolean("Show_Share", pageController != null && pageController.isReadOnly());
            UiUtils.startStackActivityWithFragmentClass(context, Navigator.getActivityClass(8), ClipCreateFragment.class, bundle);
        }
        hideProgress();
        // In clip mode this screen exists only to record, so it closes once recording ends,
        // whether or not a path came back.
        if (isBinderClip()) {
            this.getHostActivity().finish();
        }
    }

    /**
     * Colors an actor's signature request by its position and makes it the current annotation
     * shape and color. Both arrays load lazily on first use and are reused after.
     */
    protected void applyColorScheme(final SignatureRequest req, int index) {
        if (fillColors == null) {
            fillColors = ApplicationDelegate.getContext().getResources().getStringArray(IntRes.fill_colors);
        }
        if (actionLabels == null) {
            actionLabels = ApplicationDelegate.getContext().getResources().getStringArray(IntRes.label_colors);
        }
        // The index wraps with modulo, so index 7 over 5 colors uses entry 2; fill and label
        // arrays may differ in length and wrap separately.
        int fillColor = Color.parseColor(fillColors[index % fillColors.length]);
        int labelColor = Color.parseColor(actionLabels[index % actionLabels.length]);
        final UserProfile user = req.getActor();
        req.setFillColor(fillColor);
        req.setTextColor(labelColor);
        req.setInitials(ActorNameUtils.getInitials(user));
        req.setAnonymous(req.isAnonymous());
        // The shape is set before the color so the current annotation takes the request's fill
        // color.
        AnnotationState.getInstance().setCurrentShape(req);
        AnnotationState.getInstance().setCurrentColor(fillColor);
    }

    @Override
    public void scrollToTop() {
        Log.d(TAG, "showInvalidRequestDialog: ");

        AndroidUtils.showOperationFailedAlert(requireContext(), null);
    }

    @Override
    public void showFileLoading(final Binder3 file) {
        // Posted to the main thread because the password check may report back from elsewhere; the
        // activity is checked again when the runnable runs.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getHostActivity() == null) {
                        Log.w(TAG, "showInvalidPassword: activity destroyed!");
                        return;
                    }
                    // The page fragment is told about the file before the invalid-password dialog
                    // appears, so it shows that file behind the dialog.
                    PageFragment frm = getPrimaryFragment2();
                    if (frm != null) {
                        frm.onFileSelected(file);
                    }

                    String titlePwd = ApplicationDelegate.getStringResource(StringRes.invalid_password_title);
                    String title = ApplicationDelegate.getStringResource(StringRes.invalid_password_message);
                    showPasswordDialog(file, titlePwd, title);
                }
            });
        }
    }

    @Override
    public void showTextStyleSelectView2(TextTagData textTagData, float x, float y) {
        super.showTextStyleSelectView2(textTagData, x, y);
        actionPanel.hideHint();
    }

    @Override
    public void onOpenLink(String url, String binderName) {
        Log.i(TAG, "onPlayVideo(), url={}, fileName={}", url, binderName);
        if (!TextUtils.isEmpty(url)) {
            UiUtils.openVideo(ApplicationDelegate.getContext(), Uri.parse(url));
        }
    }

    @Override
    public void showDocument(Task task, Bundle bundle, boolean animate) {
        // Navigator always receives a non-null bundle.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (animate) {
            Navigator.navigateToHalfFlow(getHostActivity(), task, bundle);
        } else {
            Navigator.navigateToFlowWithBundle(getHostActivity(), task, bundle);
        }
    }

    @Override
    public void showSignature(Document2 file) {
        // The sign flow needs an entity id and a binder that is not a content library; user-type
        // boards get the delete confirmation instead of the sign confirmation.
        if (!TextUtils.isEmpty(entityId) && !binder.isContentLibrary()) {
            final Board sub = new Board(file.getObjectId());
            if (sub.isUserType()) {
                showDeleteConfirmDialog2();
            } else {
                showConfirmDialog(getString(StringRes.sign_action));
            }
        } else {
            isPageLocked();
        }
    }

    @Override
    public void showPageLabel(Page file, String pageName) {
        if (pageController != null) {
            pageController.setPageName(file, pageName, true);
        }
    }

    @Override
    public void onFileSelected(Binder3 file) {
        PageFragment frm = getPrimaryFragment2();
        if (frm != null) {
            frm.onFileSelected(file);
        }
        if (pageController != null) {
            pageController.openFile(file);
        }
    }

    @Override
    public void onLinkClicked(PositionComment pc) {
        if (pageController != null) {
            pageController.restoreComment(pc, null, false);
        }
    }

    @Override
    public void highlightPage(Page page) {
        ActionDialogFragment.Builder builder = new ActionDialogFragment.Builder(getHostActivity());
        builder.setTitle(ApplicationDelegate.getStringResource(StringRes.rotate_page_title));
        builder.setPositiveButton(ApplicationDelegate.getStringResource(android.R.string.ok), this);
        builder.setNegativeButton(ApplicationDelegate.getStringResource(StringRes.cancel));
        Bundle bundle = new Bundle();
        BinderPageVO pageVO = new BinderPageVO();
        pageVO.setItemId(page.getId());
        pageVO.setObjectId(page.getObjectId());
        bundle.putParcelable(ENTITY_VO, Parcels.wrap(pageVO));
        builder.setArguments(bundle);
        super.showDialogFragment(builder.build(), DLG_ROTATE_PAGE);
    }

    @Override
    public void showEnterPassword(final Binder3 file) {
        if (file == null) {
            Log.w(TAG, "onEnterP: no file object!");
            return;
        }
        Log.i(TAG, "onEnterP: file={}", file);
        final String titlePwd = ApplicationDelegate.getStringResource(StringRes.enter_password_title);
        final String title = ApplicationDelegate.getStringResource(StringRes.enter_password_message);
        showPasswordDialog(file, titlePwd, title);
    }

    @Override
    public void onDragAction(int action) {
        super.onDragAction(action);
        // Every drag action disables the action state first; action 0 re-enables all five sign
        // tools, and 60, 70, 80, 90 and 100 each re-enable a single tool. Other values enable
        // nothing.
        actionEnabled = false;
        switch (action) {
            case 0:
                if (binderActionSheet != null) {
                    binderActionSheet.setEnabled(true);
                }
                if (fileActionSheet != null) {
                    fileActionSheet.setEnabled(true);
                }
                if (initialsButton != null) {
                    initialsButton.setEnabled(true);
                }
                if (dateButton != null) {
                    dateButton.setEnabled(true);
                }
                if (checkboxButton != null) {
                    checkboxButton.setEnabled(true);
                }

                break;
            case 60:
                if (fileActionSheet != null) {
                    fileActionSheet.setEnabled(true);
                }
                break;
            case 70:
                if (initialsButton != null) {
                    initialsButton.setEnabled(true);
                }
                break;
            case 80:
                if (dateButton != null) {
                    dateButton.setEnabled(true);
                }
                break;
            case 90:
                if (binderActionSheet != null) {
                    binderActionSheet.setEnabled(true);
                }
                break;
            case 100:
                if (checkboxButton != null) {
                    checkboxButton.setEnabled(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Check if the bottom bar is showing.
     */
    public boolean isOverlayVisible() {
        return bottomBarView != null && bottomBarView.getVisibility() == View.VISIBLE;
    }


    @Override
    public void scrollTo(int verticalOffset, int totalVerticalScrollRange) {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().setFullscreenMode(totalVerticalScrollRange);
        }
    }


    @Override
    public void onItemSelected(final SignatureRequest request, final int index, boolean added) {
        if (getPrimaryFragment2() != null) {
            // When the page is ready and the request was just added, the tools are built from the
            // ready callback; errors from that wait are ignored.
            if (getPrimaryFragment2().isReady() && added) {
                getPrimaryFragment2().waitForReady(new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        buildSignatureTools(request, index);
                    }

                    @Override
                    public void onError2(int code, String reason) {
                    }
                });
            } else {
                // The first request gets a 50 ms delay before its tools are built, while later
                // ones are built at once.
                if (index == 0) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            buildSignatureTools(request, index);
                        }
                    }, 50L);
                } else {
                    buildSignatureTools(request, index);
                }
            }
        }
    }

    @Override
    public void showPageChanges(List<String> newPages, List<GroupMembership> participants) {
        // The alerts manager is created once and reused on later calls.
        if (objectPanel == null) {
            objectPanel = new PingUserAlertsManager(getHostActivity(), anchorView2);
        }

        if (binder != null) {
            objectPanel.checkIfNeedShowAlert(binder.getUserBoard(), newPages, participants, new PingUserAlertsManager.OnBackupUserClickListener() {
                @Override
                public void onBackupUserSelected(UserProfile userProfile) {
                    // The backup user is not invited when the board is already at its member limit
                    // for the current participant count.
                    if (UserCapUtil.checkBoardUsersFullDefault(getContext(), participants.size())) {
                        return;
                    }
                    chatHelper.inviteBackupUser2(userProfile.getUserId());
                }
            }, false);
        }
    }

    @Override
    public void resetZoom() {
        if (pageController != null) {
            BinderEntity entity = getCurrentEntity();
            if (entity instanceof Page) {
                Page page = (Page) entity;
                // A page the user cannot sign shows the empty state and is left in place.
                if (!canSignItem(page)) {
                    showEmptyState();
                    return;
                }
                pageController.removePage(page);
            }
        }
    }

    @Override
    public void fitToWidth() {
        updateActionButtons(getCurrentEntity());
        // The camera presenter must already exist here; no null check is made.
        cameraPresenter.release();
    }

    @Override
    public void hideKeyboard() {
        // The dialog is built once and reused, and show is skipped while it is showing so it never
        // stacks.
        if (confirmDialog == null) {
            String title = getString(binder.isUserType()
                    ? StringRes.user_binder_title : StringRes.binder_title);
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireContext());
            dialog.setMessage(getString(StringRes.sign_mode_blocked_message, getString(StringRes.sign_action)))
                    .setCancelable(false)
                    .setTitle(title)
                    .setPositiveButton(StringRes.close, (dialog1, which) -> finishActivity(dialog1, which));
            confirmDialog = dialog.create();
        }

        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    @Override
    public void onSignModeChanged(boolean isSignMode) {
        if (AnnotationState.getInstance().getMode() == 1) {
            updateMenuItems(true);
        } else if (binder.isContentLibrary()) {
            updateMenuItems(true);
        }
    }

    @Override
    public void setEditable(boolean isEdit) {
        if (getHostActivity() == null) {
            return;
        }
        if (getHostActivity() != null) {
            getHostActivity().isFinishing();
        }
    }

    /**
     * Helper method to show the create white board annotation tray.
     */
    public void showWhiteboardAnnotationTray() {
        Log.d(TAG, "showCreateWhiteBoardAnnotationTray()");
        if (actionPanel == null) {
            return;
        }
        // Marks the fragment busy before the tray appears. With no primary fragment yet, the
        // switch to the annotation tray is posted to run after the current frame.
        isBusy = true;
        if (getPrimaryFragment2() != null) {
            // The pager's current fragment is cast to PageFragment, so the adapter must only hold
            // PageFragment instances.
            PageFragment currentFragment = (PageFragment) pagerAdapter.getCurrentFragment();
            currentFragment.updateContextMenuLabel();
            actionPanel.resetActions();
            actionPanel.refreshLayout();
        } else {
            Log.i(TAG, "Primary item is null");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    switchToAnnotationTray2(true);
                }
            });
        }
        actionPanel.showActions();
    }


    @Override
    public void onDialogResult(ActionDialogFragment dialog) {
        super.onDialogResult(dialog);
        String tag = dialog.getTag();
        if (DLG_ROTATE_PAGE.equals(tag)) {
            Bundle args = dialog.getArguments();
            if (args != null) {
                // The rotate dialog carries only item and object ids, so a bare Page is rebuilt
                // from them before it is handed on.
                Object entity = Parcels.unwrap(args.getParcelable(ENTITY_VO));
                if (entity instanceof BinderPageVO) {
                    Page page = new Page();
                    BinderPageVO vo = (BinderPageVO) entity;
                    page.setItemId(vo.getItemId());
                    page.setObjectId(vo.getObjectId());
                    if (pageController != null) {
                        pageController.onPageRemoved(page);
                    }
                }
            }
        } else if (DLG_RENAME.equals(tag)) {
            EditText name = (EditText) dialog.getContentView().findViewById(IdRes.edit_text);
            UiUtils.hideKeyboardForView(getHostActivity(), name);
            String newName = name.getText().toString();
            // Check if the input name is valid
            if (newName.trim().length() > 0) {
                Bundle args = dialog.getArguments();
                if (args != null) {
                    Object entity = Parcels.unwrap(args.getParcelable(ENTITY_VO));
                    if (entity instanceof BinderPageVO) {
                        Page page = new Page();
                        page.setItemId(((BinderPageVO) entity).getItemId());
                        page.setObjectId(((BinderPageVO) entity).getObjectId());
                        if (pageController != null) {
                            pageController.setPageLabel(page, newName);
                        }
                    } else if (entity instanceof BinderFileVO) {
                        Binder3 file = new Binder3();
                        file.setItemId(((BinderFileVO) entity).getItemId());
                        file.setObjectId(((BinderFileVO) entity).getObjectId());
                        // Sign files are acted on through their feed reference rather than the
                        // file itself.
                        if (((BinderFileVO) entity).isSignFile()) {
                            file = file.createFeedRef();
                        }
                        if (pageController != null) {
                            pageController.openDocument(file, newName);
                        }
                    }
                }
            }
        } else if (DLG_ADDTODO.equals(tag)) {
            EditText name = (EditText) dialog.getContentView().findViewById(IdRes.edit_text);
            UiUtils.hideKeyboardForView(getHostActivity(), name);
            String newName = name.getText().toString();
            // Check if the input name is valid
            if (newName.trim().length() > 0) {
                Bundle args = dialog.getArguments();
                if (args != null) {
                    Object entity = Parcels.unwrap(args.getParcelable(ENTITY_VO));
                    if (entity instanceof BinderFileVO) {
                        Binder3 file = new Binder3();
                        file.setItemId(((BinderFileVO) entity).getItemId());
                        file.setObjectId(((BinderFileVO) entity).getObjectId());
                        if (pageController != null) {
                            pageController.shareFile(newName, null, file);
                        }
                    } else if (entity instanceof BinderPageVO) {
                        Page page = new Page();
                        page.setItemId(((BinderPageVO) entity).getItemId());
                        page.setObjectId(((BinderPageVO) entity).getObjectId());
                        if (pageController != null) {
                            pageController.showShareDialog(newName, null, page);
                        }
                    }
                }
            }
        } else if (DLG_ENTERP.equals(tag)) {
            EditText name = (EditText) dialog.getContentView().findViewById(IdRes.edit_text);
            UiUtils.hideKeyboardForView(getHostActivity(), name);
            String pwd = name.getText().toString();
            Bundle args = dialog.getArguments();
            // This branch reads the arguments without a null check, so the password dialog must
            // always be built with arguments; a non-file entity yields a null file.
            Object entity = Parcels.unwrap(args.getParcelable(ENTITY_VO));
            Binder3 file = entity instanceof BinderFileVO ? ((BinderFileVO) entity).toBinderFile() : null;
            // An empty password re-opens the same dialog instead of calling the controller.
            if (!TextUtils.isEmpty(pwd)) {
                if (pageController != null) {
                    pageController.showFileDetails(file, pwd);
                }
            } else {
                showEnterPassword(file);
            }
        } else if (DLG_REARRANGE_PAGES.equals(tag)) {
            openRearrange();
        }
    }

    @Override
    public void onCloseClick(View v) {
        TempBinderUtils.deleteTempBinder();
        getHostActivity().finish();
    }

    @Override
    public void removeOverlays() {
        int curr = pager.getCurrentItem();
        // Page 0 has no previous page, so nothing moves; otherwise the current page state is reset
        // before stepping back one.
        if (curr > 0) {
            getPrimaryFragment2().resetState();
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        } else {
            Log.w(TAG, "onPrevPage: No prev page available");
        }
    }

    @Override
    public void refreshView() {
        actionPanel.setPanelVisible(true);
        if (bottomBarView != null) {
            bottomBarView.setVisibility(View.GONE);
            AndroidUtils.hideSoftKeyboard2(getHostActivity(), bottomBarView);
        }
    }

    @Override
    public void setPage(int totalPages) {
        // The count is dropped while the activity is missing or finishing.
        if (getHostActivity() == null || getHostActivity().isFinishing()) {
            return;
        }
        if (actionPanel != null) {
            actionPanel.setCommentsCount(totalPages);
        }
    }

    @Override
    public boolean isSelected() {
        // Returns false and shows a message while a meeting is running; true otherwise.
        if (MeetManager.isMeetInProgress()) {
            MXAlertDialog.showMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getStringResource(StringRes.meet_in_progress), null);
            return false;
        }

        return true;
    }

    @Override
    public void showSignState(Document2 file, boolean isShowSymbols) {
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
        hideSelectContextMenu2();
        PageFragment frm = getPrimaryFragment2();
        if (frm == null) {
            Log.w(TAG, "navigateToViewSignFileAfterAssignField: cannot get primary fragment!");
        } else {
            frm.setInteractive(false);
        }

        // ACD binders post bus event 217, anonymous boards broadcast sign completion, and all
        // other binders open the sign-at-file screen and reattach the adapter on the next
        // main-thread pass.
        if (binder.isAcd()) {
            BusEvent event = new BusEvent(217);
            MessageBus.getDefault().post(event);
            onViewFocus(null);
        } else if (binder.isAnonymousBoard()) {
            Intent intent = new Intent(IntentActions.ACTION_COMPLETE_SIGN);
            LocalBroadcaster.getInstance(getContext()).sendBroadcast(intent);
            onViewFocus(null);
        } else {
            Navigator.navigateToSignAtFileDefault(getContext(), binder, file, false);
            mainHandler.post(() -> attachAdapter());

        }
    }

    public void showPositionTips() {
        // The tip shows at most once per install, and the flag is only set when it was actually
        // shown.
        if (!PrefsHelper.getBoolean("ever_show_position_tips", false)) {
            if (pageController != null && pageController.getSignDocument() == null && canDragComment()) {
                Toast.makeText(this.getContext(), StringRes.position_tips, Toast.LENGTH_LONG).show();
                PrefsHelper.putBoolean("ever_show_position_tips", true);
            }
        }
    }

    @Override
    public void showSaved() {
        // Anonymous boards send the decline broadcast before focus is cleared; every board clears
        // focus.
        if (binder.isAnonymousBoard()) {
            Intent intent = new Intent(IntentActions.ACTION_DECLINE_SIGN);
            LocalBroadcaster.getInstance(getContext()).sendBroadcast(intent);
        }
        onViewFocus(null);
    }

    @Override
    public void onPageStateChanged(Element2 page) {
        if (pageAdapter != null) {
            pageAdapter.requestRefresh();
        }
    }


}
