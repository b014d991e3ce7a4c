package com.belrazo.binder.ui.pageview;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.annotation.pageview.layer.SignatureLayer;
import com.belrazo.binder.ui.chat.ChatViewModel;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PingAlertDialog;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.List;

import app.AppRuntime;
import broadcast.LocalBroadcaster;
import cache.PageCache;
import camera.CameraPresenter;
import capture.DefaultScreenCapture;
import capture.ScreenCapture;
import app.chatconfig.ChatConfig;
import app.chat3.ChatController;
import clip.ClipCallback;
import content.ContentObject;
import controllers.ControllerRegistry;
import events.EventBusHub;
import helpers.BinderOptionWrapper;
import helpers.ChatHelpers;
import helpers.FileNames;
import helpers.FilePolicies;
import helpers.PageCapabilities;
import helpers.UriFiles;
import helpers.ViewModelFactories;
import livedata.Resource;
import app.mention2.MentionAdapter;
import app.model.BinderEntity;
import model.BinderFile;
import model.BinderPage;
import model.SignatureFile;
import model.User;
import pageevents.PageObjectEvent;
import pagelist.PageListPresenter;
import parcel.ParcelHelper;
import presenter.AnnotationCallback;
import presenter.PageController;
import presenter.PageControllerImpl;
import presenter.PageControllerView;
import presenter.SignFlowView;
import res.ArrayRes;
import res.Ids;
import res.Menus;
import res.Strings;
import session.UserSession;
import signing.SignStage;
import signpicker.SignPickerFragment;

/**
 * Page detail screen: hosts the page pager, its action panel, the options and "more" popup menus,
 * and the signing flow. Signing progress lives in the shared SignStage singleton, not in this
 * fragment, so its stage survives recreation only through onSaveInstanceState and onCreate.
 */
public class PageViewFragment extends AbsPageViewFragment implements PageControllerView, AnnotationCallback, SignFlowView,
        PageListPresenter.Listener, CameraPresenter.Listener, FloatingWindowService.Callback, ClipCallback,
        SignatureLayer.OnSignatureListener {
    private static final String TAG = "PageView";

    static final int REQUEST_CODE_OVERLAY_PERMISSION = 109;
    private static final int REQUEST_CODE_SIGNATURE = 125;
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 129;


    private static final String ACTION_KILL_ACTIVITY = "action_kill_activity";
    private final Handler mainHandler = new Handler();
    private boolean clipEnabled = false;
    private boolean actionInProgress = false;
    private boolean allowSignMenu = true;
    private boolean fromTransactionOverview = false;
    private long feedSequence = -1L;

    protected MenuItem signMenuItem;
    protected MenuItem secondaryMenuItem;
    protected String[] fillColors;
    protected PageDetailActionPanel actionPanel;

    private FloatingWindowService floatingWindowService;
    private View anchorView2;
    private View bottomBarView;
    private boolean showOptionsMenu;
    private PopupWindow popupWindow;
    private TextView hintTextView;
    private MaterialButton actionButton2;
    private String signFileName;

    private PageController pageController;
    private CameraPresenter cameraPresenter;
    private ContentObject currentObject;
    private PingAlertDialog pingAlerts;
    private ScreenCapture captureHelper;
    private MentionAdapter mentionAdapter;
    private ChatController actionController;
    private ChatConfig annotationConfig;
    ActivityResultLauncher<Intent> activityLauncher;
    private int cameraId;


    private RecordService recordService;

    private boolean actionEnabled;
    private String[] actionLabels;
    private ChatViewModel chatHelper;

    /**
     * Lets other components close the hosting activity by broadcasting ACTION_KILL_ACTIVITY
     * locally. It is registered in onCreate but unregistered in onDestroyView, so a view teardown
     * without destroy leaves it unregistered until the next onCreate.
     */
    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_KILL_ACTIVITY)) {
                getHostActivity().finish();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_OVERLAY_PERMISSION:
                // Settings.canDrawOverlays exists only from API 23 on, so the overlay result is
                // ignored on older releases and the floating camera state is left as it was.
                if (com.belrazo.binder.ui.util.UIHelper.isMarshmallowOrAbove()) {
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
                // pageController is nulled in onDestroy, so a result that arrives after destroy is
                // dropped.
                if (pageController != null) {
                    BinderPage nextPage = null;
                    if (data != null) {
                        Object result = ParcelHelper.unwrap(data.getParcelableExtra("BinderPageVO"));
                        if (result instanceof BinderPageVO) {
                            nextPage = new BinderPage();
                            nextPage.setItemId(((BinderPageVO) result).getItemId());
                            nextPage.setObjectId(((BinderPageVO) result).getObjectId());
                        }
                    }
                    // Navigation runs even when no page came back; nextPage is then null and the
                    // target is up to the controller.
                    pageController.navigateToPage(nextPage, "", false);

                    // This dereferences data without a null check; only the earlier block guards
                    // it. The web note update reuses the page rebuilt from the returned item and
                    // object ids.
                    if (resultCode == Activity.RESULT_OK &&
                            "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            pageController.updateWebNote(nextPage, UriFiles.toFile(getHostActivity(), uri));
                        }
                    }
                }
                break;
            case REQUEST_CODE_SIGNATURE:
                if (resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK from the signature picker is handled as a decline, and the
                    // reason may be null if the extra is absent.
                    String declineReason = data.getStringExtra("KEY_DECLINE_REASON");
                    if (pageController != null) {
                        pageController.declineSignature(pageController.getSignatureFile(), declineReason);
                    }
                }
                break;
            case REQUEST_CODE_SCREEN_CAPTURE:
                if (resultCode != Activity.RESULT_OK) {
                    Log.w(TAG, "REQUEST_CODE_SCREEN_CAPTURE: request declined");
                } else {
                    // The projection is started only while the record service is bound; otherwise
                    // the granted capture result is dropped without a log.
                    if (recordService != null) {
                        recordService.startProjection(getContext(), resultCode, data);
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
            // signNowButton assumes a signature file is already set on the controller; getName()
            // is called on it directly.
            SignatureFile fileEntity = pageController.getSignatureFile();
            signFileName = FileNames.baseName(fileEntity.getName());
            // The fragment arguments are copied so the picker gets the same extras plus the sign
            // file and binder, without changing this fragment's own arguments.
            Bundle bundle = new Bundle(getArguments());
            bundle.putParcelable("KEY_SIGN_FILE", fileEntity);

            BinderObjectVO binderVO = new BinderObjectVO();
            binderVO.copyFrom(binder);
            bundle.putParcelable("BinderObjectVO", ParcelHelper.wrap(binderVO));

            com.belrazo.binder.ui.common.Navigator.startForResult(getHostActivity(), this, REQUEST_CODE_SIGNATURE,
                    Navigator.getActivityClass(8), SignPickerFragment.class.getName(), bundle);
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } else if (v.getId() == Ids.signCancelButton) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } else if (v.getId() == Ids.signActionButton) {
            updateProgress();
            // The action button doubles as "done" and "refresh"; its current label, compared with
            // the localized done string, picks the path.
            if (getString(Strings.done).equals(actionButton2.getText())) {
                doneSelectedElement(actionButton2);
            } else {
                refreshPrimaryPage();
            }
        } else if (v.getId() == Ids.finishButton) {
            if(currentObject != null) {
                // Event 209 is posted before finish() so listeners get the current object while
                // this screen is still alive.
                EventBusHub.getDefault().post(new PageObjectEvent(currentObject, 209));
            }
            getHostActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clip support follows only the API level (Lollipop or above); no other check gates
        // clipEnabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clipEnabled = true;
        } else {
            clipEnabled = false;
        }
        IntentFilter f = new IntentFilter(ACTION_KILL_ACTIVITY);
        LocalBroadcaster.getInstance(getContext()).register(killReceiver, f);

        pageController = new PageControllerImpl();
        pageController.init(binder);
        mentionAdapter = new MentionAdapter<>(getHostActivity(), new ArrayList<>());
        mentionAdapter.setBinder(binder);

        // The chat controller may be missing from the registry; annotationConfig then stays null,
        // and later edit time limits are computed from a null config.
        actionController = (ChatController) ControllerRegistry.getInstance().get(this.binder.getUserBinder().getControllerId(),
                "ChatController");

		if (actionController != null) {
            annotationConfig = actionController.getChatConfig();
        }

        fillColors = AppRuntime.getAppContext().getResources().getStringArray(ArrayRes.fillColors);
        actionLabels = AppRuntime.getAppContext().getResources().getStringArray(ArrayRes.actionLabels);
        // The stage is restored into the singleton before the check below, so a recreated fragment
        // resumes the same signing step.
        if (savedInstanceState != null && savedInstanceState.containsKey("signStage")) {
            SignStage.getInstance().setStage(savedInstanceState.getInt("signStage"));
        }

        // The restore is posted to the main handler so it runs after onCreate returns and the
        // view, pager and actionPanel exist. Stage 3 redraws the status view, and stage 4 reopens
        // sign-now.
        if (savedInstanceState != null && currentEntity != null && SignStage.getInstance().getStage() != 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final SignatureFile fileEntity = ((BinderPage) currentEntity).getSignatureFile();
                    if (fileEntity == null) {
                        return;
                    }
                    pageController.setSignatureFile(fileEntity);
                    pager.showEntity(currentEntity);
                    updatePageIndicator();
                    actionPanel.refresh();
                    if (SignStage.getInstance().getStage() == 3) {
                        // Status 20 with a transaction created by the current user is the only
                        // case that re-enables the camera button and recomputes the menu.
                        if (fileEntity.getStatus() == 20 && fileEntity.getTransaction() != null
                                && fileEntity.getTransaction().getCreator().isMyself()) {
                            actionPanel.setCameraButtonVisible(canShowCameraButton());
                            updateMenuVisibility();
                        }
                        updatePageViewForStatus(fileEntity);
                        applyActionBarTitle(fileEntity.getTitle());
                    } else if (SignStage.getInstance().getStage() == 4) {
                        startSignNow(pageController.getSignatureFile());
                    }
                }
            });
        }

        captureHelper = new DefaultScreenCapture(requireContext());

        chatHelper = new ViewModelProvider(this,
                ViewModelFactories.forApplication(AppRuntime.getInstance().getApplication())).get(ChatViewModel.class);
        chatHelper.setBinderId(binder.getId());
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d(TAG, "onCreateOptionsMenu: mShowOptionsMenu={}", showOptionsMenu);
        // showOptionsMenu false leaves the menu empty, so signMenuItem and secondaryMenuItem stay
        // from any earlier inflation or remain null.
        if (!showOptionsMenu) return;

        inflater.inflate(Menus.pageDetail, menu);
        signMenuItem = menu.findItem(Ids.menuSign);
        secondaryMenuItem = menu.findItem(Ids.menuMore);
        // A sign binder with no signature file yet shows only the sign item and hides the
        // overflow.
        if (binder.isSignBinder() && pageController.getSignatureFile() == null) {
            signMenuItem.setVisible(true);
            secondaryMenuItem.setVisible(false);

            updateMenuItems(true);
        } else if (!allowSignMenu) {
            secondaryMenuItem.setVisible(false);
        }
    }

    @Override
    public void onDestroy() {

        if (pageController != null) {
            // Unsubscribe before release so no callbacks reach a fragment being torn down.
            pageController.setSubscribed(false);
            pageController.release();
            pageController = null;
        }

        if (recordService != null) {
            // Unbinds through the connection and then nulls it, but recordService keeps its value.
            getContext().unbindService(recordServiceConnection);
            recordServiceConnection = null;
        }

        stopFloatingCamera();
        stopFullScreenCamera(false);

        // Sign state is kept for sign binders and reset for all others, because the stage
        // singleton outlives this fragment.
        if (binder != null) {
            if (!binder.isSignBinder()) resetSignState();
        }

        //Clear all caches
        PageCache.getInstance().clearAll();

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
        LocalBroadcaster.getInstance(getContext()).unregister(killReceiver);

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        if (pageController != null) {
            pageController.cleanup();
        }

        // pageView is dereferenced without a null check, so it must exist whenever the view is
        // destroyed.
        pageView.setListener(null);
        super.onDestroyView();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == Ids.menuMore) {
            View v = getHostActivity().findViewById(Ids.menuMore);
            // In signing stages 2 and 3 the overflow shows the signing popup instead of the
            // regular page actions.
            if (SignStage.getInstance().getStage() == 3 || SignStage.getInstance().getStage() == 2) {
                actionPanel.hidePanels();
                showSignPopupMenu(v, feedSequence != -1);
                return true;
            }

            //make popup menu button
            setActionPanelVisible(false);
            BinderEntity entity = getCurrentEntity();
            if (entity == null) {
                return false;
            }
            BinderOptionWrapper options = new BinderOptionWrapper(binder, pageController.getBinderRole());

            PopupMenu popup = new PopupMenu(getHostActivity(), v);
            Menu menu = popup.getMenu();
            // feedSequence -1 means the page was not opened from a feed or flow. Most editing
            // actions need that, plus no action in progress.
            boolean canCreateAction = !(actionInProgress || feedSequence != -1);

            Log.d(TAG, "onOptionsItemSelected: canCreateAction={}", canCreateAction);
            long endTime = ChatHelpers.getEditTimeLimit(annotationConfig);

            boolean hasPage = hasPageModel();
            if (entity instanceof BinderPage) {
                BinderPage page = (BinderPage) entity;
                BinderFile pb = page.getFile();
                menu.add(Menu.NONE, -10, 0, Strings.pageInfo);
                if (hasPage && canEdit() && canSignItem(page)) {
                    menu.add(Menu.NONE, 22, 0, Strings.signDocument);
                }
                if (hasPage && UserSession.getInstance().getOrgConfig().isActionEnabled() && canEdit()
                        && feedSequence == -1 && !actionInProgress) {
                    menu.add(Menu.NONE, 16, 0, Strings.createAction);
                }
                if (options.canRequestReview() && feedSequence == -1) {
                    menu.add(Menu.NONE, 0, 0, Strings.requestReview);
                }
                if (PageCapabilities.canRecord(page) && options.canRecord() && !actionInProgress
                        && feedSequence == -1) {
                    menu.add(Menu.NONE, 10, 0, Strings.record);
                }
                if (options.canScreenshot() && !actionInProgress && feedSequence == -1) {
                    menu.add(Menu.NONE, 15, 0, Strings.screenshot);
                }
                // The copy item appears in one of two positions: before download when opened from
                // a feed, after it otherwise. Both use id 11, so at most one is added.
                if (options.canCopy() && feedSequence != -1) {
                    menu.add(Menu.NONE, 11, 0, Strings.copyTo);
                }
                if (options.canDownload()) {
                    menu.add(Menu.NONE, 1, Menu.NONE, Strings.download);
                }

                if (options.canCopy() && feedSequence == -1) {
                    menu.add(Menu.NONE, 11, 0, Strings.copyTo);
                }

                // PAGE_TYPE_LOADED lets edit, rotate and share through even while an action is in
                // progress.
                if (PageCapabilities.canEdit(page) && options.canEditPage()
                        && (!actionInProgress || PAGE_TYPE_LOADED) && feedSequence == -1) {
                    menu.add(Menu.NONE, 2, 0, Strings.editPage);
                }
                if (PageCapabilities.canRotate(page) && options.canRotate()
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
                if (FilePolicies.isWithinTimeLimit(pb, endTime) && FilePolicies.isDeletable(pb)
                        && options.canDelete() && !actionInProgress && feedSequence == -1) {
                    menu.add(Menu.NONE, 4, Menu.NONE, Strings.delete);
                }
                // In flow context (a feed or a transaction overview) the description item uses the
                // in-flow labels, and jumping to the conversation is offered only when not from an
                // overview.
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
                // For plain files copy ignores feedSequence, unlike pages.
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
                if (FilePolicies.isWithinTimeLimit(pb, endTime) && FilePolicies.isDeletable(pb) && options.canDelete()
                        && !actionInProgress && feedSequence == -1) {
                    menu.add(Menu.NONE, 4, Menu.NONE, Strings.delete);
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
                    // Returning false leaves the click unconsumed; onMoreActionItemClick has
                    // already handled it.
                    return false;
                }
            });
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    setActionPanelVisible(true);
                }
            });

            popup.show();
            return true;
        } else if (id == android.R.id.home) {
            // With a signature file, Home acts on the signing stage (1 and 4 clear the selection,
            // 2 and 3 show popups) instead of just dropping focus.
            if (pageController.getSignatureFile() != null) {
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
                if (pageController.getSignatureFile() != null) {
                    startActivity(CreateSignActivity.createIntent(requireContext(), binder.getId(), getContentLibraryDstBinderId(),
                            pageController.getSignatureFile().getId(), getArguments()));
                    onViewFocus(null);
                } else {
                    // The sign menu is disabled before shareTo so the request is not sent twice
                    // while it runs.
                    setSignMenuEnabled(false);
                    BinderEntity entity = getCurrentEntity();
                    BinderFile parentBinder = null;
                    if (entity instanceof BinderPage) {
                        parentBinder = ((BinderPage) entity).getFile();
                    } else if (entity instanceof BinderFile) {
                        parentBinder = (BinderFile) entity;
                    }
                    pageController.shareTo(getContentLibraryDstBinderId(), getBinderFolder(), parentBinder);
                }
            } else {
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
        actionPanel.pauseClipPanel();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume...");
        actionPanel.resumeClipPanel();
        // In stages 1 and 4 the page is view-only, so on each resume the clip panel and drawing
        // tools that resumeClipPanel may restore are hidden again.
        if (SignStage.getInstance().getStage() == 1
                || SignStage.getInstance().getStage() == 4) {
            actionPanel.hideClipPanel();
            actionPanel.hideDrawingTools();
            actionPanel.setViewOnly(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("signStage", SignStage.getInstance().getStage());
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent e) {
        super.onSingleTapConfirmed(e);
        if (SignStage.getInstance().getStage() == 1
                || SignStage.getInstance().getStage() == 4) {
            // In stages 1 and 4 a tap goes to the primary fragment first; the normal tap handling
            // below is skipped.
            if (!getPrimaryFragment2().consumeSingleTap()) {
                getChildFragmentManager();
            }
        } else {
            hideNoteInput();
            // bottomBarView must be set by now; it is dereferenced without a null check.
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

        // Observers are added in onStart with this fragment as owner, so each start adds another
        // observer on the same LiveData.
        chatHelper.getInviteStatus().observe(this, result -> {
            Resource.State status = result.getState();
            if (status == Resource.State.REQUESTING) {
                showProgress();
            } else if (status == Resource.State.COMPLETED) {
                hideProgress();
            } else if (status == Resource.State.FAILED) {
                hideProgress();
                com.belrazo.binder.ui.util.UIHelper.showError(getHostActivity(), null);
            }
        });

        chatHelper.getCreatedMembers().observe(this, members -> {
            if (pingAlerts != null) {
                User user = pingAlerts.getUser();
                if (user != null) {
                    // The ping dialog is closed once its user shows up among the created members.
                    if (ChatHelpers.containsUser(members, user)) {
                        pingAlerts.dismiss();
                    }
                }
            }
        });
    }

}
