package com.belrazo.binder.ui.pageview;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.chat.BinderViewModel;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.InputDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.meetsdk.CameraController;
import com.belrazo.util.Log;
import java.util.List;
import app.util4.BitmapUtils;
import app.util4.ChatFileUtils;
import app.util4.DownloadHelper;
import app.util4.ImageRecycler;
import util.MentionHelper;

import app.binder.fileviewer.BinderFileView;
import app.binder.fileviewer.BinderFileViewPresenter;
import app.binder.fileviewer.BinderPageView;
import app.binder.fileviewer.PageVisibilityListener;

import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.Document2;
import model.FeedService;
import app.model.Page;
import app.model.PositionComment;
import app.model.UserBinder;

import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.IntRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.meet3.ResultListener;

import esign.ChoicePickerFragment;
import esign.PageThumbnailAdapter;
import esign.SignFieldView;

import app.annotation.AnnotationState;
import app.annotation.ToolType;
import attachment.MandatoryReadAttachment;
import binder.BinderController;
import branding.BrandingConfig;
import bus.EventDispatcher;
import app.core.KeyValueCache;
import app.camera.CameraRecorder;
import app.chat3.ChatController;
import event.BinderEvent;
import feature.FeatureToggles;
import form.ChoiceField;
import app.kit.ApplicationDelegate;
import app.common.listener.SizeListener;
import app.mention2.MentionAdapter;
import message.ForwardRequest;
import org.parceler.Parcels;
import permission.PermissionHelper;
import app.sync.SessionManager;
import share.ExportManager;
import app.signature.ui.DeclineSignFragment;

/**
 * Page viewer fragment for binder files. Beyond browsing pages, it hosts signing (placing fields,
 * entering sign mode), position comments, sharing and export, camera overlays and the input
 * dialogs opened from the page.
 */
public class PageViewFragment extends BinderPageFragment
        implements BinderPageView, PageVisibilityListener, BinderFileView,
        PageThumbnailAdapter.SelectionListener, CameraRecorder.RecorderListener, FloatingWindowService.FacingClickListener,
        SizeListener, PositionCommentLayer.Listener {
    private static final String TAG = "PageView";

    protected MenuItem signMenuItem;
    private boolean isBusy;

    private final Handler mainHandler = new Handler();

    private EmojiconAutoMentionedTextView commentInput;
    private MentionAdapter mentionAdapter;
    private View commentContainer;

    protected LinearLayout bottomLayout;
    private View anchorView;
    private LinearLayout pageListLayout;
    private SignFieldView fileActionSheet;
    private SignFieldView binderActionSheet;
    private SignFieldView checkboxButton;
    private SignFieldView dateButton;
    private SignFieldView initialsButton;
    private ConstraintLayout bottomBarLayout;
    private ChoiceField choiceSource;

    private MandatoryReadAttachment currentObject;

    protected PageDetailActionPanel actionPanel;
    private BinderFileViewPresenter pageController;
    private BinderViewModel binderViewModel;

    protected String[] fillColors;
    private String[] actionLabels;
    private int colorIndex;
    private boolean actionEnabled;

    private boolean clipEnabled = false;
    private FloatingWindowService floatingWindowService;
    private int cameraId;
    private boolean cameraFullScreen = false;
    private boolean canPositionComments = false;
    private int lastViewId = -1;

    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Comparing intent.getAction() directly throws a NullPointerException if a broadcast
            // arrives without an action. getActivity() is also not checked for null here.
            if (intent.getAction().equals("action_kill_activity")) {
                getActivity().finish();
            }
        }
    };
    ActivityResultLauncher<Intent> choiceLauncher;

    @Override
    public void hideToolbar() {
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
        if (bottomBarLayout != null) {
            bottomBarLayout.setVisibility(View.GONE);
        }
        getPrimaryFragment2().hideToolbar();
        setFullscreenMode(false);
    }

    @Override
    public void onRecordingError() {
        if (pageController != null) {
            pageController.setLoading(false);
        }
        AndroidUtils.lockOrientation(false, getActivity());
        Toast.makeText(getContext(), StringRes.recording_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public View createDialogView(final InputDialogFragment dialog) {
        // The dialog tag selects which view is inflated. An unknown tag returns null.
        if ("rename_dlg".equals(dialog.getTag())) {
            View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_rename, null);
            EditText rename = (EditText) view.findViewById(IdRes.edit_text);
            rename.setSingleLine();
            Bundle args = dialog.getArguments();
            if (null != args) {
                String defaultText = args.getString("defaultText", "");
                rename.setText(defaultText);
            }
            rename.selectAll();
            return view;
        } else if ("add_to_do_dlg".equals(dialog.getTag())) {
            View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_add_todo, null);
            AutoMentionedTextView todoText = (AutoMentionedTextView) view.findViewById(IdRes.edit_text);
            todoText.setAdapter(mentionAdapter);
            todoText.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onMentionQueryChanged(CharSequence charSequence) {
                    if (mentionAdapter != null) {
                        mentionAdapter.filter(charSequence.toString());
                    }
                }

                @Override
                public void onDropDownShown() {
                    if (mentionAdapter != null) {
                        MentionHelper.refresh(mentionAdapter);
                    }
                }
            });
            Bundle args = dialog.getArguments();
            if (null != args) {
                String defaultText = args.getString("defaultText", "");
                todoText.setText(defaultText);
            }
            todoText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // The positive button is enabled only when the to-do text has non-whitespace
                    // content.
                    if (charSequence.toString().trim().length() > 0) {
                        dialog.setPositiveButtonEnabled(true);
                    } else {
                        dialog.setPositiveButtonEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            return view;
        } else if ("enter_password_dlg".equals(dialog.getTag())) {
            View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_enter_password, null);
            EditText password = (EditText) view.findViewById(IdRes.edit_text);
            password.setHint(StringRes.enter_password);
            return view;
        } else {
            return null;
        }
    }

    protected void startSignNow(Document2 file) {
        applyTopMargin();
        setFullscreenMode(true);
        initSignatureSettings();
        pageController.signDocument(file, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.i(TAG, "startSignNow: success");
                // The callback can arrive after the fragment has detached. Returning early avoids
                // touching a missing activity.
                if (getActivity() == null) {
                    return;
                }
                setSignedFile(file);
                // The UI work is posted to the main thread, since the callback thread is not
                // guaranteed.
                mainHandler.post(() -> onSignStarted(file));
            }

            @Override
            public void onError2(int errorCode, String msg) {
                Log.e(TAG, "startSignNow: errorCode={}, message={}", errorCode, msg);
            }

            private void onSignStarted(Document2 file) {
                // Checked again because the posted runnable can run after the fragment has
                // detached.
                if (getActivity() == null) {
                    return;
                }
                updateSignList(true, file);
                getPrimaryFragment2().showAdjacentPageToast(true);
                updateMenuItems(true);
                updatePageIndicator();
                applyActionBarTitle(ApplicationDelegate.getString(StringRes.sign_document));
                actionPanel.enterSignMode();
            }
        });
    }

    @Override
    public void openFileWithPermission(final String binderId, final String encodeUrl, final String fileId, final long fileSize, final String mimeType, final String fileName) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The download starts in the permission callback. The request code is not checked.
        permissionHelper.requestPermission(activity, 20160, new PermissionHelper.Callback() {
            @Override
            public void onPermissionResult(int requestCode) {
                DownloadHelper.downloadUrl(getContext(), binderId, encodeUrl);
            }
        });
    }

    @Override
    public void onAnnotationSelected(CameraController.CameraFacing facing) {
        Log.i(TAG, "onSwitchCamera: cameraId={}", facing);
        FloatingWindowService service = floatingWindowService;
        if (service != null) {
            service.switchCamera(facing.getCameraId());
        }
    }

    @Override
    public void showComments(List<BinderEntity> comments) {
        pager.reset();
        pagerAdapter.setItems(comments);
        // A new comment list replaces the pager contents. The view then jumps to the first item
        // and fires the page-change handling for it explicitly, because the index may not have
        // changed.
        setCurrentPage(0);
        onPageChanged(0);
    }

    @Override
    public void showFileAttributes(BinderFile file, String id, String binderId, String mimeType) {
        // The share dialog opens only when the controller reports no filter match. ExportManager
        // is a shared singleton, so it is released and fully reconfigured before each use.
        if (null != pageController && !pageController.matchesFilter(id, binderId, mimeType)) {
            ExportManager.getInstance().release();
            ExportManager.getInstance().setBinder((BinderController) pageController);
            ExportManager.getInstance().setActivity(getActivity());
            ExportManager.getInstance().setTarget(file);
            if (file instanceof Document2) {
                // The last argument to showShareDialog marks the kind of target: 2 for a Document2
                // file, 3 for other files and 1 for a page. The Document2 call passes false for
                // annotations without checking.
                ExportManager.getInstance().showShareDialog(true, false, id, 2);
            } else {
                ExportManager.getInstance().showShareDialog(true, ChatFileUtils.hasAnnotations((BinderController) pageController, file), id, 3);
            }
        }
    }

    /**
     * Enters sign mode without waiting for the controller's signDocument round trip. It returns
     * early when there is no network, leaving the UI unchanged.
     */
    public void startSignNowDeferred(Document2 file) {
        if (!AndroidUtils.checkNetworkAvailable(getContext())) {
            return;
        }
        applyTopMargin();
        setFullscreenMode(true);
        initSignatureSettings();
        setSignedFile(file);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // fillColors and actionLabels may still be null here if buildSignatureTools has
                // never run.
                pageController.setSignColors(file, fillColors, actionLabels);
                if (getPrimaryFragment2() != null) {
                    getPrimaryFragment2().showUnsupportedFileDialog();
                }
                applyActionBarTitle(ApplicationDelegate.getString(StringRes.sign_document));
                actionPanel.enterSignMode();
                updateMenuItems(true);
                updateSignList(false, file);
                updatePageIndicator();
            }
        });
    }

    @Override
    public void showPageComment(Page page, String fileName, String id, String workflowId) {
        if (null != pageController) {
            // The cached ChatController is looked up by the page's binder id. If it or its member
            // is missing, the page goes to the share dialog instead of being forwarded.
            ChatController chatController = (ChatController) KeyValueCache.getInstance().get(page.getBinderId(), "ChatController");
            if (chatController == null || chatController.getMember() == null) {
                ExportManager.getInstance().release();
                ExportManager.getInstance().setBinder((BinderController) pageController);
                ExportManager.getInstance().setActivity(getActivity());
                ExportManager.getInstance().setTarget(page);
                boolean hasAnnotation = ((BinderController) pageController).getAnnotations(page).size() > 0;
                ExportManager.getInstance().showShareDialog(true, hasAnnotation, fileName, 1);
            } else {
                chatController.getMember().forward(null, new ForwardRequest(fileName, workflowId));
            }
        }
    }

    @Override
    public void setOverlayVisible(View view, boolean visible) {
        if (visible) {
            setDisplayMode(view.getId());
        } else {
            PageFragment fragment = getPrimaryFragment2();
            // Hiding an overlay reloads the page only while the laser pointer tool is active.
            if (fragment != null && fragment.getToolType() == ToolType.LaserPointer) {
                reloadPage();
            }
        }
    }

    @Override
    public void showPageGrid(UserBinder binder) {
        notifyChatController(binder, true);
        UiUtils.showToast(ApplicationDelegate.getAppContext(), StringRes.action_done);
    }

    @Override
    public void onAnnotationAdded(CameraController.CameraFacing facing) {
        Log.i(TAG, "onStartCamera: cameraId={}", facing);
        cameraId = facing.getCameraId();
        cameraFullScreen = false;
        requestCameraPermission();
    }

    /**
     * setSignedFile runs here even when startSignNowDeferred then bails out for lack of network.
     */
    public void signAndStart(Document2 file) {
        setSignedFile(file);
        startSignNowDeferred(file);
    }

    @Override
    public void hideTextStyleSelectView2() {
        super.hideTextStyleSelectView2();
        actionPanel.hideTextStyleSelectView();
    }

    @Override
    public void notifyFileAndFinish(BinderFile file) {
        EventDispatcher.getDefault().post(new BinderEvent(file, 213));
        getActivity().finish();
    }

    @Override
    public void onCameraMinimized(View view, int facing) {
        Log.i(TAG, "onCameraMinimized: facing={}", facing);
        stopFullScreenCamera(true);
        openCameraDirectly(facing);
    }

    @Override
    public void showMoreMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        // Menu ids 115 and 116 must match those that onMoreMenuItemClick handles. Item 116 appears
        // only when the user config is enabled.
        popupMenu.getMenu().add(0, 115, 0, getString(StringRes.page_menu_item));
        if (SessionManager.getInstance().getUserConfig().isEnabled()) {
            popupMenu.getMenu().add(0, 116, 0, getString(StringRes.page_menu_item_extra));
        }
        popupMenu.setOnMenuItemClickListener(item -> onMoreMenuItemClick(item));
        popupMenu.show();
    }

    @Override
    public void onBackKeyPressed() {
        // The action panel gets the back key first, and the default handling runs only if the
        // panel does not consume it.
        if (!actionPanel.handleBackKey()) {
            super.onBackKeyPressed();
        }
    }

    @Override
    public void openChoicePicker(ChoiceField field, String selectedChoice, String label, String choices) {
        // The field is stored so the picker result from choiceLauncher can be applied to it.
        this.choiceSource = field;
        Intent intent = new Intent(requireActivity(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", ChoicePickerFragment.class.getName());
        Bundle bundle = new Bundle();
        bundle.putString("arg_key_label", label);
        bundle.putString("arg_key_current_selected_choice", selectedChoice);
        bundle.putString("arg_key_choices", choices);
        intent.putExtra("primary_fragment_args", bundle);
        choiceLauncher.launch(intent);
    }

    public void clearViewSelection() {
        onViewFocus(null);
        setFullscreenMode(false);
    }

    public void startMySignFor(Page selectedPage) {
        applyTopMargin();
        setFullscreenMode(true);
        updateProgress();
        initSignatureSettings();
        pageController.signDocument(selectedPage.getFile(), new ResultListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.i(TAG, "startMySign: success");
                if (getActivity() == null) {
                    return;
                }
                setSignedFile(selectedPage.getFile());
                pager.scrollToPage(selectedPage);
                showSignature2(selectedPage.getFile());
            }

            @Override
            public void onError2(int errorCode, String msg) {
                Log.e(TAG, "startMySign: errorCode={}, message={}", errorCode, msg);
            }
        });
    }

    @Override
    public void showSignPending(Document2 file) {
        if (actionPanel != null) {
            applyActionBarTitle(file.getName());
            updatePageViewForStatus(file);
            updatePageIndicator();
        }
    }

    @Override
    public void flipPage() {
        // The original arguments are copied, and the sign file and the binder snapshot are added,
        // for the decline screen. The result comes back with request code 125.
        Bundle bundle = new Bundle(getArguments());
        bundle.putParcelable("KEY_SIGN_FILE", pageController.getSignFile());
        BinderObjectVO binderVo = new BinderObjectVO();
        binderVo.copyFrom(binder);
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderVo));
        UiUtils.startFragmentForResult(getActivity(), this, 125, Navigator.getActivityClass(8),
                DeclineSignFragment.class.getName(), bundle);
    }

    /**
     * Pending page edits are saved before the create-sign screen is launched. A failed save hides
     * the progress and dismisses instead of continuing.
     */
    public void exitCurrentMode() {
        if (!AndroidUtils.checkNetworkAvailable(getContext())) {
            return;
        }
        if (getPrimaryFragment2().hasPendingChanges()) {
            showProgress();
            getPrimaryFragment2().savePendingChanges(new ResultListener<Void>() {
                @Override
                public void onSuccess(Void data) {
                    hideProgress();
                    startCreateSignActivity();
                }

                @Override
                public void onError2(int code, String msg) {
                    hideProgress();
                    dismiss();
                }
            });
        } else {
            startCreateSignActivity();
        }
    }

    public void startMySignInPlace(Document2 file) {
        applyTopMargin();
        setFullscreenMode(true);
        initSignatureSettings();
        if (pageController != null) {
            pageController.setSignColors(file, fillColors, actionLabels);
            pageController.signDocument(file, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void data) {
                    Log.i(TAG, "startMySign: success");
                    // The tool mode is set before the activity check, so it changes even if the
                    // fragment has detached.
                    AnnotationState.getInstance().setToolMode(2);
                    if (getActivity() == null) {
                        return;
                    }
                    if (pageController != null) {
                        pageController.refreshSignElements();
                    }
                    updateProgress();
                    setSignedFile(file);
                    showSignature2(file);
                }

                @Override
                public void onError2(int errorCode, String msg) {
                    Log.e(TAG, "startMySign: errorCode={}, message={}", errorCode, msg);
                }
            });
        }
    }

    /**
     * Returns null when watermarking is turned off by the feature flag or by branding. Otherwise
     * it overlays the default or custom watermark, decoded with bounds of 320 by 520, onto the
     * thumbnail.
     */
    @Override
    public Bitmap processThumbnail(Bitmap thumbnail) {
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.hide_video_watermark)) {
            return null;
        }
        Bitmap watermark = null;
        try {
            if (!BrandingConfig.getInstance().isWatermarkEnabled()) {
                return null;
            }
            if (!BrandingConfig.getInstance().hasCustomWatermark()) {
                watermark = BitmapUtils.decodeResource(getResources(), DrawableResources.video_watermark, 320, 520);
            } else {
                String filePath = BrandingConfig.getInstance().getWatermarkPath();
                // An empty custom path leaves watermark null, and overlay is then called with a
                // null watermark.
                if (!TextUtils.isEmpty(filePath)) {
                    watermark = BitmapUtils.decodeFile(filePath, 320, 520);
                }
            }
        } catch (OutOfMemoryError exception) {
            Log.e(TAG, "onCreateVideoWatermark()", exception);
        }
        Bitmap result = null;
        try {
            result = BitmapUtils.overlay(thumbnail, watermark);
        } catch (OutOfMemoryError exception) {
            Log.e(TAG, "onCreateVideoWatermark()", exception);
        }
        // The watermark bitmap is recycled here, after the overlay call, whether or not decoding
        // or overlay succeeded.
        ImageRecycler.recycle(watermark);
        return result;
    }

    @Override
    public void showCommentInputAt(float annX, float annY) {
        // While already in comment mode, the tap only clears the image page's pending marker, and
        // no second input opens.
        if (actionPanel != null && actionPanel.isCommentMode()) {
            if (getPrimaryFragment2().getContentFragment() instanceof ImagePageFragment) {
                ((ImagePageFragment) getPrimaryFragment2().getContentFragment()).resetPendingPosition();
            }
            return;
        }
        Bundle bundle = new Bundle();
        // Page id and coordinates are stored only when a binder is set. Otherwise the tag bundle
        // is empty.
        if (binder != null) {
            bundle.putString("binderId", binder.getId());
            bundle.putString("pageId", getCurrentEntity().getId());
            bundle.putFloat("x", annX);
            bundle.putFloat("y", annY);
        }
        if (commentInput != null && commentContainer != null) {
            commentContainer.setVisibility(View.VISIBLE);
            commentInput.requestFocus();
            // The bundle rides on the input view's tag, so the submit handler can recover where
            // the comment was placed.
            commentInput.setTag(bundle);
            UiUtils.showKeyboard(getActivity(), commentInput);
        }
    }

    @Override
    public float getSignBarHeight() {
        // Counts only while visible. A hidden bar adds 0 to layout offsets.
        return bottomBarLayout != null && bottomBarLayout.getVisibility() == View.VISIBLE ? bottomBarLayout.getHeight() : 0;
    }

    @Override
    public float getToolBarHeight() {
        return actionPanel.getToolbar() != null && actionPanel.getToolbar().getVisibility() == View.VISIBLE ? actionPanel.getToolbar().getHeight() : 0;
    }

    @Override
    public void dropAnnotationAt(PositionComment comment, float annX, float annY) {
        if (pageController != null) {
            Page page = new Page();
            page.setBinderId(binder.getId());
            page.setPageId(getCurrentEntity().getId());
            pageController.addPositionComment(page, comment, annX, annY);
        }
    }

    /**
     * Rebuilds the row of draggable sign-field buttons: signature, initials, date, text and
     * checkbox. It returns without doing anything while a drag is in progress (isBusy), so the row
     * cannot be torn down under an active drag.
     */
    protected void buildSignatureTools(FeedService collaFeed, int lastMode) {
        if (isBusy) {
            return;
        }
        // Clear the row first, because every call adds all five buttons again.
        pageListLayout.removeAllViews();
        // Both color arrays are loaded lazily once and then reused. startSignNowDeferred and
        // startMySignInPlace hand them to setSignColors, so they stay null until this method has
        // run at least once.
        if (fillColors == null) {
            fillColors = ApplicationDelegate.getAppContext().getResources().getStringArray(IntRes.sign_field_fill_colors);
        }
        if (actionLabels == null) {
            actionLabels = ApplicationDelegate.getAppContext().getResources().getStringArray(IntRes.sign_field_text_colors);
        }
        // lastMode picks one entry from each color array, wrapping by modulo so that any
        // non-negative value is in range. For example, with 5 fill colors, lastMode 7 selects
        // index 2. A negative lastMode would give a negative index and throw.
        int randomColor = Color.parseColor(fillColors[lastMode % fillColors.length]);
        int randomTextColor = Color.parseColor(actionLabels[lastMode % actionLabels.length]);
        // One LayoutParams instance is shared by all five buttons. Setting rightMargin below
        // therefore also changes the margins of the buttons already added.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ApplicationDelegate.getDimensionPixelSize(DimenIds.sign_field_margin);

        // signature field button; a long press starts dragging it onto the page
        fileActionSheet = new SignFieldView(ApplicationDelegate.getAppContext());
        fileActionSheet.setLayoutParams(params);
        fileActionSheet.setup(ApplicationDelegate.getString(StringRes.signature), DrawableResources.ic_sign_signature, randomColor, randomTextColor, true);
        fileActionSheet.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment2() != null) {
                    getPrimaryFragment2().cancelEditing();
                }
                // The drag shadow is offset by the current height of the bottom layout.
                dragOffset = bottomLayout.getHeight();
                // The ClipData label and text name the field kind ("signature", "ab", "date",
                // "text", "checkbox"). The drop handler presumably reads this to decide which
                // field to create, so these strings must stay in sync with it.
                ClipData dragData = ClipData.newPlainText("signature", "signature");
                // startDragAndDrop exists only from API 24. Older devices use the deprecated
                // startDrag with the same arguments.
                if (Build.VERSION.SDK_INT >= 24) {
                    fileActionSheet.startDragAndDrop(dragData, new SignatureDragShadowBuilder(view, dragOffset), fileActionSheet, View.DRAG_FLAG_OPAQUE);
                } else {
                    fileActionSheet.startDrag(dragData, new SignatureDragShadowBuilder(view, dragOffset), fileActionSheet, View.DRAG_FLAG_OPAQUE);
                }
                // Marks a drag as in progress and disables this button. buildSignatureTools is
                // skipped until isBusy is cleared elsewhere.
                isBusy = true;
                fileActionSheet.setEnabled(false);
                return true;
            }
        });
        pageListLayout.addView(fileActionSheet);

        initialsButton = new SignFieldView(ApplicationDelegate.getAppContext());
        initialsButton.setLayoutParams(params);
        initialsButton.setup(ApplicationDelegate.getString(StringRes.initials), DrawableResources.ic_sign_initials,
                randomColor, randomTextColor, true);
        initialsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment2() != null) {
                    getPrimaryFragment2().cancelEditing();
                }
                dragOffset = bottomLayout.getHeight();
                ClipData dragData = ClipData.newPlainText("ab", "ab");
                if (Build.VERSION.SDK_INT >= 24) {
                    initialsButton.startDragAndDrop(dragData, new SignatureDragShadowBuilder(view, dragOffset), initialsButton, View.DRAG_FLAG_OPAQUE);
                } else {
                    initialsButton.startDrag(dragData, new SignatureDragShadowBuilder(view, dragOffset), initialsButton, View.DRAG_FLAG_OPAQUE);
                }
                isBusy = true;
                initialsButton.setEnabled(false);
                return true;
            }
        });
        pageListLayout.addView(initialsButton);

        dateButton = new SignFieldView(ApplicationDelegate.getAppContext());
        dateButton.setLayoutParams(params);
        dateButton.setup(ApplicationDelegate.getString(StringRes.date), DrawableResources.ic_sign_date, randomColor, randomTextColor, true);
        dateButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment2() != null) {
                    getPrimaryFragment2().cancelEditing();
                }
                dragOffset = bottomLayout.getHeight();
                ClipData dragData = ClipData.newPlainText("date", "date");
                if (Build.VERSION.SDK_INT >= 24) {
                    dateButton.startDragAndDrop(dragData, new SignatureDragShadowBuilder(view, dragOffset), dateButton, View.DRAG_FLAG_OPAQUE);
                } else {
                    dateButton.startDrag(dragData, new SignatureDragShadowBuilder(view, dragOffset), dateButton, View.DRAG_FLAG_OPAQUE);
                }
                isBusy = true;
                dateButton.setEnabled(false);
                return true;
            }
        });
        pageListLayout.addView(dateButton);

        binderActionSheet = new SignFieldView(ApplicationDelegate.getAppContext());
        binderActionSheet.setLayoutParams(params);
        binderActionSheet.setup(ApplicationDelegate.getString(StringRes.text), DrawableResources.ic_sign_text, randomColor, randomTextColor, true);
        binderActionSheet.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment2() != null) {
                    getPrimaryFragment2().cancelEditing();
                }
                dragOffset = bottomLayout.getHeight();
                ClipData dragData = ClipData.newPlainText("text", "text");
                if (Build.VERSION.SDK_INT >= 24) {
                    binderActionSheet.startDragAndDrop(dragData, new SignatureDragShadowBuilder(view, dragOffset), binderActionSheet, View.DRAG_FLAG_OPAQUE);
                } else {
                    binderActionSheet.startDrag(dragData, new SignatureDragShadowBuilder(view, dragOffset), binderActionSheet, View.DRAG_FLAG_OPAQUE);
                }
                isBusy = true;
                binderActionSheet.setEnabled(false);
                return true;
            }
        });
        pageListLayout.addView(binderActionSheet);

        checkboxButton = new SignFieldView(ApplicationDelegate.getAppContext());
        // Only the last button gets a right margin, but the params object is shared, so every
        // button ends up with it once layout runs.
        params.rightMargin = ApplicationDelegate.getDimensionPixelSize(DimenIds.sign_field_margin);
        checkboxButton.setLayoutParams(params);
        checkboxButton.setup(ApplicationDelegate.getString(StringRes.checkbox), DrawableResources.ic_sign_checkbox,
                randomColor, randomTextColor, true);
        checkboxButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment2() != null) {
                    getPrimaryFragment2().cancelEditing();
                }
                dragOffset = bottomLayout.getHeight();
                ClipData dragData = ClipData.newPlainText("checkbox", "checkbox");
                if (Build.VERSION.SDK_INT >= 24) {
                    checkboxButton.startDragAndDrop(dragData, new SignatureDragShadowBuilder(view, dragOffset), checkboxButton, View.DRAG_FLAG_OPAQUE);
                } else {
                    checkboxButton.startDrag(dragData, new SignatureDragShadowBuilder(view, dragOffset), checkboxButton, View.DRAG_FLAG_OPAQUE);
                }
                isBusy = true;
                checkboxButton.setEnabled(false);
                return true;
            }
        });
        pageListLayout.addView(checkboxButton);
        pageListLayout.setVisibility(View.VISIBLE);
        // Runs after all buttons exist, so the color scheme can reach every one of them.
        applyColorScheme(collaFeed, lastMode);
    }

}
