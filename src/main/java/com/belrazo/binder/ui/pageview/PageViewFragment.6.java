package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import app.annotation.AnnotationState;
import broadcast.LocalBroadcaster;
import bus.AppEventBus;
import app.camera.CameraRecorder;
import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import app.chat3.ChatController;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageView;
import com.belrazo.binder.ui.pager.BinderPagerAdapter;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.ToolbarTextButton;
import com.belrazo.util.Log;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import event.BusEvent;
import feature.FeatureToggles;
import app.binder.fileviewer.BinderFileView;
import app.binder.fileviewer.BinderFileViewPresenter;
import app.binder.fileviewer.BinderPageView;
import app.binder.fileviewer.PageVisibilityListener;
import helper.FileTracker;
import helper.LinkOpener;
import app.util4.PageDrawUtils;
import java.util.ArrayList;
import java.util.List;
import app.kit.ApplicationDelegate;
import app.common.listener.SizeListener;
import app.mention2.MentionAdapter;
import app.model.BinderEntity;
import model.BinderFile;
import app.model.Board;
import app.model.Page;
import app.model.SignatureElement;
import model.SignatureFile;
import app.model.SignatureRequest;
import org.parceler.Parcels;
import presenter.PageViewPresenterImpl;
import preview.PreviewController;
import app.res.ColorRes;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.StringRes;
import theme.ThemeColors;
import esign.PageThumbnailAdapter;
import viewer.MandatoryReadAttachment;
import viewer.ViewerSettings;

public class PageViewFragment extends BinderPageFragment implements BinderPageView, PageVisibilityListener, BinderFileView, PageThumbnailAdapter.SelectionListener, CameraRecorder.RecorderListener, FloatingWindowService.FacingClickListener, SizeListener, AnnotationLayer.RecordingState {
    private boolean isBusy;
    protected MenuItem doneMenuItem;
    protected MenuItem moreMenuItem;
    private EmojiconAutoMentionedTextView commentInput;
    private MentionAdapter mentionAdapter;
    private PreviewController previewController;
    private MandatoryReadAttachment currentObject;
    private BinderEntity currentItem;
    protected PageDetailActionPanel actionPanel;
    private AlertDialogFragment dialogHelper;
    private View overlayView;
    private BinderFileViewPresenter pageController;
    private ChatController actionController;
    private PopupWindow signPopup;
    protected String[] fillColors;
    private int colorIndex;
    private String[] actionLabels;
    private ConstraintLayout bottomBarLayout;
    private TextView tipTextView;
    private final Handler mainHandler = new Handler();
    private boolean clipEnabled = false;
    private int recordMode = 0;
    private boolean actionInProgress = false;
    private boolean closeAllowed = false;
    private long feedSequence = -1L;

    public void exitSigning() {
        // With anonymous signing in progress the user is offered the sign popup instead of
        // leaving, and signing state is left untouched.
        if (binder.isAnonymousSign() && isSigningInProgress()) {
            PopupWindow window = AndroidUtils.createSignPopup(getHostActivity(), this);
            signPopup = window;
            if (window != null) {
                // 81 is Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, which anchors the popup at the
                // bottom centre of the anchor view's window.
                window.showAtLocation(rootView.findViewById(IdRes.popup_anchor), 81, 0, 0);
            }
            return;
        }
        onViewFocus(null);
        PageFragment pageFragment = getPrimaryFragment2();
        if (pageFragment != null) {
            pageFragment.resetSignState();
        }
        setEditing(false);
    }

    @Override
    public void showSignSuccess() {
        // Rebuilds the stored signee list from the signature file, keeping the argument in step
        // with the current signees.
        List sigElems = (List) Parcels.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
        if (sigElems != null && !sigElems.isEmpty()) {
            List mEntities = new ArrayList<>(sigElems.size());
            String objectId = "";
            for (BinderSigneeVO element : (List<BinderSigneeVO>) sigElems) {
                BinderEntity entity = element.toBinderSignee();
                mEntities.add(entity);
                // The object id comes from the first signee that has a non-empty one; later
                // signees are assumed to share it.
                if (TextUtils.isEmpty(objectId)) {
                    objectId = entity.getObjectId();
                }
            }

            String itemId = getArguments().getString("workflow_not_started_step_item_id");
            SignatureFile doc = new SignatureFile();
            doc.setItemId(itemId);
            doc.setObjectId(objectId);
            // The same list instance is cleared and refilled, then stored again under the same
            // key.
            sigElems.clear();

            for (SignatureRequest sign : doc.getSignees()) {
                BinderSigneeVO element = new BinderSigneeVO();
                element.copyFrom(sign);
                sigElems.add(element);
            }
            getArguments().putParcelable("workflow_esign_real_signees", Parcels.wrap(sigElems));
        }
    }

    public void showDocument(SignatureFile doc) {
        // Mode 3 is the signing mode that updateActionButtons and onPageSelected check for; it is
        // set before loading so the listeners already see it.
        AnnotationState.getInstance().setMode(3);
        // A document with status 40 is opened locked, so annotation state refuses edits.
        if (doc != null && doc.getStatus() == 40) {
            AnnotationState.getInstance().setLocked(true);
        }
        applyTopMargin();
        if (binder != null && binder.isAnonymousSign()) {
            AnnotationState.getInstance().setAnonymous(true);
        }
        initSignatureSettings();
        if (this.pageController != null) {
            pageController.loadSignatureFile(doc, fillColors, actionLabels);
        }

        if (doc != null) {
            setSignedFile(doc);
            applyActionBarTitle(doc.getName());
        }
        updatePageIndicator();
        // Anonymous signers who are not in a mock workflow step get only the sign action; everyone
        // else gets the full panel.
        if (binder != null && binder.isAnonymousSign() && !isMockWorkflowStep()) {
            actionPanel.showSignOnly();
        } else {
            setActionPanelVisible(true);
            updateActionButtons(doc);
        }
        // Applied after a short delay so the pages loaded above are in place before their status
        // is drawn.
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

    @Override
    public void onViewAttached(View view) {
        // Recording is refused with a message unless isBinderEmpty() is true, and also while a
        // meeting is being recorded.
        if (!isBinderEmpty()) {
            UiUtils.showMessage(getHostActivity(),
                    ApplicationDelegate.formatString(StringRes.record_not_allowed_format, getPageTitle()));
            return;
        }
        if (MeetManager.isMeetActive() && MeetManager.getInstance().isRecording()) {
            MXAlertDialog.showAlert(ApplicationDelegate.getAppContext(),
                    ApplicationDelegate.getString(StringRes.meeting_in_progress), null);
            return;
        }
        //disable android full screen
        AndroidUtils.disableFullScreen(true, getHostActivity());

        // The record service is bound only when clipping is enabled; screen capture is requested
        // in either case.
        if (clipEnabled) {
            Intent intent = new Intent(getContext(), RecordService.class);
            getContext().bindService(intent, recordServiceConnection, Context.BIND_AUTO_CREATE);
        }
        requestScreenCapture();
    }

    @Override
    public void showCommentAdded(BinderEntity newFile) {
        SignatureFile curFile = pageController.getSignatureFile();
        // The dialog appears when closing is allowed or the changed entity is the file on screen.
        // It cannot be dismissed, and confirming posts event 222 and closes the activity.
        if (closeAllowed || curFile != null && curFile == newFile) {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(StringRes.file_unavailable_title)
                    .setMessage(StringRes.file_unavailable_message)
                    .setCancelable(false)
                    .setPositiveButton(StringRes.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppEventBus.getDefault().post(new BusEvent(222));
                            getHostActivity().finish();
                        }
                    }).show();
        }
    }

    @Override
    public void onViewUpdated(View view) {
        // Only acts while busy and a Page is showing; the page is handed off as a temporary
        // whiteboard and this screen is closed.
        if (isBusy) {
            BinderEntity item = getCurrentPage();
            if (item instanceof Page) {
                PageViewPresenterImpl presenter = (PageViewPresenterImpl) pageController;
                Page page = (Page) item;
                presenter.setTemporaryPage(page);
                // Hand the page over as a temporary whiteboard
                Intent it = new Intent("com.belrazo.temp.whiteboard");
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.copyFrom(page);
                it.putExtra("pager", Parcels.wrap(pageVO));
                LocalBroadcaster
                        .getInstance(getContext()).sendBroadcast(it);
                getHostActivity().finish();
            }
        }
    }

    @Override
    public void showNotice(int id, String msg) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        int buttonText = StringRes.button_open_editor;
        builder.setMessage(getResources().getString(StringRes.web_editor_confirm_message));
        builder.setPositiveButton(buttonText, this);
        builder.show(getParentFragmentManager(), "open_webeditor_confirm");
    }

    @Override
    public void onRecordingStarted() {
        AndroidUtils.disableFullScreen(true, getHostActivity());
        PageDetailActionPanel panel = actionPanel;
        if (panel != null) {
            panel.hideForRecording();
        }
        // Remembers the page showing when recording began.
        currentItem = getCurrentPage();
    }

    @Override
    public void openLink(String url, String title, BinderFile file) {
        // The failure case skips LinkOpener and still calls FileTracker.
        LinkOpener.open(getHostActivity(), Uri.parse(url.toString()), title);
        FileTracker.onLinkOpened(file);
    }

    public boolean switchToAnnotationTray(boolean force) {
        Log.d("PageView", "switchToAnnotationTray(), force={}", Boolean.valueOf(force));
        BaseActionPanel panel = actionPanel;
        if (panel == null) {
            return false;
        }
        // force bypasses the panel's own check; it is used by the retry posted below.
        if (!force && !panel.canSwitchToAnnotationTray()) {
            return false;
        }
        // If the primary fragment is not ready yet, the switch is retried on the next main-loop
        // pass with force set. It returns true here even though nothing has switched yet.
        if (getPrimaryFragment2() != null) {
            ((PageFragment) pagerAdapter.getPrimaryItem()).prepareAnnotation();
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
        AppEventBus.getDefault().post(new BusEvent(233));
        onViewFocus(null);
    }

    public void openCurrentPageElement() {
        PageFragment pageFragment = getPrimaryFragment2();
        if (pageFragment != null) {
            String elementId = pageFragment.getSelectedElementId();
            // Nothing opens when the selected element id does not match an element of the loaded
            // signature file.
            SignatureElement element = pageController.findElement(elementId);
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
        hideNoteInput();
        updateToolbar();
        BinderPagerAdapter adapter = pagerAdapter;
        BinderEntity item = null;
        if (adapter != null) {
            Log.i("PageView", "onPageSelected: count={}", Integer.valueOf(adapter.getCount()));
            item = pagerAdapter.getItem(position);
            // Only a non-file item clears a visible overlay; a null item or a BinderFile triggers
            // a full refresh instead.
            if (item != null && !(item instanceof BinderFile)) {
                if (isOverlayVisible()) {
                    bindPageView(null);
                }
            } else {
                refreshView();
            }
            updateActionBarTitle(item);
            updateActionButtons(item);
        }
        if (actionPanel != null) {
            if (AnnotationState.getInstance().getMode() != 3) {
                actionPanel.setEditVisible(!binder.isLocked() && canEditDocument());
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
                    // Pages of type 1 stand alone: navigation is hidden and the indicator is fixed
                    // at 1 of 1.
                    if (page.getPageType() == 1) {
                        actionPanel.setPageNavigationVisible(false);
                        pageCount = 1;
                        pageIndex = 1;
                    } else {
                        BinderFile file = page.getFile();
                        if (file != null) {
                            pageCount = file.getPageCount();
                            pageIndex = pagerAdapter.getPosition(item);
                        } else {
                            pageCount = 1;
                            pageIndex = 1;
                        }
                        actionPanel.setPageNavigationVisible(true);
                    }
                    BinderFileViewPresenter presenter = pageController;
                    // While a signature file is loaded it remains the current entity for every
                    // page, so actions target the whole document rather than the single page.
                    if (presenter != null && presenter.getSignatureFile() != null) {
                        BinderFileViewPresenter current = pageController;
                        current.setCurrentEntity(current.getSignatureFile());
                    } else {
                        BinderFileViewPresenter current = pageController;
                        if (current != null) {
                            current.setCurrentEntity(item);
                        }
                    }
                } else {
                    actionPanel.setPageNavigationVisible(false);
                    BinderFileViewPresenter presenter = pageController;
                    if (presenter != null) {
                        presenter.setCurrentEntity(item);
                    }
                    pageCount = 1;
                    pageIndex = 1;
                }
                // A file reporting zero pages gets no indicator at all rather than a "0 of 0"
                // label. The second argument shows the navigation only when there is more than one
                // page.
                if (pageCount != 0) {
                    actionPanel.setPageIndicator(getString(StringRes.page_index_format, Integer.valueOf(pageIndex), Integer.valueOf(pageCount)), pageCount != 1, 0);
                }
            } else {
                updatePageIndicator();
            }
        }
        // Posted so the primary fragment for the new position exists by the time it is looked up;
        // the activity may already be gone by then, hence the null check.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getHostActivity() == null) {
                    Log.w("PageView", "onPageSelected: activity destroyed!");
                    return;
                }
                PageFragment pageFragment = getPrimaryFragment2();
                if (pageFragment == null) {
                    Log.w("PageView", "onPageSelected: cannot get primary fragment!");
                } else if (pageFragment.getPageContent() instanceof ImagePageView) {
                    if (!actionPanel.isTipsShown()) {
                        showPositionTips();
                    }
                    refreshPagerState();
                }
                openFlowIfRequested();
            }
        });
        // Expand files next to the selected item into their pages
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Pages are expanded only for the immediate neighbours (position - 1 and position
                // + 1); items further away stay as single file entries until they become
                // neighbours.
                int newPosition = position;
                int prev = newPosition - 1;
                int next = newPosition + 1;
                int changed = 1;
                BinderEntity prevItem;
                List<Page> prevPages;
                int prevChanged;
                // Only a neighbouring BinderFile with a non-empty page list is expanded; a null or
                // empty list leaves the item in place, so the adapter count never drops.
                if (prev >= 0 && prev < pagerAdapter.getCount() && (prevItem = pagerAdapter.getItem(prev)) instanceof BinderFile
                        && (prevPages = ((BinderFile) prevItem).getPages()) != null && !prevPages.isEmpty()) {
                    // Insert the pages after the file before removing it, so the file's own index
                    // stays valid for the remove call that follows.
                    pagerAdapter.getItems().addAll(prev + 1, prevPages);
                    pagerAdapter.getItems().remove(prev);
                    // Replacing the previous item with N pages shifts the selected item right by N
                    // - 1. With position 5 and a 3-page file at 4, the selected item moves to 7.
                    newPosition = position + prevPages.size() - 1;
                    prevChanged = 1;
                } else {
                    prevChanged = 0;
                }
                BinderEntity nextItem;
                List<Page> nextPages;
                // The next index is checked against the count after any expansion of the previous
                // item. The original item at position + 1 has moved, so this may test a different
                // item when the previous one was expanded.
                if (next >= 0 && next < pagerAdapter.getCount() && (nextItem = pagerAdapter.getItem(next)) instanceof BinderFile
                        && (nextPages = ((BinderFile) nextItem).getPages()) != null && !nextPages.isEmpty()) {
                    pagerAdapter.getItems().addAll(next + 1, nextPages);
                    pagerAdapter.getItems().remove(next);
                } else {
                    // changed ends up 1 when either neighbour was expanded and 0 only when neither
                    // was, so notifyChanged runs at most once per selection.
                    changed = prevChanged;
                }
                if (changed != 0) {
                    pagerAdapter.notifyChanged();
                    // The jump is immediate so the user stays on the same content while indexes
                    // move under it; without it the pager would show whatever item now sits at the
                    // old index.
                    viewPager.setCurrentItemImmediately(newPosition);
                }
            }
        }, 300L);
        BinderPagerAdapter currentAdapter = pagerAdapter;
        if (currentAdapter != null) {
            // The argument counts items after the selected one. With 10 items and position 9 this
            // is 0, meaning the last item is showing.
            updateMandatoryReadView(currentAdapter.getCount() - 1 - position);
        }
    }

    @Override
    public void onStartEditing() {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().startEditing(true);
        }
    }

    @Override
    public void onStopEditing() {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().stopEditing();
        }
    }

    @Override
    public void releasePage() {
        // Offline, this does nothing. The sign flow needs a loaded signature file, which
        // getSignatureFile() is expected to return here.
        if (!AndroidUtils.isNetworkAvailable(getContext())) {
            return;
        }
        BinderObjectVO binderVO = new BinderObjectVO();
        binderVO.copyFrom(this.binder);

        EntityVO file = new BinderFileVO();
        file.setObjectId(pageController.getSignatureFile().getObjectId());
        file.setItemId(pageController.getSignatureFile().getId());

        Bundle bundle = new Bundle();
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));
        bundle.putParcelable("BinderFileVO", Parcels.wrap(file));
        bundle.putBoolean("key_anonymous_sign", this.binder.isAnonymousSign());
        // The feed sequence stays at -1 unless it was set elsewhere.
        bundle.putLong("file_page_feed_sequence", feedSequence);

        UiUtils.startFragmentActivity(ApplicationDelegate.getAppContext(), MXSignActivity.class, SignatureInitialsFragment.class.getName(), bundle);
        getHostActivity().finish();
    }

    @Override
    public void hideNoNetwork() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.file_unavailable_title)
                .setMessage(StringRes.file_unavailable_message)
                .setCancelable(false)
                .setPositiveButton(StringRes.button_ok, (d, w) -> onFirstDialogClick(d, w)).show();
    }

    @Override
    public void onFacingClick(View view, int facing) {
        stopFloatingCamera();
        startFullScreenCamera(facing);
    }

    protected void updateSignMenu(boolean enabled) {
        // View-only binders always get the sign actions and a custom Finish button, whatever the
        // annotation mode is.
        if (binder.isViewOnly()) {
            BaseActionPanel panel = actionPanel;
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
        int mode = AnnotationState.getInstance().getMode();
        // Mode 2 shows a Save title. Modes 1 and 4 fall through to the Done title, and any other
        // mode changes nothing.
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
                // This runs even when doneMenuItem is null, unlike the guarded calls around it.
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
                // The text is tinted for the enabled or disabled state because the menu item's own
                // enabled flag may not change how it looks.
                int color = ThemeColors.resolve(context, colorAttr, 0);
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
        int color = ThemeColors.resolve(context, colorAttr, 0);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), 0);
        MenuItem titleItem = doneMenuItem;
        if (titleItem != null) {
            titleItem.setTitle(spannable);
        }
    }

    @Override
    public void onRecordStopped(View view) {
        // Mode 0 marks that no recording is running; buttons are refreshed before doRecord(false)
        // ends the recording.
        recordMode = 0;
        updateActionButtons(getCurrentPage());
        doRecord(false);
    }

    @Override
    public void showSignDone(SignatureFile document) {
        BinderObjectVO board = new BinderObjectVO();
        board.copyFrom(new Board(document.getObjectId()));
        BinderFileVO file = new BinderFileVO();
        file.copyFrom(document);

        Bundle bundle = new Bundle();
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(board));
        bundle.putParcelable("BinderFileVO", Parcels.wrap(file));
        bundle.putBoolean("key_sign_now", true);
        UiUtils.showFragment(requireActivity(), Navigator.getActivityClass(8), SignatureInitialsFragment.class.getName(), bundle, SignatureInitialsFragment.class.getSimpleName());
        onViewFocus(null);
    }

    protected void updateActionButtons(BinderEntity item) {
        if (actionPanel == null) {
            return;
        }
        // Checks run in priority order: view-only, then mock workflow step, then locked binder,
        // then a missing item. Each of these returns early, so later rules never override them.
        boolean viewOnly = binder.isViewOnly();
        boolean commentAllowed = true;
        if (viewOnly) {
            actionPanel.hideAllActions();
            actionPanel.setViewOnly(true);
            return;
        }
        if (isMockWorkflowStep()) {
            actionPanel.hideAllActions();
            return;
        }
        if (binder.isLocked()) {
            actionPanel.setClipEnabled(false);
            actionPanel.setCommentEnabled(false);
            actionPanel.setMoreEnabled(false);
            actionPanel.setAnnotationButtons(false, false);
            actionPanel.setEditVisible(false);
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
        if (item == null) {
            actionPanel.setAnnotationButtons(false, false);
            actionPanel.setCommentEnabled(false);
            actionPanel.setMoreEnabled(false);
            return;
        }
        BinderFileViewPresenter targetPresenter = pageController;
        if (targetPresenter != null) {
            targetPresenter.setActionTarget(getPageForAction());
        }
        // A plain entity with no signature file loaded only updates edit visibility here. Signing
        // content in mode 3 gets a reduced panel and returns; mode 2 resets the panel and then
        // continues.
        if (!(item instanceof SignatureFile) && pageController.getSignatureFile() == null) {
            if (AnnotationState.getInstance().getMode() != 3) {
                actionPanel.setEditVisible(missedMenuButtons && canEditDocument());
            }
        } else {
            if (AnnotationState.getInstance().getMode() == 3) {
                actionPanel.setAnnotationButtons(false, false);
                // Comments during signing need both the enable_comment_while_drawing flag and
                // canShowSignature().
                actionPanel.setCommentEnabled(!FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_comment_while_drawing) || !canShowSignature() ? false : commentAllowed);
                actionPanel.setMoreEnabled(false);
                actionPanel.setEditVisible(false);
                actionPanel.setClipEnabled(false);
                actionPanel.showDefaultActions();
                return;
            }
            if (AnnotationState.getInstance().getMode() == 2) {
                actionPanel.showDefaultActions();
                actionPanel.hideAllActions();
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
            // Pages of type 20 depend on signing permission rather than edit permission, and
            // viewer settings can still veto either.
            if (page.getPageType() == 20) {
                hasEditButton = canSign();
            } else {
                hasEditButton = canEdit2();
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
        // The annotate button also needs isBinderEmpty() to be true.
        actionPanel.setAnnotationButtons(hasEditButton && !editDisabled, missedMenuButtons && annotatable);
        actionPanel.setClipEnabled(missedMenuButtons && clippable);
        if (!actionPanel.hasCustomMoreState()) {
            actionPanel.setMoreEnabled(canUseFloatingCamera());
        }
        if (isPage && !PageDrawUtils.isDrawable((Page) item) && isFullscreenMode()) {
            actionPanel.hideEditButton();
        }
        if (isPage) {
            if (!pageController.canShare((Page) item)) {
                actionPanel.setMoreEnabled(false);
            }
        } else if (isFile) {
            if (!pageController.canShare(((BinderFile) item).getFirstPage())) {
                actionPanel.setMoreEnabled(false);
            }
            if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_comment_on_non_preview_file)) {
                actionPanel.setCommentEnabled(false);
                Log.w("PageView", "checkButtons: <enable_comment_on_non_preview_file> flag is disabled!");
            }
        }
        // The default or sign action set is applied only outside modes 1, 2 and 4, where the menu
        // drives the actions.
        if (AnnotationState.getInstance().getMode() != 2 &&
                AnnotationState.getInstance().getMode() != 4 &&
                AnnotationState.getInstance().getMode() != 1) {

            if (actionInProgress) {
                actionPanel.showSignActions();
            } else {
                actionPanel.showDefaultActions();
            }
        }
    }

    public void confirmExitSigning() {
        if (binder.isAnonymousSign()) {
            PopupWindow window = AndroidUtils.createSignPopup(getHostActivity(), this);
            signPopup = window;
            if (window != null) {
                window.showAtLocation(rootView.findViewById(IdRes.popup_anchor), 81, 0, 0);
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
                            // Signing is cancelled on the server side before the local edit state
                            // is reset.
                            pageController.cancelSigning();
                            onViewFocus(null);
                            setEditing(false);
                        }
                    }).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // actionPanel is expected to exist by this lifecycle point, since it is used here without
        // a null check.
        if (clipEnabled && isBinderClip()) {
            actionPanel.setClipVisible(true);
        }
    }
}
