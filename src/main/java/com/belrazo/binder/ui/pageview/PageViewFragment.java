/*
 * Shows a binder's pages and files in a pager and handles the work done on them: annotating,
 * position comments, placing and filling signature fields, signing, clip recording and the file
 * actions menu. Most work goes to a PagerPresenter that onCreate creates, onViewCreated attaches
 * to this view and onDestroy destroys; it reports back through the many view methods here. Signing
 * state lives in the AnnotationState and SignStage singletons, whose mode and stage numbers choose
 * the toolbars, menus and Home behaviour. Dialogs built with AlertDialogFragment are told apart by
 * tag. Many UI steps are posted to the main handler so they run after the pager has settled.
 */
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
import app.util4.AppViewModelFactory;
import app.util4.ActorNameUtils;
import util.BinderUtils;
import app.util4.PageDrawUtils;
import app.util4.WorkflowUtil;
import app.pdf.PageReader;
import app.binder.fileviewer.BinderFileView;
import app.binder.fileviewer.BinderFileViewPresenter;
import app.binder.fileviewer.BinderPageView;
import app.binder.fileviewer.PageVisibilityListener;
import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.Board;
import app.model.Folder;
import app.model.Page;
import app.model.PageElement;
import app.model.SignatureRequest;
import app.model.Workflow;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.StringRes;
import app.meet3.MyProfileInteractorImpl;
import app.kit.ApplicationDelegate;
import app.annotation.AnnotationState;
import app.camera.CameraRecorder;
import app.chatconfig.ChatConfig;
import app.chat3.ChatController;
import config.UserConfigManager;
import app.meetings.model.BusEvent;
import app.util6.FileHelper;
import app.signature.ui2.PageControl;
import app.common.listener.SizeListener;
import attachment.MandatoryReadAttachment;
import app.mention2.MentionAdapter;
import app.rearrange.RearrangeFileFragment;
import esign.PageThumbnailAdapter;
import esign.SignFieldView;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Menu;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import app.core.KeyValueCache;
import app.meet3.ResultListener;
import app.chat3.Chat;
import app.chat.live.MepClientDelegate;
import org.greenrobot.eventbus.EventBus;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import feature.FeatureToggles;
import binder.folder.select.SelectFolderFragment;
import app.ui.listener.ViewDataListener;
import app.meet.config.MeetConfig;
import app.model.SignatureFile;
import org.parceler.Parcels;
import presenter.SignSubmitCallback;
import recorder.ScreenRecorder;
import app.res.ColorRes;
import resourceids.DimenIds;
import app.res.LayoutRes;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.ui.base.BaseFragmentHostActivity;
import app.sync.SessionManager;
import app.signature.ui.SignStatusFragment;
import theme.ThemeUtils;
import app.util4.ChatFileUtils;
import app.util4.ChatPermissions;
import utils.PageUtils;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.DragEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import java.io.IOException;
import java.util.List;
import app.util4.DownloadHelper;
import app.binder.fileviewer.BinderFileViewerFragment;
import app.model.Resource;
import app.resource.LoadResult;
import app.res.PluralRes;
import camera.CameraRecorderImpl;
import annotation.AnnotationFragment;
import app.boardlist.SelectBinderFragment;
import app.binder.file.FileDetailFragment;
import permission.PermissionRequester;
import android.media.MediaMetadataRetriever;
import android.widget.Toast;
import com.belrazo.binder.ui.common.PrefsHelper;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.CameraController;
import com.belrazo.util.IOUtilsCompat;
import java.io.FileInputStream;
import app.kit.IntentActions;
import app.util4.TempBinderUtils;
import app.util4.UserCapUtil;
import app.model.BinderItem;
import app.model.SignDocument;
import app.model.Element;
import app.model.GroupMembership;
import app.model.PositionComment;
import app.model.Task;
import app.model.UserProfile;
import app.res.IntRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.greenrobot.eventbus.EventBus;
import app.clip.ClipCreateFragment;
import app.annotation.TextTagData;
import overlay.OverlayController;
import state.ViewState;
import android.content.ClipData;
import android.graphics.Bitmap;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import app.util4.BitmapUtils;
import app.util4.ImageRecycler;
import app.model.UserBinder;
import esign.ChoicePickerFragment;
import app.annotation.ToolType;
import app.binder.file.Lifecycle;
import branding.BrandingConfig;
import form.ChoiceField;
import message.ForwardRequest;
import share.ExportManager;
import app.signature.ui.DeclineSignFragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import org.greenrobot.eventbus.EventBus;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.widget.ToolbarTextButton;
import helper.FileTracker;
import java.util.ArrayList;
import app.model.SignatureElement;
import preview.PreviewController;
import options.ViewerSettings;
import android.app.Activity;
import android.content.IntentFilter;
import android.view.MenuInflater;
import androidx.lifecycle.ViewModelProvider;
import cache.PageCache;
import app.pdf.PdfiumReader;
import org.greenrobot.eventbus.EventBus;
import helpers.BinderOptionWrapper;
import app.util4.FileUriUtils;
import app.model.BinderPage;
import app.util4.BoardMeetUtil;
import app.binder.fileviewer.PagerPresenter;
import res.ArrayRes;
import res.Ids;
import res.Menus;
import res.Strings;
import signing.SignStage;
import app.signature.ui.DeclineSignFragment;
import android.view.ViewStub;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.pager.PageAdapter;
import util.MentionUtils;
import app.util4.SnackbarUtils;
import app.model.Comment;
import app.model.Bot;
import com.talmelor.pestdaily.R;
import actionsheet.ActionSheetFragment;
import files.ui.FileBrowserFragment;
import history.HistoryManager;
import imaging.LoadedImage;
import app.kit.PdfViewerFragment;
import thumbnail.ThumbnailKeys;

public class PageViewFragment extends BinderPageFragment implements BinderPageView, BinderFileView, PageVisibilityListener, PageThumbnailAdapter.SelectionListener, CameraRecorder.RecorderListener, FloatingWindowService.FacingClickListener, SizeListener, PositionCommentLayer.PositionCommentDragListener, BaseFragmentHostActivity.BackInterceptor, View.OnDragListener {
    /**
     * Set when a sign field drag starts or the whiteboard tray opens. While it is set,
     * buildSignatureTools returns at once, and only then does onDoneClicked hand the page over.
     * onDrag clears it when the field is dropped or the drag ends.
     */
    private boolean isBusy;
    /** Set with the annotation lock of the signing state. */
    private boolean isLocked;
    /** Editing the page is turned off while the user's own signing is submitted. */
    private boolean editDisabled;
    /** True once the binder of the presenter has loaded. */
    private boolean isLoaded;
    /** The entity the delete confirmation asks about. */
    private BinderEntity pendingDeleteEntity;
    protected MenuItem signMenuItem;
    protected MenuItem secondaryMenuItem;
    /**
     * Set by the floating camera connection once it is bound. A null value means no floating
     * camera is running, and stopFloatingCamera then only logs.
     */
    private FloatingWindowService floatingWindowService;
    /**
     * Created once in startFloatingCamera and reused for later binds. stopFloatingCamera unbinds
     * it and sets it back to null.
     */
    private android.content.ServiceConnection floatingServiceConnection;
    /**
     * Holds the creator's display name, stored by setSignedFile and showSignature2. showSignature
     * tests only whether it is empty, and getBinderEntity compares it with the pager's entity ids.
     */
    private String entityId;
    /**
     * Camera facing value from the last camera request. It is kept so the permission callback and
     * the overlay-permission result can start the same camera later.
     */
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
    /**
     * Mandatory-read attachment. updateMandatoryReadView reads it from the arguments the first
     * time it is needed, and the finish button posts it in a BusEvent before closing.
     */
    private MandatoryReadAttachment currentObject;
    /**
     * Entity on screen when a recording started, set in onRecordingStarted. onRecordingFinished
     * passes it on to the clip screen, and findPageForAction falls back to it when the pager has
     * no current entity.
     */
    private BinderEntity currentItem;
    private PingUserAlertsManager objectPanel;
    protected PageDetailActionPanel actionPanel;
    private AlertDialogFragment dialogHelper;
    private View bottomBarView;
    protected ActionBar actionBar;
    /**
     * The presenter behind every page operation. It is null after onDestroy, which is why most
     * callbacks check it first.
     */
    private BinderFileViewPresenter pageController;
    /**
     * The recorder that doRecord creates inside its permission callback: a ScreenRecorder or a
     * CameraRecorderImpl, depending on a feature flag. onCameraReady starts it and stop requests
     * end it.
     */
    private CameraRecorder cameraPresenter;
    private BinderViewModel chatHelper;
    private View overlayView;
    /**
     * Local record service, set and cleared by recordServiceConnection. Screen capture needs it:
     * the projection result is handed to it before recording starts.
     */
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
    private ChoiceField choiceSource;
    private TextView pageCountText;
    private LinearProgressIndicator progressIndicator;
    private MaterialButton actionButton2;
    private boolean actionEnabled;

    /**
     * The no-argument Handler uses the looper of the thread that builds the fragment. Posting to
     * it defers UI work until the pager and the page fragments have finished their current pass.
     */
    private final Handler mainHandler = new Handler();
    /**
     * onCreate sets this from the SDK level. It gates recording, the record service binding and
     * the camera tear-down.
     */
    private boolean clipEnabled = false;
    /**
     * Set when a move, close or folder-select flow starts. The next handleBackPressed consumes it
     * and lets the back press through once.
     */
    private boolean folderSelectPending = false;

    /**
     * Bound in onViewAttached when clips are enabled, and unbound in onDestroy once a service has
     * arrived.
     */
    private android.content.ServiceConnection recordServiceConnection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("PageView", "onServiceConnected");
            // The service can connect after the host activity is gone; the binder is then dropped
            // and recordService stays null.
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
            recordService = null;
        }
    };

    private CameraView cameraView = null;
    /**
     * Becomes 1 when a recording is stopped for reaching the size limit, so onRecordingFinished
     * adds the upload-limit message to the clip screen.
     */
    private int pageStatus = 0;
    private boolean cameraFullScreen = false;
    /**
     * Copied from the view-only argument in onViewCreated. It hides many More-menu entries and
     * chooses sign actions over the default panels.
     */
    private boolean actionInProgress = false;
    /**
     * From the position-comment argument. It lets position comments work even while
     * actionInProgress is set.
     */
    private boolean canPositionComments = false;
    /**
     * From the show-more argument. It controls the visibility of secondaryMenuItem.
     */
    private boolean allowSignMenu = true;
    /**
     * From the transaction-terms argument. It shows the mandatory-read bar and makes
     * showCommentAdded close the screen.
     */
    private boolean closeAllowed = false;
    private boolean fromTransactionOverview = false;
    /**
     * -1 means the file was not opened from a conversation feed. Any other value hides editing
     * entries, adds the in-flow description and jump-to-conversation items, and is passed to
     * openChat.
     */
    private long feedSequence = -1L;
    /**
     * Cached workflow step ordinal for the sign document. It stays -1 until applyActionBarTitle
     * first computes it, and once set the sign document's display name replaces any title passed
     * in.
     */
    private int lastViewId = -1;

    /**
     * Registered with the local broadcast manager in onCreate. Another screen can close this one
     * by sending "action_kill_activity".
     */
    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_kill_activity")) {
                getHostActivity().finish();
            }
        }
    };

    /**
     * Both launchers are registered in the constructor, because registerForActivityResult must run
     * while the fragment is being initialised, before it is created. Both deliver their result to
     * onSelectionResult.
     */
    ActivityResultLauncher<Intent> activityLauncher;
    private static final String TAG = "PageView";
    private int colorIndex;

    private static final String DLG_ENTERP = "enter_password_dlg";
    private static final String DLG_RENAME = "rename_dlg";
    private static final String DLG_ADDTODO = "add_to_do_dlg";
    private static final String DLG_REARRANGE_PAGES = "rearrange_pages_dlg";
    private static final String DLG_ROTATE_PAGE = "rotate_page_dlg";

    /**
     * Value used in the upload-limit message that onRecordingFinished builds, formatted as
     * "500MB".
     */
    private static final long PAGE_STATUS1_MAX_UPLOAD_FILE_SIZE = 500L; //500MB
    /**
     * Bundle keys for the binder, page and file value objects that go to the clip screen and the
     * dialog arguments.
     */
    private static final String ENTITY_VO = "entity";
    private static final String ENTITY_VO_PAGE = "BinderPageVO";
    private static final String ENTITY_VO_FILE = "BinderFileVO";
    private EmojiconAutoMentionedTextView mentionTextView;
    private OverlayController overlayController;

    private ViewState viewState;
    private View anchorView2;
    private PageReader captureHelper;

    protected String[] fillColors;
    private int pageIndex;
    private String[] actionLabels;
    private boolean refreshPending = false;
    private BinderViewModel binderViewModel;
    ActivityResultLauncher<Intent> choiceLauncher;
    protected MenuItem doneMenuItem;
    protected MenuItem moreMenuItem;
    private PreviewController previewController;
    private PopupWindow signPopup;
    private TextView tipTextView;
    private int recordMode = 0;

    /**
     * Request codes that onActivityResult switches on; the web note editor uses the literal 102.
     */
    static final int REQUEST_CODE_OVERLAY_PERMISSION = 109;
    private static final int REQUEST_CODE_SIGNATURE = 125;
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 129;


    private static final String ACTION_KILL_ACTIVITY = "action_kill_activity";
    private boolean showOptionsMenu;
    private TextView hintTextView;
    private String signFileName;
    private PingUserAlertsManager pingAlerts;
    /**
     * Argument keys that onViewCreated reads into the fields below.
     */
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
    private boolean viewOnly = false;
    private boolean showMoreButton = true;
    private boolean transactionTc = false;
    private int workflowStepPosition = -1;
    private View pageControllerView;
    private int workflowPreviewType;

    public PageViewFragment() {
        // Each launcher hands its ActivityResult to onSelectionResult, which applies a picked
        // choice to the form field stored by openChoicePicker.
        activityLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> onSelectionResult(result));
        choiceLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> onSelectionResult(result));
    }

    /**
     * Returns "" when there are no arguments or the key is absent; the template intent and
     * downloadAttachment receive that value as it is.
     */
    private String getContentLibraryDstBinderId() {
        if (getArguments() != null && getArguments().containsKey("extra_args_content_library_dst_binder_id")) {
            return getArguments().getString("extra_args_content_library_dst_binder_id", "");
        }
        return "";
    }

    /**
     * Builds the rename dialog. onCreateCustomView prefills it, and onPositiveButtonClick, under
     * DLG_RENAME, sends the new name to the presenter.
     */
    private void showRenameDialog(BinderEntity entity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setPositiveButton(ApplicationDelegate.getString(StringRes.rename), this);
        builder.setNegativeButton(ApplicationDelegate.getString(StringRes.cancel), null);
        Bundle args = new Bundle();
        BinderEntity file;
        // A page that belongs to a file is renamed as its file; a page without a file is renamed
        // as a page.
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
            // The sign-file flag tells the confirm handler to turn the item into a feed reference
            // before renaming.
            fileVO.setSignFile(file instanceof SignatureRequest);
            args.putParcelable("entity", org.parceler.Parcels.wrap(fileVO));
        } else {
            EntityVO pageVO = new BinderPageVO();
            pageVO.setItemId(entity.getId());
            pageVO.setObjectId(entity.getObjectId());
            args.putParcelable("entity", org.parceler.Parcels.wrap(pageVO));
        }

        String title = PageDrawUtils.getItemTitle(entity);
        // The default text is the title without its extension. Without a title, the index that
        // super.removeEntity returns gives a page number: index 2 shows page 3, and -1 adds no
        // default.
        if (!TextUtils.isEmpty(title)) {
            args.putString("defaultText", FileHelper.removeExtension(title));
        } else {
            int idx = super.removeEntity(entity);
            if (idx != -1) {
                args.putString("defaultText", ApplicationDelegate.getFormattedString(StringRes.page_number, idx + 1));
            }
        }
        builder.setExtras(args);
        builder.setListener(this);
        builder.setTitle(StringRes.rename_title);
        super.showDialogFragment(builder.create(), "rename_dlg");
    }

    private Folder getBinderFolder() {
        Bundle arguments = getArguments();
        Folder folder = null;
        if (arguments != null && getArguments().containsKey("BinderFolderVO")) {
            BinderFolderVO vo = (BinderFolderVO) org.parceler.Parcels.unwrap(getArguments().getParcelable("BinderFolderVO"));
            if (vo != null) {
                folder = vo.toBinderFolder();
            }
        }
        return folder;
    }

    /**
     * Starts from this binder and replaces it with the workflow_binder_id argument when present.
     * If the result is not a user-type board and the e_sign_is_edit flag is set, a user-type board
     * named by edit_org_binder_id is returned instead.
     */
    private Board getWorkflowBinder() {
        Board binder = this.binder;
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("workflow_binder_id")) {
            binder = new Board(arguments.getString("workflow_binder_id", ""));
        }
        if (!binder.isUserType() && getArguments().getBoolean("e_sign_is_edit", false)) {
            String orgBinderId = getArguments().getString("edit_org_binder_id");
            if (!TextUtils.isEmpty(orgBinderId)) {
                Board binderOrg = new Board(orgBinderId);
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

    /**
     * A null page is never accessible. Type 10 pages depend on the current profile's
     * limited-access setting, and all other types are accessible.
     */
    private boolean isPageAccessible(Page page) {
        if (page == null) {
            return false;
        }
        if (page.getPageType() == 10) {
            return !MyProfileInteractorImpl.getInstance().getConfig().isLimitedAccess();
        }
        return true;
    }

    /**
     * The ExportManager singleton is released before it is set up, so no target or activity from
     * an earlier export remains when its menu opens.
     */
    private void performEntityAction(BinderEntity entity) {
        ExportManager.getInstance().release();
        ExportManager.getInstance().setBinder((Lifecycle) pageController);
        ExportManager.getInstance().setActivity(getHostActivity());
        ExportManager.getInstance().setTarget(entity);
        ExportManager.getInstance().showMenu();
    }

    /**
     * When the element is on another entity, the pager moves there first. Loading and selecting
     * are posted so they reach the page fragment that becomes primary after the move.
     */
    private void scrollToElement(PageElement element) {
        BinderEntity entity = pageController.getEntityOf(element);
        if (!entity.equals(getCurrentEntity())) {
            getPrimaryFragment().clearSelection();
            pager.setCurrentItem2(entity);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    getPrimaryFragment().loadElements();
                    getPrimaryFragment().selectElement(element.getElementId());
                }
            });
        } else {
            getPrimaryFragment().clearSelection();
            getPrimaryFragment().selectElement(element.getElementId());
        }
    }

    /**
     * Fills the shared AnnotationState with everything the signature tools read: signee ordering,
     * workflow variables, texts, scale, screen density and the control images. It must run before
     * signing starts, which is why each start-signing path calls it first.
     */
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
                // With no workflow, signees are not ordered and there are no variables to edit.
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
        // The control images are decoded from drawables and written into the data folder only when
        // the file is missing; later calls reuse the saved PNGs, and AnnotationState gets their
        // paths.
        if (!checkBoxEmptyFile.isFile() || !checkBoxEmptyFile.exists()) {
            AndroidUtils.saveBitmapToFile(BitmapFactory.decodeResource(getResources(), DrawableResources.signature_checkbox_empty), checkBoxEmptyFile);
        }

        if (!checkBoxCheckedFile.isFile() || !checkBoxCheckedFile.exists()) {
            AndroidUtils.saveBitmapToFile(BitmapFactory.decodeResource(getResources(), DrawableResources.signature_checkbox_checked), checkBoxCheckedFile);
        }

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

        // Collections are cleared after all the settings are made, so no selections from an
        // earlier signing session remain.
        AnnotationState.getInstance().clearCollections();

        Board currentBinder = binder;
        // Only anonymous boards get the data path set.
        if (currentBinder != null && currentBinder.isAnonymousBoard()) {
            AnnotationState.getInstance().setDataPath(ApplicationDelegate.getDataPath());
        }
    }

    /**
     * The bar's max is the field total times 100 (see updateProgress), so the target is the signed
     * count times 100: 2 of 3 fields animates from the current value to 200 of 300 over one
     * second. Nothing runs when the bar is already there.
     */
    private void animateProgress(ProgressBar progressBar, int value) {
        int progress = progressBar.getProgress();
        int target = value * 100;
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

    /**
     * Finds the signing progress bar's views; the action button's clicks go to onClick as
     * signActionButton.
     */
    private void initBottomBar(View view) {
        bottomBarLayout = (ConstraintLayout) view.findViewById(IdRes.bottom_bar_layout);
        pageNumberView = (TextView) view.findViewById(IdRes.page_number_view);
        pageCountText = (TextView) view.findViewById(IdRes.page_count_text);
        progressIndicator = (LinearProgressIndicator) view.findViewById(IdRes.progress_indicator);
        (actionButton2 = (MaterialButton) view.findViewById(IdRes.action_button)).setOnClickListener(this);
    }

    /**
     * True only when there is a sign document, its pending signee is the current user's own
     * signee, and that signee's status is 2.
     */
    private boolean isSigningInProgress() {
        SignDocument signFile = pageController.getSignDocument();
        if (signFile != null) {
            BinderEntity signee = signFile.getPendingSignee();
            SignatureRequest mine = signFile.getMySignee();
            if (signee != null && mine != null && signee.equals(mine) && signFile.getPendingSignee().getStatus() == 2) {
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

    /**
     * Keeps the view for recorders created later in doRecord, and hands it to a recorder that
     * already exists.
     */
    private void setCameraView(CameraView view) {
        cameraView = view;
        CameraRecorder recorder = cameraPresenter;
        if (recorder != null) {
            recorder.attachCameraView(view);
        }
    }

    /**
     * User-type binders and view-only screens never annotate. Otherwise the presenter's editable
     * flag for the current entity is ANDed with the chat config flag when one exists, and with the
     * user config flag, which counts as true when there is no config.
     */
    private boolean canAnnotate() {
        boolean userType = binder.isUserType();
        boolean result = false;
        if (userType) {
            return false;
        }
        if (viewOnly) {
            return false;
        }
        boolean editable = pageController.isPageEditable(getCurrentEntity());
        ChatConfig config = annotationConfig;
        if (config != null) {
            if (editable && config.isAnnotationEnabled()) {
                editable = true;
            } else {
                editable = false;
            }
        }
        boolean allowed = UserConfigManager.getInstance().getConfig() != null ? UserConfigManager.getInstance().getConfig().isAnnotationEnabled() : true;
        return editable && allowed ? true : result;
    }

    /**
     * Left alone while a sign document is open, so the signing title stays. Pages show their
     * file's name; other entity types pass a null title.
     */
    private void updateTitleFromEntity(BinderEntity entity) {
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

    /**
     * Turns position comments on or off in the current page fragment and, for image pages, routes
     * comment drags back to this fragment.
     */
    private void updatePositionCommentState() {
        PageAdapter adapter = pagerAdapter;
        if (adapter != null && adapter.getCurrentFragment() != null) {
            ((PageFragment) pagerAdapter.getCurrentFragment()).setPositionCommentEnable(isPositionCommentEnabled());
            if (getPrimaryFragment().getPageView() instanceof ImagePageView) {
                ((ImagePageView) getPrimaryFragment().getPageView()).setPositionCommentDragListener(this);
            }
        }
        if (!isPageReady()) {
            updatePageTools();
        }
    }

    /**
     * Only office-hours binders whose type does not ignore office status are checked; status 60
     * from the application's status observable counts as closed.
     */
    private boolean isOfficeClosed(Board board) {
        boolean closed = false;
        if (board != null && board.isOfficeHoursBinder() && !MepClientInternal.ignoreOfficeStatus(board.getBoardType())) {
            int status = ApplicationDelegate.getInstance().getStatusObservable().get();
            Log.d("PageView", "isOfficeClosed: office status={}", Integer.valueOf(status));
            if (status == 60) {
                closed = true;
            }
        }
        return closed;
    }

    /**
     * A page that belongs to a file loads the whole file; a loose page loads alone; other entity
     * types load nothing.
     */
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

    /**
     * Every condition must hold: page ready, feature flag on, chat config allows it (or there is
     * no config), user config allows it, binder writable and not archived, and either no action in
     * progress or the position-comment argument set.
     */
    private boolean isPositionCommentEnabled() {
        boolean allowed = UserConfigManager.getInstance().getConfig().isPositionCommentEnabled();
        if (isPageReady() && FeatureToggles.getInstance().isEnabled(FeatureFlags.position_comment)) {
            ChatConfig config = annotationConfig;
            if ((config == null || config.isPositionCommentEnabled()) && allowed && !BinderUtils.isReadOnly(binder) && !binder.isArchived() && (!actionInProgress || canPositionComments)) {
                return true;
            }
        }
        return false;
    }

    private void showNameAlert(String name) {
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext()).setTitle(getString(StringRes.name_message, name)).setCancelable(false).setMessage(StringRes.notice_title)
                .setNegativeButton(StringRes.ok, (dialog, which) -> onDialogConfirmed(dialog, which))
                .show();
    }

    // create or update page list of the sign document
    private void updateSignList(boolean markupView, SignDocument signDocument) {
        if (pageAdapter != null && signDocument != null && signDocument.getPages().size() > 0) {
            LinearLayout layout = bottomLayout;
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }
            // update page thumbnail list
            pageAdapter.setItems(signDocument.getSignees());
            pageAdapter.notifyDataSetChanged();
            if (markupView) {
                ViewGroup group = pageRecyclerView;
                if (group != null) {
                    group.setVisibility(View.GONE);
                }
            }
            selectFirstPage(markupView);
        }
    }

    /**
     * Only user-type binders can be finalized, and only when their last workflow has status 30.
     */
    private boolean isFinalized() {
        if (binder.isUserType()) {
            Workflow workflow = binder.getLastWorkflow();
            if (workflow != null && workflow.getStatus() == 30) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file is closed through the presenter. folderSelectPending lets the next back press pass
     * without the exit dialog; an entity that is neither page nor file passes null.
     */
    private void onSignConfirmed(BinderEntity entity, DialogInterface dialog, int which) {
        BinderFile binderFile = entity instanceof Page ? ((Page) entity).getFile() : entity instanceof BinderFile ? (BinderFile) entity : null;

        // close the file
        BinderFileViewPresenter presenter = pageController;
        if (presenter != null) {
            folderSelectPending = true;
            presenter.closeFile(binderFile);
        }
    }

    /**
     * The first choice calls showSignOrMarkup with false (open for markup) and the second with
     * true (open for signing).
     */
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

    /**
     * Tagged "enter_password_dlg": onCreateCustomView builds the password field and
     * onPositiveButtonClick reads it. The file goes along as a value object in the dialog
     * arguments.
     */
    private void showPasswordDialog(BinderItem binderFile, String title, String errorDesc) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setTitle(title);
        builder.setMessage(errorDesc);
        builder.setPositiveButton(StringRes.submit, this);
        builder.setNegativeButton(StringRes.cancel, this);
        builder.setListener(this);
        Bundle args = new Bundle();
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom(binderFile);
        args.putParcelable("entity", org.parceler.Parcels.wrap(fileVO));
        builder.setExtras(args);
        super.showDialogFragment(builder.create(), "enter_password_dlg");
    }

    private void onSelectionResult(ActivityResult result) {
        // A result code of -1 is Activity.RESULT_OK; anything else, such as a cancel, leaves the
        // field's choice as it was.
        if (result.getResultCode() == -1) {
            ChoiceField source = this.choiceSource;
            if (source != null) {
                source.setSelectedChoice(result.getData().getStringExtra("arg_key_new_select_choice"));
            }
        }
    }

    /**
     * The More item follows allowSignMenu, and the sign item is hidden.
     */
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
        // Both items keep the current comment visibility. Item 115 passes false as the last flag
        // and item 116 passes true; returning false lets the popup close as usual.
        if (item.getItemId() == 115) {
            pageController.setPageState(getCurrentEntity(), pageController.isCommentVisible(getCurrentEntity()), false);
        } else {
            pageController.setPageState(getCurrentEntity(), pageController.isCommentVisible(getCurrentEntity()), true);
        }
        return false;
    }

    private void invalidatePrimaryPage() {
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.refreshView();
        }
    }

    /**
     * In mode 2 the given title is shown as it is. Otherwise, with a sign document, the step
     * ordinal is computed once: while it is -1 the given title shows, and after that the
     * document's display name does. With no document and an ordinal already set, the title stays
     * unchanged.
     */
    private void applyActionBarTitle(String title) {
        if (actionBar == null) {
            return;
        }
        if (AnnotationState.getInstance().getMode() == 2) {
            actionBar.setTitle(title);
            return;
        }
        if (pageController.getSignDocument() != null && lastViewId == -1) {
            lastViewId = WorkflowUtil.getStepOrdinal(binder, pageController.getSignDocument());
        }
        if (lastViewId == -1) {
            actionBar.setTitle(title);
        } else if (pageController.getSignDocument() != null) {
            actionBar.setTitle(pageController.getSignDocument().getDisplayName());
        }
    }

    private void updateComment(String comment) {
        // Without network or business access the storage prompt is posted and nothing is exported.
        if (!AndroidUtils.checkNetworkAndBiz(ApplicationDelegate.getContext())) {
            mainHandler.post(() -> showStoragePrompt());
            return;
        }
        if (pageController != null) {
            BinderEntity entity = getPrimaryFragment().getEntity();
            if (entity instanceof Page) {
                // For a page, its file (the signature file) as a SignDocument.
                pageController.exportFile(((Page) entity).getSvgFile(), comment);
            } else if (entity instanceof BinderFile) {
                pageController.exportFile((BinderFile) entity, comment);
            }
        }
    }

    /**
     * In mode 3 the sign document is rearranged; otherwise the current entity is, a page standing
     * for its file. The file detail value object goes to RearrangeFileFragment under "vo".
     */
    private void openRearrange() {
        BinderEntity targetEntity;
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
                vo.setSignFile(targetEntity instanceof SignatureRequest);
                vo.copyFrom(binderFile);
                arg.putParcelable("vo", org.parceler.Parcels.wrap(vo));
                UiUtils.startStackActivityWithFragmentClass(getContext(), MXStackActivity.class, RearrangeFileFragment.class, arg);
            }
        } else {
            Log.w("PageView", "performRearrange: invalid file!");
        }
    }

    /**
     * Selects the pending signee as the current shape, then runs two posted steps: after 100 ms
     * the page hides annotations and the indicator, title and panel update; a further 50 ms later
     * progress is refreshed and the page redrawn.
     */
    private void showSignature2(SignDocument signFile) {
        entityId = ActorNameUtils.getDisplayName(signFile.getCreator());
        SignatureRequest pendingSignee = signFile.getPendingSignee();
        if (pendingSignee != null) {
            pendingSignee.setAnonymous(pendingSignee.isAnonymous());
            AnnotationState.getInstance().setSelectedShape(pendingSignee);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // if the Activity has been finished
                    if (getHostActivity() == null) {
                        Log.w("PageView", "showSign: activity destroyed!");
                        return;
                    }

                    PageFragment primaryPage = getPrimaryFragment();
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
                            invalidatePrimaryPage();
                        }
                    }, 50L);
                }
            }, 100L);
        } else {
            Log.e("PageView", "showSign: no signee!");
        }
    }

    /**
     * Posts BusEvent 222 and then runs showSaved, which may broadcast a decline for anonymous
     * boards.
     */
    private void onDialogConfirmed(DialogInterface dialog, int which) {
        org.greenrobot.eventbus.EventBus.getDefault().post(new BusEvent(222));
        showSaved();
    }

    private void showInfoDialog() {
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext()).setTitle(StringRes.info_message).setCancelable(false).setMessage(StringRes.info_title)
                .setNegativeButton(StringRes.ok, (dialog, which) -> onDialogConfirmed(dialog, which)).show();
    }

    /**
     * Clears alertDialog so the next back press can build the dialog again.
     */
    private void onDialogDismissed(DialogInterface dialog, int which) {
        // hide the dialog and continue
        alertDialog = null;
        showSaved();
    }
    /**
     * Request code 20210. The callback reads cameraFullScreen, which the caller set beforehand, to
     * choose between the full-screen and the floating camera with the stored cameraId.
     */
    private void requestCameraPermission() {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        permissionHelper.requestPermission(activity, 20210,
                new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode) {
                        Log.i(TAG, "startFullscreenCamera: CAMERA permission is granted.");
                        if (cameraFullScreen) {
                            startFullScreenCamera(cameraId);
                        } else {
                            startFloatingCamera(cameraId);
                        }
                    }
                });
    }

    /**
     * Closes the viewer by finishing its host activity.
     */
    @Override
    public void dismiss() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Both handlers post BusEvent 222 and then close the host activity.
     */
    private void onFirstDialogClick(DialogInterface dialog, int which) {
        EventBus.getDefault().post(new BusEvent(222));
        dismiss();
    }
    private void onSecondDialogClick(DialogInterface dialog, int which) {
        EventBus.getDefault().post(new BusEvent(222));
        dismiss();
    }

    /**
     * On Android M and later without overlay permission, the settings screen opens with request
     * 109 and the method returns; onActivityResult calls it again once permission is granted.
     */
    private void startFloatingCamera(int cameraId) {
        Log.i(TAG, "startFloatingCamera: cameraId={}", cameraId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
            super.startActivityForResult(intent, 109);
            return;
        }

        Context context = getContext();
        if (context != null) {
            Intent startIntent = new Intent(getContext(), FloatingWindowService.class);
            if (floatingServiceConnection == null) {
                // The connection is built only once; binding again reuses it. When connected it
                // wires the facing listener, the camera view and the panel preview; when
                // disconnected it undoes all three.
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

            // The service receives the camera facing and the status bar height through the bind
            // intent.
            startIntent.putExtra("cameraId", cameraId);
            startIntent.putExtra("statusBarHeight", UiUtils.getStatusBarHeight(getActivity()));
            context.bindService(startIntent, floatingServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * If the panel cannot start the camera, the attempt is rolled back with
     * stopFullScreenCamera(false); a binder-clip screen, which exists only to record, then closes.
     */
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
                Log.e(TAG, "startFullScreenCamera: failed", e);
                stopFullScreenCamera(false);
                if(isBinderClip()){
                    getActivity().finish();
                }
            }
        }

    }

    /**
     * Selects signee 0 only when asked to and the adapter has one.
     */
    private void selectFirstPage(boolean forceSelect) {
        if (pageAdapter != null) {
            final SignatureRequest signatureRequest = pageAdapter.getItem(0);
            if (signatureRequest != null && forceSelect) {
                onItemSelected(signatureRequest, 0, false);
            }
        }
    }

    /**
     * With clips and the screen-capture flag enabled, the system's capture consent opens with
     * request 129, and onActivityResult hands the projection to the record service before
     * recording. Otherwise recording goes ahead directly (doRecord returns at once when clips are
     * disabled).
     */
    private void requestScreenCapture() {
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

    /**
     * Tagged "add_to_do_dlg": onCreateCustomView adds a mention-aware text field whose confirm
     * button is enabled only while the trimmed text is non-empty, and the confirm shares the file
     * or page with that text.
     */
    private void showAddToDoDialog(BinderEntity entity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(ApplicationDelegate.getString(StringRes.add_to_do_title));
        builder.setListener(this);
        builder.setPositiveButton(ApplicationDelegate.getString(StringRes.add_to_do_action), this);
        builder.setNegativeButton(ApplicationDelegate.getString(StringRes.cancel), this);
        builder.setCancelable(false);

        Bundle args = new Bundle();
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

    /**
     * The create-sign screen opens only when every signee has at least one placed field; otherwise
     * an explanation dialog appears.
     */
    private void startCreateSignActivity() {
        if (pageController != null) {
            if (pageController.allSigneesHaveElements()) {
                startActivity(CreateSignActivity.createIntent(
                        0, requireContext(), binder.getBinderId(), pageController.getSignDocument().getId(), getArguments()));
            } else {
                new MaterialAlertDialogBuilder(requireActivity()).setTitle(StringRes.create_signature_unavailable_title)
                        .setMessage(StringRes.create_signature_unavailable_message)
                        .setCancelable(false)
                        .setPositiveButton(StringRes.ok, null)
                        .show();
            }
        }
    }

    /**
     * Checked in order: config flag, restricted binder, loaded model, then the message manager's
     * camera permission.
     */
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

        return SessionManager.getInstance().getMessageManager().canUseCamera();
    }

    /**
     * Opens the folder picker for moving the file, with action id 126 and a jump straight to
     * folder selection. folderSelectPending lets the return back press through.
     */
    private void showMoveFileDialog(final BinderFile file) {
        if (file == null) {
            return;
        }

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
        bundle.putInt("action_id", 126);
        bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
        UiUtils.startStackActivityWithName(getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), bundle, "SelectFolderFragment");
    }

    /**
     * The window is hidden and unbound only while the connection is still held; the service is
     * stopped in either case.
     */
    private void stopFloatingCamera() {
        if (floatingWindowService == null) {
            Log.w(TAG, "stopFloatingCamera: floating window service is not registered!");
            return;
        }

        Context context = getContext();
        if (context != null) {
            if (floatingServiceConnection != null) {
                floatingWindowService.hide();
                context.unbindService(floatingServiceConnection);
                floatingServiceConnection = null;
            }
            context.stopService(new Intent(context, FloatingWindowService.class));
        }
    }

    /**
     * False until the presenter has loaded; after that the presenter's read-only flag decides.
     */
    private boolean canEdit() {
        if (!hasPageModel()) {
            return false;
        }

        if (pageController != null) {
            return !pageController.isReadOnly();
        }

        return !MeetConfig.isReadOnly();
    }

    /**
     * Runs the More popup entries built in onOptionsItemSelected, keyed by item id. Ids with no
     * case do nothing.
     */
    private void onMoreActionItemClick(int id) {
        BinderFile file = null;
        switch (id) {
            case -10:
                openCurrentFileInfo();
                break;

            case 0:
                showRenameDialog(getCurrentEntity());
                break;

            // Copy works on files; a page is copied as its file, and any other entity passes null,
            // which showCopyFileDialog ignores.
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
                MepClient.openChat(binder.getObjectId(), feedSequence, null);
                break;

            case 18: {
                BinderEntity entity = getCurrentEntity();
                BinderFile targetFile;
                if (entity instanceof Page) {
                    targetFile = ((Page) entity).getFile();
                } else {
                    targetFile = (BinderFile) entity;
                }
                // The last argument tells setNote whether the file has no external id.
                boolean empty = TextUtils.isEmpty(targetFile.getExternalId());
                String fileId = targetFile.getId();
                pageController.setNote("file", fileId, empty);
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
                if (file == null) {
                    Log.w(TAG, "onMoreActionItemClick: new action, unknown file!");
                    break;
                }
                // Ids 19 and 20 open NewActionActivity for the file with type 10 or 20.
                startActivity(id == 19
                        ? NewActionActivity.createFileIntent(requireContext(), binder.getObjectId(), 10, file)
                        : NewActionActivity.createFileIntent(requireContext(), binder.getObjectId(), 20, file));
                break;
            }

            case 21: {
                BinderEntity entity = getCurrentEntity();
                if (entity instanceof Page) {
                    String link = ((Page) entity).getUrl();
                    // The page's URL opens only when some activity on the device can handle it.
                    if (link != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        if (getActivity() != null) {
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    }
                }
                break;
            }

            case 22:
                selectSignTarget(getCurrentEntity());
                break;

            default:
                break;
        }
    }

    /**
     * Failures from the panel are printed and swallowed, so the camera view is cleared in every
     * case.
     */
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

    /**
     * Runs the sign popup entries, all acting on the presenter's sign document rather than the
     * current page.
     */
    private void onSignMenuItemClick(int id) {
        switch (id) {
            case -10:
                openCurrentFileInfo();
                break;

            case 0:
                showRenameDialog(pageController.getSignDocument());
                break;

            case 4:
                selectSignTarget(pageController.getSignDocument());
                break;
            case 5:
                launchSignDocument(pageController.getSignDocument());
                break;
            case 11:
                // When the document has a PDF choice the user picks sign or markup first;
                // otherwise comments are shown.
                if (ChatFileUtils.hasPdfChoice(pageController.getSignDocument())) {
                    showSignModeDialog();
                } else {
                    showCommentsPrivately(false);
                }
                break;
            case 12:
                // Show sign status
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.copyFrom(pageController.getSignDocument());
                fileVO.setSignFile(true);
                // The status screen receives a copy of this fragment's arguments plus the sign
                // file and binder value objects.
                Bundle bundle = new Bundle(getArguments());
                bundle.putParcelable("BinderFileVO", Parcels.wrap(fileVO));

                UserBinderVO binderVO = new UserBinderVO();
                binderVO.copyFrom(binder.getUserBinder());
                bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
                UiUtils.startStackActivityWithFragmentClass(getContext(), Navigator.getActivityClass(8), SignStatusFragment.class, bundle);
                break;
            case 17:
                MepClient.openChat(binder.getObjectId(), feedSequence, null);
                break;
            case 18:
                SignDocument signatureFile = pageController.getSignDocument();
                boolean empty = TextUtils.isEmpty(signatureFile.getExternalId());
                String fileId = signatureFile.getId();
                pageController.setNote("signature", fileId, empty);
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
        return SessionManager.getInstance().getMessageManager().isSignEnabled();
    }

    /**
     * Posted so the primary page exists after a page change. Modes 1, 2 and 4 choose the sign or
     * annotation toolbar; any other mode leaves the toolbar as it is.
     */
    private void updateAccordingToSignStatus() {
        Log.i(TAG, "updateAccordingToSignStatus() called");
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

    /**
     * Archived, office-closed and finalized binders never show the camera. Owners always do, and
     * other users follow the message manager's clip setting.
     */
    private boolean canShowCameraButton() {
        if (binder.isArchived()) {
            return false;
        }
        if (isOfficeClosed(binder)) {
            return false;
        } else if (isFinalized()) {
            return false;
        }
        if (binder.isOwner()) {
            return true;
        }
        return SessionManager.getInstance().getMessageManager().isClipEnabled();
    }

    /**
     * File info (-10) and signature status (12) are always offered; rename (0) and private
     * comments (11) depend on both the file and the user's permissions. Clicks go to
     * onSignMenuItemClick.
     */
    private void showSignPopupMenu(final View anchor, boolean selectSigner) {
        SignDocument file = pageController.getSignDocument();
        ChatPermissions permissions = new ChatPermissions(binder, canEdit());
        BinderUtils.applyConfig(annotationConfig);

        PopupMenu pop = new PopupMenu(getActivity(), anchor);
        Menu menu = pop.getMenu();

        menu.add(0, -10, 0, StringRes.file_info);
        menu.add(0, 12, 0, StringRes.signature_status);

        if (ChatFileUtils.canRename(file) && permissions.canRename()) {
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
                return false;
            }
        });

        // Show the menu
        pop.show();

    }

    private boolean hasPageModel() {
        return (pageController != null) && pageController.isLoaded();
    }

    /**
     * Without network the click is ignored. Unsaved changes on the page are committed first so
     * signing starts from saved content; a commit error hides progress and reports it instead.
     */
    private void handleSignClick(final View anchor) {

        if (!AndroidUtils.isNetworkConnected(getContext())) return;

        // Save pending changes of the primary page before starting to sign
        if (getPrimaryFragment().hasPendingChanges()) {
            showProgress();
            getPrimaryFragment().commitChanges(new ResultListener<Void>() {
                @Override
                public void onError(int code, String message) {
                    hideProgress();
                    showError(code, message);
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

    /**
     * Disabled means a 26-of-255 alpha (about 10%) icon, a disabled tint and a progress spinner as
     * the action view; enabled restores the normal tint and removes the spinner. Both branches do
     * nothing without signMenuItem.
     */
    private void setSignMenuEnabled(boolean enabled) {

        if (enabled) {
            if (signMenuItem != null) {
                signMenuItem.setEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                Drawable drawable = ApplicationDelegate.getDrawable(DrawableResources.ic_sign);
                drawable.setColorFilter(new LightingColorFilter(Color.BLACK, ThemeUtils.getColor(requireContext(), ColorRes.menu_icon_color, 0)));
                actionBar.setHomeAsUpIndicator(drawable);
                signMenuItem.setActionView(null);
            }
        } else {
            if (signMenuItem != null) {
                signMenuItem.setEnabled(false);
                actionBar.setHomeButtonEnabled(false);
                Drawable drawable = ApplicationDelegate.getDrawable(DrawableResources.ic_sign);
                drawable.setAlpha(26);
                drawable.setColorFilter(new LightingColorFilter(Color.BLACK, ThemeUtils.getColor(requireContext(), ColorRes.menu_icon_disabled_color, 0)));
                actionBar.setHomeAsUpIndicator(drawable);
                signMenuItem.setActionView(LayoutRes.menu_progress);
            }
        }
    }

    /**
     * Signing needs every signee to have fields and a valid name check; each failure hides any
     * progress shown by handleSignClick and explains itself in a dialog.
     */
    private void startSignFlow(View anchor) {

        if (pageController != null) {
            if (pageController.allSigneesHaveElements()) {
                if (pageController.isValidName(null)) {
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

    private void updatePageViewForStatus(SignDocument doc) {
        // The file's signing status is its status2 (0, 20 in progress, 30 signed, 40 declined).
        boolean myTurn = doc.getPendingSignee() != null && !doc.getPendingSignee().hasSigned()
                && doc.getPendingSignee().getUser().isMyself() && doc.getStatus2() == 20;
        // Sign is offered only on the current user's turn (in ordered signing, a later signee's
        // Sign would sign the pending signee's fields).
        actionPanel.findViewById(IdRes.rightActionButton).setEnabled(myTurn);
        // Decline and Sign show only while the signing is open; a signed or declined file has
        // neither.
        actionPanel.setSignContainerVisible(doc.getStatus2() == 20);
        // A completed binder only updates the menu; the signing-status rules below do not apply.
        if (binder.isCompleted()) {
            this.updateMenuItems(true);
            return;
        }
        if (binder.isSigning()) {
            // In a signing binder the current user becomes the signer. An in-progress own signing
            // keeps the menu up to date; statuses 30, 40, 0 and 20 turn the camera off.
            AnnotationState.getInstance().setSigner(MyProfileInteractorImpl.getInstance().getCurrentUser());
            if (isSigningInProgress()) {
                this.updateMenuItems(true);
            } else if (doc.getStatus2() == 30 || doc.getStatus2() == 40 || doc.getStatus2() == 0 || doc.getStatus2() == 20) {
                actionPanel.setCameraEnabled(false);
                updateMenuVisibility();
            }
        } else if (myTurn) {
            // It is the current user's turn to sign
            actionPanel.setCameraEnabled(canShowCameraButton());
            updateMenuVisibility();
        } else {
            Log.i(TAG, "status===" + doc.getStatus2());
            if (doc.getStatus2() != 30 && doc.getStatus2() != 40 && doc.getStatus2() != 0) {
                if (doc.getStatus2() == 20 && doc.getPendingSignee() != null
                        && (!doc.getPendingSignee().getUser().isMyself() || doc.getPendingSignee().hasSigned())) {
                    actionPanel.setCameraEnabled(false);
                    updateMenuVisibility();
                }
            } else {
                actionPanel.setCameraEnabled(false);
                updateMenuVisibility();
            }
        }
    }

    /**
     * The chat controller is looked up in the shared cache by board id; the chat is posted only
     * for links and only when the controller has a callback.
     */
    private void notifyChatController(UserBinder feed, boolean isLink) {
        ChatController chatController = (ChatController) KeyValueCache.getInstance().get(binder.getUserBinder().getBoardId(), "ChatController");
        if (chatController != null && chatController.getCallback() != null && isLink) {
            chatController.getCallback().onChat(new Chat(feed));
        }
    }

    /**
     * An app-supplied submit listener gets the first say unless handled is set; it then receives
     * the anchor and a SignSubmitCallback, and nothing more happens here. Self-signing shows file
     * info with the comments; otherwise the comments are exported, after a confirm dialog unless
     * already handled.
     */
    private void onSignConfirmAction(final View anchor, final boolean handled, final boolean my, final String comments) {

        ViewDataListener<String> listener = ((MepClientDelegate) MepClient.getClientDelegate()).getWillSubmitESignListener();

        if (listener != null && !handled) {
            Log.d(TAG, "onSignConfirmAction: WillSubmitESignListener triggered");
            listener.onBindView(anchor, "", new SignSubmitCallback(this, anchor, my));
            return;
        }

        Log.d(TAG, "onSignConfirmAction: handled={}, selfSign={}", handled, my);

        if (my) {
            if (pageController != null) {
                BinderEntity entity = getPrimaryFragment().getEntity();
                if (entity instanceof Page) {
                    pageController.showFileInfo(((Page) entity).getSvgFile(), comments);
                } else if (entity instanceof BinderFile) {
                    pageController.showFileInfo((BinderFile) entity, comments);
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

    /**
     * For a page of a file the indicator counts within the file: pager item 7 that is the third
     * page of a 5-page file shows 3 of 5. Other entities use the pager position and count, and a
     * lone page hides pagination.
     */
    private void updatePageIndicator() {
        int position = pager.getCurrentItem();
        int count = pagerAdapter.getCount();
        BinderEntity entity = pagerAdapter.getPage(position);
        if (entity instanceof Page) {
            BinderFile file = ((Page) entity).getFile();
            if (file != null && file.getPageCount() > 0) {
                position = file.getPages().indexOf(entity);
                count = file.getPageCount();
            }
            actionPanel.showPaginationView(true);
        } else {
            actionPanel.showPaginationView(false);
        }
        // The indicator is lifted by the height of the toolbar the current mode shows: the
        // annotation toolbar in mode 2, the sign toolbar in mode 1, or the snackbar area when it
        // is shown.
        int offset = 0;
        if (AnnotationState.getInstance().getMode() == 2) {
            offset = ApplicationDelegate.getDimensionPixelSize(DimenIds.annotation_toolbar_height);
        } else if(AnnotationState.getInstance().getMode() == 1){
            offset = ApplicationDelegate.getDimensionPixelSize(DimenIds.sign_toolbar_height);
        } else {
            if (anchorView != null && anchorView.isShown()) {
                offset = anchorView.getMeasuredHeight();
            }
        }
        actionPanel.setPaginationInfo(getString(StringRes.page_indicator, position + 1, count),
                count != 1, offset);

        if (pageController.getSignDocument() != null) {
            actionPanel.updatePageNavButtons(position, count);
        }
    }

    /**
     * Action id 124. Password-protected files go through the binder picker without the current
     * binder's value object; others jump straight to this binder's folder picker.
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

        data.putParcelable("entity", Parcels.wrap(vo));
        if (pageController != null && pageController.isPasswordRequired()) {
            UiUtils.startStackActivityWithName(getHostActivity(), Navigator.getActivityClass(8),
                    SelectBinderFragment.class.getName(),
                    data, "select_binder_fragment");
        } else {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder.getUserBinder());
            data.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
            data.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startStackActivityWithName(getHostActivity(), Navigator.getActivityClass(8),
                    SelectFolderFragment.class.getName(),
                    data, "SelectFolderFragment");
        }
    }

    /**
     * Returns without a sign document or without the current user's own signee. The More item is
     * hidden and the bottom bar shown for the progress display.
     */
    private void updateProgress() {
        if (pageController == null || pageController.getSignDocument() == null) {
            return;
        }
        final SignatureRequest sign = pageController.getSignDocument().getMySignee();
        if (sign == null) {
            return;
        }
        if (secondaryMenuItem != null) {
            secondaryMenuItem.setVisible(false);
        }
        if (bottomBarLayout != null && bottomBarLayout.getVisibility() == View.GONE) {
            bottomBarLayout.setVisibility(View.VISIBLE);
        }
        int completeElements = sign.getSignedCount();
        // A negative signed count is treated as 0. The remaining count is total minus signed, so 1
        // of 3 signed shows 2 remaining fields.
        if (completeElements < 0) {
            completeElements = 0;
        }
        int totalSignedCount = sign.getElementsCount();
        int pending = totalSignedCount - completeElements;
        if (pageNumberView != null) {
            pageNumberView.setText(getResources().getQuantityString(PluralRes.remaining_fields, pending, pending));
        }

        // The signed count is the progress and label value; when it equals the total, the
        // button reads finish instead of next.
        int multiplier = completeElements;
        if (pageCountText != null) {
            String countLabel = ApplicationDelegate.getFormattedString(StringRes.fields_progress, multiplier, totalSignedCount);
            pageCountText.setText(countLabel);
        }
        if (progressIndicator != null) {
            // The max is the total scaled by 100; 3 fields give a max of 300.
            progressIndicator.setMax(totalSignedCount * 100);
            // With nothing signed, zero pending shows a full bar at 100 of 100; otherwise the raw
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
            if (multiplier == totalSignedCount) {
                actionButton2.setText(ApplicationDelegate.getStringResource(StringRes.finish));
            } else {
                actionButton2.setText(ApplicationDelegate.getStringResource(StringRes.next));
            }
        }
    }

    /**
     * Builds record/note<current millis>.mp4 under the app folder, creating the folders and an
     * empty file. A creation failure is only printed, and the path is returned anyway.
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
     * In mode 3 the sign document's info opens; otherwise the current entity's, a page standing
     * for its file. A missing file opens nothing.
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
     * The count is how many pager items follow the current one: 5 items at position 1 give 3. When
     * completion is required and that count is not 0, the button is disabled and the remaining
     * count is shown.
     */
    private void updateMandatoryReadView(int completeUserCount) {
        if (anchorView == null || actionButton == null || statusText == null) {
            return;
        }
        // The bar appears only on transaction-terms screens; there the attachment is read from the
        // arguments once and reused.
        anchorView.setVisibility(closeAllowed ? View.VISIBLE : View.GONE);
        if (closeAllowed) {
            if (currentObject == null) {
                currentObject = (MandatoryReadAttachment) getArguments().getParcelable("MandatoryReadAttachmentVO.KEY");
            }
            actionButton.setText(currentObject.actionLabel);
            if (currentObject.showDescription) {
                statusText.setVisibility(View.VISIBLE);
            } else {
                statusText.setVisibility(View.GONE);
            }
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
     * The message differs for signature files. Confirming closes the file through onSignConfirmed.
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
     * The "autoEnableComment" key is removed once it has been read, so later page selections do
     * not reopen comments. Comments open only for the page the screen was opened with, or for the
     * sign document when that page is unknown.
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
     * Does nothing when clips are disabled. Starting asks for permission 20190, and the callback
     * builds the recorder and gives it its listener, preview, output file and camera view;
     * onCameraReady later starts it.
     */
    private void doRecord(boolean record) {
        if (!clipEnabled) {
            Log.w("PageView", "doRecord: clip disabled for 4.x!");
            return;
        }
        if (record) {
            FragmentActivity activity = getHostActivity();
            if (activity == null) {
                return;
            }
            permissionHelper.requestPermission(activity, 20190, new PermissionRequester.PermissionCallback() {
                @Override
                public void onPermissionResult(int pid) {
                    if (clipEnabled) {
                        // The screen recorder needs the record service, which holds the media
                        // projection that requestScreenCapture obtained.
                        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.SCREEN_RECORDING)) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getHostActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            cameraPresenter = new ScreenRecorder(getContext(), metrics.densityDpi);
                            ((ScreenRecorder) cameraPresenter).setRecordService(recordService);
                        } else {
                            cameraPresenter = new CameraRecorderImpl(getContext());
                        }
                    }

                    cameraPresenter.setListener(PageViewFragment.this);
                    if (pageController != null) {
                        pageController.setLoading(true);
                    }
                    cameraPresenter.attachPreview(pager);
                    String filePath = createRecordFilePath();
                    cameraPresenter.setOutputPath(filePath);
                    cameraPresenter.attachCameraView(cameraView);
                }
            });
        } else {
            // Stopping disables annotating, hides progress, ends loading, stops both cameras and
            // stops the recorder.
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
                cameraPresenter.stop();
            }
        }
    }


    private void openNoteAutoSaveSettings() {
        BinderEntity entity = getCurrentEntity();
        if (entity instanceof Page) {
            startActivity(NoteAutoSaveSettingsActivity.createIntent(getContext(), (Page) entity));
        } else {
            Log.w("PageView", "openNoteAutoSaveSettings: invalid page type!");
        }
    }

    /**
     * A page in mode 0 opens its file; in other modes it opens its sign file, marked as such. A
     * file opens itself.
     */
    private void openFileDetails() {
        BinderEntity entity = getCurrentEntity();
        BinderItem file = null;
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
        if (data != null && file != null && file.getPageCount() > 1) {
            // for multi-pages file only
            BinderObjectVO binderVO = new BinderObjectVO();
            binderVO.copyFrom(binder);
            data.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));
            UiUtils.startStackActivityWithFragmentClass(getContext(), MXStackActivity.class, BinderFileViewerFragment.class, data);
        }
    }

    /**
     * Asks for permission 20160 before opening the entity in a viewer. Mode 3 uses the sign
     * document; a page opens as an item, a file as a signing document or a plain file depending on
     * sign. The callbacks forward links and pages to the presenter only while it still exists.
     */
    private void showSignOrMarkup(final boolean sign) {
        FragmentActivity activity = getHostActivity();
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
                final BinderEntity capturedEntity = entity;
                if (entity != null && entity instanceof Page) {
                    DownloadHelper.openItem(getHostActivity(), (Lifecycle) pageController, (Page) entity, new DownloadHelper.DownloadCallback() {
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
                        DownloadHelper.openDocument(getHostActivity(), (Lifecycle) pageController, (SignatureFile) entity, new DownloadHelper.DownloadCallback() {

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
                        DownloadHelper.openFile(getHostActivity(), (Lifecycle) pageController, (BinderFile) entity, new DownloadHelper.DownloadCallback() {
                            @Override
                            public void onBinderLink(String title, Resource resource) {
                                // With a view-token argument, the link title is rewritten to the
                                // signature path of this file and resource, with the token as the
                                // t query parameter.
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
     * Mode 3 uses the sign document. Otherwise the current entity is used, or currentItem when
     * there is none. A file whose original resource has status 20 but no first page yields null,
     * so no action target is set for it.
     */
    private BinderEntity findPageForAction() {
        BinderEntity page = null;
        if (AnnotationState.getInstance().getMode() == 3) {
            page = pageController != null ? pageController.getSignDocument() : null;
        } else {
            page = getCurrentEntity();
            if (page == null) {
                page = currentItem;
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
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setPositiveButton(StringRes.rearrange, this);
        builder.setNegativeButton(StringRes.cancel);
        builder.setMessage(StringRes.rearrange_pages_message);
        builder.setTitle(StringRes.rearrange_pages_title);
        super.showDialogFragment(builder.build(), "rearrange_pages_dlg");
    }

    private void setSignedFile(SignDocument doc) {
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

    /**
     * Only pages not of type 1 continue. An edit in progress is saved first, and the file details
     * open whether the save succeeds or fails.
     */
    @Override
    public void hideMenu() {
        if (!hasContent()) {
            Log.w("PageView", "onPageGroupOpen: pagination disabled");
            return;
        }

        if (getPrimaryFragment().isEditing()) {
            getPrimaryFragment().saveEdits(new ResultListener<Void>() {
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
     * Puts the shared AnnotationState back to mode 0 and clears the signing selections, so the
     * next screen using the singleton starts clean.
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
        isLocked = false;
    }

    @Override
    public void showEmpty() {
        updateActionButtons(getCurrentEntity());
        refreshPagerState();
    }

    /**
     * The view argument is ignored; comments are restored for the page that actions target.
     */
    @Override
    public void bindPageView(View pageView) {
        final BinderEntity restorablePage = findPageForAction();

        if (pageController != null && restorablePage != null) {
            pageController.restoreComment(restorablePage, getArguments(), true);
        }
    }

    /**
     * Opens the sign file's viewer, then resets the pager adapter on the next pass of the main
     * loop so the pages rebuild.
     */
    @Override
    public void hideEmpty() {
        BinderFileVO signFileVO = new BinderFileVO();
        signFileVO.copyFrom(pageController.getSignDocument());
        Navigator.navigateToViewFile(getContext(), binder, signFileVO.toSignatureFile(), false, feedSequence);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pager.setAdapter(pagerAdapter);
            }
        });
    }

    @Override
    public void onHelpButtonClicked(View view) {
        Bundle args = new Bundle();
        if (annotationConfig != null) {
            args.putInt("extra_annotation_config", annotationConfig.getAnnotationToolsConfig());
        }
        UiUtils.startStackActivityWithFragmentName(getHostActivity(), Navigator.getActivityClass(8), AnnotationFragment.class.getName(), args);
    }


    /**
     * Only pages of type 60 count.
     */
    @Override
    public boolean isSignaturePage() {
        BinderEntity entity = getCurrentEntity();
        if (entity instanceof Page) {
            return ((Page) entity).getPageType() == 60;
        } else {
            return false;
        }
    }

    @Override
    public void onToolSelected(int toolId) {
        if (getPrimaryFragment() != null) {
            // The toolbar reports the chosen tool button's id, which its tool map resolves; the
            // page takes drawing with it.
            getPrimaryFragment().startEditing(true);
            getPrimaryFragment().setTool(actionPanel.toolIds.get(toolId));
        }
    }

    /**
     * Leaves any edit and opens the e-sign screen for the presenter's sign document with mode 4.
     */
    @Override
    public void showSignError(SignDocument doc, String error) {
        getPrimaryFragment().cancelEditing();
        startActivity(ESignActivity.createIntentBasic(requireContext(), binder.getObjectId(), pageController.getSignDocument(), 4));
    }

    @Override
    public void setRefreshing(boolean isMySignDone) {
        Log.i("PageView", "updateUIForSign() called with: isMySignDone = {}", Boolean.valueOf(isMySignDone));
        updateProgress();
    }

    /**
     * Opens the web editor with request 102; onActivityResult case 102 takes the result.
     */
    @Override
    public void showPageNote(Page pageNode, String hyperlink) {
        BinderPageVO vo = new BinderPageVO();
        vo.setItemId(pageNode.getId());
        vo.setObjectId(pageNode.getObjectId());
        WEditorFragment.startUpdate(getHostActivity(), this, 102, PageDrawUtils.getItemTitle(getCurrentEntity()), hyperlink, vo);
    }

    /**
     * Same tear-down as doRecord(false), without hiding progress.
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

    public void initCommentInput() {
        commentContainer = contentView.findViewById(IdRes.comment_container);
        commentInput = contentView.findViewById(IdRes.comment_input);
        // While the comment field has focus the window resizes for the keyboard so the field stays
        // visible; without focus it pans.
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (getHostActivity() != null) {
                    if (hasFocus) {
                        getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else {
                        getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
            }
        });
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send builds a page reference from the binder and the current entity id. The tag
                // Bundle holds the tap position, and the floats are truncated, so 120.7 becomes
                // 120. Empty text sends nothing.
                if (actionId == EditorInfo.IME_ACTION_SEND && pageController != null) {
                    Bundle tag = (Bundle) v.getTag();
                    Page page = new Page();
                    page.setBinderId(binder.getObjectId());
                    page.setId(getCurrentEntity().getId());
                    String comment = ((EditText) v).getText().toString();
                    if (!TextUtils.isEmpty(comment)) {
                        pageController.addAnnotation(page, (int) tag.getFloat("x"), (int) tag.getFloat("y"), comment, null, 0L,
                                MentionUtils.extractMentions(comment, mentionAdapter.getItems(), binder.getUserBinder()));
                        hideNoteInput();
                    }
                }
                return false;
            }
        });
        // Mention suggestions are attached unless the presenter reports it is empty.
        if (pageController == null || !pageController.isEmpty()) {
            commentInput.setAdapter(mentionAdapter);
        }
        commentInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.AutoMentionListener() {
            @Override
            public void onQuery(CharSequence cs) {
                if (mentionAdapter != null) {
                    mentionAdapter.getFilter().filter(cs.toString());
                }
            }

            @Override
            public void onShow() {
                if (mentionAdapter != null) {
                    MentionUtils.clearAdapter(mentionAdapter);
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

    /**
     * The PDF is opened with the password. A return of 0 closes it again and opens the full viewer
     * with the same path and password; any other value shows the invalid-password prompt. An empty
     * path does nothing.
     */
    @Override
    public void showFileMessage(BinderItem file, String path, String password) {
        Log.v(TAG, "validatePdfPwd(), path = {}", path);
        if (!TextUtils.isEmpty(path)) {
            int ret = captureHelper.openDocument(path, password);
            Log.v(TAG, "validatePdfPwd(), ret = {}", ret);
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
        // Remembers the facing and asks for the camera in full-screen mode.
        this.cameraId = cameraFacing.getValue();
        cameraFullScreen = true;
        requestCameraPermission();
    }

    @Override
    public void onRecordingFinished(String path, final long recorderStartTime) {
        FragmentActivity activity = getHostActivity();
        // The orientation lock taken for recording is released whether or not a file was produced.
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
                // A number format error keeps duration and size at 0 and still opens the clip
                // screen; any other failure shows a toast and returns.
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
                    // close() exists from API 29 (Q); older releases use release().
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
            // The clip name is built from today's date in MM-dd-yyyy form plus the .mp4 extension.
            String timeFormat = android.text.format.DateFormat.format("MM-dd-yyyy", System.currentTimeMillis()).toString();
            String recordName = ApplicationDelegate.getFormattedString(StringRes.recording_name_format, timeFormat) + ".mp4";
            bundle.putString("recordName", recordName);
            bundle.putString("path", path);
            bundle.putInt("video_width", videoWidth);
            bundle.putInt("video_height", videoHeight);
            EntityVO entityVO;
            entityVO = new EntityVO();

            entityVO.setObjectId(binder.getObjectId());
            bundle.putParcelable(ENTITY_VO, Parcels.wrap(entityVO));
            // The activity may be gone by now; the application context is used instead.
            Context context = getHostActivity();
            if (context == null) {
                context = ApplicationDelegate.getContext();
                Log.d(TAG, "onRecordStopped activity is destroyed!");
            }

            // Only a Page or a BinderItem selection is passed on; any other entity type adds nothing
            // to the bundle.
            if (currentItem != null) {
                if (currentItem instanceof Page) {
                    BinderPageVO binderPageVO = new BinderPageVO();
                    binderPageVO.copyFrom((Page)currentItem);
                    bundle.putParcelable(ENTITY_VO_PAGE, Parcels.wrap(binderPageVO));
                } else if (currentItem instanceof BinderItem) {
                    BinderFileVO binderFileVO = new BinderFileVO();
                    binderFileVO.copyFrom((BinderItem)currentItem);
                    bundle.putParcelable(ENTITY_VO_FILE, Parcels.wrap(binderFileVO));
                }
            }

            // A recording cut at the size limit carries the upload-limit message.
            if (pageStatus == 1) {
                bundle.putString("message", ApplicationDelegate.getFormattedString(StringRes.upload_size_limit,
                        String.format("%dMB", PAGE_STATUS1_MAX_UPLOAD_FILE_SIZE)));
            }
            if (getFolderArgument() != null) {
                bundle.putParcelable("folder", getFolderArgument());
            }
            // Show_Share follows the presenter's read-only flag; without a presenter it is false.
            bundle.putBoolean("Show_Share", pageController != null && pageController.isReadOnly());
            UiUtils.startStackActivityWithFragmentClass(context, Navigator.getActivityClass(8), ClipCreateFragment.class, bundle);
        }
        hideProgress();
        // A binder-clip screen exists only to record, so it closes once the clip screen is open.
        if (isBinderClip()) {
            this.getHostActivity().finish();
        }
    }

    /**
     * Colors wrap around by index: index 7 with 5 fill colors takes entry 2. The signee gets both
     * colors and its initials and becomes AnnotationState's current shape.
     */
    protected void applyColorScheme(final SignatureRequest req, int index) {
        if (fillColors == null) {
            fillColors = ApplicationDelegate.getContext().getResources().getStringArray(IntRes.fill_colors);
        }
        if (actionLabels == null) {
            actionLabels = ApplicationDelegate.getContext().getResources().getStringArray(IntRes.label_colors);
        }
        int fillColor = Color.parseColor(fillColors[index % fillColors.length]);
        int labelColor = Color.parseColor(actionLabels[index % actionLabels.length]);
        final UserProfile user = req.getActor();
        req.setFillColor(fillColor);
        req.setTextColor(labelColor);
        req.setInitials(ActorNameUtils.getInitials(user));
        req.setAnonymous(req.isAnonymous());
        AnnotationState.getInstance().setCurrentShape(req);
        AnnotationState.getInstance().setFillColor(fillColor);
    }

    /**
     * Shows the generic operation-failed alert.
     */
    @Override
    public void scrollToTop() {
        Log.d(TAG, "showInvalidRequestDialog: ");

        AndroidUtils.showOperationFailedAlert(requireContext(), null);
    }

    /**
     * Posted, and skipped once the activity is gone. The page is told about the file, and the
     * password dialog reopens with the invalid-password texts.
     */
    @Override
    public void showFileLoading(final BinderItem file) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getHostActivity() == null) {
                        Log.w(TAG, "showInvalidPassword: activity destroyed!");
                        return;
                    }
                    PageFragment frm = getPrimaryFragment();
                    if (frm != null) {
                        frm.notifyFileUpdated(file);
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
        // A null bundle is replaced by an empty one. animate chooses the half-screen flow over the
        // full flow.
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
    public void showSignature(SignDocument file) {
        // With a creator name set and outside the content library: a user-type board of the file's
        // object asks to delete the sign document; any other board asks for confirmation, and
        // confirming closes the screen.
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
    public void onFileSelected(BinderItem file) {
        PageFragment frm = getPrimaryFragment();
        if (frm != null) {
            frm.notifyFileUpdated(file);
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

    /**
     * Asks about rotating the page; on OK, onPositiveButtonClick under DLG_ROTATE_PAGE passes a
     * rebuilt page to the presenter's onPageRemoved.
     */
    @Override
    public void highlightPage(Page page) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setTitle(ApplicationDelegate.getStringResource(StringRes.rotate_page_title));
        builder.setPositiveButton(ApplicationDelegate.getStringResource(android.R.string.ok), this);
        builder.setNegativeButton(ApplicationDelegate.getStringResource(StringRes.cancel), null);
        Bundle bundle = new Bundle();
        BinderPageVO pageVO = new BinderPageVO();
        pageVO.setItemId(page.getId());
        pageVO.setObjectId(page.getObjectId());
        bundle.putParcelable(ENTITY_VO, Parcels.wrap(pageVO));
        builder.setArguments(bundle);
        super.showDialogFragment(builder.build(), DLG_ROTATE_PAGE);
    }

    /**
     * A null file is logged and ignored.
     */
    @Override
    public void showEnterPassword(final BinderItem file) {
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
        // Action 0 enables all five field buttons again. 60, 70, 80, 90 and 100 enable only the
        // button of that field kind, the kinds onDrag computes. Other values change nothing.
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


    /**
     * Only the total scroll range is passed on, as the page's full-screen value.
     */
    @Override
    public void onToolSizeChanged(int verticalOffset, int totalVerticalScrollRange) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().setFullscreenMode(totalVerticalScrollRange);
        }
    }


    /**
     * Sign field tools are rebuilt for the chosen signee with its index as color index. If the
     * page is ready and the signee was just added, the rebuild waits for it; index 0 is delayed 50
     * ms; others rebuild at once.
     */
    @Override
    public void onItemSelected(final SignatureRequest request, final int index, boolean added) {
        if (getPrimaryFragment() != null) {
            // A field placed for the signee picked before is kept for them, as Next keeps it.
            if (getPrimaryFragment().hasPendingChanges() && !request.equals(AnnotationState.getInstance().getCurrentShape())) {
                getPrimaryFragment().savePendingChanges(null);
            }
            if (getPrimaryFragment().isReady() && added) {
                getPrimaryFragment().waitForReady(new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        buildSignatureTools(request, index);
                    }

                    @Override
                    public void onError2(int code, String reason) {
                    }
                });
            } else {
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
        // The alerts manager is created once, anchored on anchorView2, and also kept in pingAlerts
        // so onStart's member observer can dismiss it.
        if (objectPanel == null) {
            objectPanel = new PingUserAlertsManager(getHostActivity(), anchorView2);
        }
        pingAlerts = objectPanel;

        if (binder != null) {
            objectPanel.checkIfNeedShowAlert(binder.getUserBoard(), newPages, participants, new PingUserAlertsManager.OnBackupUserClickListener() {
                @Override
                public void onBackupUserSelected(UserProfile userProfile) {
                    // A full board stops the backup-user invite; otherwise the view model sends
                    // it, and onStart's invite-status observer shows its progress.
                    if (UserCapUtil.checkBoardUsersFullDefault(getContext(), participants.size())) {
                        return;
                    }
                    chatHelper.inviteBackupUser(userProfile.getUserId());
                }
            }, false);
        }
    }

    @Override
    public void onToolbarReset() {
        // A tool's Done brings the bar back (resetToolbar): full screen, which hid it, is over,
        // and so is drawing (a tap shows or hides the bar again).
        if (isFullscreenMode() && !keepsBar()) {
            setFullscreenMode(false);
        }
        exitEditMode();
        if (pageController != null) {
            BinderEntity entity = getCurrentEntity();
            if (entity instanceof Page) {
                // A page the user may sign is removed through the presenter; otherwise the empty
                // state is refreshed instead.
                Page page = (Page) entity;
                if (!canSignItem(page)) {
                    showEmpty();
                    return;
                }
                pageController.removePage(page);
            }
        }
    }

    @Override
    public void fitToWidth() {
        updateActionButtons(getCurrentEntity());
        cameraPresenter.release();
    }

    @Override
    public void hideKeyboard() {
        // The blocked dialog is built once and kept; later calls show it again only when it is not
        // already showing. Close finishes the activity.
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
        // Menus are refreshed in mode 1 or for content-library binders; the argument is not read.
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
        // Set before the tray opens, so buildSignatureTools stays idle and onDoneClicked can hand
        // the page over. If the primary page is not ready, the annotation tray is opened on the
        // next pass instead.
        isBusy = true;
        if (getPrimaryFragment() != null) {
            PageFragment currentFragment = (PageFragment) pagerAdapter.getCurrentFragment();
            currentFragment.updateContextMenuLabel();
            actionPanel.resetToolbar();
            actionPanel.refreshLayout();
        } else {
            Log.i(TAG, "Primary item is null");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    switchToAnnotationTray(true);
                }
            });
        }
        actionPanel.showPanels();
    }


    /**
     * Handles dialog confirmations by tag after the base class has seen them. Each branch rebuilds
     * a page or file reference from the value object stored in the dialog arguments.
     */
    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        super.onPositiveButtonClick(dialog);
        String tag = dialog.getTag();
        if (DLG_ROTATE_PAGE.equals(tag)) {
            Bundle args = dialog.getArguments();
            if (args != null) {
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
                        BinderItem file = new BinderItem();
                        file.setItemId(((BinderFileVO) entity).getItemId());
                        file.setObjectId(((BinderFileVO) entity).getObjectId());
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
                        BinderItem file = new BinderItem();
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
            Object entity = Parcels.unwrap(args.getParcelable(ENTITY_VO));
            BinderItem file = entity instanceof BinderFileVO ? ((BinderFileVO) entity).toBinderFile() : null;
            // An empty password opens the prompt again; otherwise the presenter opens the file
            // with it.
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

    /**
     * Deletes the temporary binder before the screen closes.
     */
    @Override
    public void onCloseClick(View v) {
        TempBinderUtils.deleteTempBinder();
        getHostActivity().finish();
    }

    @Override
    public void removeOverlays() {
        // Goes back one page after resetting the current page's state; on the first page it only
        // logs.
        int curr = pager.getCurrentItem();
        if (curr > 0) {
            getPrimaryFragment().resetState();
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        } else {
            Log.w(TAG, "onPrevPage: No prev page available");
        }
    }

    /**
     * Restores the panels, hides the bottom comment bar and closes the keyboard for it.
     */
    @Override
    public void refreshView() {
        actionPanel.updatePanels(true);
        if (bottomBarView != null) {
            bottomBarView.setVisibility(View.GONE);
            AndroidUtils.hideSoftKeyboard2(getHostActivity(), bottomBarView);
        }
    }

    @Override
    public void setPage(int totalPages) {
        // Comment counts arriving while the activity is finishing are dropped.
        if (getHostActivity() == null || getHostActivity().isFinishing()) {
            return;
        }
        if (actionPanel != null) {
            actionPanel.setCommentsCount(totalPages);
        }
    }

    @Override
    public boolean isSelected() {
        // No page can be selected while a meeting is in progress; the user is told why.
        if (MeetManager.isMeetInProgress()) {
            MXAlertDialog.showMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getStringResource(StringRes.meet_in_progress), null);
            return false;
        }

        return true;
    }

    @Override
    public void showSignState(SignDocument file, boolean isShowSymbols) {
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
        hideSelectContextMenu2();
        PageFragment frm = getPrimaryFragment();
        if (frm == null) {
            Log.w(TAG, "navigateToViewSignFileAfterAssignField: cannot get primary fragment!");
        } else {
            frm.setInteractive(false);
        }

        // ACD binders post BusEvent 217 and anonymous boards broadcast completion, each then
        // giving up focus; other binders open the sign-at-file screen and reattach the pager
        // adapter on the next pass.
        if (binder.isAcd()) {
            BusEvent event = new BusEvent(217);
            EventBus.getDefault().post(event);
            onViewFocus(null);
        } else if (binder.isAnonymousBoard()) {
            Intent intent = new Intent(IntentActions.ACTION_COMPLETE_SIGN);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            onViewFocus(null);
        } else {
            Navigator.navigateToSignAtFileDefault(getContext(), binder, file, false);
            mainHandler.post(() -> attachAdapter());

        }
    }

    public void showPositionTips() {
        // Shown once per install: the preference flag is set after the first toast, and only when
        // no sign document is open and position comments are allowed.
        if (!PrefsHelper.getBoolean("ever_show_position_tips", false)) {
            if (pageController != null && pageController.getSignDocument() == null && isPositionCommentEnabled()) {
                Toast.makeText(this.getContext(), StringRes.position_tips, Toast.LENGTH_LONG).show();
                PrefsHelper.putBoolean("ever_show_position_tips", true);
            }
        }
    }

    /**
     * Anonymous boards broadcast a decline before focus is released.
     */
    @Override
    public void showSaved() {
        if (binder.isAnonymousBoard()) {
            Intent intent = new Intent(IntentActions.ACTION_DECLINE_SIGN);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
        onViewFocus(null);
    }

    @Override
    public void onPageStateChanged(Element page) {
        if (pageAdapter != null) {
            pageAdapter.requestRefresh();
        }
    }

    @Override
    public void hideToolbar() {
        // Hides both bottom bars and the page toolbar and leaves full-screen mode.
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
        if (bottomBarLayout != null) {
            bottomBarLayout.setVisibility(View.GONE);
        }
        getPrimaryFragment().hideToolbar();
        setFullscreenMode(false);
    }

    @Override
    public void onCameraReady() {
        // Nothing else starts the recorder: recording begins once its camera is ready.
        if (cameraPresenter != null) {
            cameraPresenter.start();
        }
    }

    @Override
    public void onRecordingError() {
        // Ends loading, releases the orientation lock and tells the user the recording failed.
        if (pageController != null) {
            pageController.setLoading(false);
        }
        AndroidUtils.lockOrientation(false, getActivity());
        Toast.makeText(getContext(), StringRes.recording_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public View onCreateCustomView(final AlertDialogFragment dialog) {
        // The rename field is single-line and prefilled, with all text selected so typing replaces
        // it.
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
                        mentionAdapter.getFilter().filter(charSequence.toString());
                    }
                }

                @Override
                public void onDropDownShown() {
                    if (mentionAdapter != null) {
                        mentionAdapter.notifyDataSetChanged();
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
                    // The confirm button is enabled only while the trimmed text is non-empty.
                    if (charSequence.toString().trim().length() > 0) {
                        dialog.setConfirmEnabled(true);
                    } else {
                        dialog.setConfirmEnabled(false);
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

    /**
     * Layout, full-screen mode and signature settings are set before the presenter starts signing.
     * Success records the document and posts the sign UI; errors are only logged.
     */
    protected void startSignNow(SignDocument file) {
        applyTopMargin();
        setFullscreenMode(true);
        initSignatureSettings();
        pageController.signDocument(file, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.i(TAG, "startSignNow: success");
                if (getActivity() == null) {
                    return;
                }
                setSignedFile(file);
                mainHandler.post(() -> onSignStarted(file));
            }

            @Override
            public void onError2(int errorCode, String msg) {
                Log.e(TAG, "startSignNow: errorCode={}, message={}", errorCode, msg);
            }

            private void onSignStarted(SignDocument file) {
                if (getActivity() == null) {
                    return;
                }
                updateSignList(true, file);
                getPrimaryFragment().showAdjacentPageToast(true);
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

        // Permission 20160 is asked first; only the binder id and URL are used for the download.
        permissionHelper.requestPermission(activity, 20160, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                DownloadHelper.downloadUrl(getContext(), binderId, encodeUrl);
            }
        });
    }

    @Override
    public void onAnnotationSelected(CameraController.CameraFacing facing) {
        Log.i(TAG, "onSwitchCamera: cameraId={}", facing);
        // Only a bound floating camera changes facing.
        FloatingWindowService service = floatingWindowService;
        if (service != null) {
            service.setFacing(facing.getValue());
        }
    }

    /**
     * Replaces the pager's pages, moves to item 0 and runs the selection handling for item 0
     * directly.
     */
    @Override
    public void showComments(List<BinderEntity> comments) {
        pager.cancelPendingLoad();
        pagerAdapter.updatePages(comments);
        pager.setCurrentItem(0);
        onPageSelected(0);
    }

    @Override
    public void showFileAttributes(BinderItem file, String id, String binderId, String mimeType) {
        // Nothing happens when the presenter's filter matches the id, binder and MIME type.
        // Otherwise the export manager is reset and pointed at this file before its share dialog
        // opens.
        if (null != pageController && !pageController.matchesFilter(id, binderId, mimeType)) {
            ExportManager.getInstance().release();
            ExportManager.getInstance().setBinder((Lifecycle) pageController);
            ExportManager.getInstance().setActivity(getActivity());
            ExportManager.getInstance().setTarget(file);
            if (file instanceof SignDocument) {
                // The last argument to showShareDialog marks the kind of target: 2 for a SignDocument
                // file, 3 for other files and 1 for a page. The SignDocument call passes false for
                // annotations without checking.
                ExportManager.getInstance().showShareDialog(true, false, id, 2);
            } else {
                ExportManager.getInstance().showShareDialog(true, ChatFileUtils.hasLinkedItems((Lifecycle) pageController, file), id, 3);
            }
        }
    }

    public void startSignNowDeferred(SignDocument file) {
        // Without device network nothing starts. Unlike startSignNow, the UI is prepared without
        // waiting for the presenter, and the steps are posted so the pager is in place.
        if (!AndroidUtils.checkDeviceNetwork(getContext())) {
            return;
        }
        applyTopMargin();
        setFullscreenMode(true);
        initSignatureSettings();
        setSignedFile(file);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pageController.requestPermissions(file, fillColors, actionLabels);
                if (getPrimaryFragment() != null) {
                    getPrimaryFragment().showUnsupportedFileDialog();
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
        // Without a chat controller or member for the page's binder, the export share dialog
        // opens, flagged by whether the page has any elements; otherwise a forward request goes to
        // the chat member.
        if (null != pageController) {
            ChatController chatController = (ChatController) KeyValueCache.getInstance().get(page.getBinderId(), "ChatController");
            if (chatController == null || chatController.getMember() == null) {
                ExportManager.getInstance().release();
                ExportManager.getInstance().setBinder((Lifecycle) pageController);
                ExportManager.getInstance().setActivity(getActivity());
                ExportManager.getInstance().setTarget(page);
                boolean hasAnnotation = ((Lifecycle) pageController).subscribeElements(page).size() > 0;
                ExportManager.getInstance().showShareDialog(true, hasAnnotation, fileName, 1);
            } else {
                chatController.getMember().onEvent(null, new ForwardRequest(fileName, workflowId));
            }
        }
    }

    @Override
    public void setOverlayVisible(View view, boolean visible) {
        // Showing picks the tool matching the view id; hiding leaves edit mode only for the laser
        // pointer.
        if (visible) {
            onToolPicked(view.getId());
        } else {
            PageFragment fragment = getPrimaryFragment();
            if (fragment != null && fragment.getAnnotationTool() == ToolType.LaserPointer) {
                exitEditMode();
            }
        }
    }

    @Override
    public void showPageGrid(UserBinder binder) {
        notifyChatController(binder, true);
        UiUtils.showShortToastRes(ApplicationDelegate.getAppContext(), StringRes.action_done);
    }

    @Override
    public void onAnnotationAdded(CameraController.CameraFacing facing) {
        // Remembers the facing and asks for the floating camera.
        Log.i(TAG, "onStartCamera: cameraId={}", facing);
        cameraId = facing.getValue();
        cameraFullScreen = false;
        requestCameraPermission();
    }

    public void signAndStart(SignDocument file) {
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
        // Posts BusEvent 213 with the file before the screen closes.
        EventBus.getDefault().post(new BusEvent(file, 213));
        getActivity().finish();
    }

    @Override
    public void onBackPressed(View view, int facing) {
        // Leaving the full-screen camera closes its recorder and moves the preview to the floating
        // window with the same facing.
        Log.i(TAG, "onCameraMinimized: facing={}", facing);
        stopFullScreenCamera(true);
        openCameraDirectly(facing);
    }

    @Override
    public void onMoreClicked(View view) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        // Item 115 is always offered and item 116 only when the user config is enabled;
        // onPageMenuItemClick handles both.
        popupMenu.getMenu().add(0, 115, 0, getString(StringRes.page_menu_item));
        if (UserConfigManager.getInstance().getConfig().isEnabled()) {
            popupMenu.getMenu().add(0, 116, 0, getString(StringRes.page_menu_item_extra));
        }
        popupMenu.setOnMenuItemClickListener(item -> onPageMenuItemClick(item));
        popupMenu.show();
    }

    @Override
    public void onBackKeyPressed() {
        // The panel handles back first, for example to close an open tool; otherwise the base
        // class does.
        if (!actionPanel.handleBackKey()) {
            super.onBackKeyPressed();
        }
    }

    @Override
    public void openChoicePicker(ChoiceField field, String selectedChoice, String label, String choices) {
        // The field is remembered so onSelectionResult can set the chosen value once the picker
        // returns.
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

    /**
     * Signing starts on the page's sign file. On success the pager moves to the page and the
     * signee view is prepared.
     */
    public void startMySignFor(Page selectedPage) {
        applyTopMargin();
        setFullscreenMode(true);
        updateProgress();
        initSignatureSettings();
        pageController.signDocument(selectedPage.getSvgFile(), new ResultListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.i(TAG, "startMySign: success");
                if (getActivity() == null) {
                    return;
                }
                setSignedFile(selectedPage.getSvgFile());
                pager.setCurrentItem2(selectedPage);
                showSignature2(selectedPage.getSvgFile());
            }

            @Override
            public void onError2(int errorCode, String msg) {
                Log.e(TAG, "startMySign: errorCode={}, message={}", errorCode, msg);
            }
        });
    }

    @Override
    public void showSignPending(SignDocument file) {
        if (actionPanel != null) {
            applyActionBarTitle(file.getName());
            updatePageViewForStatus(file);
            updatePageIndicator();
        }
    }

    /**
     * Opens the decline screen with request 125. On RESULT_OK, onActivityResult passes the decline
     * reason to updateSignStatus.
     */
    @Override
    public void flipPage() {
        Bundle bundle = new Bundle(getArguments());
        bundle.putParcelable("KEY_SIGN_FILE", pageController.getSignDocument());
        BinderObjectVO binderVo = new BinderObjectVO();
        binderVo.copyFrom(binder);
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderVo));
        UiUtils.startStackActivityForResultFromFragmentSimple(getActivity(), this, 125, Navigator.getActivityClass(8),
                DeclineSignFragment.class.getName(), bundle);
    }

    /**
     * Without device network nothing happens. Unsaved changes are saved before the create-sign
     * screen opens; a failed save closes the viewer.
     */
    public void exitCurrentMode() {
        if (!AndroidUtils.checkDeviceNetwork(getContext())) {
            return;
        }
        if (getPrimaryFragment().hasPendingChanges()) {
            showProgress();
            getPrimaryFragment().savePendingChanges(new ResultListener<Void>() {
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

    /**
     * Field colors are applied before signing starts. On success mode 2 is set even if the
     * activity is gone; the remaining UI steps run only while it is attached.
     */
    public void startMySignInPlace(SignDocument file) {
        applyTopMargin();
        setFullscreenMode(true);
        initSignatureSettings();
        if (pageController != null) {
            pageController.requestPermissions(file, fillColors, actionLabels);
            pageController.signDocument(file, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void data) {
                    Log.i(TAG, "startMySign: success");
                    AnnotationState.getInstance().setMode(2);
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

    @Override
    public Bitmap processThumbnail(Bitmap thumbnail) {
        // No watermark is made when the feature flag or the branding hides it. Otherwise the
        // built-in or the custom watermark is decoded at 320 by 520 and laid over the thumbnail,
        // and the watermark bitmap is recycled afterwards.
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.hide_video_watermark)) {
            return null;
        }
        Bitmap watermark = null;
        try {
            if (BrandingConfig.getInstance().isLogoHidden()) {
                return null;
            }
            if (!BrandingConfig.getInstance().hasCustomWatermark()) {
                watermark = BitmapUtils.decodeResource(getResources(), DrawableResources.video_watermark, 320, 520);
            } else {
                String filePath = BrandingConfig.getInstance().getWatermarkPath();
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
        ImageRecycler.recycle(watermark);
        return result;
    }

    @Override
    public void showCommentInputAt(float annX, float annY) {
        // While the panel is in comment mode no new input opens, and the pending marker is reset.
        if (actionPanel != null && actionPanel.isCommentMode()) {
            if (getPrimaryFragment().pageView instanceof ImagePageContainer) {
                ((ImagePageContainer) getPrimaryFragment().pageView).resetPendingPosition();
            }
            return;
        }
        // The tag Bundle keeps the tapped position for the send action; onCreatePositionMoved
        // updates it.
        Bundle bundle = new Bundle();
        if (binder != null) {
            bundle.putString("binderId", binder.getId());
            bundle.putString("pageId", getCurrentEntity().getId());
            bundle.putFloat("x", annX);
            bundle.putFloat("y", annY);
        }
        if (commentInput != null && commentContainer != null) {
            commentContainer.setVisibility(View.VISIBLE);
            commentInput.requestFocus();
            commentInput.setTag(bundle);
            UiUtils.showKeyboard(getActivity(), commentInput);
        }
    }

    @Override
    public float getSignBarHeight() {
        // Only visible bars count; a hidden one gives 0.
        return bottomBarLayout != null && bottomBarLayout.getVisibility() == View.VISIBLE ? bottomBarLayout.getHeight() : 0;
    }

    @Override
    public float getToolBarHeight() {
        return actionPanel.getToolbar() != null && actionPanel.getToolbar().getVisibility() == View.VISIBLE ? actionPanel.getToolbar().getHeight() : 0;
    }

    @Override
    public void onPositionCommentMoved(PositionComment comment, float annX, float annY) {
        if (pageController != null) {
            // The moved comment is sent with a page reference built from this binder and the
            // current entity id.
            Page page = new Page();
            page.setBinderId(binder.getId());
            page.setId(getCurrentEntity().getId());
            pageController.movePage(page, comment, annX, annY);
        }
    }

    /**
     * Rebuilds the five field buttons (signature, initials, date, text, checkbox) for a signee,
     * with colors chosen by index modulo the color list. It does nothing while a drag or the
     * whiteboard tray has set isBusy.
     */
    protected void buildSignatureTools(SignatureRequest collaFeed, int lastMode) {
        if (isBusy) {
            return;
        }
        pageListLayout.removeAllViews();
        if (fillColors == null) {
            fillColors = ApplicationDelegate.getAppContext().getResources().getStringArray(IntRes.sign_field_fill_colors);
        }
        if (actionLabels == null) {
            actionLabels = ApplicationDelegate.getAppContext().getResources().getStringArray(IntRes.sign_field_text_colors);
        }
        int randomColor = Color.parseColor(fillColors[lastMode % fillColors.length]);
        int randomTextColor = Color.parseColor(actionLabels[lastMode % actionLabels.length]);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ApplicationDelegate.getDimensionPixelSize(DimenIds.sign_field_margin);

        // signature field button; a long press starts dragging it onto the page
        fileActionSheet = new SignFieldView(ApplicationDelegate.getAppContext());
        fileActionSheet.setLayoutParams(params);
        fileActionSheet.bind(ApplicationDelegate.getString(StringRes.signature), DrawableResources.ic_sign_signature, randomColor, randomTextColor, true);
        // A long press leaves any edit, drags the field with a clip label naming its kind and the
        // button as local state, and disables the button until onDrag re-enables it.
        // startDragAndDrop exists from API 24; older releases use startDrag.
        fileActionSheet.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment() != null) {
                    getPrimaryFragment().cancelEditing();
                }
                // The shadow is offset by the bottom list's height.
                dragOffset = bottomLayout.getHeight();
                ClipData dragData = ClipData.newPlainText("signature", "signature");
                if (Build.VERSION.SDK_INT >= 24) {
                    fileActionSheet.startDragAndDrop(dragData, new SignatureDragShadowBuilder(view, dragOffset), fileActionSheet, View.DRAG_FLAG_OPAQUE);
                } else {
                    fileActionSheet.startDrag(dragData, new SignatureDragShadowBuilder(view, dragOffset), fileActionSheet, View.DRAG_FLAG_OPAQUE);
                }
                isBusy = true;
                fileActionSheet.setEnabled(false);
                return true;
            }
        });
        pageListLayout.addView(fileActionSheet);

        initialsButton = new SignFieldView(ApplicationDelegate.getAppContext());
        initialsButton.setLayoutParams(params);
        initialsButton.bind(ApplicationDelegate.getString(StringRes.initials), DrawableResources.ic_sign_initials,
                randomColor, randomTextColor, true);
        initialsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment() != null) {
                    getPrimaryFragment().cancelEditing();
                }
                dragOffset = bottomLayout.getHeight();
                // The "ab" label is how onDrag recognises an initials field.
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
        dateButton.bind(ApplicationDelegate.getString(StringRes.date), DrawableResources.ic_sign_date, randomColor, randomTextColor, true);
        dateButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment() != null) {
                    getPrimaryFragment().cancelEditing();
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
        binderActionSheet.bind(ApplicationDelegate.getString(StringRes.text), DrawableResources.ic_sign_text, randomColor, randomTextColor, true);
        binderActionSheet.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment() != null) {
                    getPrimaryFragment().cancelEditing();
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
        // All buttons share one params object; the right margin is set before the last button is
        // given it.
        params.rightMargin = ApplicationDelegate.getDimensionPixelSize(DimenIds.sign_field_margin);
        checkboxButton.setLayoutParams(params);
        checkboxButton.bind(ApplicationDelegate.getString(StringRes.checkbox), DrawableResources.ic_sign_checkbox,
                randomColor, randomTextColor, true);
        checkboxButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment() != null) {
                    getPrimaryFragment().cancelEditing();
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
        // Colors are applied to the signee after the buttons exist.
        applyColorScheme(collaFeed, lastMode);
    }

    /**
     * An anonymous signer with own signing in progress gets the sign popup and stays. Otherwise
     * focus is released, the page's sign state is reset and editing stops.
     */
    public void exitSigning() {
        if (binder.isAnonymousSign() && isSigningInProgress()) {
            PopupWindow window = AndroidUtils.createSignPopup(getHostActivity(), this);
            popupWindow = window;
            if (window != null) {
                window.showAtLocation(contentView.<View>findViewById(IdRes.popup_anchor), 81, 0, 0);
            }
            return;
        }
        onViewFocus(null);
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment != null) {
            pageFragment.resetSignState();
        }
        setEditable(false);
    }

    /**
     * Rebuilds the real-signee argument list from a SignatureFile made from the not-started step's
     * item id and the first non-empty object id of the listed signees. The list is cleared and
     * refilled in place, then stored back in the arguments.
     */
    @Override
    public void showSignSuccess() {
        List sigElems = (List) Parcels.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
        if (sigElems != null && !sigElems.isEmpty()) {
            List mEntities = new ArrayList<>(sigElems.size());
            String objectId = "";
            for (BinderSigneeVO element : (List<BinderSigneeVO>) sigElems) {
                BinderEntity entity = element.toBinderSignee();
                mEntities.add(entity);
                if (TextUtils.isEmpty(objectId)) {
                    objectId = entity.getObjectId();
                }
            }

            String itemId = getArguments().getString("workflow_not_started_step_item_id");
            SignatureFile doc = new SignatureFile();
            doc.setItemId(itemId);
            doc.setObjectId(objectId);
            sigElems.clear();

            for (SignatureRequest sign : doc.getSignees()) {
                BinderSigneeVO element = new BinderSigneeVO();
                element.copyFrom(sign);
                sigElems.add(element);
            }
            getArguments().putParcelable("workflow_esign_real_signees", Parcels.wrap(sigElems));
        }
    }

    /**
     * Enters mode 3 for viewing a sign document. A status-40 document is locked, and anonymous
     * signing is marked before the signature settings load.
     */
    public void showDocument(SignatureFile doc) {
        AnnotationState.getInstance().setMode(3);
        if (doc != null && doc.getStatus() == 40) {
            AnnotationState.getInstance().setLocked(true);
            isLocked = true;
        }
        applyTopMargin();
        if (binder != null && binder.isAnonymousSign()) {
            AnnotationState.getInstance().setAnonymous(true);
        }
        initSignatureSettings();
        if (this.pageController != null) {
            pageController.requestPermissions(doc, fillColors, actionLabels);
        }

        if (doc != null) {
            setSignedFile(doc);
            applyActionBarTitle(doc.getName());
        }
        updatePageIndicator();
        // Anonymous signers who are not in a mock workflow step get only the sign action; everyone
        // else gets the full panel, whose sign container (Decline, Sign) updatePageViewForStatus
        // shows while the signing is open.
        if (binder != null && binder.isAnonymousSign() && !isMockWorkflowStep()) {
            actionPanel.showSignOnly();
        } else {
            setActionPanelEnabled(true);
            updateActionButtons(doc);
        }
        // The status update waits 100 ms so the page and panel exist.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updatePageViewForStatus(doc);
            }
        }, 100L);
        if (bottomBarLayout != null) {
            bottomBarLayout.setVisibility(View.GONE);
        }

    }

    /**
     * A non-empty binder refuses recording with a toast, and so does a meeting that is recording.
     * Otherwise full screen is disabled, the record service is bound when clips are enabled, and
     * screen capture is requested.
     */
    @Override
    public void onViewAttached(View view) {
        if (!isBinderEmpty()) {
            UiUtils.showToast(getHostActivity(),
                    ApplicationDelegate.formatString(StringRes.record_not_allowed_format, getPageTitle()));
            return;
        }
        if (MeetManager.isMeetActive() && MeetManager.getInstance().isRecording()) {
            MXAlertDialog.showMessage(ApplicationDelegate.getAppContext(),
                    ApplicationDelegate.getString(StringRes.meeting_in_progress), null);
            return;
        }
        //disable android full screen
        AndroidUtils.disableFullScreen(true, getHostActivity());

        if (clipEnabled) {
            Intent intent = new Intent(getContext(), RecordService.class);
            getContext().bindService(intent, recordServiceConnection, Context.BIND_AUTO_CREATE);
        }
        requestScreenCapture();
    }

    @Override
    public void showCommentAdded(BinderEntity newFile) {
        SignDocument curFile = pageController.getSignDocument();
        // Shown on transaction-terms screens, or when the reported entity is the same object as
        // the open sign document. OK posts BusEvent 222 and closes the screen.
        if (closeAllowed || curFile != null && curFile == newFile) {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(StringRes.file_unavailable_title)
                    .setMessage(StringRes.file_unavailable_message)
                    .setCancelable(false)
                    .setPositiveButton(StringRes.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventBus.getDefault().post(new BusEvent(222));
                            getHostActivity().finish();
                        }
                    }).show();
        }
    }

    @Override
    public void onDoneClicked(View view) {
        // Acts only while isBusy is set. The page is marked temporary in the presenter, sent as a
        // temporary whiteboard by local broadcast, and the screen closes.
        if (isBusy) {
            BinderEntity item = getCurrentEntity();
            if (item instanceof Page) {
                PagerPresenter presenter = (PagerPresenter) pageController;
                Page page = (Page) item;
                presenter.setTemporaryPage(page);
                // Hand the page over as a temporary whiteboard
                Intent it = new Intent("com.belrazo.temp.whiteboard");
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.copyFrom(page);
                it.putExtra("pager", Parcels.wrap(pageVO));
                LocalBroadcastManager
                        .getInstance(getContext()).sendBroadcast(it);
                getHostActivity().finish();
            }
        }
    }

    @Override
    public void showNotice(int id, String msg) {
        // The arguments are not read; the web editor confirm uses a fixed message and its positive
        // click reaches onPositiveButtonClick.
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        int buttonText = StringRes.button_open_editor;
        builder.setMessage(getResources().getString(StringRes.web_editor_confirm_message));
        builder.setPositiveButton(buttonText, this);
        builder.build().show(getParentFragmentManager(), "open_webeditor_confirm");
    }

    @Override
    public void onRecordingStarted() {
        AndroidUtils.disableFullScreen(true, getHostActivity());
        PageDetailActionPanel panel = actionPanel;
        if (panel != null) {
            panel.enableAnnotating();
        }
        // Remembers what was on screen when recording began, so the clip can be linked to it.
        currentItem = getCurrentEntity();
    }

    @Override
    public void showLink(String url, String title, BinderItem file) {
        UiUtils.openUri(getHostActivity(), Uri.parse(url.toString()));
        FileTracker.onLinkOpened(file);
    }

    /**
     * Without force, the panel may refuse. When the primary page is missing, a forced retry is
     * posted and true is returned at once.
     */
    public boolean switchToAnnotationTray(boolean force) {
        Log.d("PageView", "switchToAnnotationTray(), force={}", Boolean.valueOf(force));
        PageDetailActionPanel panel = actionPanel;
        if (panel == null) {
            return false;
        }
        if (!force && !panel.canSwitchToAnnotationTray()) {
            return false;
        }
        if (getPrimaryFragment() != null) {
            ((PageFragment) pagerAdapter.getCurrentFragment()).prepareAnnotation();
            actionPanel.showAnnotationTray();
            actionPanel.refreshLayout();
        } else {
            Log.i("PageView", "Primary item is null");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    switchToAnnotationTray(true);
                }
            });
        }
        return true;
    }

    @Override
    public void showRetry() {
        // Posts BusEvent 233 and releases focus.
        EventBus.getDefault().post(new BusEvent(233));
        onViewFocus(null);
    }

    /**
     * Does nothing when the presenter has no element for the page's current element id.
     */
    public void openCurrentPageElement() {
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment != null) {
            String elementId = pageFragment.getCurrentElementId();
            SignatureElement element = pageController.findPage(elementId);
            if (element == null) {
                return;
            }
            openSelectedPage(element);
        }
    }

    @Override
    public void onPageSelected(int position) {
        Log.i("PageView", "onPageSelected() called with: position = {}", Integer.valueOf(position));
        super.onPageSelected(position);
        // Leaving a page closes any half-written position comment.
        hideNoteInput();
        updateToolbar();
        PageAdapter adapter = pagerAdapter;
        BinderEntity item = null;
        if (adapter != null) {
            Log.i("PageView", "onPageSelected: count={}", Integer.valueOf(adapter.getCount()));
            item = pagerAdapter.getPage(position);
            // Pages rebind comments only while the bottom comment bar is showing; a file or a
            // missing item hides that bar instead.
            if (item != null && !(item instanceof BinderFile)) {
                if (isOverlayVisible()) {
                    bindPageView(null);
                }
            } else {
                refreshView();
            }
            updateTitleFromEntity(item);
            updateActionButtons(item);
        }
        if (actionPanel != null) {
            // Mode 3 keeps its own annotate state.
            if (AnnotationState.getInstance().getMode() != 3) {
                actionPanel.setAnnotateEnabled(!binder.isLocked() && canEdit());
            }
            if (binder.isOwner()) {
                actionPanel.setOwnerMode(true);
            }
        }
        PageDetailActionPanel panel = actionPanel;
        if (panel != null) {
            if (!panel.isSignMode()) {
                int pageCount;
                int pageIndex;
                if (item instanceof Page) {
                    Page page = (Page) item;
                    // Type 1 pages have no pagination and count as 1 of 1. A page of a file counts
                    // within the file using the adapter's page position; a loose page is 1 of 1.
                    if (page.getPageType() == 1) {
                        actionPanel.showPaginationView(false);
                        pageCount = 1;
                        pageIndex = 1;
                    } else {
                        BinderFile file = page.getFile();
                        if (file != null) {
                            pageCount = file.getPageCount();
                            pageIndex = pagerAdapter.getPagePosition(item);
                        } else {
                            pageCount = 1;
                            pageIndex = 1;
                        }
                        actionPanel.showPaginationView(true);
                    }
                    BinderFileViewPresenter presenter = pageController;
                    // While a sign document is open the presenter keeps it as the current entity,
                    // whichever page is shown.
                    if (presenter != null && presenter.getSignDocument() != null) {
                        BinderFileViewPresenter current = pageController;
                        current.setCurrentEntity(current.getSignDocument());
                    } else {
                        BinderFileViewPresenter current = pageController;
                        if (current != null) {
                            current.setCurrentEntity(item);
                        }
                    }
                } else {
                    actionPanel.showPaginationView(false);
                    BinderFileViewPresenter presenter = pageController;
                    if (presenter != null) {
                        presenter.setCurrentEntity(item);
                    }
                    pageCount = 1;
                    pageIndex = 1;
                }
                if (pageCount != 0) {
                    actionPanel.setPaginationInfo(getString(StringRes.page_index_format, Integer.valueOf(pageIndex), Integer.valueOf(pageCount)), pageCount != 1, 0);
                }
            } else {
                updatePageIndicator();
            }
        }
        // Posted so the page fragment for the new position exists; image pages may get the
        // position tip and a pager state refresh.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getHostActivity() == null) {
                    Log.w("PageView", "onPageSelected: activity destroyed!");
                    return;
                }
                PageFragment pageFragment = getPrimaryFragment();
                if (pageFragment == null) {
                    Log.w("PageView", "onPageSelected: cannot get primary fragment!");
                } else if (pageFragment.getPageView() instanceof ImagePageView) {
                    if (!actionPanel.isTipsShown()) {
                        showPositionTips();
                    }
                    refreshPagerState();
                }
                openFlowIfRequested();
            }
        });
        // Expand files next to the selected item into their pages
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                int newPosition = position;
                int prev = newPosition - 1;
                int next = newPosition + 1;
                int changed = 1;
                BinderEntity prevItem;
                List<Page> prevPages;
                int prevChanged;
                // Example: selected item at 4, item 3 a file of 3 pages. The pages go in at 4 to 6
                // and the file is removed, so they sit at 3 to 5, the selected item moves to 4 + 3
                // - 1 = 6, and the next index becomes 7.
                if (prev >= 0 && prev < pagerAdapter.getCount() && (prevItem = pagerAdapter.getPage(prev)) instanceof BinderFile
                        && (prevPages = ((BinderFile) prevItem).getPages()) != null && !prevPages.isEmpty()) {
                    pagerAdapter.getPages().addAll(prev + 1, prevPages);
                    pagerAdapter.getPages().remove(prev);
                    newPosition = position + prevPages.size() - 1;
                    next = newPosition + 1;
                    prevChanged = 1;
                } else {
                    prevChanged = 0;
                }
                BinderEntity nextItem;
                List<Page> nextPages;
                // The next index is checked against the count after any expansion of the previous
                // item. It follows the selected item, so it still points at the original neighbour
                // when the previous one was expanded.
                if (next >= 0 && next < pagerAdapter.getCount() && (nextItem = pagerAdapter.getPage(next)) instanceof BinderFile
                        && (nextPages = ((BinderFile) nextItem).getPages()) != null && !nextPages.isEmpty()) {
                    pagerAdapter.getPages().addAll(next + 1, nextPages);
                    pagerAdapter.getPages().remove(next);
                } else {
                    changed = prevChanged;
                }
                // The pager jumps without animation to where the selected item now sits, so the
                // view does not move.
                if (changed != 0) {
                    pagerAdapter.notifyDataSetChanged();
                    pager.setCurrentItemImmediately(newPosition);
                }
            }
        }, 300L);
        PageAdapter currentAdapter = pagerAdapter;
        if (currentAdapter != null) {
            // The mandatory-read bar gets the count of items after the selected one.
            updateMandatoryReadView(currentAdapter.getCount() - 1 - position);
        }
    }

    @Override
    public void onStartEditing() {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().startEditing(true);
        }
    }

    /** The action panel's sign button reports its click here. */
    @Override
    public void removeView(View view) {
        handleSignClick(view);
    }

    @Override
    public void onViewFocus(View view) {
        super.onViewFocus(view);
    }

    @Override
    public boolean isInEditMode() {
        return getPrimaryFragment() != null && getPrimaryFragment().isEditing();
    }

    /** The clip panel's pause: the action panel lock pauses the clip timer, the unlock resumes it. */
    @Override
    public void toggleLock() {
        if (actionPanel.isPanelLocked()) {
            actionPanel.unlockPanel();
        } else {
            actionPanel.lockPanel();
        }
    }

    /** While the user's own signing is in progress the sign panels stay shown. */
    @Override
    public boolean shouldKeepPanelsVisible() {
        return pageController != null && isSigningInProgress();
    }

    @Override
    public void exitEditMode() {
        if (getPrimaryFragment() != null) {
            // The page leaves drawing, what it drew kept (cancelEditing's page hook does nothing).
            getPrimaryFragment().resetTool(true);
        }
    }

    /**
     * Without network nothing happens. Opens the initials screen with the binder, the sign
     * document, the anonymous flag and the feed sequence, then closes this screen.
     */
    @Override
    public void releasePage() {
        if (!AndroidUtils.isNetworkConnected(getContext())) {
            return;
        }
        BinderObjectVO binderVO = new BinderObjectVO();
        binderVO.copyFrom(this.binder);

        EntityVO file = new BinderFileVO();
        file.setObjectId(pageController.getSignDocument().getObjectId());
        file.setItemId(pageController.getSignDocument().getId());

        Bundle bundle = new Bundle();
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));
        bundle.putParcelable("BinderFileVO", Parcels.wrap(file));
        bundle.putBoolean("key_anonymous_sign", this.binder.isAnonymousSign());
        bundle.putLong("file_page_feed_sequence", feedSequence);

        UiUtils.startStackActivityWithFragmentName(ApplicationDelegate.getAppContext(), MXSignActivity.class, SignatureInitialsFragment.class.getName(), bundle);
        getHostActivity().finish();
    }

    @Override
    public void hideNoNetwork() {
        // OK posts BusEvent 222 and closes the screen.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.file_unavailable_title)
                .setMessage(StringRes.file_unavailable_message)
                .setCancelable(false)
                .setPositiveButton(StringRes.button_ok, (d, w) -> onFirstDialogClick(d, w)).show();
    }

    @Override
    public void onFacingClick(View view, int facing) {
        // The floating preview is stopped before the full-screen camera starts with the tapped
        // facing.
        stopFloatingCamera();
        startFullScreenCamera(facing);
    }

    /**
     * View-only binders get the sign actions and a Finish text button; its clicks go through
     * onOptionsMenuClick to onOptionsItemSelected with the done item.
     */
    protected void updateSignMenu(boolean enabled) {
        if (binder.isViewOnly()) {
            PageDetailActionPanel panel = actionPanel;
            if (panel != null) {
                panel.showSignActions();
            }
            MenuItem moreItem = moreMenuItem;
            if (moreItem != null) {
                moreItem.setVisible(false);
            }
            MenuItem doneItem = doneMenuItem;
            if (doneItem != null) {
                doneItem.setVisible(true);
                Context context = requireContext();
                ToolbarTextButton button = new ToolbarTextButton(context);
                button.setText(getString(StringRes.action_finish));
                button.setOnClickListener(view -> onOptionsMenuClick(view));
                button.setEnabled(enabled);
                doneMenuItem.setActionView(button);
            }
            return;
        }
        // Mode 2 shows a Save title and modes 1 and 4 a Done title, each tinted by the enabled
        // state; other modes leave the menu unchanged.
        int mode = AnnotationState.getInstance().getMode();
        if (mode != 1) {
            if (mode == 2) {
                MenuItem moreItem = moreMenuItem;
                if (moreItem != null) {
                    moreItem.setVisible(false);
                }
                MenuItem doneItem = doneMenuItem;
                if (doneItem != null) {
                    doneItem.setVisible(true);
                }
                doneMenuItem.setEnabled(enabled);
                String title = ApplicationDelegate.getString(StringRes.menu_title_save);
                SpannableString spannable = new SpannableString(title);
                Context context;
                int colorAttr;
                if (enabled) {
                    context = requireContext();
                    colorAttr = ColorRes.color_enabled;
                } else {
                    context = requireContext();
                    colorAttr = ColorRes.color_disabled;
                }
                int color = ThemeUtils.getColor(context, colorAttr, 0);
                spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), 0);
                doneMenuItem.setTitle(spannable);
                return;
            }
            if (mode != 4) {
                return;
            }
        }
        MenuItem moreItem = moreMenuItem;
        if (moreItem != null) {
            moreItem.setVisible(false);
        }
        MenuItem doneItem = doneMenuItem;
        if (doneItem != null) {
            doneItem.setVisible(true);
        }
        String title = ApplicationDelegate.getString(StringRes.menu_title_done);
        SpannableString spannable = new SpannableString(title);
        Context context;
        int colorAttr;
        if (enabled) {
            context = requireContext();
            colorAttr = ColorRes.color_enabled;
        } else {
            context = requireContext();
            colorAttr = ColorRes.color_disabled;
        }
        int color = ThemeUtils.getColor(context, colorAttr, 0);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), 0);
        MenuItem titleItem = doneMenuItem;
        if (titleItem != null) {
            titleItem.setTitle(spannable);
        }
    }

    @Override
    public void onViewHidden(View view) {
        // Leaving the clip view resets the record mode and stops recording.
        recordMode = 0;
        updateActionButtons(getCurrentEntity());
        doRecord(false);
    }

    @Override
    public void showSignDone(SignDocument document) {
        // Opens the initials screen in sign-now mode for the board of the document's object.
        BinderObjectVO board = new BinderObjectVO();
        board.copyFrom(new Board(document.getObjectId()));
        BinderFileVO file = new BinderFileVO();
        file.copyFrom(document);

        Bundle bundle = new Bundle();
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(board));
        bundle.putParcelable("BinderFileVO", Parcels.wrap(file));
        bundle.putBoolean("key_sign_now", true);
        UiUtils.startStackActivityWithName(requireActivity(), Navigator.getActivityClass(8), SignatureInitialsFragment.class.getName(), bundle, SignatureInitialsFragment.class.getSimpleName());
        onViewFocus(null);
    }

    /**
     * Sets which panel buttons are available for the shown item. View-only, mock workflow steps
     * and locked binders return early with fixed states, so their checks come first.
     */
    protected void updateActionButtons(BinderEntity item) {
        if (actionPanel == null) {
            return;
        }
        boolean viewOnly = binder.isViewOnly();
        boolean commentAllowed = true;
        if (viewOnly) {
            actionPanel.dismissActionPanel();
            actionPanel.setViewOnly(true);
            return;
        }
        if (isMockWorkflowStep()) {
            actionPanel.dismissActionPanel();
            return;
        }
        if (binder.isLocked()) {
            actionPanel.setCameraEnabled(false);
            actionPanel.setCommentEnabled(false);
            actionPanel.setMoreEnabled(false);
            actionPanel.updateModeIcon(false, false);
            actionPanel.setAnnotateEnabled(false);
            return;
        }
        if (binder.isOwner()) {
            actionPanel.setOwnerMode(true);
        }
        ViewerSettings settings = null;
        BinderFileViewPresenter presenter = pageController;
        if (presenter != null) {
            settings = presenter.getViewerSettings();
        }
        boolean missedMenuButtons = isBinderEmpty();
        // With nothing shown, the edit, comment and More buttons are off.
        if (item == null) {
            actionPanel.updateModeIcon(false, false);
            actionPanel.setCommentEnabled(false);
            actionPanel.setMoreEnabled(false);
            return;
        }
        BinderFileViewPresenter targetPresenter = pageController;
        // The presenter learns which entity actions apply to before any button is decided.
        if (targetPresenter != null) {
            targetPresenter.setActionTarget(findPageForAction());
        }
        // For ordinary items the annotate button needs both isBinderEmpty and canEdit. In mode 3
        // every button but comments is off; mode 2 shows the default panels and then dismisses the
        // action panel.
        if (!(item instanceof SignatureFile) && pageController.getSignDocument() == null) {
            if (AnnotationState.getInstance().getMode() != 3) {
                actionPanel.setAnnotateEnabled(missedMenuButtons && canEdit());
            }
        } else {
            if (AnnotationState.getInstance().getMode() == 3) {
                actionPanel.updateModeIcon(false, false);
                actionPanel.setCommentEnabled(!FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_comment_while_drawing) || !canShowSignature() ? false : commentAllowed);
                actionPanel.setMoreEnabled(false);
                actionPanel.setAnnotateEnabled(false);
                actionPanel.setCameraEnabled(false);
                actionPanel.showDefaultPanels();
                return;
            }
            if (AnnotationState.getInstance().getMode() == 2) {
                actionPanel.showDefaultPanels();
                actionPanel.dismissActionPanel();
            }
        }
        boolean isFile = item instanceof BinderFile;
        if (isFile && ((BinderFile) item).isRestricted()) {
            actionPanel.setCommentEnabled(false);
        } else {
            actionPanel.setCommentEnabled(canShowSignature());
        }
        boolean isPage = item instanceof Page;
        boolean hasEditButton;
        boolean annotatable;
        boolean clippable;
        if (isPage) {
            Page page = (Page) item;
            // Type 20 pages need signing rights and other pages editing rights; with viewer
            // settings, the page must also be drawable and annotation allowed.
            if (page.getPageType() == 20) {
                hasEditButton = canSign();
            } else {
                hasEditButton = canEdit();
            }
            if (settings != null) {
                if (PageDrawUtils.isDrawable(page) && settings.isAnnotationAllowed() && hasEditButton) {
                    hasEditButton = true;
                } else {
                    hasEditButton = false;
                }
            }
            annotatable = PageDrawUtils.isAnnotatable(page);
            clippable = PageDrawUtils.isClippable(page);
        } else {
            annotatable = false;
            clippable = false;
            hasEditButton = false;
        }
        actionPanel.updateModeIcon(hasEditButton && !editDisabled, missedMenuButtons && annotatable);
        actionPanel.setCameraEnabled(missedMenuButtons && clippable);
        // The floating camera check decides More unless the panel keeps its own state; an editable
        // item then turns More off.
        if (!actionPanel.hasCustomMoreState()) {
            actionPanel.setMoreEnabled(canUseFloatingCamera());
        }
        if (isPage && !PageDrawUtils.isDrawable((Page) item) && isFullscreenMode()) {
            actionPanel.hideEditButton();
        }
        if (isPage) {
            if (!pageController.isReadOnly()) {
                actionPanel.setMoreEnabled(false);
            }
        } else if (isFile) {
            if (!pageController.isReadOnly()) {
                actionPanel.setMoreEnabled(false);
            }
            if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_comment_on_non_preview_file)) {
                actionPanel.setCommentEnabled(false);
                Log.w("PageView", "checkButtons: <enable_comment_on_non_preview_file> flag is disabled!");
            }
        }
        // Modes 1, 2 and 4 keep their own panels.
        if (AnnotationState.getInstance().getMode() != 2 &&
                AnnotationState.getInstance().getMode() != 4 &&
                AnnotationState.getInstance().getMode() != 1) {

            if (actionInProgress) {
                actionPanel.showSignActions();
            } else {
                actionPanel.showDefaultPanels();
            }
        }
    }

    /**
     * Anonymous signers get the sign popup. Others confirm in a dialog; confirming resets placed
     * elements and stops editing.
     */
    public void confirmExitSigning() {
        if (binder.isAnonymousSign()) {
            PopupWindow window = AndroidUtils.createSignPopup(getHostActivity(), this);
            popupWindow = window;
            if (window != null) {
                window.showAtLocation(contentView.<View>findViewById(IdRes.popup_anchor), 81, 0, 0);
            }
        } else {
            new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(StringRes.exit_signing_title)
                    .setMessage(StringRes.exit_signing_message)
                    .setCancelable(false)
                    .setNegativeButton(StringRes.button_cancel, null)
                    .setPositiveButton(StringRes.button_confirm_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pageController.resetSignedElements();
                            onViewFocus(null);
                            setEditable(false);
                        }
                    }).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A binder-clip screen shows its clip panel from the start.
        if (clipEnabled && isBinderClip()) {
            actionPanel.setClipVisible(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_OVERLAY_PERMISSION:
                // The overlay settings screen returns here. With permission granted the floating
                // camera restarts with the stored camera id; without it the option is disabled.
                if (AndroidUtils.isMarshmallowOrAbove()) {
                    if(Settings.canDrawOverlays(getContext())) {
                        Log.i(TAG, "REQUEST_CODE_OVERLAY_PERMISSION is granted!");
                        actionPanel.setFloatingCameraEnabled(true);
                        startFloatingCamera(cameraId);
                    } else {
                        Log.w(TAG, "REQUEST_CODE_OVERLAY_PERMISSION, not granted!!");
                        actionPanel.setFloatingCameraEnabled(false);
                    }
                }
                break;
            case 102:
                if (pageController != null) {
                    BinderPage nextPage = null;
                    if (data != null) {
                        Object result = Parcels.unwrap(data.getParcelableExtra("BinderPageVO"));
                        if (result instanceof BinderPageVO) {
                            nextPage = new BinderPage();
                            nextPage.setItemId(((BinderPageVO) result).getItemId());
                            nextPage.setObjectId(((BinderPageVO) result).getObjectId());
                        }
                    }
                    // The page name is cleared after every return from the editor. A successful
                    // update with a URI renames the page from that URI's path.
                    pageController.setPageName(nextPage, "", false);

                    if (resultCode == Activity.RESULT_OK &&
                            "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            pageController.renamePage(nextPage, FileUriUtils.getPathFromUri(getHostActivity(), uri));
                        }
                    }
                }
                break;
            case REQUEST_CODE_SIGNATURE:
                if (resultCode == Activity.RESULT_OK) {
                    String declineReason = data.getStringExtra("KEY_DECLINE_REASON");
                    if (pageController != null) {
                        pageController.updateSignStatus(pageController.getSignDocument(), declineReason);
                    }
                }
                break;
            case REQUEST_CODE_SCREEN_CAPTURE:
                if (resultCode != Activity.RESULT_OK) {
                    Log.w(TAG, "REQUEST_CODE_SCREEN_CAPTURE: request declined");
                } else {
                    // The projection is handed to the bound record service before recording.
                    // Without the service, the result is dropped.
                    if (recordService != null) {
                        recordService.setMediaProjection(getContext(), resultCode, data);
                        doRecord(true);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == Ids.signCloseButton) {
            onViewFocus(null);
            setSignMode(false);
        } else if (v.getId() == Ids.signNowButton) {
            SignDocument fileEntity = pageController.getSignDocument();
            signFileName = FileHelper.removeExtension(fileEntity.getName());
            Bundle bundle = new Bundle(getArguments());
            bundle.putParcelable("KEY_SIGN_FILE", fileEntity);

            BinderObjectVO binderVO = new BinderObjectVO();
            binderVO.copyFrom(binder);
            bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));

            UiUtils.startStackActivityForResultFromFragmentSimple(getHostActivity(), this, REQUEST_CODE_SIGNATURE,
                    Navigator.getActivityClass(8), DeclineSignFragment.class.getName(), bundle);
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } else if (v.getId() == Ids.signCancelButton) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } else if (v.getId() == Ids.signActionButton) {
            updateProgress();
            // The label decides: "done" finishes the selected element and signs; any other label
            // redraws the page.
            if (getString(Strings.done).equals(actionButton2.getText())) {
                doneSelectedElement(actionButton2);
            } else {
                invalidatePrimaryPage();
            }
        } else if (v.getId() == Ids.finishButton) {
            // The mandatory-read attachment is posted with BusEvent 209 before the screen closes.
            if(currentObject != null) {
                EventBus.getDefault().post(new BusEvent(currentObject, 209));
            }
            getHostActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clips need Lollipop or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clipEnabled = true;
        } else {
            clipEnabled = false;
        }
        IntentFilter f = new IntentFilter(ACTION_KILL_ACTIVITY);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(killReceiver, f);

        // The presenter is created and bound to the binder before the view exists; onViewCreated
        // attaches it to this fragment.
        pageController = new PagerPresenter();
        pageController.bindModel(binder);
        mentionAdapter = new MentionAdapter<>(getHostActivity(), new ArrayList<>());
        mentionAdapter.setSource(binder);

        // The chat controller is looked up in the shared cache by the user binder's controller id;
        // when present, its handler provides the annotation config.
        actionController = (ChatController) KeyValueCache.getInstance().get(this.binder.getUserBinder().getControllerId(),
                "ChatController");

		if (actionController != null) {
            annotationConfig = actionController.getHandler();
        }

        fillColors = ApplicationDelegate.getContext().getResources().getStringArray(ArrayRes.fillColors);
        actionLabels = ApplicationDelegate.getContext().getResources().getStringArray(ArrayRes.actionLabels);
        // The signing stage saved in onSaveInstanceState is put back into the shared SignStage.
        if (savedInstanceState != null && savedInstanceState.containsKey("signStage")) {
            SignStage.getInstance().setStage(savedInstanceState.getInt("signStage"));
        }

        // After recreation during signing, the sign file of the current item is restored on the
        // next pass. Stage 3 reapplies its status and title; stage 4 starts signing again.
        if (savedInstanceState != null && currentItem != null && SignStage.getInstance().getStage() != 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final SignatureFile fileEntity = ((BinderPage) currentItem).getSignatureFile();
                    if (fileEntity == null) {
                        return;
                    }
                    pageController.setSignatureFile(fileEntity);
                    pager.setCurrentItem2(currentItem);
                    updatePageIndicator();
                    actionPanel.refreshPanels();
                    if (SignStage.getInstance().getStage() == 3) {
                        if (fileEntity.getStatus() == 20 && fileEntity.getAttachedTransaction() != null
                                && fileEntity.getAttachedTransaction().getCreator().isMyself()) {
                            actionPanel.setCameraEnabled(canShowCameraButton());
                            updateMenuVisibility();
                        }
                        updatePageViewForStatus(fileEntity);
                        applyActionBarTitle(fileEntity.getName());
                    } else if (SignStage.getInstance().getStage() == 4) {
                        startSignNow(pageController.getSignDocument());
                    }
                }
            });
        }

        // The PDF reader used for password checks.
        captureHelper = new PdfiumReader(requireContext());

        chatHelper = new ViewModelProvider(this,
                AppViewModelFactory.obtainInstance(ApplicationDelegate.getInstance().getApplicationInstance())).get(BinderViewModel.class);
        // The view model is scoped to this fragment and switched to this binder; onStart observes
        // its invite and member data.
        chatHelper.switchBinder(binder.getId());
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d(TAG, "onCreateOptionsMenu: mShowOptionsMenu={}", showOptionsMenu);
        // Nothing is inflated when the options-menu argument is false, so both menu fields stay
        // null.
        if (!showOptionsMenu) return;

        inflater.inflate(Menus.pageDetail, menu);
        signMenuItem = menu.findItem(Ids.menuSign);
        secondaryMenuItem = menu.findItem(Ids.menuMore);
        // A sign binder with no document open offers the sign item instead of More.
        if (binder.isSignBinder() && pageController.getSignDocument() == null) {
            signMenuItem.setVisible(true);
            secondaryMenuItem.setVisible(false);

            updateMenuItems(true);
        } else if (!allowSignMenu) {
            secondaryMenuItem.setVisible(false);
        }
        // The sign item acts at a signing stage (onOptionsItemSelected): a plain file's (0) has none.
        if (!binder.isSignBinder() && SignStage.getInstance().getStage() == 0) {
            signMenuItem.setVisible(false);
        }
    }

    @Override
    public void onDestroy() {

        // The presenter is detached and destroyed first, so it cannot call back into a fragment
        // that is closing.
        if (pageController != null) {
            pageController.detachView();
            pageController.destroy();
            pageController = null;
        }

        // The record service is unbound only when it connected.
        if (recordService != null) {
            getContext().unbindService(recordServiceConnection);
            recordServiceConnection = null;
        }

        stopFloatingCamera();
        stopFullScreenCamera(false);

        if (binder != null) {
            // The shared AnnotationState outlives this fragment; it is reset unless the binder is
            // a sign binder.
            if (!binder.isSignBinder()) resetSignState();
        }

        //Clear all caches
        PageCache.getInstance().clearAll();

        // Listeners are removed so the recorder and the panel hold no references to this fragment.
        if (cameraPresenter != null) {
            cameraPresenter.setListener(null);
            cameraPresenter = null;
        }
        if (actionPanel != null) {
            actionPanel.setOnActionPanelEventListener(null);
            actionPanel = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Unregisters the receiver registered in onCreate, closes any sign popup and detaches the
        // presenter from the view that is going away.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(killReceiver);

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        if (pageController != null) {
            pageController.detachView();
        }

        pageAdapter.setListener(null);
        super.onDestroyView();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == Ids.menuMore) {
            View v = getHostActivity().findViewById(Ids.menuMore);
            // In signing stages 2 and 3 of a signature file (as Home below) the overflow shows the
            // signing popup instead of the regular page actions; annotating a plain file is mode 2 too.
            if (pageController.getSignDocument() != null && (SignStage.getInstance().getStage() == 3 || SignStage.getInstance().getStage() == 2)) {
                actionPanel.showDefaultPanels();
                showSignPopupMenu(v, feedSequence != -1);
                return true;
            }

            //make popup menu button
            setActionPanelEnabled(false);
            BinderEntity entity = getCurrentEntity();
            if (entity == null) {
                setActionPanelEnabled(true);
                return false;
            }
            BinderOptionWrapper options = new BinderOptionWrapper(binder, binder.getAccessType());

            PopupMenu popup = new PopupMenu(getHostActivity(), v);
            Menu menu = popup.getMenu();
            boolean canCreateAction = !(actionInProgress || feedSequence != -1);

            Log.d(TAG, "onOptionsItemSelected: canCreateAction={}", canCreateAction);
            // The time limit from the chat config decides whether delete is still allowed.
            long endTime = BoardMeetUtil.getStateTimeLimit(annotationConfig);

            boolean hasPage = hasPageModel();
            if (entity instanceof Page) {
                Page page = (Page) entity;
                BinderFile pb = page.getFile();
                menu.add(Menu.NONE, -10, 0, Strings.pageInfo);
                if (hasPage && canEdit() && canSignItem(page)) {
                    menu.add(Menu.NONE, 22, 0, Strings.signDocument);
                }
                if (hasPage && !SessionManager.getInstance().getMessageCache().getOrgConfig().isActionEntriesHidden() && canEdit()
                        && feedSequence == -1 && !actionInProgress) {
                    menu.add(Menu.NONE, 16, 0, Strings.createAction);
                }
                if (options.canRequestReview() && feedSequence == -1) {
                    menu.add(Menu.NONE, 0, 0, Strings.requestReview);
                }
                if (PageDrawUtils.isClippable(page) && options.canRecord() && !actionInProgress
                        && feedSequence == -1) {
                    menu.add(Menu.NONE, 10, 0, Strings.record);
                }
                if (options.canScreenshot() && !actionInProgress && feedSequence == -1) {
                    menu.add(Menu.NONE, 15, 0, Strings.screenshot);
                }
                // Exactly one copy entry is added, as the two feedSequence conditions exclude each
                // other.
                if (options.canCopy() && feedSequence != -1) {
                    menu.add(Menu.NONE, 11, 0, Strings.copyTo);
                }
                if (options.canDownload()) {
                    menu.add(Menu.NONE, 1, Menu.NONE, Strings.download);
                }

                if (options.canCopy() && feedSequence == -1) {
                    menu.add(Menu.NONE, 11, 0, Strings.copyTo);
                }

                if (PageDrawUtils.isEditable(page) && options.canEditPage()
                        && (!actionInProgress || PAGE_TYPE_LOADED) && feedSequence == -1) {
                    menu.add(Menu.NONE, 2, 0, Strings.editPage);
                }
                if (PageDrawUtils.canRotate(page) && options.canRotate()
                        && (!actionInProgress || PAGE_TYPE_LOADED)
                        && feedSequence == -1) {
                    menu.add(Menu.NONE, 13, 0, Strings.rotatePage);
                }
                if(page.getPageType() == 60) {
                    menu.add(Menu.NONE, 21, 0, Strings.editWhiteboard);
                }
                if (options.canShare() && (!actionInProgress || PAGE_TYPE_LOADED)
                        && feedSequence == -1) {
                    menu.add(Menu.NONE, 5, Menu.NONE, Strings.share);
                }
                if (options.canEditDescription() && feedSequence == -1 &&!fromTransactionOverview && !isMockWorkflowStep()) {
                    String title = getString(!TextUtils.isEmpty(page.getFile().getDescription()) ? Strings.editDescription : Strings.addDescription);
                    menu.add(Menu.NONE, 18, Menu.NONE, title);
                }
                if (ChatFileUtils.isWithinTimeLimit(pb, endTime) && pb.isDeletable()
                        && options.canDelete() && !actionInProgress && feedSequence == -1) {
                    menu.add(Menu.NONE, 3, Menu.NONE, Strings.delete);
                }
                // Files opened from a conversation, or from the transaction overview, get the
                // in-flow description entry; only those from a conversation also get jump to
                // conversation.
                if (feedSequence != -1 || fromTransactionOverview) {
                    if (options.canEditDescription()) {
                        String title = getString(!TextUtils.isEmpty(page.getFile().getDescription()) ? Strings.editDescriptionInFlow : Strings.addDescriptionInFlow);
                        menu.add(Menu.NONE, 18, Menu.NONE, title);
                    }
                    if (!fromTransactionOverview) {
                        menu.add(Menu.NONE, 17, Menu.NONE, Strings.jumpToConversation);
                    }
                }
            } else if (entity instanceof BinderFile) {
                BinderFile pb = (BinderFile) entity;
                menu.add(Menu.NONE, -10, 0, Strings.pageInfo);
                if (options.canScreenshot() && !actionInProgress && feedSequence == -1) {
                    menu.add(Menu.NONE, 15, 0, Strings.screenshot);
                }
                if (options.canDownload()) {
                    menu.add(Menu.NONE, 1, Menu.NONE, Strings.download);
                }
                if (options.canCopy()) {
                    menu.add(Menu.NONE, 11, 0, Strings.copyTo);
                }
                if (options.canRequestReview() && feedSequence == -1) {
                    menu.add(Menu.NONE, 0, 0, Strings.requestReview);
                }
                if (options.canShare() && (!actionInProgress || PAGE_TYPE_LOADED)
                        && feedSequence == -1) {
                    menu.add(Menu.NONE, 5, Menu.NONE, Strings.share);
                }
                if (options.canEditDescription() && feedSequence == -1) {
                    String title = getString(!TextUtils.isEmpty(pb.getDescription()) ? Strings.editDescription : Strings.addDescription);
                    menu.add(Menu.NONE, 18, Menu.NONE, title);
                }
                if (ChatFileUtils.isWithinTimeLimit(pb, endTime) && pb.isDeletable() && options.canDelete()
                        && !actionInProgress && feedSequence == -1) {
                    menu.add(Menu.NONE, 3, Menu.NONE, Strings.delete);
                }
                if (feedSequence != -1) {
                    if (options.canEditDescription()) {
                        String title = getString(!TextUtils.isEmpty(pb.getDescription()) ? Strings.editDescriptionInFlow : Strings.addDescriptionInFlow);
                        menu.add(Menu.NONE, 18, Menu.NONE, title);
                    }
                    menu.add(Menu.NONE, 17, Menu.NONE, Strings.jumpToConversation);
                }
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onMoreActionItemClick(item.getItemId());
                    return false;
                }
            });
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    setActionPanelEnabled(true);
                }
            });

            popup.show();
            return true;
        } else if (id == android.R.id.home) {
            // With a signature file, Home acts on the signing stage (1 and 4 clear the selection,
            // 2 and 3 show popups) instead of closing the viewer.
            if (pageController.getSignDocument() != null) {
                int stage = SignStage.getInstance().getStage();
                switch (stage) {
                    case 1:
                    case 4:
                        clearViewSelection();
                        break;
                    case 2:
                        showDocumentPopup();
                        break;
                    case 3:
                        showEsignPopup();
                        break;
                    default:
                        onViewFocus(null);
                }
            } else {
                onViewFocus(null);
            }
            return true;
        } else if (id == Ids.menuSign) {
            if (binder.isSignBinder()) {
                // A sign binder with a document opens the template screen. Without one, the menu
                // is disabled and the attachment is downloaded; showAttachment re-enables the menu
                // if the file is unavailable.
                if (pageController.getSignDocument() != null) {
                    startActivity(CreateSignActivity.createTemplateIntent(requireContext(), binder.getId(), getContentLibraryDstBinderId(),
                            pageController.getSignDocument().getId(), getArguments()));
                    onViewFocus(null);
                } else {
                    setSignMenuEnabled(false);
                    BinderEntity entity = getCurrentEntity();
                    BinderFile parentBinder = null;
                    if (entity instanceof BinderPage) {
                        parentBinder = ((BinderPage) entity).getFile();
                    } else if (entity instanceof BinderFile) {
                        parentBinder = (BinderFile) entity;
                    }
                    pageController.downloadAttachment(getContentLibraryDstBinderId(), getBinderFolder(), parentBinder);
                }
            } else {
                // For other binders the stage decides: 1 leaves the mode for the create-sign
                // screen, 4 starts signing, 2 finishes the selected element. Other stages do
                // nothing.
                int stage = SignStage.getInstance().getStage();
                switch (stage) {
                    case 1:
                        exitCurrentMode();
                        break;
                    case 4: {
                        View v = getHostActivity().findViewById(Ids.menuSign);
                        handleSignClick(v);
                        break;
                    }
                    case 2: {
                        View v = getHostActivity().findViewById(Ids.menuSign);
                        doneSelectedElement(v);
                        break;
                    }
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The clip panel pauses with the fragment and resumes in onResume.
        actionPanel.pauseClipPanel();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume...");
        actionPanel.resumeClipPanel();
        // Stages 1 and 4 keep the clip and secondary panels hidden and the panel view-only after
        // every resume.
        if (SignStage.getInstance().getStage() == 1
                || SignStage.getInstance().getStage() == 4) {
            actionPanel.hideClipPanel();
            actionPanel.hideSecondaryPanel();
            actionPanel.setViewOnly(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so onCreate can restore the stage after recreation.
        outState.putInt("signStage", SignStage.getInstance().getStage());
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent e) {
        super.onSingleTapConfirmed(e);
        // In stages 1 and 4 the page may consume the tap; otherwise the tap closes the comment
        // input and the bottom bar and goes to the panel.
        if (SignStage.getInstance().getStage() == 1
                || SignStage.getInstance().getStage() == 4) {
            if (!getPrimaryFragment().consumeSingleTap()) {
                getChildFragmentManager();
            }
        } else {
            hideNoteInput();
            if (bottomBarView.getVisibility() == View.VISIBLE) {
                refreshView();
            }

            if (actionPanel != null) {
                actionPanel.onPageTapped();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Observers are added in onStart with this fragment as owner; those of an earlier start
        // are removed first, so each LiveData keeps one observer.
        chatHelper.getInviteStatus().removeObservers(this);
        chatHelper.getCreatedMembers().removeObservers(this);
        // Invite progress is shown while requesting and hidden on completion or failure, with an
        // error on failure.
        chatHelper.getInviteStatus().observe(this, result -> {
            LoadResult.LoadState status = result.getState();
            if (status == LoadResult.LoadState.REQUESTING) {
                showProgress();
            } else if (status == LoadResult.LoadState.COMPLETED) {
                hideProgress();
            } else if (status == LoadResult.LoadState.FAILED) {
                hideProgress();
                AndroidUtils.showError(getHostActivity(), null);
            }
        });

        // Once the chosen backup user is among the created members, the ping alert is dismissed.
        chatHelper.getCreatedMembers().observe(this, members -> {
            if (pingAlerts != null) {
                UserProfile user = pingAlerts.getBackupUser();
                if (user != null) {
                    if (BoardMeetUtil.containsUser(members, user)) {
                        pingAlerts.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        pageControllerView = rootView.findViewById(R.id.page_controller);
        bottomBarView = rootView.findViewById(R.id.llBottomBar);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottomLayout);
        // Both the field list and the pager report drags to onDrag, which places dropped fields
        // and re-enables buttons.
        bottomLayout.setOnDragListener(this);
        pager.setOnDragListener(this);
        pageListLayout = (LinearLayout) rootView.findViewById(R.id.rPageMenuList);
        pageRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_page_menu);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ApplicationDelegate.getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        // A horizontal thumbnail row without item animations; its selections go to onItemSelected.
        pageRecyclerView.setLayoutManager(layoutManager);
        pageRecyclerView.setItemAnimator(null);
        pageAdapter = new PageThumbnailAdapter();
        pageAdapter.setListener(this);
        pageRecyclerView.setAdapter(pageAdapter);
        initBottomBar(rootView);
        ViewStub bottomActionPanelVS = (ViewStub) rootView.findViewById(R.id.panel_vs);
        bottomActionPanelVS.setLayoutResource(R.layout.action_panel);
        final View actionPanelView = bottomActionPanelVS.inflate();
        actionPanel = (PageDetailActionPanel) actionPanelView.findViewById(R.id.action_panel);
        actionPanel.setOnActionPanelEventListener(this);
        // Initial button states are set before the arguments are read; later refreshes go through
        // updateActionButtons.
        actionPanel.updateModeIcon(canUseFloatingCamera() && !isLocked, false);
        actionPanel.setCameraEnabled(canEdit());
        actionPanel.setAnnotateEnabled(canShowSignature());
        actionPanel.setCallback(this);
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(AnnotationState.PALETTE[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(AnnotationState.PALETTE[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(AnnotationState.PALETTE[6]);
        actionPanel.setOnRecordStatusListener(this);
        initCommentInput();
        actionPanel.setVideoClipEnabled(clipEnabled);
        if (annotationConfig != null) {
            actionPanel.setToolMask(annotationConfig.getAnnotationToolsConfig());
        }

        anchorView = rootView.findViewById(R.id.snackbar_container);
        actionButton = (Button) rootView.findViewById(R.id.button_action);
        statusText = (TextView) rootView.findViewById(R.id.status_text);
        actionButton.setOnClickListener(this);

        if (getArguments().containsKey(ARG_WORKFLOW_STEP_POSITION)) {
            workflowStepPosition = getArguments().getInt(ARG_WORKFLOW_STEP_POSITION, -1);
        }
        if (getArguments() != null) {
            workflowPreviewType = getArguments().getInt(ARG_WORKFLOW_TYPE, 102);
        }
        canPositionComments = getArguments().getBoolean(ARG_CAN_POSITION_COMMENTS, false);
        // The chained assignments give two fields each one argument: view-only also sets
        // actionInProgress, show-more also sets allowSignMenu, transaction terms also set
        // closeAllowed.
        actionInProgress = viewOnly = getArguments().getBoolean(ARG_IS_VIEW_ONLY, false);
        allowSignMenu = showMoreButton = getArguments().getBoolean(ARG_IS_SHOW_MORE_BUTTON, true);
        feedSequence = getArguments().getLong(ARG_FILE_PAGE_FEED_SEQUENCE, -1L);
        showOptionsMenu = getArguments().getBoolean(ARG_SHOW_OPTIONS_MENU, true);
        closeAllowed = transactionTc = getArguments().getBoolean(ARG_IS_TRANSACTION_TC, false);
        // Transaction terms, or a view-only screen whose binder has not loaded, start with a
        // view-only panel.
        actionPanel.setViewOnly(transactionTc || (viewOnly && !isLoaded));
        fromTransactionOverview = getArguments().getBoolean(ARG_IS_FROM_TRANSACTION_OVERVIEW, false);
        Log.i(TAG, "onCreate: isViewOnly={} mTransactionTC={}",
                viewOnly, transactionTc);

        getCurrentPageIndex();
        // Field colors are applied before the presenter is attached, so its first callbacks find
        // them.
        if (pageController != null) {
            pageController.updatePermissions(fillColors, actionLabels);
            pageController.attachView(this);
        }

        Fragment f = getParentFragmentManager().findFragmentByTag("action_sheet");
        if (f instanceof ActionSheetFragment) {
            ((ActionSheetFragment) f).refreshState();
        }
        // Each page selection from the adapter refreshes the indicator, the sign toolbar and page
        // switching.
        pagerAdapter.setSelectListener(new PageAdapter.PageSelectListener() {
            @Override
            public void onPageSelected() {
                updatePageIndicator();
                updateAccordingToSignStatus();
                refreshPagerState();
            }

        });
        FragmentActivity activity = getHostActivity();
        Toolbar toolbar = actionPanel.getToolbar();
        // The panel's toolbar becomes the activity's action bar, with Up shown and a blank title
        // until a real one arrives.
        if (activity instanceof AppCompatActivity) {
            final AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(toolbar);

            actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                applyActionBarTitle(" ");
            }
            setHasOptionsMenu(true);
        }
        // The toolbar child at index 1 is taken as the title; when it is a TextView it truncates
        // in the middle and opens the file info when tapped.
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

    /**
     * A pending folder flow lets one back press through. Transaction terms ask to delete the
     * document or to complete. Otherwise the continue dialog shows once while alertDialog is set.
     * Every case but the first keeps the back press.
     */
    @Override
    public boolean handleBackPressed() {
        if (folderSelectPending) {
            folderSelectPending = false;
            return false;
        }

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
        return true;
    }

    /**
     * Whether the viewer keeps the Back press (PagerActivity closes otherwise): a transaction's
     * terms answer it with their dialogs (handleBackPressed); any other file lets the viewer close.
     */
    public boolean isStorageReady() {
        return transactionTc && handleBackPressed();
    }

    /**
     * Without network or business access nothing happens. A selected element finishes its editing
     * first; a failure hides progress and shows the unavailable toast.
     */
    public void doneSelectedElement(final View view) {
        if (!AndroidUtils.checkNetworkAndBiz(getContext())) {
            return;
        }
        // a selected element has to finish its editing first
        if (getPrimaryFragment().hasSelection()) {
            showProgress();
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
    public void onToolPicked(int index) {
        // The index is turned into a tool through the panel's tool map, after the selection is
        // cleared.
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment == null) {
            Log.w(TAG, "onAnnotationStarted: cannot get primary fragment!");
        } else {
            pageFragment.clearSelection();
            pageFragment.setTool(actionPanel.toolIds.get(index));
        }
    }

    @Override
    public void refreshPage() {
        Log.i(TAG, "onStopCamera");
        // Stops both the floating and the full-screen camera.
        stopFloatingCamera();
        stopFullScreenCamera(false);
    }

    @Override
    public void showPageSelected(Page page) {
        if (pagerAdapter != null) {
            int position = pagerAdapter.getPagePosition(page);
            // A page not in the pager gives -1 and is ignored.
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
            // Only pages whose type is not 1 count as content; files never do.
            return ((Page) entity).getPageType() != 1;
        }
        return false;
    }

    @Override
    public void showAttachment(String name, Folder folder, BinderItem file, boolean isImage) {
        // The sign menu is enabled again because the download it started is over. Download retries
        // with the menu disabled.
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

    /**
     * Checks the recording's file size while recording. Example: 472,500,000 bytes is 901 half-MiB
     * blocks, shown as 450 + 1 = 451 MB; an odd block count rounds up.
     */
    @Override
    public void onSizeChanged2(int newSize) {
        if (actionPanel != null && actionPanel.isRecording()) {
            long fileSize = cameraPresenter.getFileSize();
            // warn from 450 MB on, stop the recording at 495 MB
            if (fileSize >= 471859200L) {
                int blocks = (int) (fileSize / 524288L);
                int sizeInMb = blocks / 2 + blocks % 2;
                actionPanel.showInfo(ApplicationDelegate.getFormattedString(R.string.MaxVideoRecordingSizeAlert,
                        String.format("%dMB", sizeInMb), String.format("%dMB", 500L)));
                Log.d(TAG, "current size = " + fileSize);
            }
            // 519,045,120 bytes is 990 half-MiB blocks (495 MB). Reaching it stops recording and
            // sets pageStatus to 1 so the clip screen shows the limit.
            if (fileSize >= 519045120L) {
                stopRecording();
                updateActionButtons(getCurrentEntity());
                pageStatus = 1;
                doRecord(false);
            }
        }
    }

    public void hideNoteInput() {
        // Only a visible input is closed: its text is cleared, the keyboard hidden and the image
        // page's pending position reset.
        if (commentContainer != null && commentContainer.getVisibility() == View.VISIBLE) {
            actionPanel.updatePanels(true);
            commentInput.setText("");
            AndroidUtils.hideSoftKeyboard(getHostActivity(), commentInput);
            commentContainer.setVisibility(View.GONE);
            if (getPrimaryFragment().getPageView() instanceof ImagePageContainer) {
                ImagePageContainer pageContainer = (ImagePageContainer) getPrimaryFragment().getPageView();
                pageContainer.resetPendingPosition();
            }
        }
    }

    /**
     * Opens the full-screen PDF viewer in a new task with the path, the password and, when a file
     * is given, its name.
     */
    public void openPdfViewer(final BinderItem file, String pdfPath, String pdfPwd) {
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
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }


    @Override
    public void onPageLoaded() {
        // Clips cannot start while a meeting has audio active. Otherwise permission
        // REQ_PERMISSION_CLIP is requested before the clip panel opens.
        if (MeetManager.isMeetInProgress() && MeetManager.getInstance().isAudioActive()) {
            MXAlertDialog.showMessage(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getStringResource(R.string.can_not_start_media_tips), null);
            return;
        }
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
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
    public void showEmptyState() {
        // The dialog's only button uses the Cancel text in upper case; the dialog is kept in
        // dialogHelper.
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setMessage(ApplicationDelegate.getStringResource(R.string.unable_to_edit_message));
        builder.setTitle(R.string.unable_to_edit_title);
        builder.setPositiveButton(ApplicationDelegate.getStringResource(R.string.Cancel).toUpperCase(), this);
        builder.setListener(this);
        builder.setCancelable(false);
        dialogHelper = builder.build();
        super.showDialogFragment(dialogHelper, "unable_to_edit_alert_dlg");
    }

    @Override
    public void showFiles(List<BinderItem> files) {
        Log.d(TAG, "showFile, count={}", files.size());
        // Every file is flattened into its pages, so the pager shows pages only; it starts at item
        // 0 and the presenter is told that page.
        List<BinderEntity> entities = new ArrayList<>();
        for (BinderItem file : files) {
            entities.addAll(file.getPages());
        }
        pager.cancelPendingLoad();
        pagerAdapter.updatePages(entities);
        pager.setCurrentItem(0);
        updateCurrentPage(0);
        if (shouldExpandPanel()) {
            actionPanel.updateActionState();
        }
    }

    @Override
    public void onImageLoaded(LoadedImage image) {
        // Only page-thumbnail images go to the thumbnail row.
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
            // Results the presenter does not handle show a not-supported toast.
            if (!pageController.handleResult(what, msg)) {
                UiUtils.showLongToastRes(ApplicationDelegate.getContext(), R.string.Feature_not_supported);
            }
        }
    }

    @Override
    public void onCreatePositionMoved(float x, float y) {
        if (commentInput != null) {
            // Expects the Bundle that showCommentInputAt stored as the tag, and updates its
            // position.
            Bundle bundle = (Bundle) commentInput.getTag();
            bundle.putFloat("x", x);
            bundle.putFloat("y", y);
            commentInput.setTag(bundle);
        }
    }

    @Override
    public void onPageDone() {
        // Moves forward unless on the last item; the page prepares for the change first.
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

    /**
     * Channel-type binders get no signature or comment buttons.
     */
    private boolean canShowSignature() {
        return !BinderUtils.isChannelType(binder);
    }

    private void applyTopMargin() {
        // Moves the pager down by the signature title height while a document is signed.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pager.getLayoutParams();
        float newHeight = getResources().getDimension(R.dimen.title_height_make_signature);
        params.topMargin = (int) newHeight;
    }

    @Override
    public void showItems(List<GroupMembership> collaborators) {
        MentionUtils.setMembers(mentionAdapter, collaborators);
    }

    @Override
    public void restoreState(Bundle state) {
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
    public void onToolPickerShown() {
    }

    @Override
    public void showMessage(int what, String msg) {

    }

    @Override
    public void finishLoading() {
        updateActionButtons(getCurrentEntity());
    }

    @Override
    public void onUndoClicked(View view) {
        HistoryManager.getInstance().undo();
    }

    @Override
    public void onPostDeleted(Comment comment) {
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
        // Posted and skipped once the activity is gone. The title shows the current shape's actor
        // name, or AnnotationState's label when the name is empty.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (getHostActivity() == null) {
                    Log.w(TAG, "updateSigner: activity destoryed!");
                    return;
                }
                String signeeName = ActorNameUtils.getNameOrEmpty(AnnotationState.getInstance().getCurrentShape().getActor());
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
    public void onColorScrollerVisibilityChanged(boolean enabled) {
    }

    @Override
    public void showNoPermission() {
        updateTitleFromEntity(getCurrentEntity());
    }

    @Override
    public void stopRecording() {
        // The recorder must exist; it is created in doRecord.
        cameraPresenter.stop();
    }

    protected boolean isRecording() {
        CameraRecorder recorder = cameraPresenter;
        return recorder != null && recorder.isRecording();
    }

    @Override
    public void onAlertDismissed(AlertDialogFragment fragment) {

    }

    @Override
    public void onItemsUpdated(List<GroupMembership> items) {
    }

    @Override
    public void onToolDoneClicked(View view) {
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
    public void onRedoClicked(View view) {
        HistoryManager.getInstance().redo();
    }

    @Override
    public void showError(int what, String msg) {

    }

    @Override
    public void showFileOpened(BinderItem file) {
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
        return ThemeUtils.getThemeColor(requireContext(), R.attr.primary_color, 0);
    }

    @Override
    public String getInitialsPath() {
        return pageController.getTitle();
    }

    @Override
    public String getSignaturePath() {
        return pageController.getUserName();
    }

    @Override
    public void onRecordingStopped() {
        actionPanel.unlockPanel();
    }

    @Override
    public void onColorsButtonClicked(View view) {
    }

    @Override
    public void setLoadingVisible(boolean visible) {
        // The snackbar shows loading while visible is true and the reload prompt otherwise.
        SnackbarUtils.showStringResAtBottom(pageControllerView, visible ? R.string.Loading_Please_wait : R.string.Unable_to_load_please_tap_to_reload, 0);
    }

    @Override
    public void onColorChanged(int color) {
        getPrimaryFragment().setColor(color);
    }

    @Override
    public void onSizeButtonClicked(View view) {

    }

    @Override
    public void onSignElementRemoved(SignatureElement element) {
        // Continue goes to onElementRemovedConfirmed, which closes the file of the entity waiting
        // for delete, if there is one.
        new MaterialAlertDialogBuilder(requireActivity())
                .setCancelable(false)
                .setTitle(R.string.Image_is_NA)
                .setMessage(R.string.payment_sign_image_removed)
                .setPositiveButton(R.string.Continue, (dialog, which) -> onRemovedDialogClick(dialog, which))
                .show();
    }

    @Override
    public void showInfo(int what, String msg) {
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
    public void showCommentRemoved(BinderEntity entity) {
        // The entity is loaded again through the presenter.
        loadEntity(entity);
    }

    /**
     * The pages' PageControl: a page container tells its control its selection was cleared (as the
     * meeting's page controls take it, doing nothing); the page's own clearSelection asks it, so
     * nothing goes back to the page.
     */
    @Override
    public void clearSelection() {
    }

    @Override
    public void showPageList(UserBinder binder) {
        showPageGrid(binder);
    }

    @Override
    public void showWarningMessage(int msgType, String message) {
        showWarning(msgType, message);
    }

    @Override
    public void showFileClosed(BinderItem file) {
        hideProgress();
    }

    @Override
    public void showSignRemoved(SignDocument document) {
        // The presenter reports this when the pages cannot be read while offline.
        UiUtils.showShortToastRes(ApplicationDelegate.getContext(), R.string.No_network_connection);
    }

    @Override
    public void showHiddenComments() {
        updateActionButtons(getCurrentEntity());
    }

    @Override
    public void showNoNetwork() {
        // PagerPresenter.onSignaturesUpdated calls this in signing mode (3) when the sign file has
        // changed: the view follows its new status.
        updatePageViewForStatus(pageController.getSignDocument());
    }

    @Override
    public void finishEditing() {
        exitEditMode();
    }

    @Override
    public void showSignMenu() {
        if (signMenuItem != null) {
            signMenuItem.setVisible(true);
        }
    }

    @Override
    public void showTodoCreated() {
        UiUtils.showShortToastRes(ApplicationDelegate.getAppContext(), StringRes.action_done);
    }

    @Override
    public void showTodoError(int errorCode, String message) {
        showRetryLaterToast();
    }

    @Override
    public void refreshPermissions() {
        updateActionButtons(getCurrentEntity());
    }
    /**
     * Only pages update the presenter's current page.
     */
    private void updateCurrentPage(int position) {
        BinderEntity entity = pagerAdapter.getPage(position);
        if (entity instanceof Page) {
            updateCurrentPage((Page) entity);
        }
    }

    /** The action panel is brought up to date when there are pages to act on. */
    private boolean shouldExpandPanel() {
        return pagerAdapter != null && pagerAdapter.getCount() > 0;
    }

    /** Pages may be switched unless the primary page is being edited. */
    private void refreshPagerState() {
        if (pager != null) {
            PageFragment primary = getPrimaryFragment();
            pager.setPageSwitchEnabled(primary == null || !primary.isEditing());
        }
    }

    private void updatePageTools() {
        if (actionPanel != null) {
            actionPanel.updateActionState();
        }
    }

    private void updateToolbar() {
        updateMenuVisibility();
    }

    /** The sign state of the page is shown again: action buttons and indicator. */
    private void updateSignInfo(Page page) {
        updateActionButtons(page);
        updatePageIndicator();
    }

    /** Asks before the entity's file is deleted; a page stands for its file. */
    private void showDeleteConfirmDialog(BinderEntity entity) {
        pendingDeleteEntity = entity;
        new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(StringRes.delete_file_title)
                .setMessage(StringRes.delete_file_message)
                .setPositiveButton(StringRes.delete, (dialog, which) -> onRemovedDialogClick(dialog, which))
                .setNegativeButton(StringRes.cancel, null)
                .show();
    }

    private void showDeleteConfirmDialog() {
        showDeleteConfirmDialog(getCurrentEntity());
    }

    private void showDeleteConfirmDialog2() {
        showDeleteConfirmDialog(pageController.getSignDocument());
    }

    /**
     * The pending entity is taken and cleared, so a later confirmation cannot act on it twice. A
     * page is closed as its file.
     */
    private void onElementRemovedConfirmed() {
        BinderEntity entity = pendingDeleteEntity;
        pendingDeleteEntity = null;
        BinderItem file = entity instanceof Page ? ((Page) entity).getFile() : entity instanceof BinderItem ? (BinderItem) entity : null;
        if (pageController != null && file != null) {
            pageController.closeFile(file);
        }
    }

    /** A message to confirm; confirming leaves the screen. */
    private void showConfirmDialog(String message) {
        new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(getString(StringRes.confirm_title))
                .setMessage(message)
                .setPositiveButton(getString(StringRes.confirm), (dialog, which) -> finishActivity(dialog, which))
                .setNegativeButton(getString(StringRes.cancel), null)
                .show();
    }

    /**
     * Locked by the signing state or by the binder.
     */
    private boolean isPageLocked() {
        return isLocked || binder.isLocked();
    }

    /** Signing with annotation, the signers and fields chosen before it starts. */
    private void selectSignTarget(BinderEntity entity) {
        if (pageController != null) {
            pageController.setPageState(entity, true, false);
        }
    }

    /** Signing the document straight away. */
    private void launchSignDocument(BinderEntity entity) {
        if (pageController != null) {
            pageController.setPageState(entity, false, true);
        }
    }

    /** Opens the comments of the current entity, read-only when shown privately. */
    private void showCommentsPrivately(boolean privately) {
        BinderEntity entity = getCurrentEntity();
        if (pageController != null && entity != null) {
            pageController.restoreComment(entity, getArguments(), privately);
        }
    }

    private void openSignatureSettings() {
        initSignatureSettings();
    }

    /** Without network or business access the user is told the file cannot be saved now. */
    private void showStoragePrompt() {
        AndroidUtils.showErrorDialog(getHostActivity(), null);
    }

    /** The entity the screen was opened for, by its id in the pager. */
    private BinderEntity getBinderEntity() {
        if (pagerAdapter == null || TextUtils.isEmpty(entityId)) {
            return null;
        }
        for (BinderEntity entity : pagerAdapter.getPages()) {
            if (entityId.equals(entity.getId())) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Any non-null page follows the general signing check.
     */
    private boolean canSignItem(Page page) {
        return page != null && canSign();
    }

    private void hideSelectContextMenu2() {
        clearViewSelection();
    }

    private void openCameraDirectly(int facing) {
        startFloatingCamera(facing);
    }

    /** Goes to the page of the signature element and selects the element there. */
    private void openSelectedPage(final SignatureElement element) {
        Page page = pageController.createPage(element);
        if (page == null) {
            return;
        }
        pager.setCurrentItem2(page);
        // Selection is posted so it reaches the page fragment that becomes primary after the move.
        mainHandler.post(() -> {
            if (getPrimaryFragment() != null) {
                getPrimaryFragment().selectElement(element.getId());
            }
        });
    }

    private void onOptionsMenuClick(View view) {
        onOptionsItemSelected(doneMenuItem);
    }

    private void setSignMode(boolean signMode) {
        onSignModeChanged(signMode);
    }

    /** Stage 2: the sign document's menu at the popup anchor. */
    private void showDocumentPopup() {
        showSignPopupMenu(contentView.<View>findViewById(IdRes.popup_anchor), false);
    }

    /** Stage 3: the sign popup, as when signing is left. */
    private void showEsignPopup() {
        PopupWindow window = AndroidUtils.createSignPopup(getHostActivity(), this);
        popupWindow = window;
        if (window != null) {
            window.showAtLocation(contentView.<View>findViewById(IdRes.popup_anchor), 81, 0, 0);
        }
    }

    private int getCurrentPageIndex() {
        // -1 before the pager exists.
        return pager == null ? -1 : pager.getCurrentItem();
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        // A sign field dropped on the page is placed there for the current signee: the kind its
        // clip names (60 signature, 70 initials, 80 date, 90 text, 100 checkbox), as large as its
        // drag shadow; its button is enabled again.
        if (v == pager && event.getAction() == DragEvent.ACTION_DROP && getPrimaryFragment() != null) {
            // The clip label's position in the list gives the kind: "date" is at 2, so 60 + 20 =
            // 80.
            int kind = 60 + 10 * java.util.Arrays.asList("signature", "ab", "date", "text", "checkbox")
                    .indexOf(String.valueOf(event.getClipData().getItemAt(0).getText()));
            float height = ApplicationDelegate.getDimensionPixelSize2(DimenIds.drag_shadow_default_height)
                    * AnnotationState.getInstance().getZoom();
            // Initials and text fields are five times wider than tall. Example: shadow height 40
            // px at zoom 1.5 is 60 tall, a text field 300 wide; dropped at (500, 400) its box
            // starts at (350, 370).
            float width = kind == 70 || kind == 90 ? height * 5.0f : height;
            // A field placed before and still pending is kept (placing this one starts a new tool).
            if (getPrimaryFragment().hasPendingChanges()) {
                getPrimaryFragment().savePendingChanges(null);
            }
            getPrimaryFragment().pageView.setElementBounds(kind, event.getX() - width / 2, event.getY() - height / 2, width, height);
            // The drop re-enables the dragged button through its kind and returns before the
            // general handling.
            isBusy = false;
            onDragAction(kind);
            return true;
        }
        // A drag that ends without a drop re-enables the button carried as local state.
        if (event.getAction() == DragEvent.ACTION_DRAG_ENDED && isBusy) {
            isBusy = false;
            if (event.getLocalState() instanceof View) {
                ((View) event.getLocalState()).setEnabled(true);
            }
        }
        onDragAction(event.getAction());
        return true;
    }

    // ---- PageControl: what the pages of the pager ask of the viewer ----

    @Override
    public boolean usePresenter() {
        // The viewer's pages load and save their elements through their own presenter.
        return true;
    }

    @Override
    public boolean isMeet() {
        return false;
    }

    @Override
    public void refreshPageInfo() {
        updatePageIndicator();
    }

    @Override
    public void onPageAttached() {
        updatePageIndicator();
    }

    @Override
    public void showMessage(String message) {
        android.widget.Toast.makeText(ApplicationDelegate.getContext(), message, android.widget.Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showPages(List<Element> elements) {
    }

    @Override
    public void showPage(Element element) {
    }

    @Override
    public void openFile(BinderItem file) {
        onFileSelected(file);
    }

    @Override
    public void showPositionCommentAt(float x, float y) {
        showCommentInputAt(x, y);
    }

    @Override
    public void onPositionCommentClicked(PositionComment comment) {
        onLinkClicked(comment);
    }

    @Override
    public boolean isEditableId(String elementId) {
        // Null ids never count; any other id follows canEdit.
        return elementId != null && canEdit();
    }

    @Override
    public void updateEditingState(boolean editing) {
        refreshPagerState();
    }

    @Override
    public void notifyElementChanged(android.graphics.RectF bounds, ToolType toolType, boolean isLast, int depth,
                                     boolean addDateTag, boolean grouped) {
        refreshPagerState();
    }

    @Override
    public void onElementSelected(app.annotation.element.SvgElement element) {
        refreshPagerState();
    }

    @Override
    public void onElementRemoved(String elementId) {
        refreshPagerState();
    }

    @Override
    public void showElementToolbar(android.graphics.RectF bounds, ToolType shape, boolean selection, int depth,
                                   boolean matches, boolean grouped) {
    }

    @Override
    public void hideElementToolbar() {
    }

    @Override
    public void hideControls() {
        hideNoteInput();
    }

    @Override
    public void onEnterFullScreen() {
        setFullscreenMode(true);
    }

    @Override
    public void onExitFullScreen() {
        setFullscreenMode(false);
    }

    @Override
    public void onStrokeStyleChanged(Integer color, float width) {
    }

    @Override
    public void onImageToolSelected() {
    }

    @Override
    public void addImage() {
    }

    @Override
    public void onInlineEditStarted(TextTagData textTagData, float x, float y) {
        showTextStyleSelectView2(textTagData, x, y);
    }

    @Override
    public void onInlineEditorDismissed() {
        hideTextStyleSelectView2();
    }

    @Override
    public void showTextInput(String text, float scaleX, float scaleY, Integer fontColor, float x, Integer textSize,
                              float strokeWidth, android.graphics.Typeface typeface) {
    }

    @Override
    public void showAudioBubble(app.annotation.BubbleTagData bubble) {
    }

    @Override
    public void setAudioBubbleState(boolean removable, android.graphics.RectF bounds) {
    }

    @Override
    public void onBubbleTagAdded(app.annotation.BubbleTagData bubble) {
    }

    @Override
    public void updateTimestamp(String pageId, long scale, long time) {
    }

    @Override
    public void onPointerElement(String elementId, int x, int y) {
    }

    @Override
    public void downloadFile(String path, String signMode, String version, long size, String id, String chars) {
    }

    @Override
    public String formatDate(java.util.Date date) {
        // Uses the device locale's medium date style.
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(date);
    }

    @Override
    public void showDatePicker(app.signature.ui2.DateSelectCallback callback, String initDate) {
        // No picker opens: the callback receives today's date at once, formatted as above.
        callback.onDateSelected(formatDate(new java.util.Date()));
    }

    @Override
    public void showDateStamp() {
    }

    @Override
    public void showSignatureDialog() {
        // Each signature request reloads the signature settings into AnnotationState.
        initSignatureSettings();
    }

    @Override
    public void onSignatureRequested() {
        initSignatureSettings();
    }

    @Override
    public void onInitialsRequested() {
        initSignatureSettings();
    }

    @Override
    public void showTextSignDialog(app.signature.ui2.StringCallback callback, String userId, String title, String message) {
    }
}
