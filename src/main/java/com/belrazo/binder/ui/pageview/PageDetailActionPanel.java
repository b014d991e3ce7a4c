/*
 * Drives the page-detail bottom toolbar: it binds the action buttons once inflation finishes,
 * routes their clicks to the inherited actionListener, and decides when the panel may appear. The
 * inherited toolPanel is used as a ViewFlipper whose child 0 holds the annotation tools and child
 * 1 the clip-recording controls, and many methods test or switch that index. The inner
 * ClipActionPanel owns the recording controls, a StopWatch for elapsed time and a lazily inflated
 * fullscreen CameraView. It keeps camera and clip flags that its updateControls turns into button
 * visibility and click handlers. The outer lock, unlock, enable-annotating and disable-annotating
 * overrides forward to it, so the timer pauses, resumes, starts and resets with those states.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.common.PrefsHelper;
import com.belrazo.binder.ui.pageview.widget.PaginationView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.meetsdk.CameraController;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

import app.annotation.AnnotationState;
import app.common.listener.SizeListener;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.StringRes;
import app.sync.SessionManager;
import app.util4.StopWatch;

public class PageDetailActionPanel extends AnnotationToolbar {

    /**
     * Log tag shared by this class and the inner clip panel.
     */
    private static final String TAG = PageDetailActionPanel.class.getSimpleName();

    private MaterialButton leftActionButton;
    private MaterialButton rightActionButton;
    private ConstraintLayout bottomContainer;

    private Button nextSignButton;
    private ImageButton previousPageButton;
    private ImageButton nextPageButton;
    private PaginationView paginationView;

    private ImageView annotateButton;
    private ImageView signButton;
    private AppCompatImageView cameraButton;
    private AppCompatImageView overlayButton;

    private TextView commentsCountText;
    /**
     * Created in onFinishInflate, so every method that forwards to it requires inflation to have
     * finished first.
     */
    private ClipActionPanel clipPanel;

    /**
     * Receives the elapsed recording time in whole seconds on each stopwatch tick; may be null, in
     * which case ticks only update the time text.
     */
    private SizeListener recordStatusListener;
    private View extraPanel2;
    /**
     * Hidden whenever the clip panel, the annotation tray or sign mode takes over the bar, and
     * shown again by setAnnotateEnabled or disableAnnotating.
     */
    private View mainActionsView;

    /**
     * Written by the inner panel when the camera stub is first inflated; both stay null until
     * openCamera runs.
     */
    private ViewGroup fullscreenCameraContainer;
    private ImageButton closeCameraButton;

    /**
     * Only read back by hasCustomMoreState.
     */
    private boolean ownerMode;
    /**
     * Set only by enterSignMode; while true, canSwitchToAnnotationTray returns false.
     */
    private boolean signMode;

    public PageDetailActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The argument works inversely to what the name suggests: true makes the button GONE and false
     * makes it VISIBLE. signButton must already be bound by onFinishInflate.
     */
    public void setSignButtonHidden(boolean show) {
        signButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public boolean hasExtraPanel() {
        return extraPanel2 != null;
    }

    /**
     * The clip panel inflates the camera stub on first use and re-attaches the camera view after
     * an earlier close.
     */
    public void startFullscreenCamera(int facing) {
        clipPanel.openCamera(facing);
    }

    public void stopFullscreenCamera(boolean isFullscreen) {
        clipPanel.closeCamera(isFullscreen);
    }

    /**
     * Child 1 of the flipper is the clip-recording controls, as set by showClipPanel and
     * enableAnnotating. toolPanel must be a non-null ViewFlipper here, since it is cast and
     * dereferenced without a check.
     */
    public boolean isClipPanelShowing() {
        return ((ViewFlipper) toolPanel).getDisplayedChild() == 1;
    }

    /**
     * Null until openCamera has inflated the camera stub for the first time.
     */
    public CameraView getCameraView() {
        return clipPanel.cameraView;
    }

    public View getSignButton() {
        return signButton;
    }

    @Override
    public void onClick(View v) {
        // Clicks from every view registered with this listener arrive here. An id without a branch
        // goes to super.onClick; overlayButton, for instance, is registered but has no branch of
        // its own.
        final int id = v.getId();
        if (id == IdRes.annotateButton) {
            onAnnotateClicked(v);
        } else if (id == IdRes.cameraButton) {
            notifyToolClick(v);
        } else if (id == IdRes.signButton) {
            onSignClicked(v);
        } else if (id == IdRes.previousPageButton) {
            // Navigation, pagination and left/right action clicks are dropped silently when no
            // actionListener is attached.
            if (actionListener != null) {
                actionListener.removeOverlays();
            }
        } else if (id == IdRes.nextPageButton) {
            if (actionListener != null) {
                actionListener.onPageDone();
            }
        } else if (id == IdRes.paginationView) {
            if (actionListener != null) {
                actionListener.hideMenu();
            }
        } else if (id == IdRes.leftActionButton) {
            if (actionListener != null) {
                actionListener.flipPage();
            }
        } else if (id == IdRes.rightActionButton) {
            if (actionListener != null) {
                actionListener.releasePage();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onFinishInflate() {
        // The lookups below run here and not in the constructor because child views exist only
        // once inflation has finished.
        super.onFinishInflate();
        // camera button
        cameraButton = super.findViewById(IdRes.cameraButton);
        cameraButton.setOnClickListener(this);

        // Clips count as allowed when the session has no message manager; otherwise the manager's
        // flag decides.
        boolean clipEnabled = true;
        // whether clip is allowed
        if (SessionManager.getInstance().getMessageManager() != null) {
            clipEnabled = SessionManager.getInstance().getMessageManager().isClipEnabled();
        }
        // whether available camera exist
        boolean cameraAvailable = Build.VERSION.SDK_INT >= 21 &&
                MXCamerasUtil.getFrontCameraId() != -1;
        // The button is enabled only on API 21 or newer, with a front camera id other than -1, and
        // with clips allowed. A device that has only a back camera therefore starts with the
        // button disabled, even when clips are allowed.
        cameraButton.setEnabled(cameraAvailable && clipEnabled);

        // video clip panel
        clipPanel = new ClipActionPanel(this);

        annotateButton = (ImageView) super.findViewById(IdRes.annotateButton);
        // annotateButton is treated as optional here. The views dereferenced directly below
        // (camera, overlay, sign, both action buttons, bottom container, page buttons, pagination)
        // must exist in the layout.
        if (annotateButton != null)
            annotateButton.setOnClickListener(this);

        commentsCountText = super.findViewById(IdRes.commentsCount);
        // main actions
        mainActionsView = super.findViewById(IdRes.mainActions);

        // overlay
        overlayButton = super.findViewById(IdRes.overlayButton);
        overlayButton.setOnClickListener(this);

        // sign
        signButton = super.findViewById(IdRes.signButton);
        signButton.setOnClickListener(this);

        leftActionButton = super.findViewById(IdRes.leftActionButton);
        leftActionButton.setOnClickListener(this);

        rightActionButton = super.findViewById(IdRes.rightActionButton);
        rightActionButton.setOnClickListener(this);

        bottomContainer = super.findViewById(IdRes.bottomContainer);
        // The sign container starts hidden; setSignContainerVisible or showSignOnly reveals it.
        bottomContainer.setVisibility(View.GONE);

        previousPageButton = findViewById(IdRes.previousPageButton);
        previousPageButton.setOnClickListener(this);

        nextPageButton = findViewById(IdRes.nextPageButton);
        nextPageButton.setOnClickListener(this);

        paginationView = findViewById(IdRes.paginationView);
        // Pagination starts hidden; showPaginationView and refreshLayout decide its visibility
        // later.
        paginationView.setVisibility(View.GONE);
        paginationView.setOnClickListener(this);
    }

    @Override
    public void updateModeIcon(boolean overlayChecked, boolean canAnnotate) {
        Log.d(TAG, "showPageAnnotationButton, {}, {}", overlayChecked, canAnnotate);
        super.updateModeIcon(overlayChecked, canAnnotate);
        // Clip controls count as enabled only when the overlay is checked and the listener reports
        // no edit mode. canAnnotate becomes the clip panel's flag for toggle-button visibility.
        // actionListener must be non-null at this point.
        clipPanel.setClipEnabled(overlayChecked && !actionListener.isInEditMode(), canAnnotate);
    }

    public void showOverlayButton(boolean show) {
        if (overlayButton != null) {
            overlayButton.setVisibility(show ? VISIBLE : GONE);
            // The overlay button is left disabled whether shown or hidden, so canShowPanel does
            // not count it after this call.
            overlayButton.setEnabled(false);
        }
        if (show) {
            // Only the show path hides the mode image; hiding the overlay button leaves the mode
            // image as it was.
            super.hideModeImage();
        }
    }

    public void setAnnotateEnabled(boolean show) {
        if (mainActionsView != null) {
            // When mainActionsView exists, it is always made visible, and the argument only
            // enables or disables annotate. annotateButton must then be non-null, since it is
            // dereferenced without a check.
            mainActionsView.setVisibility(View.VISIBLE);
            annotateButton.setEnabled(show);
        }
    }

    public void setCameraEnabled(boolean enabled) {
        // Below API 21 the method returns without touching the button, which keeps the disabled
        // state set in onFinishInflate.
        if (Build.VERSION.SDK_INT < 21) {
            Log.i(TAG, "showPageRecButton: clip disabled for 4.x!");
            return;
        }

        boolean bEnable = true;
        // Same default as in onFinishInflate: with no message manager, clips count as allowed.
        if (SessionManager.getInstance().getMessageManager() != null) {
            bEnable = SessionManager.getInstance().getMessageManager().isClipEnabled();
        }

        if (cameraButton != null) {
            cameraButton.setEnabled(enabled && bEnable);
        }
    }

    public void showPaginationView(boolean enabled) {
        // The request is ignored only when the toolbar is not visible and the annotation mode is
        // 0. In any other mode (onAnnotateClicked sets 2), pagination follows the argument even
        // while the toolbar is hidden.
        if (toolbar.getVisibility() != View.VISIBLE &&
                AnnotationState.getInstance().getMode() == 0) {
            Log.w(TAG, "showPaginationView: main toolbar is not visible");
            return;
        }

        if (paginationView != null) {
            paginationView.setVisibility(enabled ? VISIBLE : GONE);
        }
    }

    public void setSignButtonVisible(boolean enabled) {
        // canSign acts as a veto: when the manager disables signing, the button is GONE whatever
        // the argument. With no manager, the argument alone decides.
        boolean canSign = true;
        if (SessionManager.getInstance().getMessageManager() != null) {
            canSign = SessionManager.getInstance().getMessageManager().isSignEnabled();
        }

        if (signButton != null) {
            signButton.setVisibility(canSign ? (enabled ? VISIBLE : GONE) : GONE);
        }
    }

    public void setSignContainerVisible(boolean show) {
        if (bottomContainer != null) {
            bottomContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void refreshLayout() {
        super.refreshLayout();
        // Pagination is touched only when the listener reports content. It is then shown when
        // extraPanel2 is set; otherwise it copies the toolbar's visibility (VISIBLE, INVISIBLE or
        // GONE).
        if (paginationView != null && actionListener != null && actionListener.hasContent()) {
            paginationView.setVisibility(extraPanel2 != null ?
                    View.VISIBLE : toolbar.getVisibility());
        }
    }

    private void onAnnotateClicked(View v) {
        // Full mode is reset and the tray and mode 2 are in place before the listener is called,
        // so bindPageView sees the annotating state.
        resetFullMode();
        // Annotating: the tool tray replaces the main actions and the pages take drawing (mode 2).
        showAnnotationTray();
        AnnotationState.getInstance().setMode(2);
        if (actionListener != null) {
            actionListener.bindPageView(v);
        }
    }

    private void onSignClicked(View v) {
        if (actionListener != null) {
            actionListener.removeView(v);
        }
    }

    private void notifyToolClick(View v) {
        // Cancels any pending what-code 1 on the inherited handler, the same message
        // onPanelStateChanged schedules 2000 ms after the panel shows, then notifies the listener.
        handler.removeMessages(1);
        if (actionListener != null) {
            actionListener.onPageLoaded();
        }
    }

    public void updateActionState() {
        // While canShowPanel allows it, auto-hide is paused so the panel stays up; otherwise the
        // panel is dismissed if its primary part is showing.
        if (canShowPanel()) {
            pauseAutoHide();
        } else {
            dismissActionPanel();
        }
    }

    public void dismissActionPanel() {
        // Does nothing when the primary panel is already hidden.
        if (isPrimaryVisible()) {
            updatePanels(false);
        }
    }

    @Override
    public void lockPanel() {
        super.lockPanel();
        // Locking also freezes the clip stopwatch and shows the paused text; unlockPanel resumes
        // counting from the stored offset.
        clipPanel.onClipPaused();
    }

    @Override
    public void unlockPanel() {
        super.unlockPanel();
        clipPanel.onClipResumed();
    }

    @Override
    public void enableAnnotating() {
        super.enableAnnotating();
        if (mainActionsView != null) {
            mainActionsView.setVisibility(View.GONE);
        }
        if (toolPanel != null) {
            ((ViewFlipper) toolPanel).setDisplayedChild(1);
            toolPanel.setVisibility(View.VISIBLE);
        }
        // The clip starts after the flip to child 1 because updateControls, called inside
        // onClipStarted, returns early unless that child is displayed. The stopwatch then counts
        // from zero.
        clipPanel.onClipStarted();
    }

    @Override
    public void disableAnnotating() {
        super.disableAnnotating();
        if (mainActionsView != null) {
            mainActionsView.setVisibility(View.VISIBLE);
        }
        if (toolPanel != null) {
            ((ViewFlipper) toolPanel).setDisplayedChild(0);
        }
        // onClipStopped does its own hiding of the record button and time text and resets the
        // stopwatch, without relying on updateControls.
        clipPanel.onClipStopped();
    }

    public void pauseClipPanel() {
        // Forwards only when the clip child is displayed; otherwise no camera or clip state is
        // saved, and resumeClipPanel does nothing either.
        if (isClipPanelShowing()) {
            clipPanel.onViewPaused();
        }
    }

    /** Enables or disables the comments entry, the view that shows the comment count. */
    public void setCommentEnabled(boolean enabled) {
        if (commentsCountText != null) {
            commentsCountText.setEnabled(enabled);
        }
    }

    /**
     * For example, 0 hides the badge and empties its text, 7 shows "7", 99 shows "99", and 100 or
     * more shows "...". A negative count is shown as its number, such as "-3".
     */
    public void setCommentsCount(int count) {
        if (commentsCountText != null) {
            if (count == 0) {
                commentsCountText.setText("");
                commentsCountText.setVisibility(View.GONE);
            } else {
                commentsCountText.setVisibility(View.VISIBLE);
                if (count > 99) {
                    commentsCountText.setText("...");
                } else {
                    commentsCountText.setText(String.valueOf(count));
                }
            }
        }
    }

    /**
     * Ignored while nextSignButton is null, and getNextSignButtonText then returns null.
     */
    public void setNextSignButtonText(int resourceId) {
        if (nextSignButton != null) {
            nextSignButton.setText(resourceId);
        }
    }

    public void resumeClipPanel() {
        if (isClipPanelShowing()) {
            clipPanel.onViewResumed();
        }
    }

    /**
     * Main actions are hidden and the flipper moved to child 1 before onClipPrepared runs, so its
     * updateControls call takes effect. preferSdkCamera true marks the clip as prepared; false
     * marks it as opened.
     */
    public void showClipPanel(boolean preferSdkCamera) {
        Log.d(TAG, "showClipActionPanel...");
        // hide main action panel
        if (mainActionsView != null) {
            mainActionsView.setVisibility(View.GONE);
        }
        if (toolPanel != null) {
            // show clip action panel
            ((ViewFlipper) toolPanel).setDisplayedChild(1);
            toolPanel.setVisibility(View.VISIBLE);
        }
        clipPanel.onClipPrepared(preferSdkCamera);
    }

    public void openClipFile() {
        clipPanel.onClipFileOpened();
    }

    public void startCameraPreview() {
        // Reports a non-fullscreen camera start, so the back and toggle buttons stay available in
        // the annotating branch. stopCameraPreview mirrors this.
        clipPanel.onCameraStarted(false);
    }

    public void stopCameraPreview() {
        clipPanel.onCameraStopped(false);
    }

    public void setFloatingCameraEnabled(boolean isEnabled) {
        // Read when the camera is flipped while a clip file is open and no fullscreen view is
        // attached, and when a camera is restored after a pause. true routes to onAnnotationAdded
        // and false to handlePageEvent.
        clipPanel.setPreferMeetCamera(isEnabled);
    }

    public void setOnRecordStatusListener(SizeListener listener) {
        recordStatusListener = listener;
    }

    public void setVideoClipEnabled(boolean enabled) {
        // With auto start on, onClipPrepared clicks the flip button itself, and the flip button is
        // offered while no clip is prepared.
        clipPanel.setAutoStart(enabled);
    }

    /**
     * page is zero-based. Page 0 of 3 hides previous and shows next; page 2 of 3 shows previous
     * and hides next; page 0 with a size of 1 or 0 hides both.
     */
    public void updatePageNavButtons(int page, int size) {
        if (previousPageButton != null) {
            previousPageButton.setVisibility(page > 0 ? View.VISIBLE : View.GONE);
        }

        if (nextPageButton != null) {
            nextPageButton.setVisibility(page < size - 1 ? View.VISIBLE : View.GONE);
        }
    }

    public String getNextSignButtonText() {
        if (nextSignButton != null) {
            return nextSignButton.getText().toString();
        }
        return null;
    }

    public void hideSecondaryPanel() {
        if (toolPanel != null) {
            toolPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The margin is set on the existing params object, which must be a MarginLayoutParams or the
     * cast throws. Only the bottom margin is set; the other three become 0.
     */
    public void setPaginationInfo(String paginationText, boolean showIcon, int bottomMargin) {
        if (paginationView != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                    paginationView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, bottomMargin);
            paginationView.setText(paginationText);
            paginationView.setIconVisible(showIcon);
        }
    }

    @Override
    public void onPanelStateChanged(boolean isShown) {
        // Showing the panel schedules what-code 1 on the handler after 2000 ms; hiding it cancels
        // that message. Both paths are skipped while handler is null.
        super.onPanelStateChanged(isShown);
        if (!isShown) {
            if (handler != null) {
                handler.removeMessages(1);
            }
        } else {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(1, 2000);
            }
        }
    }

    @Override
    protected boolean canShowPanel() {
        // The view-only and collapsed vetoes are checked first. After them, any one enabled
        // control among annotate, overlay, mode image, sign and camera is enough to allow the
        // panel.
        if (isViewOnly()) {
            return false;
        }

        if (isCollapsed()) {
            return false;
        }

        // show panel when any action button is available
        if (annotateButton != null && annotateButton.isEnabled()) {
            return true;
        }

        if (overlayButton != null && overlayButton.isEnabled()) {
            return true;
        }

        if (modeImage != null && modeImage.isEnabled()) {
            return true;
        }

        if (signButton != null && signButton.isEnabled()) {
            return true;
        }

        if (cameraButton != null && cameraButton.isEnabled()) {
            return true;
        }

        return false;
    }

    /** Shows or hides the main action buttons (annotate, camera, sign). */
    public void setActionsEnabled(boolean enabled) {
        if (mainActionsView != null) {
            mainActionsView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /** Only the sign action stays: the main actions are hidden and the sign container shown. */
    public void showSignOnly() {
        setActionsEnabled(false);
        setSignContainerVisible(true);
    }

    /** The binder owner gets the more-options button, whatever the caller would set later. */
    public void setOwnerMode(boolean owner) {
        // false only records the flag; it does not hide a more button that is already shown.
        ownerMode = owner;
        if (owner) {
            showMoreButton();
        }
    }

    public boolean hasCustomMoreState() {
        return ownerMode;
    }

    public void hideEditButton() {
        if (annotateButton != null) {
            annotateButton.setVisibility(View.GONE);
        }
    }

    /**
     * A view-only file or binder hides the main actions. The sign container (Decline, Sign) is
     * shown only for a file under signature (showSignOnly, setSignContainerVisible).
     */
    public void showSignActions() {
        // Only hides the main actions; unlike showSignOnly, it leaves the sign container as it is.
        setActionsEnabled(false);
    }

    /** A binder's clip (the screen opened to record, no page yet) shows the camera button, usable. */
    public void setClipVisible(boolean visible) {
        if (cameraButton != null) {
            cameraButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // The enabled state follows visibility, still subject to the API-level check and the
        // clip-allowed flag in setCameraEnabled.
        setCameraEnabled(visible);
    }

    /** Flips the tool panel back from the clip panel to the main tools. */
    public void hideClipPanel() {
        // Only the flipper's child changes; the tool panel's own visibility is left as it was.
        if (toolPanel != null && isClipPanelShowing()) {
            ((ViewFlipper) toolPanel).setDisplayedChild(0);
        }
    }

    /**
     * A tap on the page shows the panel when it is hidden and hides it when shown. The panel holds
     * the drawing tools: a page whose Annotate is off (read-only) is not offered them.
     */
    public void onPageTapped() {
        if (isPrimaryVisible()) {
            dismissActionPanel();
        } else if (canShowPanel() && annotateButton.isEnabled()) {
            updatePanels(true);
        }
    }

    /** A clip is being recorded while the clip panel shows and annotating is on. */
    public boolean isRecording() {
        return isClipPanelShowing() && isAnnotating();
    }

    /** Shows the annotation tools in place of the main actions. */
    public void showAnnotationTray() {
        setActionsEnabled(false);
        if (toolPanel != null) {
            ((ViewFlipper) toolPanel).setDisplayedChild(0);
            toolPanel.setVisibility(View.VISIBLE);
        }
    }

    /** The annotation tray is not offered to view-only users, while a clip is recorded, or in sign mode. */
    public boolean canSwitchToAnnotationTray() {
        return !isViewOnly() && !isClipPanelShowing() && !signMode;
    }

    /**
     * While the panel annotates, a press on the page places no position comment (the viewer then
     * only clears the pending marker); otherwise the comment box opens there.
     */
    public boolean isCommentMode() {
        return isAnnotating();
    }

    public boolean isSignMode() {
        return signMode;
    }

    /** Placing or filling fields: the main actions are hidden; the step's own bottom bar and menu sign. */
    public void enterSignMode() {
        signMode = true;
        setActionsEnabled(false);
    }

    /** Whether the position comment tips have been shown (they show at most once per install). */
    public boolean isTipsShown() {
        // Read from PrefsHelper with false as the default; this class never writes the key.
        return PrefsHelper.getBoolean("ever_show_position_tips", false);
    }

    /** The back key closes an open tool panel first; it is not consumed otherwise. */
    public boolean handleBackKey() {
        // Consumed only while the tool panel is visible and shows a child other than the clip
        // panel. With the clip controls showing, the key is passed on.
        if (toolPanel != null && toolPanel.getVisibility() == View.VISIBLE && !isClipPanelShowing()) {
            hideSecondaryPanel();
            return true;
        }
        return false;
    }

    /**
     * Holds the clip-recording controls looked up from the outer view and turns camera, clip and
     * lock events into their visibility and click handlers through updateControls. The listener
     * fields below are swapped onto touchArea and flipButton as the state changes, rather than
     * fixed at construction.
     */
    private class ClipActionPanel implements OnClickListener {
        private final ImageButton recordButton;
        private final ImageButton cameraSwitchButton;
        private final ImageButton backButton;
        private final ImageButton flipButton;
        private final ImageButton pauseButton;
        private final Button stopButton;
        private final View touchArea;
        private final ImageView clipIcon;
        private final TextView timeText;
        private final StopWatch clipPlayer;
        private final ViewStub cameraStub;

        /**
         * Offset stored at pause: the stopwatch start time minus the pause moment. onClipResumed
         * adds it to the clock to rebuild the base time.
         */
        private long pausedElapsed;
        private CameraView cameraView;

        private boolean autoStart = false;
        private boolean preferMeetCamera = true;

        /**
         * onClipPrepared sets these two as opposites; onClipFileOpened sets clipOpened on its own.
         */
        private boolean clipPrepared = false;
        private boolean clipOpened = false;
        private boolean cameraRunning = false;
        /**
         * Tracks the side currently chosen; both camera-switch listeners toggle it when they
         * change side.
         */
        private boolean frontCamera = true;
        private boolean fullscreenCamera = false;
        private boolean clipEnabled = false;
        private boolean clipVisible = false;

        /**
         * Snapshot written by onViewPaused and consumed, then cleared, by onViewResumed.
         */
        private boolean cameraWasRunning = false;
        private boolean clipWasActive = false;

        private final OnClickListener recordClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored unless the listener reports a selection; the annotating state then picks
                // fitToWidth or onViewAttached.
                if (actionListener.isSelected()) {
                    if (isAnnotating()) {
                        actionListener.fitToWidth();
                    } else {
                        actionListener.onViewAttached(v);
                    }
                }
            }
        };

        private final OnClickListener annotateClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.toggleLock();
            }
        };

        private final OnClickListener cameraFlipListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the camera on the current side first. For example, with frontCamera true,
                // front id -1 and back id 0, it falls back to 0 and flips frontCamera to false so
                // the flag matches. If both ids are -1, nothing starts.
                int facing = frontCamera ?
                        MXCamerasUtil.getFrontCameraId() :
                        MXCamerasUtil.getBackCameraId();
                if (facing == -1) {
                    facing = frontCamera ?
                            MXCamerasUtil.getBackCameraId() :
                            MXCamerasUtil.getFrontCameraId();
                    frontCamera = !frontCamera;
                }

                if (facing == -1) {
                    Log.i(TAG, "startPreview failed, camera is unavailable");
                } else {
                    // An attached fullscreen view just changes facing; an open clip with
                    // preferMeetCamera goes to onAnnotationAdded; anything else goes to
                    // handlePageEvent. The camera id is used directly as an index into
                    // CameraFacing.values(), so it must be below that enum's size.
                    if (isCameraAttached()) {
                        cameraView.setFacing(facing);
                    } else if (clipOpened && preferMeetCamera) {
                        actionListener.onAnnotationAdded(CameraController.CameraFacing.values()[facing]);
                    } else {
                        actionListener.handlePageEvent(CameraController.CameraFacing.values()[facing]);
                    }
                }
            }
        };

        private final OnClickListener cancelListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.refreshPage();
            }
        };

        private final OnClickListener backCameraListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the opposite side from frontCamera. When no camera exists there, the flag
                // stays unchanged and nothing else happens.
                int facing = frontCamera ?
                        MXCamerasUtil.getBackCameraId() :
                        MXCamerasUtil.getFrontCameraId();

                if (facing == -1) {
                    Log.d(TAG, "ClipActionPanel: switch camera failed: no alternative camera");
                    return;
                }

                frontCamera = !frontCamera;
                // The flag is toggled before dispatch. Only an attached fullscreen view is
                // switched in place; any other state goes to onAnnotationSelected.
                if (!fullscreenCamera || !isCameraAttached()) {
                    actionListener.onAnnotationSelected(
                            CameraController.CameraFacing.values()[facing]);
                } else {
                    cameraView.setFacing(facing);
                }
            }
        };

        private final StopWatch.OnTimeChangedListener timeListener = new StopWatch.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(long hours, long minutes, long seconds) {
                if (timeText != null) {
                    timeText.setText(AndroidUtils.formatTime(hours, minutes, seconds));
                }
                if (recordStatusListener != null) {
                    // For example, 1 h 2 min 5 s gives 3725 seconds.
                    int elapsed = (int) (hours * 3600 + minutes * 60 + seconds);
                    recordStatusListener.onSizeChanged2(elapsed);
                }
            }
        };

        /**
         * Two fades of 2000 ms each, with durations set in the constructor, that blinkListener
         * alternates so the clip icon pulses between half and full opacity.
         */
        private final Animation fadeInAnimation = new AlphaAnimation(0.5f, 1f);
        private final Animation fadeOutAnimation = new AlphaAnimation(1f, 0.5f);
        private final Animation.AnimationListener blinkListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // empty
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // restart animation if in annotating
                if (isAnnotating() && isPanelLocked()) {
                    // Each finished fade starts the opposite one only while annotating with the
                    // panel locked; otherwise the pulse ends after the current fade.
                    clipIcon.startAnimation(animation == fadeInAnimation ?
                            fadeOutAnimation : fadeInAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // empty
            }
        };

        /**
         * Every lookup runs against the outer panel, so these ids must be in its layout. The fade
         * durations and the stopwatch listener are wired once here for the life of the panel.
         */
        ClipActionPanel(View rootView) {
            /* initialize controls */
            recordButton = rootView.findViewById(IdRes.recordButton);
            recordButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before a clip is prepared, the record button calls clearPage; after
                    // onClipPrepared(true), it calls onViewFocus.
                    if (clipPrepared) {
                        actionListener.onViewFocus(v);
                    } else {
                        actionListener.clearPage();
                    }
                }
            });
            cameraSwitchButton = rootView.findViewById(IdRes.cameraSwitchButton);
            cameraSwitchButton.setOnClickListener(backCameraListener);
            backButton = rootView.findViewById(IdRes.clipBackButton);
            // Starts hidden; only the annotating-and-unlocked branch of updateControls, or
            // setClipEnabled, shows it.
            backButton.setVisibility(View.GONE);
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PageDetailActionPanel.super.selectPen();
                }
            });
            touchArea = rootView.findViewById(IdRes.clipTouchArea);
            clipIcon = rootView.findViewById(IdRes.clipIcon);
            fadeInAnimation.setDuration(2000);
            fadeInAnimation.setAnimationListener(blinkListener);
            fadeOutAnimation.setDuration(2000);
            fadeOutAnimation.setAnimationListener(blinkListener);

            flipButton = rootView.findViewById(IdRes.clipCameraButton);
            pauseButton = rootView.findViewById(IdRes.clipPauseButton);
            pauseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.lockPage();
                }
            });
            stopButton = rootView.findViewById(IdRes.clipStopButton);
            stopButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onViewHidden(v);
                }
            });
            cameraStub = rootView.findViewById(IdRes.cameraStub);
            timeText = rootView.findViewById(IdRes.clipTime);

            // One stopwatch serves every clip; onClipStopped resets it rather than replacing it.
            clipPlayer = StopWatch.create();
            clipPlayer.setListener(timeListener);
        }

        private void updateControls() {
            // Returns early when the clip child is not displayed, so flag changes made before the
            // flip show no visual effect until a later call.
            if (!isClipPanelShowing()) {
                return;
            }

            // The first branch covers not annotating, or annotating with the panel locked; the
            // second covers annotating and unlocked. The touch area gets recordClickListener in
            // the first branch and annotateClickListener in the second.
            if (!isAnnotating() || isPanelLocked()) {
                backButton.setVisibility(View.GONE);
                toggleButton.setVisibility(View.GONE);
                toggleButton.setChecked(false);
                cameraSwitchButton.setVisibility(
                        !isAnnotating() && cameraRunning && fullscreenCamera && hasMultipleCameras() ?
                                View.VISIBLE : View.GONE);
                touchArea.setOnClickListener(recordClickListener);
                touchArea.setVisibility(View.VISIBLE);
                clipIcon.clearAnimation();
                clipIcon.setImageResource(DrawableResources.clipRecordIcon);
                // The pulse starts only when annotating while locked; otherwise the record icon
                // stays static.
                if (isAnnotating()) {
                    clipIcon.startAnimation(fadeOutAnimation);
                }
                pauseButton.setVisibility(!isAnnotating() && clipPrepared ? View.VISIBLE : View.GONE);
                // Outside annotating, the flip button is offered only with auto start on and no
                // clip prepared. While the camera runs, it shows the stop icon and its click goes
                // to refreshPage; otherwise its click starts or switches the camera.
                flipButton.setVisibility(!isAnnotating() && autoStart && !clipPrepared ?
                        View.VISIBLE : View.GONE);
                flipButton.setImageResource(!isAnnotating() && cameraRunning ?
                        DrawableResources.cameraStopIcon : DrawableResources.cameraStartIcon);
                flipButton.setOnClickListener(!isAnnotating() && cameraRunning ?
                        cancelListener : cameraFlipListener);
                stopButton.setVisibility(isAnnotating() ? View.VISIBLE : View.GONE);
                // This branch can only make the record button visible; it is hidden by the second
                // branch or by onClipStopped.
                if (clipOpened || cameraRunning && fullscreenCamera) {
                    recordButton.setVisibility(View.VISIBLE);
                }
            } else {
                // In the annotating-and-unlocked branch, a running fullscreen camera hides the
                // back and toggle buttons; setClipEnabled applies the same rules.
                backButton.setVisibility(clipEnabled && !(cameraRunning && fullscreenCamera) ?
                        View.VISIBLE : View.GONE);
                toggleButton.setVisibility(clipVisible && !(cameraRunning && fullscreenCamera) ?
                        View.VISIBLE : View.GONE);
                toggleButton.setChecked(false);
                cameraSwitchButton.setVisibility(cameraRunning && fullscreenCamera &&
                        hasMultipleCameras() ? View.VISIBLE : View.GONE);
                touchArea.setOnClickListener(annotateClickListener);
                touchArea.setVisibility(View.VISIBLE);
                clipIcon.clearAnimation();
                clipIcon.setImageResource(DrawableResources.clipStateIcon);
                pauseButton.setVisibility(clipPrepared ? View.VISIBLE : View.GONE);
                flipButton.setVisibility(!autoStart || clipPrepared ? View.GONE : View.VISIBLE);
                flipButton.setImageResource(cameraRunning ?
                        DrawableResources.cameraStopIcon : DrawableResources.cameraStartIcon);
                flipButton.setOnClickListener(cameraRunning ? cancelListener : cameraFlipListener);
                stopButton.setVisibility(View.GONE);
                recordButton.setVisibility(View.GONE);
            }
        }

        void openCamera(int facing) {
            Log.i(TAG, "startFullscreenCamera: facing={}", facing);

            // A ViewStub can be inflated only once because it removes itself from its parent, so
            // the container and its two children are kept in fields and reused.
            if (cameraView == null) {
                Log.i(TAG, "startFullscreenCamera: initialize camera view.");
                fullscreenCameraContainer = (ViewGroup) cameraStub.inflate();
                cameraView = fullscreenCameraContainer.findViewById(IdRes.cameraView);
                closeCameraButton = fullscreenCameraContainer.findViewById(IdRes.closeCameraButton);
                closeCameraButton.setOnClickListener(this);
            }

            // closeCamera detaches both views instead of hiding them, so a later open re-adds them
            // and shows the container again.
            if (cameraView.getParent() == null) {
                Log.i(TAG, "startFullscreenCamera: show camera view");
                fullscreenCameraContainer.addView(cameraView);
                fullscreenCameraContainer.addView(closeCameraButton);
                fullscreenCameraContainer.setVisibility(View.VISIBLE);
            }

            // The close button is shown only while a clip file is open; its click is also ignored
            // otherwise.
            closeCameraButton.setVisibility(clipOpened ? View.VISIBLE : View.GONE);
            cameraView.setFacing(facing);
            // Facing is set first and the camera started only if not already open, so a repeat
            // call just switches the lens.
            if (!cameraView.isCameraOpened()) {
                cameraView.start();
            }
            // Always reports a fullscreen start, so updateControls treats the camera as
            // fullscreen.
            onCameraStarted(true);
        }

        void closeCamera(boolean isFullscreen) {
            if (cameraView != null) {
                // The camera is stopped even when its view is already detached, and
                // onCameraStopped is reported whether or not a camera view was ever created.
                cameraView.stop();
                if (isCameraAttached()) {
                    Log.i(TAG, "stopFullscreenCamera: hide camera view");
                    fullscreenCameraContainer.removeView(cameraView);
                    fullscreenCameraContainer.removeView(closeCameraButton);
                    fullscreenCameraContainer.setVisibility(View.GONE);
                }
            }
            onCameraStopped(true);
        }

        void setClipEnabled(boolean clipEnabled, boolean clipVisible) {
            this.clipEnabled = clipEnabled;
            this.clipVisible = clipVisible;
            // The flags are always stored, but the views update right away only when annotating
            // and unlocked, using the same rules as the second branch of updateControls. In other
            // states the flags take effect on the next updateControls.
            if (isAnnotating() && !isPanelLocked()) {
                backButton.setVisibility(this.clipEnabled && !(cameraRunning && fullscreenCamera) ?
                        View.VISIBLE : View.GONE);
                toggleButton.setVisibility(!this.clipVisible || (cameraRunning && fullscreenCamera) ?
                        View.GONE : View.VISIBLE);
            }
        }

        void onCameraStarted(boolean isFullscreen) {
            Log.d(TAG, "onCameraStarted, isFullscreen={}", isFullscreen);
            cameraRunning = true;
            fullscreenCamera = isFullscreen;
            updateControls();
        }

        @Override
        public void onClick(View v) {
            // Only the fullscreen close button registers this listener; the camera's current
            // facing is passed back.
            if (v.getId() == IdRes.closeCameraButton && clipOpened) {
                actionListener.onBackPressed(v, cameraView.getFacing());
            }
        }

        /**
         * fullscreenCamera is left as it was; only onCameraStarted and onClipFileOpened change it.
         */
        void onCameraStopped(boolean isFullscreen) {
            Log.d(TAG, "onCameraStopped, isFullscreen={}", isFullscreen);
            cameraRunning = false;
            updateControls();
        }

        void onClipFileOpened() {
            Log.d(TAG, "onClipFileOpened");
            clipOpened = true;
            // Opening a clip file clears the fullscreen flag, so the back and toggle buttons can
            // appear again in the annotating branch.
            if (fullscreenCamera) {
                fullscreenCamera = false;
            }
            updateControls();
        }

        void onClipPaused() {
            Log.d(TAG, "onClipPaused");
            updateControls();
            // If getStartTime reports 10 000 ms and the pause falls at 25 000 ms, the stored
            // offset is -15 000. onClipResumed at 40 000 ms then sets the base to 25 000, and the
            // clock reads 15 s again.
            pausedElapsed = clipPlayer.getStartTime() - SystemClock.elapsedRealtime();
            clipPlayer.stop();
            // The paused text stays until the stopwatch ticks again after a resume.
            timeText.setText(StringRes.clipPausedText);
        }

        void onClipPrepared(boolean usePageCamera) {
            Log.d(TAG, "onClipPrepared");
            // The two flags exclude each other here: true marks the clip as prepared, false as
            // opened.
            clipPrepared = usePageCamera;
            clipOpened = !clipPrepared;
            updateControls();
            // The click goes through whichever listener updateControls has just set on flipButton,
            // which is why updateControls must run first.
            if (autoStart) {
                flipButton.performClick();
            }
            // Pairs with the setToolbarHidden(false, true) call in onClipStopped.
            setToolbarHidden(true, false);
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(AndroidUtils.formatTime(0, 0, 0));

            // Auto-hide is paused so the panel stays up while the clip is being set up.
            PageDetailActionPanel.this.pauseAutoHide();
        }

        void onClipResumed() {
            Log.d(TAG, "onClipResumed");
            updateControls();
            clipPlayer.setBaseTime(SystemClock.elapsedRealtime() + pausedElapsed);
            clipPlayer.start();
        }

        void onClipStarted() {
            Log.d(TAG, "onClipStarted");
            updateControls();
            // The base is set to now, so each new clip starts its time display at zero.
            clipPlayer.setBaseTime(SystemClock.elapsedRealtime());
            clipPlayer.start();
            timeText.setVisibility(View.VISIBLE);
        }

        void onClipStopped() {
            Log.d(TAG, "onClipStopped");
            recordButton.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
            // Timer and offset are cleared, so the next start or resume begins from zero.
            clipPlayer.reset();
            pausedElapsed = 0;

            setToolbarHidden(false, true);
        }

        void onViewPaused() {
            Log.d(TAG, "onViewPaused...");
            // A running camera is stopped through refreshPage and an unlocked clip is locked
            // through toggleLock; each is remembered so onViewResumed can act on it.
            if (cameraRunning) {
                actionListener.refreshPage();
                cameraWasRunning = true;
            } else {
                cameraWasRunning = false;
            }
            if (isAnnotating() && !isPanelLocked()) {
                actionListener.toggleLock();
                clipWasActive = true;
            } else {
                clipWasActive = false;
            }
        }

        void onViewResumed() {
            Log.d(TAG, "onViewResumed...");
            updateControls();
            // The camera is restarted only if it was running at pause and has not come back
            // already, using the side held in frontCamera. Fullscreen mode, or no meet-camera
            // preference, routes to handlePageEvent; otherwise onAnnotationAdded.
            if (cameraWasRunning) {
                if (!cameraRunning) {
                    int facing = frontCamera ? MXCamerasUtil.getFrontCameraId() :
                                               MXCamerasUtil.getBackCameraId();
                    if (fullscreenCamera || !preferMeetCamera) {
                        actionListener.handlePageEvent(CameraController.CameraFacing.values()[facing]);
                    } else {
                        actionListener.onAnnotationAdded(CameraController.CameraFacing.values()[facing]);
                    }
                }
                cameraWasRunning = false;
            }

            // fitToWidth is requested only when the listener reports a selection and annotating is
            // still on; the flag is cleared either way.
            if (clipWasActive) {
                if (actionListener.isSelected() && isAnnotating()) {
                    actionListener.fitToWidth();
                }
                clipWasActive = false;
            }
        }

        void setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
            // Controls refresh at once, but nothing changes on screen unless the clip child is
            // displayed.
            updateControls();
        }

        private boolean isCameraAttached() {
            // Attached means the camera view exists and currently has a parent, the fullscreen
            // container.
            return cameraView != null && cameraView.getParent() != null;
        }

        private boolean hasMultipleCameras() {
            // The camera-switch button appears only when more than one camera is reported.
            return MXCamerasUtil.getCameraCount() > 1;
        }

        void setPreferMeetCamera(boolean preferMeetCamera) {
            this.preferMeetCamera = preferMeetCamera;
        }
    }
}
