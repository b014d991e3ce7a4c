package com.belrazo.binder.ui.pageview;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.ActionDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import app.util4.ActorNameUtils;
import app.util4.DownloadHelper;
import helper.MentionHelper;
import app.util4.PageDrawUtils;

import app.binder.fileviewer.BinderFileViewPresenter;
import app.binder.fileviewer.BinderFileView;
import app.binder.fileviewer.BinderFileViewerFragment;
import app.binder.fileviewer.BinderPageView;
import app.binder.fileviewer.PageVisibilityListener;

import app.model.BinderEntity;
import model.BinderFile;
import app.model.Page;
import app.model.Resource;
import model.SignatureFile;
import app.model.SignatureRequest;

import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.PluralRes;
import app.res.StringRes;

import app.meet3.ResultListener;
import esign.PageThumbnailAdapter;
import app.camera.CameraRecorder;
import camera.CameraRecorderImpl;
import screenrecord.ScreenRecorder;
import app.annotation.AnnotationState;
import annotation.AnnotationFragment;
import app.chatconfig.ChatConfig;
import app.boardlist.SelectBinderFragment;
import binder.folder.select.SelectFolderFragment;
import app.mention2.MentionAdapter;
import app.common.listener.SizeListener;
import filedetail.FileActionPresenter;
import app.binder.file.FileDetailFragment;
import app.kit.ApplicationDelegate;
import permission.PermissionRequester;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import org.parceler.Parcels;
import feature.FeatureToggles;
import mandatoryread.MandatoryReadAttachment;

/**
 * Page viewer fragment that drives annotation, e-sign progress, comments with mentions,
 * mandatory-read state and clip recording for the current binder page or file. Most actions no-op
 * when pageController or the views they touch are still null.
 */
public class PageViewFragment extends BinderPageFragment implements BinderPageView, PageVisibilityListener, BinderFileView,
        PageThumbnailAdapter.SelectionListener, CameraRecorder.RecorderListener, FloatingWindowService.FacingClickListener,
        SizeListener, PositionCommentLayer.Callback {
    protected MenuItem secondaryMenuItem;
    private String entityId;
    private EmojiconAutoMentionedTextView commentInput;
    private MentionAdapter mentionAdapter;
    private View commentContainer;
    private ChatConfig annotationConfig;
    private View anchorView;
    private Button actionButton;
    private TextView statusText;
    private MandatoryReadAttachment currentObject;
    protected PageDetailActionPanel actionPanel;
    private BinderFileViewPresenter pageController;
    private CameraRecorder cameraPresenter;
    private RecordService recordService;
    private int colorIndex;
    private ConstraintLayout bottomBarLayout;
    private TextView pageNumberView;
    private TextView pageCountText;
    private LinearProgressIndicator progressIndicator;
    private MaterialButton actionButton2;
    private boolean actionEnabled;
    private final Handler mainHandler = new Handler();
    private boolean clipEnabled = false;
    private CameraView cameraView = null;
    private boolean canPositionComments = false;
    private boolean closeAllowed = false;
    /**
     * -1 until set; it is passed unchanged to Navigator.navigateToViewFile in hideEmpty.
     */
    private long feedSequence = -1L;

    /**
     * Opens the copy-destination picker for the given file; a null item does nothing.
     */
    private void showCopyFileDialog(BinderFile item) {
        if (item == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putString("sourceBoardId", binder.getObjectId());
        data.putBoolean("only_show_folders", true);
        data.putString("action_type", "action_copy");
        data.putInt("action_id", 124);
        data.putInt("action_module", 0);
        EntityVO vo = new BinderFileVO();
        vo.setItemId(item.getId());
        vo.setObjectId(item.getObjectId());

        // The entity is wrapped with ParcelUtils so the picker receives the file's item and object
        // ids.
        data.putParcelable("entity", Parcels.wrap(vo));
        // When the controller reports a password is required, the user picks a target binder
        // first; otherwise the current binder is passed along and the picker jumps straight to
        // folder selection.
        if (pageController != null && pageController.isPasswordRequired()) {
            UiUtils.startStackActivityWithName(getFragmentActivity(), Navigator.getActivityClass(8),
                    SelectBinderFragment.class.getName(),
                    data, "select_binder_fragment");
        } else {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder.getUserBinder());
            data.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
            data.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startStackActivityWithName(getFragmentActivity(), Navigator.getActivityClass(8),
                    SelectFolderFragment.class.getName(),
                    data, "SelectFolderFragment");
        }
    }

    /**
     * Refreshes the e-sign bottom bar from my signee's counts. Does nothing unless a sign document
     * with a signee for me exists.
     */
    private void updateProgress() {
        if (pageController == null || pageController.getSignDocument() == null) {
            return;
        }
        final SignatureRequest sign = pageController.getSignDocument().getMySignee();
        if (sign == null) {
            return;
        }
        // The secondary menu item is hidden while signing progress is on screen.
        if (secondaryMenuItem != null) {
            secondaryMenuItem.setVisible(false);
        }
        if (bottomBarLayout != null && bottomBarLayout.getVisibility() == View.GONE) {
            bottomBarLayout.setVisibility(View.VISIBLE);
        }
        // A negative signed count is treated as zero so pending never exceeds the element total.
        int completeElements = sign.getSignedCount();
        if (completeElements < 0) {
            completeElements = 0;
        }
        int totalSignedCount = sign.getElementsCount();
        // For example, 5 elements with 2 signed gives pending = 3, shown through the
        // remaining_fields plural.
        int pending = totalSignedCount - completeElements;
        if (pageNumberView != null) {
            pageNumberView.setText(getResources().getQuantityString(PluralRes.remaining_fields, pending, pending));
        }

        // The page count is reused as the progress and label value; when it equals pending, the
        // button reads finish instead of next.
        int multiplier = pageController.getPageCount();
        if (pageCountText != null) {
            String countLabel = ApplicationDelegate.getFormattedString(StringRes.fields_progress, multiplier, pending);
            pageCountText.setText(countLabel);
        }
        if (progressIndicator != null) {
            // The max is pending scaled by 100; 3 pending gives a max of 300.
            progressIndicator.setMax(pending * 100);
            // With no pages, zero pending shows a full bar at 100 of 100; otherwise the raw
            // pending value becomes the progress without animation.
            if (multiplier == 0) {
                if (pending == 0) {
                    progressIndicator.setMax(100);
                    progressIndicator.setProgress(100);
                } else {
                    progressIndicator.setProgress(pending);
                }
            } else {
                animateProgress(progressIndicator, multiplier);
            }
        }

        if (actionButton2 != null) {
            if (multiplier == pending) {
                actionButton2.setText(ApplicationDelegate.getStringResource(StringRes.finish));
            } else {
                actionButton2.setText(ApplicationDelegate.getStringResource(StringRes.next));
            }
        }
    }

    /**
     * Builds a unique .mp4 path under the app folder's record directory, stamped with the current
     * time in milliseconds. The parent directory and an empty file are created first. A creation
     * failure is only printed, and the path is still returned.
     */
    private String createRecordFilePath() {
        String path = "record/note" + System.currentTimeMillis() + ".mp4";
        File file = new File(ApplicationDelegate.getInstance().getAppFolder(), path);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Shows file details for the sign document in mode 3, otherwise for the current entity. A page
     * resolves to its owning file.
     */
    private void openCurrentFileInfo() {
        BinderEntity page = null;
        if (AnnotationState.getInstance().getMode() == 3) {
            page = pageController.getSignDocument();
        } else {
            page = getCurrentEntity();
        }
        if (page != null) {
            Bundle args = new Bundle();
            BinderFile file = null;
            if (page instanceof BinderFile) {
                file = (BinderFile) page;
            } else if (page instanceof Page) {
                file = ((Page) page).getFile();
            }
            if (file != null) {
                BinderFileVO binderFileVO = new BinderFileVO();
                // The sign flag must be set from the entity type before copyFrom fills the rest of
                // the VO.
                binderFileVO.setSignFile(page instanceof SignatureFile);
                binderFileVO.copyFrom(file);
                args.putParcelable("vo", Parcels.wrap(binderFileVO));
                UiUtils.startStackActivityWithFragmentClass(getContext(), MXStackActivity.class, FileDetailFragment.class, args);
            }
        } else {
            Log.w("PageView", "openCurrentFileInfo: invalid file!");
        }
    }

    /**
     * Configures the mandatory-read bar. It is shown only when closing is allowed, and it does
     * nothing until the anchor, button and status views all exist.
     */
    private void updateMandatoryReadView(int completeUserCount) {
        if (anchorView == null || actionButton == null || statusText == null) {
            return;
        }
        anchorView.setVisibility(closeAllowed ? View.VISIBLE : View.GONE);
        if (closeAllowed) {
            if (currentObject == null) {
                // The attachment is loaded lazily from the arguments the first time and then
                // cached in currentObject.
                currentObject = (MandatoryReadAttachment) getArguments().getParcelable("MandatoryReadAttachmentVO.KEY");
            }
            actionButton.setText(currentObject.actionLabel);
            if (currentObject.showDescription) {
                statusText.setVisibility(View.VISIBLE);
            } else {
                statusText.setVisibility(View.GONE);
            }
            // While completion is required and some users remain, the action stays disabled and
            // the status lists the remaining count. Otherwise the configured description is shown.
            if (currentObject.requireCompletion && completeUserCount != 0) {
                actionButton.setEnabled(false);
                String allUsersCompletedStr = getString(StringRes.mandatory_read_required) + "\n";
                allUsersCompletedStr += getResources().getQuantityString(PluralRes.mandatory_read_remaining, completeUserCount, completeUserCount);
                statusText.setText(allUsersCompletedStr);
            } else {
                actionButton.setEnabled(true);
                statusText.setText(currentObject.description);
            }
        }
    }

    /**
     * Confirmation dialog whose message depends on whether the page is a signature file. Only the
     * positive button forwards to onSignConfirmed.
     */
    private void showConfirmDialog(BinderEntity page) {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(requireActivity());
        dialogBuilder.setTitle(getString(StringRes.confirm_title));
        if (page instanceof SignatureFile) {
            dialogBuilder.setMessage(getString(StringRes.confirm_sign_file_message));
        } else {
            dialogBuilder.setMessage(getString(StringRes.confirm_file_message));
        }
        dialogBuilder.setPositiveButton(getString(StringRes.confirm), (dialog, which) -> {
            onSignConfirmed(page, dialog, which);
        });
        dialogBuilder.setNegativeButton(getString(StringRes.cancel), null);
        dialogBuilder.show();
    }

    /**
     * Runs the one-shot comment auto-open request from the arguments. The key is removed so a
     * later call will not reopen it.
     */
    private void openFlowIfRequested() {
        Bundle args = getArguments();
        if (args != null && args.containsKey("autoEnableComment")) {
            boolean openComment = args.getBoolean("autoEnableComment", false);
            args.remove("autoEnableComment");
            BinderEntity openedPage = getBinderEntity();
            BinderEntity currentPage = getCurrentEntity();
            Log.i("PageView", "openFlow: openedPage={}", openedPage);
            if (openComment) {
                // A comment is restored only for the page that was opened. With no opened page the
                // sign document is used instead, and a mismatch is just logged.
                if (openedPage != null && openedPage.equals(currentPage)) {
                    pageController.restoreComment(openedPage, args, true);
                } else if (openedPage == null) {
                    pageController.restoreComment(pageController.getSignDocument(), args, true);
                } else {
                    Log.e("PageView", "openFlow: the opened page is not current page!");
                }
            }
        }
    }

    /**
     * Starts or stops clip recording; everything is ignored while clips are disabled. Starting
     * happens asynchronously after the permission result.
     */
    private void doRecord(boolean record) {
        if (!clipEnabled) {
            Log.w("PageView", "doRecord: clip disabled for 4.x!");
            return;
        }
        if (record) {
            FragmentActivity activity = getFragmentActivity();
            if (activity == null) {
                return;
            }
            permissionHelper.requestPermission(activity, 20190, new PermissionRequester.PermissionCallback() {
                @Override
                public void onPermissionResult(int pid) {
                    // The screen recorder is chosen when the screen-recording feature flag is on,
                    // and it needs the display density and the record service. Otherwise the
                    // camera recorder is used.
                    if (clipEnabled) {
                        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.SCREEN_RECORDING)) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getFragmentActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            cameraPresenter = new ScreenRecorder(getContext(), metrics.densityDpi);
                            ((ScreenRecorder) cameraPresenter).setRecordService(recordService);
                        } else {
                            cameraPresenter = new CameraRecorderImpl(getContext());
                        }
                    }

                    // If clips were turned off before the permission result arrived, no recorder
                    // is created here and the previous cameraPresenter is used.
                    cameraPresenter.setListener(PageViewFragment.this);
                    if (pageController != null) {
                        pageController.setLoading(true);
                    }
                    // The preview and output path are set before the camera view is attached.
                    cameraPresenter.attachPreview(pager);
                    String filePath = createRecordFilePath();
                    cameraPresenter.setOutputPath(filePath);
                    cameraPresenter.attachCameraView(cameraView);
                }
            });
        } else {
            // Stopping tears down the annotation panel, loading state and the floating and
            // full-screen cameras before finishing the recorder.
            if (actionPanel != null) {
                actionPanel.disableAnnotating();
            }
            hideProgress();
            if (pageController != null) {
                pageController.setLoading(false);
            }
            if (clipEnabled) {
                stopFloatingCamera();
                stopFullScreenCamera(false);
            }
            if (cameraPresenter != null) {
                cameraPresenter.finish();
            }
        }
    }


    private void openNoteAutoSaveSettings() {
        BinderEntity entity = getCurrentEntity();
        if (entity instanceof Page) {
            startActivity(NoteAutoSaveSettingsActivity.newIntent(getContext(), (Page) entity));
        } else {
            Log.w("PageView", "openNoteAutoSaveSettings: invalid page type!");
        }
    }

    /**
     * Opens the multi-page file viewer for the current page's file, or for a file entity. In
     * annotation mode 0 the page's regular file is used, otherwise its SVG file, marked as a sign
     * file.
     */
    private void openFileDetails() {
        BinderEntity entity = getCurrentEntity();
        BinderFile file = null;
        Bundle data = null;
        BinderFileVO binderFileVO = new BinderFileVO();
        if (entity instanceof Page) {
            data = new Bundle();
            if (AnnotationState.getInstance().getMode() == 0) {
                file = ((Page) entity).getFile();
                binderFileVO.setSignFile(false);
            } else {
                file = ((Page) entity).getSvgFile();
                binderFileVO.setSignFile(true);
            }
            binderFileVO.setItemId(file.getId());
            binderFileVO.setObjectId(file.getObjectId());
            data.putParcelable("vo", Parcels.wrap(binderFileVO));
        } else if (entity instanceof BinderFile) {
            file = (BinderFile) entity;
            data = new Bundle();
            binderFileVO.setItemId(entity.getId());
            binderFileVO.setObjectId(entity.getObjectId());
            data.putParcelable("vo", Parcels.wrap(binderFileVO));
        }
        // Single-page files and other entity types open nothing.
        if (data != null && file != null && file.getPageCount() > 1) {
            // for multi-pages file only
            BinderObjectVO binderVO = new BinderObjectVO();
            binderVO.copyFrom(binder);
            data.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));
            UiUtils.startStackActivityWithFragmentClass(getContext(), MXStackActivity.class, BinderFileViewerFragment.class, data);
        }
    }

    /**
     * After the permission result, opens the current entity, or the sign document in mode 3. Pages
     * open as items; files open as sign documents when sign is true, otherwise as plain files.
     * Link callbacks are forwarded to the controller when it still exists.
     */
    private void showSignOrMarkup(final boolean sign) {
        FragmentActivity activity = getFragmentActivity();
        if (activity == null) {
            return;
        }
        final PermissionRequester.PermissionCallback callback = new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int pid) {
                BinderEntity entity = getCurrentEntity();
                if (AnnotationState.getInstance().getMode() == 3) {
                    entity = pageController.getSignDocument();
                }
                // The entity is captured in a final local so the download callbacks can use it
                // later.
                final BinderEntity capturedEntity = entity;
                if (entity != null && entity instanceof Page) {
                    DownloadHelper.openItem(getFragmentActivity(), (FileActionPresenter) pageController, (Page) entity, new DownloadHelper.DownloadCallback() {
                        @Override
                        public void onBinderLink(String title, Resource resource) {
                            if (pageController != null) {
                                pageController.sendMessage(title, resource, capturedEntity);
                            }
                        }

                        @Override
                        public void onPagesLink(String title, List<Page> pages, boolean sync) {
                            if (pageController != null) {
                                pageController.notifyUsers(title, pages, sync);
                            }
                        }
                    });
                }

                if (entity != null && entity instanceof BinderFile) {
                    if (sign) {
                        DownloadHelper.openDocument(getFragmentActivity(), (FileActionPresenter) pageController, (SignatureFile) entity, new DownloadHelper.DownloadCallback() {

                            @Override
                            public void onBinderLink(String title, Resource resource) {
                                if (pageController != null) {
                                    pageController.sendMessage(title, resource, capturedEntity);
                                }
                            }

                            @Override
                            public void onPagesLink(String title, List<Page> pages, boolean sync) {
                                if (pageController != null) {
                                    pageController.notifyUsers(title, pages, sync);
                                }
                            }
                        });
                    } else {
                        DownloadHelper.openFile(getFragmentActivity(), (FileActionPresenter) pageController, (BinderFile) entity, new DownloadHelper.DownloadCallback() {
                            @Override
                            public void onBinderLink(String title, Resource resource) {
                                // When a view token was supplied, the message title is replaced by
                                // a signature path built from the file and resource sequences with
                                // the token as its query.
                                if (getArguments().containsKey("key_view_token")) {
                                    title = "/signature/" + ((BinderFile) capturedEntity).getSequence() + "/" + resource.getSequence()
                                            + "?t=" + getArguments().getString("key_view_token");
                                }
                                if (pageController != null) {
                                    pageController.sendMessage(title, resource, capturedEntity);
                                }
                            }

                            @Override
                            public void onPagesLink(String title, List<Page> pages, boolean sync) {
                                if (pageController != null) {
                                    pageController.notifyUsers(title, pages, sync);
                                }
                            }
                        });
                    }
                }
            }
        };
        permissionHelper.requestPermission(activity, 20160, callback);
    }

    /**
     * Picks the entity that actions apply to: the sign document in mode 3, else the current entity
     * or the cached currentEntity. A file whose original resource has status 20 and no first page
     * yields null.
     */
    private BinderEntity findPageForAction() {
        BinderEntity page = null;
        if (AnnotationState.getInstance().getMode() == 3) {
            page = pageController != null ? pageController.getSignDocument() : null;
        } else {
            page = getCurrentEntity();
            if (page == null) {
                page = currentEntity;
            }

            if (page instanceof BinderFile) {
                BinderFile file = (BinderFile) page;
                Resource resource = file.getOriginalResource();
                if (resource != null && resource.getStatus() == 20 && file.getFirstPage() == null) {
                    return null;
                }
            }
        }
        return page;
    }

    private void performEditableBy() {
        Log.d("PageView", "performEditableBy: ");
        BinderEntity entity = getCurrentEntity();
        if (entity instanceof Page) {
            startActivity(EditableByActivity.createIntentForPage(getContext(), (Page) entity));
        } else {
            Log.w("PageView", "performEditableBy: invalid page type!");
        }
    }

    private Parcelable getFolderArgument() {
        Parcelable folder = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            folder = arguments.getParcelable("folder");
        }
        return folder;
    }


    private void showRearrangePagesDialog() {
        ActionDialog.ActionDialogBuilder builder = new ActionDialog.ActionDialogBuilder(getFragmentActivity());
        builder.setPositiveButton(StringRes.rearrange, this);
        builder.setNegativeButton(StringRes.cancel);
        builder.setMessage(StringRes.rearrange_pages_message);
        builder.setTitle(StringRes.rearrange_pages_title);
        super.showDialogFragment(builder.build(), "rearrange_pages_dlg");
    }

    /**
     * Records the creator's display name in entityId before handing the document to the
     * controller.
     */
    private void setSignedFile(SignatureFile doc) {
        entityId = ActorNameUtils.getDisplayName(doc.getCreator());
        if (pageController != null) {
            pageController.saveSignDocument(doc);
        }
    }

    @Override
    public void onTouchUp(MotionEvent ev) {
        super.onTouchUp(ev);
        AnnotationState.getInstance().getMode();
    }

    @Override
    public boolean canEdit() {
        return PageDrawUtils.isLinkOnly(getCurrentEntity());
    }

    @Override
    public void onPageGroupOpen() {
        if (!hasContent()) {
            Log.w("PageView", "onPageGroupOpen: pagination disabled");
            return;
        }

        // Pending edits are saved first; the details open whether the save succeeds or fails.
        if (getPrimaryFragment2().isEditing()) {
            getPrimaryFragment2().saveEdits(new ResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    openFileDetails();
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    openFileDetails();
                }
            });
        } else {
            openFileDetails();
        }
    }

    /**
     * Returns the shared AnnotationState to mode 0 and clears the shape, name, placeholder,
     * hyperlink, fill and lock settings.
     */
    protected void resetSignState() {
        if (AnnotationState.getInstance().getMode() != 0) {
            AnnotationState.getInstance().setMode(0);
        }
        AnnotationState.getInstance().setSelectedShape(null);
        AnnotationState.getInstance().setName(null);
        AnnotationState.getInstance().setPlaceholder(null);
        AnnotationState.getInstance().setHyperlink(null);
        AnnotationState.getInstance().setFilled(false);
        AnnotationState.getInstance().setLocked(false);
    }

    @Override
    public void showEmpty() {
        updateActionButtons(getCurrentEntity());
        refreshPagerState();
    }

    @Override
    public void bindPageView(View pageView) {
        // Restores the comment for the action page once a page view is bound, if both the page and
        // the controller exist.
        final BinderEntity restorablePage = findPageForAction();

        if (pageController != null && restorablePage != null) {
            pageController.restoreComment(restorablePage, getArguments(), true);
        }
    }

    @Override
    public void hideEmpty() {
        Navigator.navigateToViewFile(getContext(), binder, pageController.getSignDocument(), false, feedSequence);
        // The adapter is reset in a later main-thread message, after the navigation call.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pager.setAdapter(pagerAdapter);
            }
        });
    }

    @Override
    public void attachView(View view) {
        Bundle args = new Bundle();
        if (annotationConfig != null) {
            args.putInt("extra_annotation_config", annotationConfig.getFlags());
        }
        UiUtils.startStackActivityWithFragmentName(getFragmentActivity(), Navigator.getActivityClass(8), AnnotationFragment.class.getName(), args);
    }


    @Override
    public boolean isSignaturePage() {
        BinderEntity entity = getCurrentEntity();
        if (entity instanceof Page) {
            // Page type 60 marks a signature page; non-page entities never count.
            return ((Page) entity).getPageType() == 60;
        } else {
            return false;
        }
    }

    @Override
    public void setPageIndex(int index) {
        if (getPrimaryFragment2() != null) {
            // The index selects a tool from the action panel's tool list, so it must be within
            // that list's range.
            getPrimaryFragment2().onToolSelected(actionPanel.tools.get(index));
        }
    }

    @Override
    public void showSignError(SignatureFile doc, String error) {
        getPrimaryFragment2().exitEditing();
        startActivity(ESignActivity.createIntentBasic(requireContext(), binder.getObjectId(), pageController.getSignDocument(), 4));
    }

    @Override
    public void updateUIForSign(boolean isMySignDone) {
        Log.i("PageView", "updateUIForSign() called with: isMySignDone = {}", Boolean.valueOf(isMySignDone));
        updateProgress();
    }

    @Override
    public void showPageNote(Page pageNode, String hyperlink) {
        BinderPageVO vo = new BinderPageVO();
        vo.setItemId(pageNode.getId());
        vo.setObjectId(pageNode.getObjectId());
        WEditorFragment.startUpdate(getFragmentActivity(), this, 102, PageDrawUtils.getItemTitle(getCurrentEntity()), hyperlink, vo);
    }

    /**
     * Like stopping a recording, but it calls stop rather than finish on the recorder and leaves
     * the progress alone.
     */
    @Override
    public void clearPage() {
        if (actionPanel != null) {
            actionPanel.disableAnnotating();
        }
        if (pageController != null) {
            pageController.setLoading(false);
        }

        if (clipEnabled) {
            stopFloatingCamera();
            stopFullScreenCamera(false);
        }
        if (cameraPresenter != null) {
            cameraPresenter.stop();
        }
    }

    /**
     * Wires the comment box. The soft-input mode is resize while it has focus and pan otherwise,
     * and the send action posts a positioned comment.
     */
    public void initCommentInput() {
        commentContainer = contentView.findViewById(IdRes.comment_container);
        commentInput = contentView.findViewById(IdRes.comment_input);
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (getFragmentActivity() != null) {
                    if (hasFocus) {
                        getFragmentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else {
                        getFragmentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
            }
        });
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND && pageController != null) {
                    // The input's tag must be a Bundle holding the x and y floats of the comment
                    // position; they are truncated to ints.
                    Bundle tag = (Bundle) v.getTag();
                    Page page = new Page();
                    page.setBinderId(binder.getObjectId());
                    page.setPageId(getCurrentEntity().getId());
                    String comment = ((EditText) v).getText().toString();
                    // Empty text is ignored and the input stays open; a sent comment carries the
                    // users mentioned in its text.
                    if (!TextUtils.isEmpty(comment)) {
                        pageController.addAnnotation(page, (int) tag.getFloat("x"), (int) tag.getFloat("y"), comment, null, 0L,
                                MentionHelper.getMentionedUsers(comment, mentionAdapter.getItems(), binder.getUserBinder()));
                        hideNoteInput();
                    }
                }
                // Returning false leaves the default editor action handling in place.
                return false;
            }
        });
        // The mention adapter is attached unless the controller reports it is empty.
        if (pageController == null || !pageController.isEmpty()) {
            commentInput.setAdapter(mentionAdapter);
        }
        commentInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.AutoMentionListener() {
            @Override
            public void onMentionQuery(CharSequence cs) {
                if (mentionAdapter != null) {
                    mentionAdapter.filter(cs.toString());
                }
            }

            @Override
            public void onMentionDismissed() {
                if (mentionAdapter != null) {
                    MentionHelper.clearFilter(mentionAdapter);
                }
            }
        });
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextUtils.isEmpty(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

}
