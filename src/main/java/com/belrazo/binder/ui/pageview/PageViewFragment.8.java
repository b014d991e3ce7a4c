package com.belrazo.binder.ui.pageview;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.PageAdapter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.List;

import app.util4.ActorNameUtils;
import util.BinderUtils;
import util.MentionUtils;
import app.util4.SnackbarUtils;

import app.pdf.PageReader;

import app.binder.fileviewer.BinderFileView;
import app.binder.fileviewer.BinderFileViewPresenter;
import app.binder.fileviewer.BinderPageView;
import app.binder.fileviewer.PageVisibilityListener;

import model.BinderComment;
import app.model.BinderEntity;
import app.model.BinderFile;
import model.BinderItem;
import app.model.Bot;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.Page;
import model.SignElement;

import com.talmelor.pestdaily.R;

import app.meet3.ResultListener;

import esign.PageThumbnailAdapter;
import esign.SignFieldView;

import actionsheet.ActionSheetFragment;
import app.annotation.AnnotationState;
import app.annotation.ToolType;
import attachment.MandatoryReadAttachment;
import app.camera.CameraRecorder;
import app.chatconfig.ChatConfig;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import files.ui.FileBrowserFragment;
import history.HistoryManager;
import imaging.LoadedImage;
import app.kit.ApplicationDelegate;
import app.kit.PdfViewerFragment;
import app.mention2.MentionAdapter;
import permission.PermissionRequester;
import app.common.listener.SizeListener;
import theme.ThemeUtils;
import thumbnail.ThumbnailKeys;

public class PageViewFragment extends BinderPageFragment implements BinderPageView, PageVisibilityListener, BinderFileView,
        PageThumbnailAdapter.SelectionListener, CameraRecorder.RecorderListener, FloatingWindowService.FacingClickListener, SizeListener, PositionCommentLayer.PositionCommentDragListener {
    private static final String TAG = "PageView";
    public static final String ARG_WORKFLOW_STEP_POSITION = "workflow_step_position";
    public static final String ARG_WORKFLOW_TYPE = "workflow_preview_type";
    public static final String ARG_WORKFLOW_STEP_OBJECT_MOCK = "workflow_step_object_mock";
    public static final String ARG_CAN_POSITION_COMMENTS = "extra_can_do_position_comments";
    public static final String ARG_IS_VIEW_ONLY = "extra_is_view_only";
    public static final String ARG_IS_SHOW_MORE_BUTTON = "extra_is_show_more_button";
    public static final String ARG_FILE_PAGE_FEED_SEQUENCE = "file_page_feed_sequence";
    public static final String ARG_SHOW_OPTIONS_MENU = "show_options_menu";
    public static final String ARG_IS_TRANSACTION_TC = "extra_is_transaction_tc";
    public static final String ARG_IS_FROM_TRANSACTION_OVERVIEW = "extra_is_from_transaction_overview";
    private static final int REQ_PERMISSION_CLIP = 20190;
    protected RecyclerView pageRecyclerView;
    private LinearLayout pageListLayout;
    protected PageThumbnailAdapter pageAdapter;
    protected LinearLayout bottomLayout;

    private AlertDialogFragment dialogHelper;
    private AlertDialog alertDialog;
    private View anchorView;
    protected PageDetailActionPanel actionPanel;
    protected ActionBar actionBar;
    protected MenuItem signMenuItem;
    protected String[] fillColors;
    private String[] actionLabels;
    private BinderFileViewPresenter pageController;
    private boolean clipEnabled = false;
    private boolean folderSelectPending = false;
    private int pageStatus = 0;
    private boolean viewOnly = false;
    private boolean canPositionComments = false;
    private boolean showMoreButton = true;
    private boolean transactionTc = false;
    private boolean fromTransactionOverview = false;
    private long feedSequence = -1L;
    private int workflowStepPosition = -1;
    private ChatConfig annotationConfig;
    private CameraRecorder cameraPresenter;
    private PageReader captureHelper;
    private Button actionButton;
    private TextView statusText;
    private MandatoryReadAttachment currentObject;
    private View pageControllerView;
    private View bottomBarView;
    private EmojiconAutoMentionedTextView commentInput;
    private MentionAdapter mentionAdapter;
    private View commentContainer;
    private final Handler mainHandler = new Handler();

    private boolean showOptionsMenu;

    private SignFieldView fileActionSheet;
    private SignFieldView initialsButton;
    private int workflowPreviewType;

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        pageControllerView = rootView.findViewById(R.id.page_controller);
        bottomBarView = rootView.findViewById(R.id.llBottomBar);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottomLayout);
        bottomLayout.setOnDragListener(this);
        pageListLayout = (LinearLayout) rootView.findViewById(R.id.rPageMenuList);
        pageRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_page_menu);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ApplicationDelegate.getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        pageRecyclerView.setLayoutManager(layoutManager);
        pageRecyclerView.setItemAnimator(null);
        pageAdapter = new PageThumbnailAdapter();
        pageAdapter.setListener(this);
        pageRecyclerView.setAdapter(pageAdapter);
        bindViews(rootView);
        ViewStub bottomActionPanelVS = (ViewStub) rootView.findViewById(R.id.panel_vs);
        bottomActionPanelVS.setLayoutResource(R.layout.action_panel);
        final View actionPanelView = bottomActionPanelVS.inflate();
        actionPanel = (PageDetailActionPanel) actionPanelView.findViewById(R.id.action_panel);
        actionPanel.setOnActionPanelEventListener(this);
        // The floating camera mode icon is shown only when the floating camera can be used and the
        // page is not locked.
        actionPanel.updateModeIcon(canUseFloatingCamera() && !isLocked, false);
        actionPanel.setCameraEnabled(canEdit());
        actionPanel.setAnnotateEnabled(canShowSignature());
        actionPanel.setCallback(this);
        // These are the default pen, highlight and arrow sizes, each with an entry from
        // AnnotationState.PALETTE. They are set before the comment input and tool mask are
        // applied.
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(AnnotationState.PALETTE[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(AnnotationState.PALETTE[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(AnnotationState.PALETTE[6]);
        actionPanel.setOnRecordStatusListener(this);
        initCommentInput();
        actionPanel.setVideoClipEnabled(clipEnabled);
        // Without a chat config, the tool mask is left at the panel's default and all tools stay
        // as the panel decides.
        if (annotationConfig != null) {
            actionPanel.setToolMask(annotationConfig.getAnnotationToolsConfig());
        }

        anchorView = rootView.findViewById(R.id.snackbar_container);
        actionButton = (Button) rootView.findViewById(R.id.button_action);
        statusText = (TextView) rootView.findViewById(R.id.status_text);
        actionButton.setOnClickListener(this);

        // This reads getArguments() before the null check below, so this fragment needs arguments
        // to be set. A missing key keeps the -1 field default.
        if (getArguments().containsKey(ARG_WORKFLOW_STEP_POSITION)) {
            workflowStepPosition = getArguments().getInt(ARG_WORKFLOW_STEP_POSITION, -1);
        }
        if (getArguments() != null) {
            // 102 is the preview type used when no workflow type argument is given.
            workflowPreviewType = getArguments().getInt(ARG_WORKFLOW_TYPE, 102);
        }
        canPositionComments = getArguments().getBoolean(ARG_CAN_POSITION_COMMENTS, false);
        viewOnly = getArguments().getBoolean(ARG_IS_VIEW_ONLY, false);
        showMoreButton = getArguments().getBoolean(ARG_IS_SHOW_MORE_BUTTON, true);
        feedSequence = getArguments().getLong(ARG_FILE_PAGE_FEED_SEQUENCE, -1L);
        showOptionsMenu = getArguments().getBoolean(ARG_SHOW_OPTIONS_MENU, true);
        transactionTc = getArguments().getBoolean(ARG_IS_TRANSACTION_TC, false);
        // Transaction T&C pages are always view-only. Otherwise view-only applies only while
        // isLoaded is false.
        actionPanel.setViewOnly(transactionTc || (viewOnly && !isLoaded));
        fromTransactionOverview = getArguments().getBoolean(ARG_IS_FROM_TRANSACTION_OVERVIEW, false);
        Log.i(TAG, "onCreate: isViewOnly={} mTransactionTC={}",
                viewOnly, transactionTc);

        getCurrentPageIndex();
        // The presenter gets the permission data before attachView, so the view it attaches to
        // already has that state.
        if (pageController != null) {
            pageController.updatePermissions(fillColors, actionLabels);
            pageController.attachView(this);
        }

        // An action sheet left in the fragment manager, for example after a configuration change,
        // is refreshed so it matches the new view.
        Fragment f = getParentFragmentManager().findFragmentByTag("action_sheet");
        if (f instanceof ActionSheetFragment) {
            ((ActionSheetFragment) f).refreshState();
        }
        // On every page change the indicator, the sign-status UI and the pager state are updated,
        // in that order.
        pagerAdapter.setPageSelectListener(new PageAdapter.PageSelectListener() {
            @Override
            public void onPageSelected() {
                updatePageIndicator();
                updateAccordingToSignStatus();
                refreshPagerState();
            }

        });
        FragmentActivity activity = getHostActivity();
        Toolbar toolbar = actionPanel.getToolbar();
        if (activity instanceof AppCompatActivity) {
            final AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(toolbar);

            actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.s(true);
                applyActionBarTitle(" ");
            }
            setHasOptionsMenu(true);
        }
        // Child index 1 of the toolbar is taken to be the title TextView. The instanceof check
        // skips the setup when the layout differs.
        View titleView = toolbar.getChildAt(1);
        if (titleView instanceof TextView) {
            ((TextView) titleView).setEllipsize(TextUtils.TruncateAt.MIDDLE);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCurrentFileInfo();
                }
            });
            titleView.setContentDescription("title");
        }
    }

    @Override
    public boolean checkPassword(String pwd) {
        return pageController.isValidName(pwd);
    }

    @Override
    public boolean handleBackPressed() {
        // A pending folder selection takes the first back press. It clears the flag and lets the
        // default back handling run.
        if (folderSelectPending) {
            folderSelectPending = false;
            return false;
        }

        // For a transaction T&C, user-type binders get a delete confirmation and others get a
        // completion alert.
        if (transactionTc) {
            if (binder != null && binder.isUserType()) {
                showDeleteConfirmDialog();
            } else {
                showConfirmDialog(getString(R.string.complete_alert));
            }
        } else if (alertDialog == null) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
            builder.setMessage(getString(R.string.flow_disabled));
            builder.setNeutralButton(getString(R.string.Continue), (dialog, which) -> onDialogDismissed(dialog, which));
            alertDialog = builder.create();
            alertDialog.show();
        }
        // Every path except a pending folder selection consumes the back press.
        return true;
    }

    public void doneSelectedElement(final View view) {
        // Without network or business access, nothing happens.
        if (!AndroidUtils.checkNetworkAndBiz(getContext())) {
            return;
        }
        // a selected element has to finish its editing first
        if (getPrimaryFragment().hasSelectedElement()) {
            showProgress();
            // The sign confirmation runs only after the element edit ends successfully. On error,
            // the confirmation is skipped and a toast is shown.
            getPrimaryFragment().endElementEdit(new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    hideProgress();
                    onSignConfirmAction(view, false, false, null);
                }

                @Override
                public void onError(final int i, final String s) {
                    Log.e(TAG, "doneSelectedElement - onError() called with: errorCode = {}, message = {}", i, s);
                    hideProgress();
                    showErrorToast();
                }
            });

        } else {
            onSignConfirmAction(view, false, false, null);
        }
    }

    private void attachAdapter() {
        pager.setAdapter(pagerAdapter);
    }

    private static void checkNetwork() {
        AndroidUtils.checkNetworkAndBiz(ApplicationDelegate.getContext());
    }

    @Override
    public void onAnnotationStarted(int index) {
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment == null) {
            Log.w(TAG, "onAnnotationStarted: cannot get primary fragment!");
        } else {
            pageFragment.clearActiveElement();
            pageFragment.selectTool(actionPanel.toolIds.get(index));
        }
    }

    @Override
    public void onStopCamera() {
        Log.i(TAG, "onStopCamera");
        stopFloatingCamera();
        stopFullScreenCamera(false);
    }

    @Override
    public void showPageSelected(Page page) {
        if (pagerAdapter != null) {
            // getPagePosition returns -1 for a page that is not in the adapter, and in that case
            // the pager is not moved.
            int position = pagerAdapter.getPagePosition(page);
            if (position != -1 && pager != null) {
                pager.setCurrentItem(position);
            }
        }
    }

    @Override
    public void onPlayAudio(String url) {
        Log.i(TAG, "onPlayAudio(), url={}", url);
        if (!TextUtils.isEmpty(url)) {
            UiUtils.openPlayerUri(ApplicationDelegate.getContext(), Uri.parse(url));
        }
    }

    public void removePage(Page page) {
        if (pageController != null && page != null) {
            pageController.removePage(page);
        }
    }

    @Override
    public boolean hasContent() {
        BinderEntity entity = getCurrentEntity();
        if (entity instanceof Page) {
            // Only a page whose type is not 1 counts as content. Any entity that is not a Page has
            // no content.
            return ((Page) entity).getPageType() != 1;
        }
        return false;
    }

    @Override
    public void showAttachment(String name, Folder folder, BinderFile file, boolean isImage) {
        // The sign menu is enabled while the dialog is shown and disabled once a download starts.
        setSignMenuEnabled(true);
        String title = isImage ? ApplicationDelegate.getStringResource(R.string.Image_is_NA)
                : ApplicationDelegate.getStringResource(R.string.File_is_NA);
        String message = isImage ? ApplicationDelegate.getStringResource(R.string.payment_sign_image_removed)
                : ApplicationDelegate.getStringResource(R.string.file_unavailable_message);
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getContext());
        dialogBuilder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSignMenuEnabled(false);
                        pageController.downloadAttachment(name, folder, file);
                    }
                });
        dialogBuilder.show();
    }

    public String getPageTitle() {
        return BinderUtils.buildMeetTitle(binder.getUserBoard());
    }

    @Override
    public void onRecordSizeChanged(int newSize) {
        // This is a no-op unless the panel reports an active recording.
        if (actionPanel != null && actionPanel.isRecording()) {
            long fileSize = cameraPresenter.getFileSize();
            // warn from 450 MB on, stop the recording at 495 MB
            if (fileSize >= 471859200L) {
                // The size is counted in 512 KB blocks, and blocks / 2 rounded up gives whole
                // megabytes. For example, 472000000 bytes makes 900 blocks, shown as 450MB. One
                // more block makes 901, shown as 451MB.
                int blocks = (int) (fileSize / 524288L);
                int sizeInMb = blocks / 2 + blocks % 2;
                actionPanel.showInfo(ApplicationDelegate.getFormattedString(R.string.MaxVideoRecordingSizeAlert,
                        String.format("%dMB", sizeInMb), String.format("%dMB", 500L)));
                Log.d(TAG, "current size = " + fileSize);
            }
            // 519045120 bytes is exactly 495 MB. Recording stops here, below the 500MB limit shown
            // to the user, so the file stays under that figure.
            if (fileSize >= 519045120L) {
                // Stop first, then refresh the buttons and set the page status, so the buttons no
                // longer show a live recording when doRecord(false) runs.
                stopRecording();
                updateActionButtons(getCurrentEntity());
                pageStatus = 1;
                doRecord(false);
            }
        }
    }

    public void hideNoteInput() {
        // This acts only while the comment container is visible, so calling it again is harmless.
        if (commentContainer != null && commentContainer.getVisibility() == View.VISIBLE) {
            actionPanel.updatePanels(true);
            commentInput.setText("");
            AndroidUtils.hideSoftKeyboard(getHostActivity(), commentInput);
            commentContainer.setVisibility(View.GONE);
            if (getPrimaryFragment().getCurrentPageView() instanceof ImagePageContainer) {
                ImagePageContainer pageContainer = (ImagePageContainer) getPrimaryFragment().getCurrentPageView();
                // Clears the position picked for a positioned comment, so an unsent note does not
                // leave a pending marker.
                pageContainer.resetPendingPosition();
            }
        }
    }

    public void openPdfViewer(final BinderFile file, String pdfPath, String pdfPwd) {
        Bundle args = new Bundle();
        args.putString("PDFPath", pdfPath);
        args.putString("PDFPwd", pdfPwd);
        if (file != null) {
            args.putString("PDFName", file.getName());
        }
        Intent intent = new Intent(getContext(), MXStackActivity.class);
        intent.putExtra("force_fullscreen", true);
        intent.putExtra("primary_fragment_clazz", PdfViewerFragment.class.getName());
        intent.putExtra("primary_fragment_args", args);
        // NEW_TASK is added because the call starts the activity through a plain context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }


    @Override
    public void onClipClick() {
        // A clip is blocked while a meeting with active audio is running, because both would use
        // the media.
        if (MeetManager.isMeetInProgress() && MeetManager.getInstance().isAudioActive()) {
            MXAlertDialog.showMessage(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getStringResource(R.string.can_not_start_media_tips), null);
            return;
        }
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        // The clip panel opens only from the permission callback, so it never appears without the
        // requested permissions.
        permissionHelper.requestForCode(activity, REQ_PERMISSION_CLIP,
                new PermissionRequester.PermissionCallback() {

                    @Override
                    public void onPermissionResult(int requestCode) {
                        Log.d(TAG, "onClipClick, all permissions already granted, prepare clip...");
                        actionPanel.showClipPanel(false);
                    }
                });
    }

    @Override
    public void showUnableToEditAlert() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setMessage(ApplicationDelegate.getStringResource(R.string.unable_to_edit_message));
        builder.setTitle(R.string.unable_to_edit_title);
        builder.setPositiveButton(ApplicationDelegate.getStringResource(R.string.Cancel).toUpperCase(), this);
        builder.setListener(this);
        // The dialog cannot be cancelled, so it is closed only through its button.
        builder.setCancelable(false);
        dialogHelper = builder.build();
        super.showDialogFragment(dialogHelper, "unable_to_edit_alert_dlg");
    }

    @Override
    public void showFiles(List<BinderFile> files) {
        Log.d(TAG, "showFile, count={}", files.size());
        List<BinderEntity> entities = new ArrayList<>();
        // All pages of all files are flattened into one pager list, in file order. An empty file
        // list gives an empty pager.
        for (BinderFile file : files) {
            entities.addAll(file.getPages());
        }
        // The pager is reset before new entities are set, and then it goes back to the first page.
        pager.reset();
        pagerAdapter.setEntities(entities);
        scrollToPage(0);
        updateCurrentPage(0);
        if (shouldExpandPanel()) {
            actionPanel.expandPanel();
        }
    }

    @Override
    public void onImageLoaded(LoadedImage image) {
        // Only page thumbnail images are passed on to the thumbnail strip. Other loaded images are
        // ignored here.
        if (ThumbnailKeys.isPageThumbnail(image.getKey())) {
            PageThumbnailAdapter adapter = pageAdapter;
            if (adapter != null) {
                adapter.updateThumbnail(image);
            }
        }
    }

    @Override
    public void showTip(final int what, final String msg) {
        if (pageController != null) {
            // A result code the presenter does not handle is reported as an unsupported feature.
            if (!pageController.handleResult(what, msg)) {
                UiUtils.showLongToastRes(ApplicationDelegate.getContext(), R.string.Feature_not_supported);
            }
        }
    }

    @Override
    public void onCreatePositionMoved(float x, float y) {
        if (commentInput != null) {
            // This relies on the comment input's tag already holding a Bundle. The new x and y
            // overwrite earlier values.
            Bundle bundle = (Bundle) commentInput.getTag();
            bundle.putFloat("x", x);
            bundle.putFloat("y", y);
            commentInput.setTag(bundle);
        }
    }

    @Override
    public void onCloseClick(View v) {
        resetSignState();
        getHostActivity().finish();
    }

    @Override
    public void onNextPage() {
        // The pager moves forward only when a later page exists, and the current page is prepared
        // before the change.
        if (pager.getCurrentItem() < pagerAdapter.getCount() - 1) {
            getPrimaryFragment().prepareForPageChange();
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            Log.e(TAG, "onNextPage: No next page available");
        }
    }

    private boolean isMockWorkflowStep() {
        return getArguments().getBoolean(ARG_WORKFLOW_STEP_OBJECT_MOCK, false);
    }

    private static void runOnConfirm(Runnable action, DialogInterface dialog, int which) {
        action.run();
    }

    private void finishActivity(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    private void onRemovedDialogClick(DialogInterface dialog, int which) {
        onElementRemovedConfirmed();
    }

    private void onMenuButtonClick(View view) {
        onOptionsItemSelected(signMenuItem);
    }

    private boolean canShowSignature() {
        return !BinderUtils.isChannelType(binder);
    }

    private void applyTopMargin() {
        // This assumes the pager sits in a LinearLayout. Setting the margin on the existing params
        // has effect once the layout is next requested.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pager.getLayoutParams();
        float newHeight = getResources().getDimension(R.dimen.title_height_make_signature);
        params.topMargin = (int) newHeight;
    }

    @Override
    public void showItems(List<GroupMembership> collaborators) {
        MentionUtils.setMembers(mentionAdapter, collaborators);
    }

    @Override
    public void openFileBrowser(Bundle state) {
        UiUtils.startStackActivityWithName(getHostActivity(),
                Navigator.getActivityClass(8),
                FileBrowserFragment.class.getName(),
                state,
                FileBrowserFragment.class.getSimpleName());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.rpage_fragment;
    }

    @Override
    public void showPageMenu() {
    }

    @Override
    public void showMessage(int what, String msg) {

    }

    @Override
    public void finishLoading() {
        updateActionButtons(getCurrentEntity());
    }

    @Override
    public void hideOverlay(View view) {
        HistoryManager.getInstance().start();
    }

    @Override
    public void onPostDeleted(BinderComment comment) {
        UiUtils.showShortToastRes(ApplicationDelegate.getContext(), R.string.Social_toast_Post_deleted);
    }

    @Override
    public void showRetryLaterToast() {
        UiUtils.showShortToastRes(ApplicationDelegate.getContext(), R.string.Alert_Please_wait_and_try_it_again);
    }

    public void setFeedSequence(long feedSequence) {
        this.feedSequence = feedSequence;
    }

    @Override
    public void updateSignerName() {
        // The update is posted to the main thread. It is skipped if the activity is gone by the
        // time it runs.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (getHostActivity() == null) {
                    Log.w(TAG, "updateSigner: activity destoryed!");
                    return;
                }
                String signeeName = ActorNameUtils.getNameOrEmpty(AnnotationState.getInstance().getCurrentShape().getUser());
                // When the current shape's user has no name, the annotation label is used instead.
                if (TextUtils.isEmpty(signeeName)) {
                    signeeName = AnnotationState.getInstance().getLabel();
                }
                Log.i(TAG, "signeeName==" + signeeName);
                applyActionBarTitle(signeeName);
                updatePageIndicator();
                getPrimaryFragment().refreshSignerInfo();
            }
        });
    }

    @Override
    public void onRecordingStarted() {
        actionPanel.lockPanel();
    }

    @Override
    protected void onDataChanged() {
    }

    @Override
    public void onCloseRequested() {
        onCloseClick(null);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public void setZoomEnabled(boolean enabled) {
    }

    @Override
    public void onTitleChanged() {
        updateActionBarTitle(getCurrentEntity());
    }

    @Override
    public void stopRecording() {
        cameraPresenter.stopRecording();
    }

    protected boolean isRecording() {
        CameraRecorder recorder = cameraPresenter;
        // With no recorder created yet, this counts as not recording.
        return recorder != null && recorder.isRecording();
    }

    @Override
    public void onAlertDismissed(AlertDialogFragment fragment) {

    }

    @Override
    public void onItemsUpdated(List<BinderItem> items) {
    }

    @Override
    public void onViewRemoved(View view) {
    }

    @Override
    public void setSelected(boolean selected) {
    }

    @Override
    public void showWarning(final int what, final String msg) {
        UiUtils.showShortToastRes(ApplicationDelegate.getContext(), R.string.TitleNotificationCAUTION);
    }

    @Override
    public void lockPage() {
        pageController.hideProgress();
    }

    @Override
    public void showSignPrompt() {
        UiUtils.showLongToastRes(getHostActivity(), R.string.You_can_sign_on_the_document_below);
    }

    @Override
    public void detachView(View view) {
        HistoryManager.getInstance().stop();
    }

    @Override
    public void showError(int what, String msg) {

    }

    @Override
    public void showFileOpened(BinderFile file) {
        super.showProgress();
    }

    @Override
    public void showErrorToast() {
        Toast.makeText(getContext(), R.string.file_unavailable_message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean isSharingEnabled() {
        return false;
    }

    @Override
    public void refreshPanel() {
        actionPanel.pauseAutoHide();
    }

    @Override
    public void onViewDetached(View view) {
    }

    @Override
    public int getBrandingColor() {
        // 0 is returned when the theme does not define primary_color.
        return ThemeUtils.getThemeColor(requireContext(), R.attr.primary_color, 0);
    }

    @Override
    public String getInitialsPath() {
        return pageController.getInitialsPath();
    }

    @Override
    public String getSignaturePath() {
        return pageController.getSignaturePath();
    }

    @Override
    public void onRecordingStopped() {
        actionPanel.unlockPanel();
    }

    @Override
    public void onViewShown(View view) {
    }

    @Override
    public void setLoadingVisible(boolean visible) {
        SnackbarUtils.showStringResAtBottom(pageControllerView, visible ? R.string.Loading_Please_wait : R.string.Unable_to_load_please_tap_to_reload, 0);
    }

    @Override
    public void setRotation(int rotation) {
        getPrimaryFragment().applyRotation(rotation);
    }

    @Override
    public void showOverlay(View view) {

    }

    @Override
    public void onSignElementRemoved(SignElement element) {
        new MaterialAlertDialogBuilder(requireActivity())
                .setCancelable(false)
                .setTitle(R.string.Image_is_NA)
                .setMessage(R.string.payment_sign_image_removed)
                .setPositiveButton(R.string.Continue, (dialog, which) -> onRemovedDialogClick(dialog, which))
                .show();
    }

    @Override
    public void onLoadFailed(int what, String msg) {
    }

    @Override
    public void hideActionPanel() {
        actionPanel.dismissActionPanel();
    }

    @Override
    public void showSigners(List<Bot> signers) {
        MentionUtils.setBots(mentionAdapter, signers);
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        actionPanel.setRedoEnabled(enabled);
    }

    @Override
    public void setShapeDrawTool(ToolType type) {
        actionPanel.setShapeDrawTool(type);
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        actionPanel.setUndoEnabled(enabled);
    }

    @Override
    public void onPageReady() {
    }

    @Override
    public void onEntityUpdated(BinderEntity entity) {
        refreshEntity(entity);
    }
}
