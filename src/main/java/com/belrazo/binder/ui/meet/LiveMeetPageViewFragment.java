/*
 * Shows the shared file's viewer inside a live meeting, with an annotation action panel and a
 * floating video window on top. Panel events go through actionListener. Each handler sends its
 * action to the file presenter's annotation manager when one exists, or else to the screen-share
 * annotator, and reports start, stop and tool changes to the host through AnnotationCallbacks.
 * refreshAnnotationToolbar chooses the panel's tools and modes from the meeting role, a feature
 * toggle and the current page. Video-frame margins come from margin and bitmapWidth and depend on
 * the annotationActive, expanded and landscape flags. The layout helpers read videoFrame without a
 * null check, so they rely on onViewCreated having set it.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.annotation.AnnotationState;
import app.annotation.BubbleTagData;
import app.annotation.ToolType;
import app.core.KeyValueCache;
import app.talvavia.AnnotationTool;
import app.kit.ApplicationDelegate;
import app.meet.config.MeetFeatureConfig;
import app.meet.impl.MeetUiCallbacks;
import app.meet.video.VideoWindowMode;
import app.meet3.ResultListener;
import app.model.BinderEntity;
import app.model.GroupMembership;
import app.model.Page;
import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.sync.SessionManager;
import app.ui.base.BaseViewFragment;
import app.util4.PageDrawUtils;

import annotation.AnnotationFragment;
import annotation.ToolItem;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.video.main.MeetVideoMainView;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.meetsdk.AnnotationManager;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.meetsdk.ViewerController;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.meetsdk.screenshare.ScreenShareController;
import com.belrazo.util.Log;

import history.HistoryManager;
import feature.FeatureToggles;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Host code supplies the callbacks, state provider, motion listener and show-video flag through
 * the setters near the end. Callbacks, stateProvider and motionListener are null-checked wherever
 * they are used, so the fragment still builds its panel and viewer when none are set.
 */
public abstract class LiveMeetPageViewFragment extends BaseViewFragment {
    private static final String logTag = LiveMeetPageViewFragment.class.getSimpleName();

    private LiveMeetFragmentContainer fragmentContainer;
    private LiveSharingActionPanel actionPanel;
    private ProgressBar progressBar;
    /**
     * Supplies the current page and receives annotation events. While it is null, every
     * page-dependent check returns false.
     */
    private AnnotationCallbacks callbacks;
    /**
     * Receives container taps forwarded by the tap handler in onViewCreated. Taps are not
     * forwarded while co-browsing.
     */
    private LiveMeetFragmentContainer.MotionEventListener motionListener;

    /**
     * Set to true by onStateChanged and cleared by onRefresh and refreshAnnotationToolbar. It
     * decides which layout the margin updaters apply and whether a tap may toggle the panel.
     */
    private boolean annotationActive;  // Whether annotation is running
    /**
     * Read only in onStart, so a change takes effect at the next start.
     */
    private boolean shouldShowVideo = false;
    /**
     * Last value reported by onToggleChanged. It selects the wide layout (true) or the compact
     * layout (false).
     */
    private boolean expanded;
    /**
     * Updated by the layout-change listener in onViewCreated; true when the content view is wider
     * than it is tall.
     */
    private boolean landscape = false;

    /**
     * Pixel size read from a dimension resource in onViewCreated. All video-frame offsets are
     * multiples of it.
     */
    private int margin;
    /**
     * Static, so it is loaded once, on the first onViewCreated that finds it at 0, and then shared
     * by every instance. It adds one panel-icon width to the frame's offsets.
     */
    private static int bitmapWidth;
    private MXVideoFrame videoFrame;
    /**
     * When set, the panel is visible only while isSessionActive() is true or the panel's checkbox
     * is checked.
     */
    private StateProvider stateProvider;

    /**
     * Turns panel events into annotation calls. Each handler looks up the file presenter and the
     * screen-share annotator again on every call, so a session that starts or ends between events
     * is picked up.
     */
    private LiveSharingActionPanel.ActionEventListener actionListener = new LiveSharingActionPanel.ActionEventListener() {
        @Override
        public void onDismissed() {
            Log.d(logTag, "onStrokeSizeWindowClosed");

        }

        @Override
        public void onCheckClicked(View view) {
            Log.d(logTag, "onToolSelectedClicked");

        }

        @Override
        public void onPanelShown() {
            Log.d(logTag, "onAnnotationClicked");

        }

        @Override
        public void onIconClicked(View view) {
            Log.d(logTag, "onDoneButtonClicked");

        }

        // Opens the current page for editing through downloadVectorForEditing. Without callbacks
        // it does nothing.
        @Override
        public void onCancelled() {
            Log.d(logTag, "onWebPageEditStarted");
            if (callbacks != null) {
                Page page = callbacks.getCurrentPage();
                downloadVectorForEditing(page);
            }
        }

        @Override
        public void onViewFocused(View view) {
            Log.d(logTag, "onColorSelectButtonClicked");

        }

        // The file presenter's annotation manager takes precedence. Only when there is none does
        // the value go to the screen-share controller's setFps, and it is then also stored as the
        // default arrow, highlight and pen color on the panel.
        @Override
        public void onSelected(int color) {
            Log.d(logTag, "onColorPicked");
            AnnotationManager sess = getMeetSession();
            ScreenShareController ctrl = getScreenShareSession();
            if (sess != null) {
                sess.setStrokeColor(color);
            } else if (ctrl != null) {
                ctrl.setFps(color);
                actionPanel.setDefaultArrowColor(color);
                actionPanel.setDefaultHighlightColor(color);
                actionPanel.setDefaultPenColor(color);
            }
        }

        // Ends annotation in this order: clear the flag, notify the host, then either set the
        // presenter's tool to None or stop the screen-share annotator. Last, it returns the video
        // frame to its non-annotating position.
        @Override
        public void onRefresh() {
            Log.d(logTag, "onAnnotationStopped");
            annotationActive = false;
            if (callbacks != null) {
                callbacks.onAnnotationStopped();
            }

            AnnotationManager sess = getMeetSession();
            ScreenShareController ctrl = getScreenShareSession();
            if (sess != null) {
                sess.setTool(AnnotationManager.AnnotationType.None);
            } else if (ctrl != null) {
                ctrl.stop();
            }

            // Applies the compact margins in portrait and the wide margins in landscape.
            updateVideoFrameLayout();
        }

        // The flag is set before the layout step, so later margin updates keep using the
        // annotation layouts until onRefresh clears it.
        @Override
        public void onStateChanged(int id) {
            Log.d(logTag, "onAnnotationStarted");
            annotationActive = true;
            if (callbacks != null) {
                callbacks.onAnnotationStarted();
            }

            if (!expanded) {
                setVideoFrameCompactLayout();
            } else {
                setVideoFrameWideLayout();
            }

            // Unlike most other handlers, this is not an else branch: the screen-share annotator
            // starts even when a file presenter is present.
            ScreenShareController ctrl = getScreenShareSession();
            if (ctrl != null) {
                ctrl.start();
            }
        }

        // The order is reversed compared with the color and tool handlers: an active screen-share
        // annotator is paused, and only when there is none does HistoryManager redo.
        @Override
        public void onViewLongPressed(View view) {
            Log.d(logTag, "onRedoButtonClicked");
            ScreenShareController ctrl = getScreenShareSession();
            if (ctrl != null) {
                ctrl.pause();
            } else {
                HistoryManager.getInstance().redo();
            }
        }

        // Turns the panel's index into a panel ToolType through actionPanel.toolIds, then maps it
        // to the matching AnnotationTool type. For example, Points becomes Handwriting and Rect
        // becomes RoundRect. A type with no branch stays None.
        @Override
        public void onIndexChanged(int index) {
            Log.d(logTag, "onAnnotationToolSelected id=" + index);
            ToolType toolType = actionPanel.toolIds.get(index);
            AnnotationTool.ToolType type = AnnotationTool.ToolType.None;
            if (toolType ==  ToolType.Points) {
                type = AnnotationTool.ToolType.Handwriting;
            } else if (toolType ==  ToolType.Highlight) {
                type = AnnotationTool.ToolType.Highlight;
            } else if (toolType ==  ToolType.Line) {
                type = AnnotationTool.ToolType.Line;
            } else if (toolType ==  ToolType.Rect) {
                type = AnnotationTool.ToolType.RoundRect;
            } else if (toolType ==  ToolType.ArrowLine) {
                type = AnnotationTool.ToolType.Arrow;
            } else if (toolType ==  ToolType.Eraser) {
                type = AnnotationTool.ToolType.Eraser;
            } else if (toolType ==  ToolType.LaserPointer) {
                type = AnnotationTool.ToolType.LaserPointer;
            } else if (toolType ==  ToolType.Ellipse) {
                type = AnnotationTool.ToolType.Ellipse;
            } else if (toolType ==  ToolType.Select) {
                type = AnnotationTool.ToolType.Select;
            } else if (toolType ==  ToolType.Text) {
                type = AnnotationTool.ToolType.Text;
            } else if (toolType ==  ToolType.Image) {
                type = AnnotationTool.ToolType.Image;
            } else if (toolType ==  ToolType.Signature) {
                type = AnnotationTool.ToolType.Signature;
            } else if (toolType ==  ToolType.AudioBubble) {
                type = AnnotationTool.ToolType.AudioBubble;
            } else if (toolType ==  ToolType.VoiceTag) {
                type = AnnotationTool.ToolType.VoiceTag;
            } else if (toolType ==  ToolType.UserPointer) {
                type = AnnotationTool.ToolType.UserPointer;
            }

            // Casting null is allowed in Java, so the null check below still covers a missing
            // presenter. A non-null manager that is not an AnnotationTool would throw
            // ClassCastException here.
            AnnotationTool sess = (AnnotationTool)getMeetSession();
            ScreenShareController ctrl = getScreenShareSession();
            if (sess != null) {
                sess.setToolType(type);
            } else if (ctrl != null) {
                ctrl.setPenOptions(type);
            }

            if (callbacks != null) {
                callbacks.onToolChanged();
            }

            // Re-checked because the panel field is set only once onViewCreated has inflated it.
            if (actionPanel != null) {
                actionPanel.showSelectedTool();
            }
        }

        // Switching on sets the LaserPointer tool and reports a tool change. Switching off sets
        // None and reports annotation stopped. Neither branch changes annotationActive or the
        // video layout.
        @Override
        public void onViewToggled(View view, boolean enabled) {
            Log.d(logTag, "onLaserPointerClicked");

            if (enabled) {
                AnnotationManager.AnnotationType type = AnnotationManager.AnnotationType.LaserPointer;
                if (MeetManager.getInstance().getFilePresenter() != null) {
                    MeetManager.getInstance().getFilePresenter().getAnnotationManager().setTool(type);
                }
                if (callbacks != null) {
                    callbacks.onToolChanged();
                }
            } else {
                AnnotationManager.AnnotationType type = AnnotationManager.AnnotationType.None;
                if (MeetManager.getInstance().getFilePresenter() != null) {
                    MeetManager.getInstance().getFilePresenter().getAnnotationManager().setTool(type);
                }
                if (callbacks != null) {
                    callbacks.onAnnotationStopped();
                }
            }
        }

        // Opens AnnotationFragment in a stack activity. When the session controller cached under
        // the meeting's session key has an annotation config, that config's tool mask is passed as
        // "extra_annotation_config".
        @Override
        public void onViewTouched(View view) {
            Log.d(logTag, "onMoreButtonClicked");
            Bundle args = new Bundle();

            MeetUiCallbacks callbacks = (MeetUiCallbacks)KeyValueCache.getInstance().get(
                MeetManager.getInstance().getSessionKey(), "MeetSessionController");
            if (callbacks != null && callbacks.getAnnotationConfig() != null) {
                args.putInt("extra_annotation_config", callbacks.getAnnotationConfig().getToolMask());
            }

            UiUtils.startStackActivityWithFragmentName(getHostContext(),
                                                       Navigator.getActivityClass(8),
                                                       AnnotationFragment.class.getName(),
                                                       args);
        }

        // Returns true only when the current page's type equals 20. It returns false when there
        // are no callbacks or no current page.
        @Override
        public boolean isPanelVisible() {
            Log.d(logTag, "isWebNotePage");
            boolean web = false;
            if (callbacks != null) {
                Page page = callbacks.getCurrentPage();
                web = (page != null && page.getPageType() == 20);
            }
            return web;
        }

        @Override
        public void onShareClicked(View view) {
            Log.d(logTag, "onSnapButtonClicked");
            if (callbacks != null) {
                callbacks.snap();
            }
        }

        // Counterpart of the long press: resumes the screen-share annotator when there is one,
        // otherwise undoes through HistoryManager.
        @Override
        public void onViewPressed(View view) {
            Log.d(logTag, "onUndoButtonClicked");
            ScreenShareController ctrl = getScreenShareSession();
            if (ctrl != null) {
                ctrl.resume();
            } else {
                HistoryManager.getInstance().undo();
            }
        }

        // Asks for confirmation first. The presenter is looked up when the user confirms, not when
        // the dialog opens, so if it has gone by then nothing is deleted. The deletion result and
        // any error are ignored.
        @Override
        public void onViewRemoved(View view) {
            Log.d(logTag, "onDeleteButtonClicked");
            MXAlertDialog.showConfirmDialog(
                getContext(),
                null,
                getString(StringRes.delete_all_annotations_confirmation),
                StringRes.delete,
                new MXAlertDialog.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        if (MeetManager.getInstance().getFilePresenter() != null) {
                            MeetManager.getInstance().getFilePresenter().deleteAllAnnotations(
                                new Callback<Boolean>() {
                                    @Override
                                    public void onError(ListItem listItem) {
                                    }

                                    @Override
                                    public void onCompleted(Boolean rs) {
                                    }
                                });
                        }
                    }

                    @Override
                    public void onDone() {
                    }
                }
            );
        }

        // Not either/or: the value goes to setPageNumber on the presenter's annotation manager and
        // to setStrokeWidth on the screen-share annotator whenever each exists.
        @Override
        public void onSizeChanged(int id, int percents) {
            Log.d(logTag, "onStrokeSizeChanged");

            if (MeetManager.getInstance().getFilePresenter() != null) {
                MeetManager.getInstance().getFilePresenter().getAnnotationManager().setPageNumber(percents);
            }
            ScreenShareController ctrl = getScreenShareSession();
            if (ctrl != null) {
                ctrl.setStrokeWidth(percents);
            }
        }

        // The new state is always recorded, but the frame is only moved while annotating.
        // Otherwise the next onStateChanged applies it.
        @Override
        public void onToggleChanged(boolean expanded) {
            // The qualified this is needed because the parameter shadows the field.
            LiveMeetPageViewFragment.this.expanded = expanded;
            if (annotationActive) {
                if (!expanded) {
                    setVideoFrameCompactLayout();
                } else {
                    setVideoFrameWideLayout();
                }
            }
        }
    };

    /**
     * Any one of owner of the current user, meeting host or presenter is enough. The checks stop
     * at the first true result.
     */
    private boolean isAnnotationAllowed() {
        return SessionManager.getInstance().getMessageCache().getCurrentUser().isOwner() ||
            MeetManager.getInstance().isHost() ||
            MeetManager.getInstance().isPresenter();
    }

    /**
     * Needs a page with an original resource name. Once ensureVectorPath reports a local path, it
     * reads that file and opens the note editor with its text. Progress reports are ignored, and
     * failures are only logged.
     */
    private void downloadVectorForEditing(final Page page) {
        if (page == null) {
            return;
        }
        String opath = page.getOriginalResourceName();
        if (opath == null) {
            return;
        }
        if (opath.endsWith(".eml") || opath.endsWith(".html")) {
            // Not available for .eml/.html files.
            return;
        }
        page.ensureVectorPath(new BinderEntity.AssigneeListener() {
            @Override
            public void onLongProperty(String pageId, long currentSize, long totalSize) {

            }

            @Override
            public void onStringProperty(String pageId, String localPath) {
                Log.i(logTag, "downloadVectorPath(), result={}", localPath);
                // Null when the path is empty. After a read error it holds whatever text was read
                // before the error.
                String content = readFileContent(localPath);

                // Open Note Editor
                openWebNoteEditor(page, content);
            }

            @Override
            public void onIntProperty(String pageId, int errorCode, String errorMessage) {
                Log.e(logTag, "downloadVectorPath(), errorCode={}, errorMessage={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Null when no file is being presented.
     */
    private AnnotationManager getMeetSession() {
        ViewerController ctrl = MeetManager.getInstance().getFilePresenter();
        return ctrl == null ? null : ctrl.getAnnotationManager();
    }

    /**
     * Null when there is no screen-share provider.
     */
    private ScreenShareController getScreenShareSession() {
        MxScreenShareProvider ctrl = MeetManager.getInstance().getScreenShareProvider();
        return ctrl == null ? null : ctrl.getAnnotator();
    }

    /**
     * True only when all of these hold: a screen share is active, the local user is not the
     * presenter, a presenter roster exists, and the screen-share provider is either absent or
     * sharing. An absent provider does not block it.
     */
    private static boolean isLiveSharingAvailable() {
        if (!MeetManager.getInstance().isScreenShareActive()) {
            return false;
        }
        if (MeetManager.getInstance().isPresenter()) {
            return false;
        }
        if (MeetManager.getInstance().getPresenterRoster() == null) {
            return false;
        }
        if (MeetManager.getInstance().getScreenShareProvider() != null &&
            !MeetManager.getInstance().getScreenShareProvider().isSharing()) {
            return false;
        }
        return true;
    }

    /**
     * False without callbacks or a current page; otherwise PageDrawUtils decides from the page.
     */
    private boolean canAnnotatePage() {
        if (callbacks != null) {
            Page page = callbacks.getCurrentPage();
            if (page == null) {
                return false;
            } else {
                return PageDrawUtils.isDocumentType(page);
            }
        }
        return false;
    }

    private boolean canUseLaserPointer() {
        if (callbacks != null) {
            Page page = callbacks.getCurrentPage();
            if (page == null) {
                return false;
            } else {
                return PageDrawUtils.isNotSpecialType(page);
            }
        }
        return false;
    }

    /**
     * True when there is a sharing page and its creator is a host; false when either the page or
     * its creator is missing.
     */
    private static boolean isCurrentPageVector() {
        Page page = MeetManager.getInstance().getSharingPage();
        if (page == null) {
            return false;
        }
        GroupMembership creator = page.getCreator();
        return creator != null && creator.isHost();
    }

    /**
     * All conditions must hold: the current page's type is 0, its creator is a host, and the
     * presenter roster exists and is a host.
     */
    private boolean shouldResetToolbarLater() {
        if (callbacks != null) {
            Page page = callbacks.getCurrentPage();
            if (page == null) {
                return false;
            } else {
                return page.getPageType() == 0 &&
                        page.getCreator() != null &&
                       page.getCreator().isHost() &&
                       MeetManager.getInstance().getPresenterRoster() != null &&
                       MeetManager.getInstance().getPresenterRoster().isHost();
            }
        }
        return false;
    }

    /**
     * Portrait example with margin 8 and bitmapWidth 48: right margin 16 and bottom margin 3*8+48
     * = 72, with the frame anchored bottom-right.
     */
    private void updateVideoFrameLayout() {
        if (landscape) {
            setVideoFrameWideLayout();
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)videoFrame.getLayoutParams();
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            params.setMargins(0, 0, 2 * margin, 3 * margin + bitmapWidth);
            videoFrame.setLayoutParams(params);
        }
    }

    /**
     * Gives the same portrait margins as updateVideoFrameLayout. In landscape it falls through to
     * the wide layout.
     */
    private void setVideoFrameCompactLayout() {
        if (landscape) {
            setVideoFrameWideLayout();
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)videoFrame.getLayoutParams();
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            params.setMargins(0, 0, 2 * margin, 3 * margin + bitmapWidth);
            videoFrame.setLayoutParams(params);
        }
    }

    /**
     * Right margin is 4*margin+bitmapWidth. With margin 8 and bitmapWidth 48 that is 80 on the
     * right and 72 at the bottom, so it sits 64 px further left than compact.
     */
    private void setVideoFrameWideLayout() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)videoFrame.getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.setMargins(0, 0, 2 * margin + 2 * margin + bitmapWidth, 3 * margin + bitmapWidth);
        videoFrame.setLayoutParams(params);
    }

    /**
     * Joins the lines with their terminators dropped, because readLine strips them; "a\nb" becomes
     * "ab". An IOException is logged and the partial text is returned.
     */
    private String readFileContent(String vectorPath) {
        if (TextUtils.isEmpty(vectorPath)) {
            Log.w(logTag, "readWebContent(), <vectorPath> is empty!");
            return null;
        }

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(vectorPath),
                                                          StandardCharsets.UTF_8));
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
        } catch (IOException e) {
            Log.e(logTag, "readWebContent()", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Restores the page-annotation defaults and sets the panel's visibility. It runs on first
     * inflation and again on every refreshAnnotationToolbar that does not take the screen-share
     * branch.
     */
    private void configureActionPanel() {
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(AnnotationState.PALETTE[3]);

        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(AnnotationState.PALETTE[6]);

        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(AnnotationState.PALETTE[6]);

        actionPanel.setOnActionEventListener(actionListener);
        actionPanel.setAnnotationMoreButtonVisibility(true);

        // Attendees lose the panel entirely when attendee annotation is disabled, whatever the
        // state provider reports.
        if (!MeetFeatureConfig.isAttendeeAnnotateAllowed() && MeetManager.getInstance().isAttendee()) {
            actionPanel.setVisibility(View.GONE);
        } else if (stateProvider != null) {
            actionPanel.setVisibility(stateProvider.isSessionActive() || actionPanel.isCheckboxChecked() ?
                                      View.VISIBLE : View.GONE);
        } else {
            actionPanel.setVisibility(View.VISIBLE);
        }
        actionPanel.refreshActiveTools();
    }

    /**
     * Sets yellow for every tool, arrow size 1, undo and redo enabled, and the more button hidden.
     * Unlike configureActionPanel, it leaves the listener and visibility as they are.
     */
    private void setupDefaultAnnotationTools() {
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(Color.YELLOW);

        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(Color.YELLOW);

        actionPanel.setDefaultArrowSize(1);
        actionPanel.setDefaultArrowColor(Color.YELLOW);

        setUndoEnabled(true);
        setRedoEnabled(true);
        actionPanel.setAnnotationMoreButtonVisibility(false);

        // Fixed tool set offered while annotating a shared screen
        List<ToolItem> tools = new ArrayList<>(8);
        tools.add(new ToolItem(11, true));
        tools.add(new ToolItem(4, true));
        tools.add(new ToolItem(5, true));
        tools.add(new ToolItem(3, true));
        tools.add(new ToolItem(2, true));
        tools.add(new ToolItem(0, true));
        actionPanel.setActiveTools(tools);
    }

    /**
     * Runs once per view, from onViewCreated. A ViewStub replaces itself in the hierarchy when
     * inflated, so a second lookup of the stub finds nothing.
     */
    private void inflateActionPanel(View view) {
        ViewStub stub = view.findViewById(IdRes.action_panel_stub);
        stub.setLayoutResource(LayoutRes.live_sharing_action_panel);
        View panelView = stub.inflate();
        actionPanel = panelView.findViewById(IdRes.action_panel);
        configureActionPanel();
    }

    /**
     * This and the other one-line delegates that cast to AnnotationTool require an active file
     * presenter. They do not check for one, unlike the listener handlers.
     */
    public void clearAnnotations() {
        ((AnnotationTool)MeetManager.getInstance().getFilePresenter().getAnnotationManager()).onDone();
    }

    /**
     * Does nothing until the frame exists and the video status is available. With a video
     * provider, it makes this frame the video's owner view in presenting mode and places it by
     * expanded alone, even when not annotating. Otherwise it hides the frame.
     */
    public void updateVideoWindow() {
        if (videoFrame == null) {
            return;
        }
        MeetVideoMainView videoStatus = MeetManager.getInstance().getVideoStatus();
        if (videoStatus == null) {
            return;
        }
        if (MeetManager.getInstance().hasVideoProvider()) {
            videoFrame.setVisibility(View.VISIBLE);
            videoStatus.setOwnerView(videoFrame);
            videoStatus.setVideoWindowMode(VideoWindowMode.kAVVideoWindowModePresenting);
            if (expanded) {
                setVideoFrameWideLayout();
            } else {
                setVideoFrameCompactLayout();
            }
        } else {
            videoFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards to onEnd on the presenter's annotation tool.
     */
    public void pauseAnnotation() {
        ((AnnotationTool)MeetManager.getInstance().getFilePresenter().getAnnotationManager()).onEnd();
    }

    /**
     * Forwards to onUndo on the presenter's annotation tool.
     */
    public void finishAnnotation() {
        ((AnnotationTool)MeetManager.getInstance().getFilePresenter().getAnnotationManager()).onUndo();
    }

    /**
     * Forwards to onClear on the presenter's annotation tool.
     */
    public void cancelAnnotation() {
        ((AnnotationTool)MeetManager.getInstance().getFilePresenter().getAnnotationManager()).onClear();
    }

    /**
     * Passes the array unchanged to onPoints on the presenter's annotation tool.
     */
    public void applyColorPalette(int[] palette) {
        ((AnnotationTool)MeetManager.getInstance().getFilePresenter().getAnnotationManager()).onPoints(palette);
    }

    /**
     * Rebuilds the panel for the current meeting state. Any running annotation is ended first, so
     * the host always receives onAnnotationStopped before the tools change. During co-browsing the
     * panel is only hidden.
     */
    public void refreshAnnotationToolbar() {
        if (annotationActive) {
            annotationActive = false;
            if (callbacks != null) {
                callbacks.onAnnotationStopped();
            }
        }

        if (actionPanel != null) {
            if (MeetManager.getInstance().isCoBrowsing()) {
                actionPanel.setVisibility(View.GONE);
            } else {
                actionPanel.setVisibility(View.VISIBLE);
                if (MeetManager.getInstance().isScreenShareActive()) {
                    actionPanel.resetToolbar();
                }

                if (!MeetManager.getInstance().isPresenter()) {
                    MeetFeatureConfig.isMeetInviteAllowed();
                }
                // The secondary icon reflects the presenter role and whether the sharing page was
                // created by a host.
                actionPanel.updateSecondaryIcon(MeetManager.getInstance().isPresenter(),
                                                isCurrentPageVector());
                actionPanel.setPrimaryIconVisible(false);

                MeetUiCallbacks callbacks = (MeetUiCallbacks)KeyValueCache.getInstance().get(
                    MeetManager.getInstance().getSessionKey(), "MeetSessionController");
                if (callbacks != null && callbacks.getAnnotationConfig() != null) {
                    actionPanel.setToolMask(callbacks.getAnnotationConfig().getToolMask());
                }

                boolean editor;
                boolean pointer;
                // When the toggle is on and another user's screen share is being shown, the fixed
                // screen-share tools are used with editing on and the pointer off. Otherwise the
                // page decides both.
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.screen_share_annotation) && isLiveSharingAvailable()) {
                    setupDefaultAnnotationTools();
                    editor = true;
                    pointer = false;
                } else {
                    configureActionPanel();
                    editor = canAnnotatePage();
                    pointer = canUseLaserPointer();
                }
                // The config's flag replaces the branch's editing result rather than combining
                // with it. The permission checks below are then ANDed in. For example, an enabled
                // config for a user who is not owner, host or presenter still gives false.
                if (callbacks != null && callbacks.getAnnotationConfig() != null) {
                    editor = callbacks.getAnnotationConfig().isAnnotationEnabled();
                }
                editor = editor && isAnnotationAllowed();
                editor = editor && SessionManager.getInstance().getMessageManager().canAnnotate();
                // The pointer ignores the config and the message manager, and needs only the role
                // check.
                pointer = pointer && isAnnotationAllowed();

                Log.d(logTag, "refreshAnnotationToolbar: showAnnotation={}, showLaser={}", editor, pointer);

                actionPanel.updateModeIcon(editor, pointer);

                if (shouldResetToolbarLater()) {
                    // Posted 100 ms later on a Handler bound to the calling thread's Looper. The
                    // runnable reads actionPanel when it runs, not when it is posted.
                    new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                actionPanel.selectToolId(0);
                                actionPanel.showSelectedTool();
                                actionPanel.selectInitialTool();
                            }
                        },
                        100
                    );
                }
            }
        }
    }

    /**
     * While annotating, bottom is ignored and the annotation layout is reapplied. Otherwise left
     * and top are kept, right becomes 4*margin+bitmapWidth in landscape or 2*margin in portrait,
     * and bottom is taken as given.
     */
    public void updateVideoFrameBottomMargin(int bottom) {
        if (videoFrame != null) {
            if (annotationActive) {
                if (expanded) {
                    setVideoFrameWideLayout();
                } else {
                    setVideoFrameCompactLayout();
                }
            } else {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)videoFrame.getLayoutParams();
                params.setMargins(params.leftMargin, params.topMargin, landscape ? (4 * margin + bitmapWidth) : 2 * margin, bottom);
                videoFrame.setLayoutParams(params);
            }
        }
    }

    /**
     * Same rules as the bottom-margin variant, but it keeps the current bottom margin. It is
     * called when the orientation flips.
     */
    public void updateVideoFrameRightMargin() {
        if (videoFrame != null) {
            if (annotationActive) {
                if (expanded) {
                    setVideoFrameWideLayout();
                } else {
                    setVideoFrameCompactLayout();
                }
            } else {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)videoFrame.getLayoutParams();
                params.setMargins(params.leftMargin, params.topMargin, landscape ? (4 * margin + bitmapWidth) : 2 * margin, params.bottomMargin);
                videoFrame.setLayoutParams(params);
            }
        }
    }

    public void setAnnotationTool(BubbleTagData data) {
        ((AnnotationTool)MeetManager.getInstance().getFilePresenter().getAnnotationManager()).onAction(data);
    }

    /**
     * Stores the root view in the inherited contentView, which onViewCreated watches for layout
     * changes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(logTag, "PageViewFragment onCreateView");
        View view = inflater.inflate(LayoutRes.fragment_live_meet_page_view, container, false);
        contentView = view;
        return view;
    }

    /**
     * Releases the video view only when the frame still holds a child. This runs before
     * super.onDestroyView().
     */
    @Override
    public void onDestroyView() {
        if (videoFrame != null) {
            if (videoFrame.getChildCount() != 0) {
                if (MeetManager.getInstance().getVideoStatus() != null) {
                    MeetManager.getInstance().getVideoStatus().setOwnerView(null);
                }
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (shouldShowVideo) {
            updateVideoWindow();
        }
    }

    /**
     * Order matters: the panel is inflated before anything touches actionPanel, and margin and
     * bitmapWidth are set before refreshAnnotationToolbar and the layout listener use them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);

        progressBar = view.findViewById(IdRes.progress_bar);
        progressBar.setVisibility(View.GONE);

        fragmentContainer = view.findViewById(IdRes.fragment_container);
        // The shared file's viewer shows its pages in the container.
        ViewerController viewer = MeetManager.getInstance().getFilePresenter();
        Fragment page = viewer == null ? null : viewer.getFragment();
        if (page != null) {
            // Replaces whatever the container held with the viewer's fragment. Without a viewer
            // the container is left as it is.
            getChildFragmentManager().beginTransaction().replace(IdRes.fragment_container, page).commit();
        }
        videoFrame = view.findViewById(IdRes.video_frame);
        // Taps are ignored entirely while co-browsing. When not annotating, a visible panel with
        // its checkbox unchecked is hidden; otherwise visibility is recomputed the same way
        // configureActionPanel does it.
        fragmentContainer.setMotionEventListener(new LiveMeetFragmentContainer.MotionEventListener() {
            @Override
            public void onTapped() {
                if (MeetManager.getInstance().isCoBrowsing()) {
                    return;
                }
                if (motionListener != null) {
                    motionListener.onTapped();
                }
                if (!annotationActive) {
                    if (actionPanel.getVisibility() == View.VISIBLE &&
                        !actionPanel.isCheckboxChecked()) {
                        actionPanel.setVisibility(View.GONE);
                    } else if (stateProvider != null) {
                        actionPanel.setVisibility(stateProvider.isSessionActive() || actionPanel.isCheckboxChecked() ?
                                                  View.VISIBLE : View.GONE);
                    } else {
                        actionPanel.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        videoFrame.clearClickListener();

        margin = ApplicationDelegate.getDimensionPixelSize2(DimenIds.video_frame_margin);
        // The static width is computed once and reused by later instances. The drawable must be a
        // BitmapDrawable for the cast to succeed.
        if (bitmapWidth == 0) {
            Drawable drawable = ApplicationDelegate.getDrawable2(DrawableResources.panel_icon);
            bitmapWidth = ((BitmapDrawable)drawable).getBitmap().getWidth();
        }

        refreshAnnotationToolbar();

        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                // A square view counts as portrait. Only a change of orientation triggers a
                // relayout.
                boolean isLandScape = (view.getWidth() > view.getHeight());
                if (isLandScape != landscape) {
                    landscape = isLandScape;
                    updateVideoFrameRightMargin();
                }
            }
        });
    }

    /**
     * Does nothing until the panel has been inflated.
     */
    public void setRedoEnabled(boolean enable) {
        if (actionPanel != null) {
            actionPanel.setRedoEnabled(enable);
        }
    }

    /**
     * Does nothing until the panel has been inflated.
     */
    public void setUndoEnabled(boolean enable) {
        if (actionPanel != null) {
            actionPanel.setUndoEnabled(enable);
        }
    }

    /**
     * Passes the page id to setText on the presenter's annotation tool.
     */
    public void setCurrentPageId(String pageId) {
        ((AnnotationTool)MeetManager.getInstance().getFilePresenter().getAnnotationManager()).setText(pageId);
    }

    /**
     * Locks the page for web editing before opening the editor. If another editor holds the lock,
     * onError2 shows a conflict dialog instead.
     */
    private void openWebNoteEditor(Page page, final String content) {
        final Page finalPage = page;
        MeetManager.getInstance().lockWebEditor2(finalPage, true, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.setItemId(finalPage.getId());
                pageVO.setObjectId(finalPage.getObjectId());

                // When this fragment is nested, the editor's result goes to the parent fragment;
                // otherwise it comes back to this one.
                Fragment forResult = getParentFragment() == null ? LiveMeetPageViewFragment.this : getParentFragment();
                // 302: request code for the web note editor result
                WEditorFragment.startUpdate(LiveMeetPageViewFragment.this.getHostContext(),
                                            forResult,
                                            302,
                                            PageDrawUtils.getItemTitle(finalPage),
                                            content,
                                            pageVO);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostContext());
                builder.setMessage(ApplicationDelegate.getStringResource(StringRes.note_editing_conflict))
                        .setPositiveButton(StringRes.ok, LiveMeetPageViewFragment.this);
                showDialogFragment(builder.build(), "dlg_tag_note_editing_conflict");
            }
        });
    }

    private void initViews(View view) {
        inflateActionPanel(view);
    }

    /**
     * Null until onViewCreated has inflated the panel.
     */
    public LiveSharingActionPanel getActionPanel() {
        return actionPanel;
    }

    public void setStateProvider(StateProvider provider) {
        this.stateProvider = provider;
    }

    public void setMotionListener(LiveMeetFragmentContainer.MotionEventListener listener) {
        this.motionListener = listener;
    }

    public void setShouldShowVideo(boolean shouldShowVideo) {
        this.shouldShowVideo = shouldShowVideo;
    }

    public void setCallbacks(AnnotationCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Consulted by configureActionPanel and the tap handler to decide whether the panel stays
     * visible.
     */
    public interface StateProvider {
        boolean isSessionActive();
    }

    /**
     * snap is called from onShareClicked, and getCurrentPage from the page checks.
     * onAnnotationStarted and onAnnotationStopped follow changes to annotationActive and the
     * laser-pointer toggle. onToolChanged follows tool selection.
     */
    public interface AnnotationCallbacks {
        void snap();
        Page getCurrentPage();
        void onAnnotationStarted();
        void onAnnotationStopped();
        void onToolChanged();
    }
}
