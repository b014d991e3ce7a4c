/*
 * Runs a small floating meeting window that is added straight to the WindowManager as an overlay
 * and shows a shared page, a peer's avatar or a status text, plus a chat badge and a recording
 * marker. The constructor creates a BriefPresenterImpl, onFinishInflate wires the child views,
 * builds the window parameters and attaches the presenter, and onDetachedFromWindow detaches and
 * destroys it. Showing the view through setVisibility adds the window and hiding it removes it,
 * with the attached flag tracking which one holds. Dragging the handle moves the window and snaps
 * it on release to one of eight docks kept in a static field, while a tap opens full screen
 * through FloatingMeetManager. Most BriefView and PageControl callbacks have empty bodies or
 * return fixed values.
 */
package com.belrazo.binder.ui.meet.floating;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.annotation.BubbleTagData;
import app.annotation.TextTagData;
import app.annotation.ToolType;
import app.annotation.element.SvgElement;
import app.core.KeyValueCache;
import feature.FeatureToggles;
import app.kit.ApplicationDelegate;
import app.kit.IntentActions;
import app.meet.impl.MeetUiCallbacks;
import app.signature.ui2.DateSelectCallback;
import app.signature.ui2.PageControl;
import app.signature.ui2.StringCallback;
import app.util4.AvatarUtil;
import app.util4.BoardMeetUtil;
import app.util4.ImageLoadUtil;
import app.util4.LongPair;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.page.PageFactoryHolder;
import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.Indicator;
import com.belrazo.meetsdk.MeetSdk;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.util.Log;

import meet.ui.BriefPresenter;
import meet.ui.BriefPresenterImpl;
import meet.ui.BriefView;
import meet.ui.FloatingMeetManager;

import java.util.Date;
import java.util.List;

import app.model.BinderItem;
import app.model.Element;
import app.model.Page;
import app.model.PositionComment;
import app.model.SessionRoster;

import app.res.AnimRes;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.IdRes;

/**
 * The view is the root of its own overlay window, so where it sits on screen is set by
 * windowParams and not by the layout params it got from inflation.
 */
public class MeetFloatViewImpl extends FrameLayout implements BriefView, View.OnClickListener, PageControl {

    // dock positions of the floating view
    private static final int FLOAT_POS_RIGHT_TOP = 0;
    private static final int FLOAT_POS_LEFT_TOP = 1;
    private static final int FLOAT_POS_MIDDLE_LEFT = 2;
    private static final int FLOAT_POS_LEFT_BOTTOM = 3;
    private static final int FLOAT_POS_RIGHT_BOTTOM = 4;
    private static final int FLOAT_POS_MIDDLE_RIGHT = 5;
    private static final int FLOAT_POS_MIDDLE_BOTTOM = 6;
    private static final int FLOAT_POS_MIDDLE_TOP = 7;

    private static final String TAG = MeetFloatViewImpl.class.getSimpleName();
    /**
     * Obtained in onFinishInflate; getScreenSize reads it, so anything that measures the screen
     * has to run after that point.
     */
    private WindowManager windowManager;
    /**
     * The x and y values are offsets from the gravity edge: while dragging, gravity is LEFT|TOP so
     * they are absolute screen coordinates, and once docked they are zero and gravity alone places
     * the window.
     */
    private WindowManager.LayoutParams windowParams;
    /**
     * Full-screen, non-touchable overlay parameters, filled in by onFinishInflate.
     */
    private WindowManager.LayoutParams secondaryParams;
    /**
     * A w by w square with 2 px margins, used when a shared page is added to the content
     * container.
     */
    private FrameLayout.LayoutParams contentParams;
    /**
     * True while the view is in the window manager; it guards updateViewLayout calls and keeps
     * addView and removeView from running twice.
     */
    private boolean attached = false;
    /**
     * Whether the window is 37 dp wider than its square; setWidened only applies it while
     * attached, and onAttachedToWindow applies it again.
     */
    private boolean widened = false;
    /**
     * Set when recording starts, then sent with the quit broadcast in refreshSelfView and cleared
     * there.
     */
    private boolean recording = false;
    /**
     * Static, so every instance shares it and a newly created floating view opens at the last
     * dock; 0 is FLOAT_POS_RIGHT_TOP.
     */
    private static int dockPosition = 0;
    /**
     * Raw screen point of the current press, with 0 meaning unset (see handleTouch).
     */
    private int downX = 0;
    private int downY = 0;
    /**
     * Distance from the finger to the window's top-left corner at press time, so the window
     * follows the finger without jumping under it.
     */
    int touchOffsetX = 0;
    int touchOffsetY = 0;
    private BriefPresenter presenter;

    private FrameLayout contentContainer;
    private ViewGroup sharingPageView;
    private ImageView avatarView;
    private TextView statusText;
    private ImageView statusIcon;
    private Indicator chatIndicator;
    /**
     * Passed along with the quit broadcast.
     */
    private String orgId;
    private Animation blinkAnimation;
    private View recordingView;

    /**
     * Only this constructor exists, and the rest of the set-up happens in onFinishInflate, which
     * Android calls only after inflating the view from a layout.
     */
    public MeetFloatViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPresenter();
    }

    /**
     * Maps the window's top-left corner (x, y) in screen pixels to a dock. In landscape the
     * vertical half picks top or bottom, and a middle band reaching 0.75 of the view width either
     * side of the screen centre picks the middle dock; portrait does the same with sides swapped
     * and the view height. Example, landscape 2400x1080 with a 360 px wide view: the band runs
     * from 930 to 1470, so x=500, y=700 gives LEFT_BOTTOM and x=1000 gives MIDDLE_BOTTOM.
     */
    private int computeDockPosition(int x, int y) {
        final LongPair screenSize = getScreenSize();
        // A square screen counts as portrait.
        boolean isLandScape = screenSize.first > screenSize.second;
        int divisor = 2;
        long myHeight = getHeight();
        long myWidth = getWidth();
        if (isLandScape) {
            if (y >= screenSize.second / 2) {
                if (x < screenSize.first / 2 - myWidth / divisor - myWidth / 4) {
                    return FLOAT_POS_LEFT_BOTTOM;
                } else if (x > screenSize.first / 2 + myWidth / divisor + myWidth / 4) {
                    return FLOAT_POS_RIGHT_BOTTOM;
                }
                return FLOAT_POS_MIDDLE_BOTTOM;
            } else { //top
                if (x < (screenSize.first / 2 - myWidth / divisor - myWidth / 4)) {
                    return FLOAT_POS_LEFT_TOP;
                } else if (x > screenSize.first / 2 + myWidth / divisor + myWidth / 4) {
                    return FLOAT_POS_RIGHT_TOP;
                }
                return FLOAT_POS_MIDDLE_TOP;
            }
        } else {        //portrait
            if (x >= screenSize.first / 2) {
                if (y < screenSize.second / 2 - myHeight / divisor - myHeight / 4) {
                    return FLOAT_POS_RIGHT_TOP;
                } else if (y > screenSize.second / 2 + myHeight / 2 + myHeight / 4) {
                    return FLOAT_POS_RIGHT_BOTTOM;
                }
                return FLOAT_POS_MIDDLE_RIGHT;
            } else { //left
                if (y < (screenSize.second / 2 - myHeight / divisor - myHeight / 4)) {
                    return FLOAT_POS_LEFT_TOP;
                } else if (y > screenSize.second / 2 + myHeight / divisor + myHeight / 4) {
                    return FLOAT_POS_LEFT_BOTTOM;
                }
                return FLOAT_POS_MIDDLE_LEFT;
            }
        }
    }

    /**
     * Must run after inflation because it looks up children by id. The drag handle gets both a
     * touch listener and a click listener; handleTouch returns false for a press and for a tap, so
     * the click listener still fires on a tap.
     */
    private void initViews() {
        statusText = (TextView) findViewById(IdRes.layout_status_text);
        contentContainer = (FrameLayout) findViewById(IdRes.layout_content_container);
        View btnMax = findViewById(IdRes.layout_max_btn);
        btnMax.setOnClickListener(this);
        chatIndicator = (Indicator) findViewById(IdRes.meet_floating_chat_indicator);
        chatIndicator.setIndicatorIcon(DrawableResources.ic_message_redno_x3);
        statusIcon = (ImageView) findViewById(IdRes.layout_status_icon);

        // The chat badge is hidden when the session dialog reports chat as disabled;
        // isRecordAllowed returns that chat flag.
        if (!isRecordAllowed()) {
            chatIndicator.setVisibility(GONE);
        }

        blinkAnimation = AnimationUtils.loadAnimation(ApplicationDelegate.getContext(), AnimRes.blink);
        recordingView = super.findViewById(IdRes.layout_recording);
        View myDragHandle = super.findViewById(IdRes.layout_drag_handle);
        myDragHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw coordinates are screen-relative, which stays stable while the window itself
                // moves during the drag.
                return handleTouch(event.getAction(), event.getRawX(), event.getRawY());
            }
        });
        myDragHandle.setOnClickListener(this);
    }

    /**
     * Works out the absolute top-left point the window takes at the current dock, for
     * recordTouchOffset. Example, portrait 1080x2400 with a 360x360 view at MIDDLE_RIGHT: (720,
     * 1020). An unknown position stays at (0, 0), the same as LEFT_TOP and the same as
     * dockGravity's default.
     */
    private Point computeDockedPoint() {
        int myWidth = getWidth();
        int myHeight = getHeight();
        final LongPair screenSize = getScreenSize();
        Point floatPt = new Point(0, 0);
        switch (dockPosition) {
            case FLOAT_POS_LEFT_TOP:
                break;
            case FLOAT_POS_LEFT_BOTTOM:
                floatPt.y = (int) screenSize.second - myHeight;
                break;
            case FLOAT_POS_RIGHT_TOP:
                floatPt.x = (int) screenSize.first - myWidth;
                break;
            case FLOAT_POS_RIGHT_BOTTOM:
                floatPt.x = (int) screenSize.first - myWidth;
                floatPt.y = (int) screenSize.second - myHeight;
                break;
            case FLOAT_POS_MIDDLE_LEFT:   //left
                floatPt.y = (int) screenSize.second / 2 - myHeight / 2;
                break;
            case FLOAT_POS_MIDDLE_RIGHT:   //right
                floatPt.x = (int) screenSize.first - myWidth;
                floatPt.y = (int) screenSize.second / 2 - myHeight / 2;
                break;
            case FLOAT_POS_MIDDLE_BOTTOM:   //bottom
                floatPt.x = (int) screenSize.first / 2 - myWidth / 2;
                floatPt.y = (int) screenSize.second - myHeight;
                break;
            case FLOAT_POS_MIDDLE_TOP:   //top
                floatPt.x = (int) screenSize.first / 2 - myWidth / 2;
                break;
        }
        return floatPt;
    }

    /**
     * The window's square side is the shorter screen side divided by 3 on phones and by 4 on
     * tablet layouts, e.g. 1080x2400 on a phone gives 360. It reads the screen on each call, so it
     * tracks rotation.
     */
    private int calcViewWidth() {
        LongPair screenSize = getScreenSize();
        Log.d(TAG, "calcMyViewWidthByScreenSize screenSize=" + screenSize);
        int ofs = 3;
        if (AndroidUtils.isTabletLayout(getContext())) {
            ofs = 4;
        }
        if (screenSize.first > screenSize.second) {
            return (int) screenSize.second / ofs;
        } else {
            return (int) screenSize.first / ofs;
        }
    }


    /**
     * getRealMetrics gives the full display size, system bars included; first is the width, second
     * is the height.
     */
    private LongPair getScreenSize() {
        final LongPair screenSize = new LongPair();

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        screenSize.second = metrics.heightPixels;
        screenSize.first = metrics.widthPixels;

        return screenSize;
    }

    /**
     * Measured against the docked point because at press time the window is still placed by its
     * dock gravity with zero offsets.
     */
    private void recordTouchOffset(final int x, final int y) {
        final Point docked = computeDockedPoint();
        touchOffsetX = x - docked.x;
        touchOffsetY = y - docked.y;
    }

    /**
     * When a meeting with an active screen share is running, the screen-share page type gets the
     * provider's container, or null if there is no provider. Every other case, including that type
     * with no active share, goes to the page factory, whose view is tagged with its Page and
     * routes page callbacks to this view.
     */
    private ViewGroup createSharingView(Context ctx, Page pg) {
        int pageType = pg.getPageType();
        // screen share page
        if (pageType == 80) {
            if (MeetManager.getInstance().isMeetInProgress() &&
                    MeetManager.getInstance().isScreenShareActive()) {
                MxScreenShareProvider ssProvider =
                        MeetManager.getInstance().getScreenShareProvider();
                // This branch does not set sharingPageView; showMeetingDetails assigns the
                // returned value, and null leaves the container empty.
                return ssProvider != null ? ssProvider.createContainer(getContext()) : null;
            }
        }
        PageView pageView = PageFactoryHolder.getFactory().create(getContext(), pageType);
        sharingPageView = (ViewGroup) pageView;
        if (pageView != null) {
            pageView.setPageControl(this);
            sharingPageView.setTag(pg);
        }
        return sharingPageView;
    }

    /**
     * what is the MotionEvent action and x, y are raw screen coordinates; returning false lets the
     * view's own touch handling, including the click, see the event.
     */
    private boolean handleTouch(final int what, final float x, final float y) {
        switch (what) {
            case MotionEvent.ACTION_DOWN: {
                recordTouchOffset((int) x, (int) y);
                Log.d(TAG, "myLps=" + getLayoutParams());
                // LEFT|TOP gravity makes the windowParams offsets absolute, which the move step
                // needs; no layout update happens until the first move.
                windowParams.gravity = Gravity.LEFT | Gravity.TOP;
                // downX/downY are set only while zero and reset to zero when the touch ends, so
                // each press measures from its own point. A press at raw coordinate 0 is
                // indistinguishable from unset.
                if (downX == 0) {
                    downX = (int) x;
                }
                if (downY == 0) {
                    downY = (int) y;
                }
            }
            return false;

            case MotionEvent.ACTION_MOVE: {
                // Example: docked at (720, 1020) and pressed at (800, 1100) gives an offset of
                // (80, 80); moving the finger to (500, 600) puts the window at (420, 520).
                windowParams.x = (int) x - touchOffsetX;
                windowParams.y = (int) y - touchOffsetY;
                // updateViewLayout is only valid for a view that is in the window manager.
                if (attached && getVisibility() == VISIBLE) {
                    windowManager.updateViewLayout(this, windowParams);
                }
            }

            return true;

            case MotionEvent.ACTION_UP: {
                ViewConfiguration vc = ViewConfiguration.get(getContext());
                int touchSlop = vc.getScaledTouchSlop();

                int deltaX = Math.abs((int) x - downX);
                int deltaY = Math.abs((int) y - downY);
                // Counts as a tap only if the finger stayed inside the touch slop on both axes.
                boolean tap = deltaX < touchSlop && deltaY < touchSlop;

                // On a drag release the window snaps to the nearest dock: the drop position picks
                // one of eight docks, and gravity plus a zero offset then places it flush against
                // that edge or corner. A tap goes back to the dock it had. Releases within touch
                // slop of the press return false so the handle's click listener can still fire and
                // open full screen.
                if (!tap) {
                    dockPosition = computeDockPosition(windowParams.x, windowParams.y);
                }
                // Runs for taps too, because the press switched gravity to LEFT|TOP.
                windowParams.gravity = dockGravity(dockPosition);
                windowParams.y = 0;
                windowParams.x = 0;

                if (attached && getVisibility() == VISIBLE) {
                    windowManager.updateViewLayout(this, windowParams);
                }

                downX = 0;
                downY = 0;
                if (tap) {
                    return false;
                }
            }
            return true;
        }
        // Other actions such as ACTION_CANCEL are not consumed here.
        return false;
    }

    /**
     * Looks up the session's MeetUiCallbacks in KeyValueCache by session key; with no callbacks or
     * no dialog it returns true, otherwise the dialog's chat-enabled flag.
     */
    private boolean isRecordAllowed() {
        boolean recordAllowed = true;
        MeetUiCallbacks meetUiCallbacks = (MeetUiCallbacks)KeyValueCache.getInstance().
                get(MeetManager.getInstance().getSessionKey(),
                        "MeetSessionController");
        if (meetUiCallbacks != null && meetUiCallbacks.getDialog() != null)
            recordAllowed = meetUiCallbacks.getDialog().isChatEnabled();
        return recordAllowed;
    }

    private void initPresenter() {
        presenter = new BriefPresenterImpl();
        presenter.bindModel(null);
    }

    @Override
    public void showPeer(SessionRoster srPeerVideo) {
        if (srPeerVideo == null) {
            Log.w(TAG, "showPeerAvatar(), <peer> cannot be null");
            return;
        }

        removeSharingView();
        removeAvatar();

        statusText.setVisibility(GONE);
        avatarView = new ImageView(getContext());
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String imageUrl = AvatarUtil.getAvatarSubtitle(srPeerVideo);
        // The string from AvatarUtil.getAvatarSubtitle is used as the image address.
        ImageLoadUtil.loadImageSmall(avatarView, imageUrl);
        if (contentContainer != null) {
            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lps.setMargins(2, 2, 2, 2);
            contentContainer.addView(avatarView, lps);
        }
    }

    public void removeAvatar() {
        if (contentContainer != null) {
            contentContainer.removeView(avatarView);
        }
        // Cleared so the next showPeer starts from no avatar.
        avatarView = null;
    }

    public void removeSharingView() {
        if (contentContainer != null) {
            contentContainer.removeView(sharingPageView);
        }
        sharingPageView = null;
    }

    /**
     * Always stores the flag but resizes only while attached. Widening adds 37 dp only if the
     * width is no more than the base square and narrowing subtracts only if it is above it, so
     * repeated calls don't stack. Example: base 360 at density 3 becomes 471, and a second
     * setWidened(true) sees 471 > 360 and leaves it.
     */
    public void setWidened(boolean w) {
        widened = w;
        if (!attached) {
            return;
        }
        int w2 = calcViewWidth();
        if (widened) {
            if (windowParams.width <= w2) {
                windowParams.width += UiUtils.dpToPx(getContext(), 37.0F);
            }
        } else {
            if (windowParams.width > w2) {
                windowParams.width -= UiUtils.dpToPx(getContext(), 37.0F);
            }
        }
        windowManager.updateViewLayout(this, windowParams);
    }

    @Override
    public void showMeetingDetails(Page page) {
        Log.d(TAG, "showSharingPage()");
        if (page == null || contentContainer == null) {
            return;
        }
        statusText.setVisibility(GONE);
        removeAvatar();
        sharingPageView = null;
        sharingPageView = createSharingView(getContext(), page);

		// Clears whatever was there before, avatar or previous page, before adding the new page.
		contentContainer.removeAllViews();
		if (sharingPageView != null) {
			// Uses the square contentParams from inflation, so the page keeps the base size even
			// when the window is widened.
			contentContainer.addView(sharingPageView, contentParams);
		}
    }

    /**
     * onFinishInflate already attaches the presenter once; this attaches it again on demand.
     */
    public void startPresenter() {
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void setSharePeer(SessionRoster peer) {
        if (peer == null) {
            statusIcon.setImageResource(DrawableResources.ic_meet_connectionbar_share_x3);
        } else if (peer.isInVoipChannel()) {
            if (peer.isAudioMuted()) {
                statusIcon.setImageResource(DrawableResources.ic_meet_connectionbar_sharewmuteandcall_x3);
            } else {
                statusIcon.setImageResource(DrawableResources.ic_meet_connectionbar_sharewcall_x3);
            }
        } else if (peer.isInTelephonySession()) {
            if (peer.isTelephoneMuted()) {
                statusIcon.setImageResource(DrawableResources.ic_meet_connectionbar_sharewmuteandcall_x3);
            } else {
                statusIcon.setImageResource(DrawableResources.ic_meet_connectionbar_sharewphone_x3);
            }
        } else {
            statusIcon.setImageResource(DrawableResources.ic_meet_connectionbar_share_x3);
        }
    }

    @Override
    public void refreshSelfView() {
        if (FloatingMeetManager.getInstance().getFloating()) {
            FloatingMeetManager.getInstance().removeViews2();
        }
        Intent intent = new Intent(IntentActions.ACTION_QUIT_MEET);
        intent.putExtra("key_is_recording", recording);
        recording = false;
        intent.putExtra("key_org_id", orgId);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void setStatusLabel(int status) {
        removeSharingView();
        removeAvatar();
        if (statusText != null) {
            statusText.setText(status);
            statusText.setVisibility(VISIBLE);
        }
    }

    /**
     * These and the following callbacks with empty bodies take no action in the floating view; the
     * fixed-value methods return false, 0 or null, except isMeet, which returns true.
     */
    @Override
    public void setShapeDrawTool(ToolType toolType) {

    }

    @Override
    public void setMeetingActive(boolean meetingActive) {

    }

    @Override
    public void showPages(List<Element> elements) {

    }

    @Override
    public boolean isEditableId(String text) {
        return false;
    }

    @Override
    public void showPage(Element element) {

    }

    @Override
    public void hideElementToolbar() {

    }

    @Override
    public void onBubbleTagAdded(BubbleTagData bubbleTagData) {

    }

    @Override
    public boolean isMeet() {
        return true;
    }

    @Override
    public void showAudioBubble(BubbleTagData bubbleTagData) {

    }

    @Override
    public void hideControls() {

    }

    @Override
    public float getSignBarHeight() {
        return 0;
    }

    @Override
    public void showToast(String msg) {

    }

    @Override
    public void onStrokeStyleChanged(Integer color, float width) {

    }

    @Override
    public void updateEditingState(boolean hasPageShared) {

    }

    @Override
    public void onEnterFullScreen() {

    }

    @Override
    public void onPositionCommentClicked(PositionComment positionComment) {

    }

    @Override
    public void showMessage(String toastMsg) {

    }

    @Override
    public int getBrandingColor() {
        return 0;
    }

    @Override
    public void showTextInput(String type, float lineWidth, float magnification, Integer angle,
                   float fontSize, Integer borderColor, float borderThickness,
                   Typeface typeface) {

    }

    @Override
    public void clearSelection() {

    }

    @Override
    public String getSignaturePath() {
        return null;
    }

    @Override
    public String getInitialsPath() {
        return null;
    }

    @Override
    public boolean usePresenter() {
        return false;
    }

    @Override
    public void onElementSelected(SvgElement hyperlinkElement) {

    }

    @Override
    public void showPositionCommentAt(float degree, float scale) {

    }

    public void showKeyboard() {

    }

    @Override
    public void onPageAttached() {

    }

    @Override
    public void showProgress() {

    }

    @Override
    public void onInlineEditorDismissed() {

    }

    @Override
    public void onImageToolSelected() {

    }

    @Override
    public void refreshPage() {

    }

    @Override
    public void openFile(BinderItem binder3) {

    }

    @Override
    public void showDatePicker(DateSelectCallback callback, String currentDate) {

    }

    @Override
    public String formatDate(Date date) {
        return null;
    }

    @Override
    public void setRedoEnabled(boolean hasPageShared) {

    }

    @Override
    public void setUndoEnabled(boolean enabled) {

    }

    /**
     * Stored only to be sent with the quit broadcast.
     */
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    @Override
    public void downloadFile(String label, String buttonText, String action, long userId,
                   String orgId, String granterId) {

    }

    @Override
    public void notifyElementChanged(RectF rect, ToolType tool, boolean undoEnabled, int textSize,
                   boolean hasPages, boolean redoEnabled) {

    }

    @Override
    public void updateTimestamp(String shapeType, long userId, long lpValue) {

    }

    @Override
    public void setAudioBubbleState(boolean eraserOn, RectF eraserWidth) {

    }

    @Override
    public void onInlineEditStarted(TextTagData type, float magnification, float lineWidth) {

    }

    @Override
    public void onSignatureRequested() {

    }

    @Override
    public void showTextSignDialog(StringCallback target, String friendlyText, String detailedText, String sourceInfo) {

    }

    @Override
    public void onExitFullScreen() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showElementToolbar(RectF bounds, ToolType toolType, boolean isLast, int depth, boolean addDateTag, boolean grouped) {

    }

    @Override
    public void refreshPageInfo() {

    }

    @Override
    public void onInitialsRequested() {

    }

    @Override
    public void addImage() {

    }

    @Override
    public void showSignatureDialog() {

    }

    @Override
    public void showDateStamp() {

    }

    @Override
    public void onPointerElement(String elementId, int x, int y) {

    }

    @Override
    public void onElementRemoved(String elementId) {

    }

    @Override
    public float getToolBarHeight() {
        return 0;
    }

    @Override
    public void onAttachedToWindow() {
        attached = true;
        if (getVisibility() == VISIBLE) {
            setWidened(widened);
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == IdRes.layout_drag_handle) {
            FloatingMeetManager.getInstance().switchToFullScreen2();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow()");
        attached = false;
        if (presenter != null) {
            presenter.detachView();
            presenter.destroy();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        super.setVisibility(GONE);
        windowParams =
                new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 4);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // TYPE_APPLICATION_OVERLAY is required from Android O on; older versions use
            // TYPE_SYSTEM_ALERT.
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        windowParams.format = PixelFormat.RGBA_8888;
        // NOT_FOCUSABLE leaves key focus with the window beneath, and NOT_TOUCH_MODAL lets touches
        // outside this window reach the windows behind it.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // block screenshots of the floating view unless screen capture is allowed
        if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.ALLOW_SCREEN_CAPTURE)) {
            windowParams.flags |= WindowManager.LayoutParams.FLAG_SECURE;
        }

        // Example: a 1080x2400 phone gives a 360 px square, and when widened with 37 dp at density
        // 3 the width becomes 471 while the height stays 360.
        int w = calcViewWidth();
        windowParams.width = w;
        if (widened) {
            windowParams.width = UiUtils.dpToPx(getContext(), 37.0F) + w;
        }
        windowParams.height = w;

        windowParams.x = 0;
        windowParams.y = 0;
        // Opens at the shared remembered dock, with zero offsets.
        windowParams.gravity = dockGravity(dockPosition);

        contentParams = new FrameLayout.LayoutParams(w, w);
        contentParams.setMargins(2, 2, 2, 2);

        // full screen
        secondaryParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 4);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            secondaryParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            secondaryParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        secondaryParams.format = PixelFormat.RGBA_8888;
        // NOT_TOUCHABLE lets every touch pass through this full-screen layer.
        secondaryParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        secondaryParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        secondaryParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // attached is still false here, so this only clears the widened flag.
        setWidened(false);

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onSizeChanged(int newW, int newH, int oldW, int oldH) {
        super.onSizeChanged(newW, newH, oldW, oldH);
        Log.d(TAG, "onSizeChanged height={}", getHeight());
        getVisibility();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void showTitle(String peerName) {
        removeSharingView();
        removeAvatar();

        if (statusText != null && !TextUtils.isEmpty(peerName)) {
            statusText.setText(BoardMeetUtil.formatPhoneNumber(peerName));
            statusText.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setChatBadge(int badge) {
        if (chatIndicator != null) {
            chatIndicator.setNumber(badge);
        }
    }

    @Override
    public void setRecordingState(MeetSdk.RecordingState recordingState) {
        Log.i(TAG, "setRecordingState(), state={}", recordingState);
        if (recordingView == null) {
            return;
        }

        recordingView.setVisibility(GONE);
        if (recordingState == MeetSdk.RecordingState.Started) {
            recording = true;
            recordingView.setVisibility(VISIBLE);
        } else if (recordingState == MeetSdk.RecordingState.Paused) {
            recordingView.setVisibility(GONE);
        }
    }

    /**
     * Change the visibility of the float view.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == VISIBLE) {
            if (!attached) {
                windowManager.addView(this, windowParams);
                attached = true;
            }
        } else {
            if (sharingPageView != null) {
                if (sharingPageView instanceof PageView) {
                }
            }
            if (getVisibility() == VISIBLE) {
                if (attached) {
                    windowManager.removeView(this);
                    attached = false;
                }
                setMeetingActive(false);
            }
        }
        super.setVisibility(visibility);
    }

    /**
     * Combined with zero x and y offsets, the gravity places the window flush against its edge or
     * corner; an unknown position falls back to LEFT|TOP.
     */
    private int dockGravity(int dockPosition) {
        switch (dockPosition) {
            case FLOAT_POS_LEFT_TOP:
                return Gravity.LEFT | Gravity.TOP;
            case FLOAT_POS_LEFT_BOTTOM:
                return Gravity.BOTTOM | Gravity.LEFT;
            case FLOAT_POS_MIDDLE_LEFT:
                return Gravity.LEFT | Gravity.CENTER_VERTICAL;
            case FLOAT_POS_RIGHT_BOTTOM:
                return Gravity.BOTTOM | Gravity.RIGHT;
            case FLOAT_POS_RIGHT_TOP:
                return Gravity.RIGHT | Gravity.TOP;
            case FLOAT_POS_MIDDLE_RIGHT:
                return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            case FLOAT_POS_MIDDLE_BOTTOM:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case FLOAT_POS_MIDDLE_TOP:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            default:
                return Gravity.LEFT | Gravity.TOP;
        }
    }

    /**
     * Returns the shared dock position constant (0 to 7), not the screen orientation.
     */
    public int getOrientation() {
        return dockPosition;
    }

}
