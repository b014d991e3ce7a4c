package com.belrazo.binder.ui.pageview;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.chat.BinderViewModel;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageView;
import com.belrazo.binder.ui.pager.BinderPagerAdapter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.ChoiceDialog;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;

import java.io.File;

import app.util4.ActorNameUtils;
import bizutil.BinderUtils;
import app.util4.PageDrawUtils;
import app.util4.WorkflowUtil;

import app.pdf.PageReader;

import app.binder.fileviewer.BinderFileView;
import app.binder.fileviewer.BinderFileViewPresenter;
import app.binder.fileviewer.BinderPageView;
import app.binder.fileviewer.PageVisibilityListener;

import app.model.BinderEntity;
import model.BinderFile;
import app.model.Board;
import app.model.Folder;
import app.model.Page;
import model.PageElement;
import app.model.SignatureRequest;
import model.Signee;
import app.model.Workflow;

import res.BoardTypes;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.StringRes;

import app.meet3.MyProfileInteractorImpl;

import app.kit.ApplicationDelegate;

import actions.EntityActionHelper;
import app.annotation.AnnotationState;
import app.camera.CameraRecorder;
import app.chatconfig.ChatConfig;
import app.chat3.ChatController;
import config.UserConfigManager;
import events.BusEvent;
import feature.FeatureManager;
import app.util6.FileHelper;
import formfield.PageControl;
import app.common.listener.SizeListener;
import mandatoryread.MandatoryReadAttachment;
import app.mention2.MentionAdapter;
import presenter.EntityPresenter;
import app.rearrange.RearrangeFileFragment;

import esign.PageThumbnailAdapter;
import esign.SignFieldView;

public class PageViewFragment extends BinderPageFragment implements BinderPageView, BinderFileView, PageVisibilityListener, PageThumbnailAdapter.SelectionListener, CameraRecorder.RecorderListener, FloatingWindowService.FacingClickListener, SizeListener, PositionCommentLayer.PositionCommentDragListener {
    private boolean isBusy;
    protected MenuItem signMenuItem;
    protected MenuItem secondaryMenuItem;
    private FloatingWindowService floatingWindowService;
    private android.content.ServiceConnection floatingServiceConnection;
    private String entityId;
    private int cameraId;
    private EmojiconAutoMentionedTextView commentInput;
    private MentionAdapter mentionAdapter;
    private View commentContainer;
    private ChatController actionController;
    private ChatConfig annotationConfig;
    private AlertDialog alertDialog;
    private LinearLayout pageListLayout;
    protected RecyclerView pageRecyclerView;
    protected PageThumbnailAdapter pageAdapter;
    protected LinearLayout bottomLayout;
    private SignFieldView fileActionSheet;
    private SignFieldView initialsButton;
    private SignFieldView binderActionSheet;
    private SignFieldView dateButton;
    private SignFieldView checkboxButton;
    private View anchorView;
    private Button actionButton;
    private TextView statusText;
    private MandatoryReadAttachment currentObject;
    private BinderEntity currentItem;
    private PingUserAlertsManager objectPanel;
    protected PageDetailActionPanel actionPanel;
    private AlertDialogFragment dialogHelper;
    private View bottomBarView;
    protected ActionBar actionBar;
    private BinderFileViewPresenter pageController;
    private CameraRecorder cameraPresenter;
    private BinderViewModel chatHelper;
    private View overlayView;
    private RecordService recordService;
    private boolean serviceBound;
    private PopupWindow popupWindow;
    private PageReader pageReader;
    protected String[] menuOptions;
    private int currentPosition;
    private String[] moreOptions;
    private AlertDialog confirmDialog;
    private ConstraintLayout bottomBarLayout;
    private TextView pageNumberView;
    private PageControl choiceSource;
    private TextView pageCountText;
    private LinearProgressIndicator progressIndicator;
    private MaterialButton actionButton2;
    private boolean actionEnabled;

    private final Handler mainHandler = new Handler();
    private boolean clipEnabled = false;
    private boolean folderSelectPending = false;

    private android.content.ServiceConnection recordServiceConnection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("PageView", "onServiceConnected");
            // The binding can complete after the host activity is gone. In that case the service
            // reference is never stored, so recordService stays null.
            if (getHostActivity() == null) {
                Log.w("PageView", "onServiceConnected: activity is destroyed!");
                return;
            }

            // cast the IBinder and get LocalService instance
            RecordService.LocalBinder binder = (RecordService.LocalBinder) service;
            recordService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.i("PageView", "onServiceDisconnected");
            // The reference is cleared so later calls do not use a service whose process has died.
            // Callers must allow for recordService being null.
            recordService = null;
        }
    };

    private CameraView cameraView = null;
    private int pageStatus = 0;
    private boolean cameraFullScreen = false;
    private boolean actionInProgress = false;
    private boolean canPositionComments = false;
    private boolean allowSignMenu = true;
    private boolean closeAllowed = false;
    private boolean fromTransactionOverview = false;
    private long feedSequence = -1L;
    private int lastViewId = -1;

    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "action_kill_activity" action closes the host. Any other broadcast
            // delivered to this receiver is ignored.
            if (intent.getAction().equals("action_kill_activity")) {
                getHostActivity().finish();
            }
        }
    };

    ActivityResultLauncher<Intent> activityLauncher;

    public PageViewFragment() {
        // The launcher is registered in the constructor because result launchers must be
        // registered before the fragment is created. Registering later, in a click handler, fails
        // at runtime.
        activityLauncher = registerForActivityResult(new d.f_2(), result -> onSelectionResult(result));
    }

    private String getContentLibraryDstBinderId() {
        // An empty string, not null, means no destination binder was passed. This holds when the
        // key is absent and when it is present without a value.
        if (getArguments() != null && getArguments().containsKey("extra_args_content_library_dst_binder_id")) {
            return getArguments().getString("extra_args_content_library_dst_binder_id", "");
        }
        return "";
    }

    private void showRenameDialog(BinderEntity entity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setHint(ApplicationDelegate.getString(StringRes.rename), this);
        builder.setTitleRes(ApplicationDelegate.getString(StringRes.cancel));
        Bundle args = new Bundle();
        BinderEntity file;
        // Renaming a page targets its parent file when it has one, so the file's name is edited
        // rather than the page's. A page without a file is sent as a page entity instead.
        if (entity instanceof Page) {
            file = ((Page) entity).getFile();
        } else if (entity instanceof BinderFile) {
            file = (BinderFile) entity;
        } else {
            file = null;
        }
        if (file != null) {
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.setItemId(file.getId());
            fileVO.setObjectId(file.getObjectId());
            fileVO.setSignFile(file instanceof SignatureRequest);
            args.putParcelable("entity", hq.f_2.c(fileVO));
        } else {
            EntityVO pageVO = new BinderPageVO();
            pageVO.setItemId(entity.getId());
            pageVO.setObjectId(entity.getObjectId());
            args.putParcelable("entity", hq.f_2.c(pageVO));
        }

        String title = PageDrawUtils.getItemTitle(entity);
        // A titled item is pre-filled with its name without the extension. An untitled item falls
        // back to a "page N" label.
        if (!TextUtils.isEmpty(title)) {
            args.putString("defaultText", FileHelper.removeExtension(title));
        } else {
            int idx = super.removeEntity(entity);
            if (idx != -1) {
                // The returned index is zero-based, so index 0 is shown as page 1. An index of -1
                // means the item was not found, and the dialog then opens with no default text.
                args.putString("defaultText", ApplicationDelegate.getFormattedString(StringRes.page_number, idx + 1));
            }
        }
        builder.setExtras(args);
        builder.setListener(this);
        builder.setTextRes(StringRes.rename_title);
        super.showDialogFragment(builder.create(), "rename_dlg");
    }

    private Folder getBinderFolder() {
        Bundle arguments = getArguments();
        Folder folder = null;
        if (arguments != null && getArguments().containsKey("BinderFolderVO")) {
            BinderFolderVO vo = (BinderFolderVO) hq.f_2.a(getArguments().getParcelable("BinderFolderVO"));
            if (vo != null) {
                folder = vo.toBinderFolder();
            }
        }
        return folder;
    }

    private Board getWorkflowBinder() {
        // This starts from the current binder. It is replaced by a new Board when a workflow
        // binder id is passed, and by the original binder when editing an e-sign from a user-type
        // binder.
        Board binder = this.binder;
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("workflow_binder_id")) {
            binder = new Board(arguments.getString("workflow_binder_id", ""));
        }
        // This reads getArguments() without a null check, unlike the check just above. It relies
        // on arguments being present whenever the binder is not user type.
        if (!binder.isUserType() && getArguments().getBoolean("e_sign_is_edit", false)) {
            String orgBinderId = getArguments().getString("edit_org_binder_id");
            if (!TextUtils.isEmpty(orgBinderId)) {
                Board binderOrg = new Board(orgBinderId);
                // The original binder is returned only when it is itself user type. Otherwise the
                // workflow binder or current binder chosen above is kept.
                if (binderOrg.isUserType()) {
                    return binderOrg;
                }
            }
        }
        return binder;
    }

    private void updateCurrentPage(Page page) {
        BinderFileViewPresenter presenter = pageController;
        if (presenter != null) {
            presenter.setCurrentPage(page);
        }
    }

    private boolean isPageAccessible(Page page) {
        if (page == null) {
            return false;
        }
        // Pages of type 10 are viewable only when the current user's profile allows restricted
        // pages. Every other non-null page is accessible.
        if (page.getPageType() == 10) {
            return MyProfileInteractorImpl.getInstance().getMyself().canViewRestrictedPages();
        }
        return true;
    }

    private void performEntityAction(BinderEntity entity) {
        // EntityActionHelper is a shared singleton. It is reset first so that no presenter,
        // activity or entity from an earlier action leaks into this one.
        EntityActionHelper.getInstance().reset();
        EntityActionHelper.getInstance().setPresenter((EntityPresenter) pageController);
        EntityActionHelper.getInstance().setActivity(getHostActivity());
        EntityActionHelper.getInstance().setEntity(entity);
        EntityActionHelper.getInstance().execute();
    }

    private void scrollToElement(PageElement element) {
        BinderEntity entity = pageController.getEntityOf(element);
        // When the element is on another entity, the pager has to switch first. Its elements are
        // reloaded and selected on a later main-thread pass, once the new primary fragment is in
        // place.
        if (!entity.equals(getCurrentEntity())) {
            // The selection on the old page is cleared before switching so it does not stay
            // highlighted.
            getPrimaryFragment2().clearSelection();
            pager.setCurrentEntity(entity);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    getPrimaryFragment2().reloadElements();
                    getPrimaryFragment2().selectElement(element.getId());
                }
            });
        } else {
            getPrimaryFragment2().clearSelection();
            getPrimaryFragment2().selectElement(element.getId());
        }
    }

    private void initSignatureSettings() {
        Board board = getWorkflowBinder();
        if (board != null) {
            Workflow workflow = board.getLastWorkflow();
            if (workflow != null) {
                // allow sorting signees
                AnnotationState.getInstance().setName(!workflow.isProcessInParallel());
                // enable editing fields
                AnnotationState.getInstance().setItems(workflow.getVariables());
            } else {
                // With no workflow, sorting is turned off and the variables are cleared, so values
                // from an earlier document are not reused.
                AnnotationState.getInstance().setName(false);
                AnnotationState.getInstance().setItems(null);
            }
        }

        // default signature settings
        AnnotationState.getInstance().setTitle(getContext().getString(StringRes.signature_title));
        AnnotationState.getInstance().setSubtitle(getContext().getString(StringRes.signature_subtitle));
        AnnotationState.getInstance().setNote(getContext().getString(StringRes.signature_note));
        AnnotationState.getInstance().setHint(getContext().getString(StringRes.signature_hint));
        AnnotationState.getInstance().setTagId(getContext().getString(StringRes.signature_tag));
        AnnotationState.getInstance().setScale(12.0F);
        AnnotationState.getInstance().setDensity(getContext().getResources().getDisplayMetrics().density);
        AnnotationState.getInstance().setResources(getContext().getResources());

        String checkBoxEmpty = ApplicationDelegate.getDataPath() + "/signature_checkbox_empty.png";
        String checkBoxChecked = ApplicationDelegate.getDataPath() + "/signature_checkbox_checked.png";

        String radioButtonEmpty = ApplicationDelegate.getDataPath() + "/signature_radio_button_empty.png";
        String radioButtonChecked = ApplicationDelegate.getDataPath() + "/signature_radio_button_checked.png";

        File checkBoxEmptyFile = new File(checkBoxEmpty);
        File checkBoxCheckedFile = new File(checkBoxChecked);
        // Each image is written out from the bundled drawable only when no regular file exists at
        // that path. Later calls reuse the copy already on disk.
        if (!checkBoxEmptyFile.isFile() || !checkBoxEmptyFile.exists()) {
            AndroidUtils.saveBitmapToFile(BitmapFactory.decodeResource(getResources(), DrawableResources.signature_checkbox_empty), checkBoxEmptyFile);
        }

        if (!checkBoxCheckedFile.isFile() || !checkBoxCheckedFile.exists()) {
            AndroidUtils.saveBitmapToFile(BitmapFactory.decodeResource(getResources(), DrawableResources.signature_checkbox_checked), checkBoxCheckedFile);
        }

        // The stored file paths, not the bitmaps, are handed to the annotation state. The files
        // above must exist before these setters are called.
        AnnotationState.getInstance().setCaption(checkBoxEmpty);
        AnnotationState.getInstance().setAlignment(checkBoxChecked);

        File radioButtonEmptyFile = new File(radioButtonEmpty);
        File radioButtonCheckedFile = new File(radioButtonChecked);
        if (!radioButtonEmptyFile.isFile() || !radioButtonEmptyFile.exists()) {
            AndroidUtils.saveBitmapToFile(BitmapFactory.decodeResource(getResources(), DrawableResources.signature_radio_button_empty), radioButtonEmptyFile);
        }

        if (!radioButtonCheckedFile.isFile() || !radioButtonCheckedFile.exists()) {
            AndroidUtils.saveBitmapToFile(BitmapFactory.decodeResource(getResources(), DrawableResources.signature_radio_button_checked), radioButtonCheckedFile);
        }

        AnnotationState.getInstance().setTooltip(radioButtonChecked);
        AnnotationState.getInstance().setLanguage(radioButtonEmpty);

        // Collections are cleared after the settings are applied, so each signing session starts
        // without entries left from the previous one.
        AnnotationState.getInstance().clearCollections();

        Board currentBinder = binder;
        // Only anonymous boards have the data path set here. For other boards the value already in
        // the shared annotation state is left as it was.
        if (currentBinder != null && currentBinder.isAnonymousBoard()) {
            AnnotationState.getInstance().setDataPath(ApplicationDelegate.getDataPath());
        }
    }

    private void animateProgress(ProgressBar progressBar, int value) {
        int progress = progressBar.getProgress();
        // The input is scaled by 100, so a value of 3 animates the bar to 300. The bar's maximum
        // must be set to match this scale.
        int target = value * 100;
        // No animation is started when the bar already shows the target. This avoids one-second
        // animations with no visible change when updates repeat.
        if (progress != target) {
            ValueAnimator animator = ValueAnimator.ofInt(progressBar.getProgress(), target).setDuration(1000L);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator updatedAnimator) {
                    progressBar.setProgress(((Integer) updatedAnimator.getAnimatedValue()).intValue());
                }
            });
            animator.start();
        }
    }

    private void initBottomBar(View view) {
        bottomBarLayout = (ConstraintLayout) view.findViewById(IdRes.bottom_bar_layout);
        pageNumberView = (TextView) view.findViewById(IdRes.page_number_view);
        pageCountText = (TextView) view.findViewById(IdRes.page_count_text);
        progressIndicator = (LinearProgressIndicator) view.findViewById(IdRes.progress_indicator);
        (actionButton2 = (MaterialButton) view.findViewById(IdRes.action_button)).setOnClickListener(this);
    }

    private boolean isSigningInProgress() {
        SignatureRequest signFile = pageController.getSignDocument();
        if (signFile != null) {
            BinderEntity signee = signFile.getPendingSignee();
            Signee mine = signFile.getMySignee();
            // This is true only when the pending signee is the current user and that signee's
            // state is 2. A document with no pending signee or no own signee is never in progress.
            if (signee != null && mine != null && signee.equals(mine) && signFile.getPendingSignee().getState() == 2) {
                return true;
            }
        }
        return false;
    }

    private void setActionPanelEnabled(boolean enabled) {
        PageDetailActionPanel panel = actionPanel;
        if (panel != null) {
            panel.setActionsEnabled(enabled);
        }
    }

    private boolean isBinderClip() {
        Bundle arguments = getArguments();
        return arguments != null && arguments.getBoolean("binder-clip", false);
    }

    private void setCameraView(CameraView view) {
        cameraView = view;
        CameraRecorder recorder = cameraPresenter;
        if (recorder != null) {
            recorder.setCameraView(view);
        }
    }

    private boolean canAnnotate() {
        // User-type binders and preview-only views never allow annotation, whatever the edit
        // rights are.
        boolean userType = binder.isUserType();
        boolean result = false;
        if (userType) {
            return false;
        }
        if (previewOnly) {
            return false;
        }
        boolean editable = pageController.canEdit(getCurrentEntity());
        ChatConfig config = annotationConfig;
        // When a chat config exists, it can only narrow the edit right. Without one, the
        // presenter's edit result is used as it is.
        if (config != null) {
            if (editable && config.isAnnotationEnabled()) {
                editable = true;
            } else {
                editable = false;
            }
        }
        // A missing user config counts as allowing annotation.
        boolean allowed = UserConfigManager.getInstance().getConfig() != null ? UserConfigManager.getInstance().getConfig().isAnnotationAllowed() : true;
        return editable && allowed ? true : result;
    }

    private void updateTitleFromEntity(BinderEntity entity) {
        // A sign document manages its own title through applyActionBarTitle, so file-name titles
        // are skipped while one is open.
        if (pageController.getSignDocument() != null) {
            return;
        }
        String title = null;
        if (entity instanceof Page) {
            BinderFile file = ((Page) entity).getFile();
            if (file != null) {
                title = file.getName();
            }
        } else if (entity instanceof BinderFile) {
            title = ((BinderFile) entity).getName();
        }
        if (actionBar != null) {
            applyActionBarTitle(title);
        }
    }

    private void updatePositionCommentState() {
        BinderPagerAdapter adapter = pagerAdapter;
        if (adapter != null && adapter.getPrimaryItem() != null) {
            ((PageFragment) pagerAdapter.getPrimaryItem()).setPositionCommentEnabled(isPositionCommentEnabled());
            // The drag listener is attached only when the primary page is backed by an
            // ImagePageView. Other content views receive no position-comment drag callbacks.
            if (getPrimaryFragment2().getContentView() instanceof ImagePageView) {
                ((ImagePageView) getPrimaryFragment2().getContentView()).setPositionCommentDragListener(this);
            }
        }
        if (!isPageReady()) {
            updatePageTools();
        }
    }

    private boolean isOfficeClosed(Board board) {
        boolean closed = false;
        // Boards whose type is exempt are never treated as closed, even when they are office-hours
        // binders.
        if (board != null && board.isOfficeHoursBinder() && !BoardTypes.isExemptType((int) board.getBoardType())) {
            // The office status is unboxed directly, so a null status value throws here.
            int status = (Integer) ApplicationDelegate.getOrgState().getOfficeStatus().getValue();
            Log.d("PageView", "isOfficeClosed: office status={}", Integer.valueOf(status));
            // Only status 60 counts as closed. Any other status leaves the office open.
            if (status == 60) {
                closed = true;
            }
        }
        return closed;
    }

    private void loadEntity(BinderEntity entity) {
        BinderFileViewPresenter presenter = pageController;
        if (presenter != null) {
            if (entity instanceof Page) {
                Page page = (Page) entity;
                if (page.getFile() != null) {
                    pageController.loadFile(page.getFile());
                } else {
                    pageController.loadPage(page);
                }
            } else if (entity instanceof BinderFile) {
                presenter.loadFile((BinderFile) entity);
            }
        }
    }

    private boolean isPositionCommentEnabled() {
        // This reads the user config without a null check, unlike canAnnotate. A null config
        // throws here.
        boolean allowed = UserConfigManager.getInstance().getConfig().isPositionCommentAllowed();
        if (isPageReady() && FeatureManager.getInstance().isEnabled(FeatureFlags.position_comment)) {
            ChatConfig config = annotationConfig;
            // A missing chat config does not block position comments. While an action is in
            // progress they are allowed only if canPositionComments was set.
            if ((config == null || config.isPositionCommentEnabled()) && allowed && !BinderUtils.isReadOnly(binder) && !binder.isArchived() && (!actionInProgress || canPositionComments)) {
                return true;
            }
        }
        return false;
    }

    private void showNameAlert(String name) {
        new fa.b_2(requireContext()).w(getString(StringRes.name_message, name)).d(false).i(StringRes.notice_title)
                .l(StringRes.ok, (dialog, which) -> onDialogConfirmed(dialog, which))
                .z();
    }

    // create or update page list of the sign document
    private void updateSignList(boolean markupView, SignatureRequest signDocument) {
        // An empty or missing page list leaves the bottom layout and thumbnails exactly as they
        // were.
        if (pageAdapter != null && signDocument != null && signDocument.getPages().size() > 0) {
            LinearLayout layout = bottomLayout;
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }
            // update page thumbnail list
            pageAdapter.setPages(signDocument.getPages());
            pageAdapter.notifyDataSetChanged();
            // In markup view the thumbnail strip is hidden, but the first page is still selected.
            if (markupView) {
                ViewGroup group = pageRecyclerView;
                if (group != null) {
                    group.setVisibility(View.GONE);
                }
            }
            selectFirstPage(markupView);
        }
    }

    private boolean isFinalized() {
        if (binder.isUserType()) {
            Workflow workflow = binder.getLastWorkflow();
            // Only user-type binders whose last workflow has status 30 count as finalized.
            if (workflow != null && workflow.getStatus() == 30) {
                return true;
            }
        }
        return false;
    }

    private void onSignConfirmed(BinderEntity entity, DialogInterface dialog, int which) {
        // A page resolves to its parent file. An entity that is neither a page nor a file gives
        // null, and the presenter then receives a null file.
        BinderFile binderFile = entity instanceof Page ? ((Page) entity).getFile() : entity instanceof BinderFile ? (BinderFile) entity : null;

        // close the file
        BinderFileViewPresenter presenter = pageController;
        if (presenter != null) {
            // The flag is set before closeFile so the callback that follows the close can see that
            // a folder selection should come next.
            folderSelectPending = true;
            presenter.closeFile(binderFile);
        }
    }

    private void showSignModeDialog() {
        ChoiceDialog dialog = new ChoiceDialog(getHostActivity());
        dialog.setChoiceListener(new ChoiceDialog.ChoiceListener() {
            @Override
            public void onFirstChosen() {
                showSignOrMarkup(false);
            }

            @Override
            public void onSecondChosen() {
                showSignOrMarkup(true);
            }
        });
        dialog.show();
    }

    private void showPasswordDialog(BinderFile binderFile, String title, String errorDesc) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setTitle(title);
        builder.setMessage(errorDesc);
        builder.setPositiveButton(StringRes.submit, this);
        builder.setNegativeButton(StringRes.cancel, this);
        builder.setListener(this);
        Bundle args = new Bundle();
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom(binderFile);
        args.putParcelable("entity", hq.f_2.c(fileVO));
        builder.setExtras(args);
        super.showDialogFragment(builder.create(), "enter_password_dlg");
    }

    private void onSelectionResult(ActivityResult result) {
        // A result code of -1 is Activity.RESULT_OK. Cancelled or other results leave the current
        // choice untouched.
        if (result.getResultCode() == -1) {
            PageControl source = this.choiceSource;
            if (source != null) {
                // The new choice is applied only if a choice source was set before the picker was
                // launched. With no source the returned value is dropped.
                source.setSelectedChoice(result.getData().getStringExtra("arg_key_new_select_choice"));
            }
        }
    }

    private void updateMenuVisibility() {
        MenuItem item = secondaryMenuItem;
        if (item != null) {
            item.setVisible(allowSignMenu);
        }
        MenuItem signItem = signMenuItem;
        if (signItem != null) {
            signItem.setVisible(false);
        }
    }

    private boolean onPageMenuItemClick(MenuItem item) {
        if (item.getItemId() == 115) {
            // Menu item 115 sets the final flag to false and every other item sets it to true. The
            // comment visibility is passed through unchanged. The click is always reported as
            // unhandled.
            pageController.setPageState(getCurrentEntity(), pageController.isCommentVisible(getCurrentEntity()), false);
        } else {
            pageController.setPageState(getCurrentEntity(), pageController.isCommentVisible(getCurrentEntity()), true);
        }
        return false;
    }

    private void invalidatePrimaryPage() {
        PageFragment fragment = getPrimaryFragment2();
        if (fragment != null) {
            fragment.invalidatePage();
        }
    }

    private void applyActionBarTitle(String title) {
        if (actionBar == null) {
            return;
        }
        // In mode 2 the given title is shown directly, and the workflow step lookup is skipped.
        if (AnnotationState.getInstance().getMode() == 2) {
            actionBar.setTitle(title);
            return;
        }
        // The step index is looked up once and cached in lastViewId. A later title update reuses
        // it until it is reset to -1.
        if (pageController.getSignDocument() != null && lastViewId == -1) {
            lastViewId = WorkflowUtil.findStepIndex(binder, pageController.getSignDocument());
        }
        if (lastViewId == -1) {
            actionBar.setTitle(title);
        } else if (pageController.getSignDocument() != null) {
            actionBar.setTitle(pageController.getSignDocument().getDisplayTitle());
        }
    }

    private void updateComment(String comment) {
        // Without network or business access the prompt is posted to the main thread, and nothing
        // is exported.
        if (!AndroidUtils.checkNetworkAndBiz(ApplicationDelegate.getContext())) {
            mainHandler.post(() -> showStoragePrompt());
            return;
        }
        if (pageController != null) {
            BinderEntity entity = getPrimaryFragment2().getEntity();
            if (entity instanceof Page) {
                // For a page, the original file is exported rather than the page's current file.
                pageController.exportFile(((Page) entity).getOriginalFile(), comment);
            } else if (entity instanceof BinderFile) {
                pageController.exportFile((BinderFile) entity, comment);
            }
        }
    }

    private void openRearrange() {
        BinderEntity targetEntity;
        // In mode 3 the whole sign document is rearranged, not only the entity on screen.
        if (AnnotationState.getInstance().getMode() == 3) {
            targetEntity = pageController.getSignDocument();
        } else {
            targetEntity = getCurrentEntity();
        }
        if (targetEntity != null) {
            Bundle arg = new Bundle();
            BinderFile binderFile = null;
            if (targetEntity instanceof BinderFile) {
                binderFile = (BinderFile) targetEntity;
            } else if (targetEntity instanceof Page) {
                binderFile = ((Page) targetEntity).getFile();
            }
            if (binderFile != null) {
                BinderFileVO vo = new BinderFileVO();
                // The sign-file flag is set before copyFrom, so copyFrom may overwrite it.
                vo.setSignFile(targetEntity instanceof SignatureRequest);
                vo.copyFrom(binderFile);
                arg.putParcelable("vo", hq.f_2.c(vo));
                UiUtils.startStackActivityWithFragmentClass(getContext(), MXStackActivity.class, RearrangeFileFragment.class, arg);
            }
        } else {
            Log.w("PageView", "performRearrange: invalid file!");
        }
    }

    private void showSignature2(SignatureRequest signFile) {
        entityId = ActorNameUtils.getDisplayName(signFile.getCreator());
        Signee pendingSignee = signFile.getPendingSignee();
        if (pendingSignee != null) {
            pendingSignee.setAnonymous(pendingSignee.isAnonymous());
            AnnotationState.getInstance().setSelectedShape(pendingSignee);
            // The 100 ms delay gives the pager time to settle before the primary fragment is used.
            // The nested 50 ms post then runs progress and refresh after the title and panel
            // changes.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // if the Activity has been finished
                    if (getHostActivity() == null) {
                        Log.w("PageView", "showSign: activity destroyed!");
                        return;
                    }

                    PageFragment primaryPage = getPrimaryFragment2();
                    if (primaryPage == null) {
                        Log.i("PageView", "showSign: cannot get primary fragment!");
                    } else {
                        primaryPage.setAnnotationVisible(false);
                    }
                    updatePageIndicator();
                    applyActionBarTitle(ApplicationDelegate.getString(StringRes.sign_title));
                    actionPanel.hideSecondaryPanel();
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateProgress();
                            refreshPrimaryPage();
                        }
                    }, 50L);
                }
            }, 100L);
        } else {
            Log.e("PageView", "showSign: no signee!");
        }
    }

    private void onDialogConfirmed(DialogInterface dialog, int which) {
        wp.c_2.c().j(new BusEvent(222));
        showSaved();
    }

    private void showInfoDialog() {
        new fa.b_2(requireContext()).v(StringRes.info_message).d(false).i(StringRes.info_title)
                .l(StringRes.ok, (dialog, which) -> onInfoConfirmed(dialog, which)).z();
    }

    private void onDialogDismissed(DialogInterface dialog, int which) {
        // hide the dialog and continue
        alertDialog = null;
        showSaved();
    }
}
