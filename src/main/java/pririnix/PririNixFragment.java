/*
 * Hosts a MeetBinderPager of screen-share pages and relays the PageControl callbacks of its page
 * views to a PageActionListener set by the host. onCreateView builds the pager, its adapter and a
 * Board carrying objectId, so setObjectId, setPageId and setFileShare must be called before the
 * view is created, or be restored from saved state, for their values to take effect. Most
 * PageControl methods are no-ops or return fixed answers; the rest forward to the listener only
 * while it is set, and onDestroyView drops it. In file-share mode, the session's presenter is told
 * when the view is created and when it is destroyed.
 */
package pririnix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.annotation.BubbleTagData;
import app.annotation.TextTagData;
import app.annotation.ToolType;
import app.annotation.element.SvgElement;
import app.talvavia.MeetPresenter;
import app.meet.SessionManager;
import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.Board;
import app.model.Element;
import app.model.Page;
import app.model.PositionComment;
import app.util6.MediaOpener;
import app.res.IdResources;
import app.resources.ids.LayoutIds;

import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.PagerArguments;
import com.belrazo.binder.ui.pager.PagerView;
import com.belrazo.meetsdk.share.MeetBinderPager;
import com.belrazo.util.Log;

import app.signature.ui2.StringCallback;
import app.signature.ui2.DateSelectCallback;
import app.signature.ui2.PageControl;

import java.util.Date;
import java.util.List;

/**
 * A fragment containing a simple view.
 */
public class PririNixFragment extends Fragment implements PageControl {
    private static final String TAG = PririNixFragment.class.getSimpleName();

    /**
     * Created in onCreateView and null before that, which getCurrentPageIndex and setPageSwitching
     * both check for.
     */
    protected MeetBinderPager pager;

    protected PagerArguments pagerState;

    protected PageFragmentAdapter pageAdapter;

    protected View rootView;

    /**
     * objectId becomes the Board's id in onCreateView, while pageId is only handed back in
     * onPageRequest. Both, and fileShare, survive recreation through onSaveInstanceState and
     * onCreate.
     */
    protected String objectId;

    protected String pageId;
    private PageActionListener listener;
    /**
     * When true, the share session is told about this fragment in onCreateView and onDestroyView.
     */
    private boolean fileShare;

    /**
     * Starts false, so a new pager cannot be swiped until setPageSwitching(true) is called. The
     * same flag decides whether a page request follows an opened link.
     */
    private boolean pageSwitchEnabled = false;

    /**
     * Called from onDestroyView. Every PageControl callback checks listener for null, so callbacks
     * that arrive afterwards reach no host.
     */
    private void clearListener() {
        if (null != listener) {
            listener = null;
        }
    }

    /**
     * Returns null when there is no current session. Each caller tests the result and then calls
     * this method again to use it.
     */
    private MeetPresenter getShareSession() {
        if(SessionManager.getInstance().getSession()==null) return null;
        return SessionManager.getInstance().getSession().getTalvaViaProvider();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the values written by onSaveInstanceState under the same keys. On a first
        // creation, the fields keep whatever the setters stored.
        if (null != savedInstanceState) {
            objectId = savedInstanceState.getString("objectId");
            pageId = savedInstanceState.getString("pageId");
            fileShare = savedInstanceState.getBoolean("is_file_share");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The presenter is notified before the layout is inflated, so at that point this
        // fragment's pager does not exist yet.
        if (fileShare && null != getShareSession()) {
            getShareSession().onSharingFragmentCreated(this);
        }
        // Inflate the layout for this fragment

        rootView = inflater.inflate(getLayoutResId(),
                container, false);
        pager = (MeetBinderPager) rootView.findViewById(IdResources.pager);
        //default pagechange is not allowed
        pager.setPageSwitchEnabled(pageSwitchEnabled);
        // Hard code
        pager.setOffscreenPageLimit(0);
        pageAdapter = new PageFragmentAdapter(getChildFragmentManager(), this);
        // The pager arguments hold a Board with only objectId set. They are attached as the
        // pager's tag before the adapter is installed.
        pagerState = new PagerArguments();
        Board board = new Board();
        board.setObjectId(objectId);
        pagerState.setBinder(board);

        pager.setTag(pagerState);
        pager.setAdapter(pageAdapter);
        // Every core pager callback here does nothing, and isPageLocked reports the pager as
        // unlocked.
        pager.setOnCorePagerListener(new PagerView.PagerViewListener() {
            @Override
            public void onRefresh() {
                Log.w(TAG, "notifyPagerEmpty");
            }

            @Override
            public void onFileSelected(BinderItem file) {
            }

            @Override
            public boolean isPageLocked() {
                return false;
            }

            @Override
            public void onPagesShown(List<BinderEntity> pages) {

            }

            @Override
            public void onPageChanged(int index) {

            }
        });
        pager.setOnPageContainerListener(new BinderPager.PageContainerListener() {
            @Override
            public void onTouchUp(MotionEvent e) {}

            @Override
            public void onSingleTapConfirmed(MotionEvent ev) {}

            // Tagged text is parsed as a Uri and opened as audio. The link handler below opens its
            // uri as video and then, while switching is on, asks the host for a page.
            @Override
            public void onPageTagged(String text) {
                MediaOpener.openAudio(getActivity(), Uri.parse(text), false);
            }

            @Override
            public void onOpenLink(String uri, String type) {
                MediaOpener.openVideoWithUri(getActivity(), Uri.parse(uri), type, true, false);
                if (pageSwitchEnabled && listener != null)
                    listener.onPageRequest(pageId, 10, 0);
            }
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Assumes every adapter item is a Page; any other BinderEntity at this position
                // throws ClassCastException.
                Page page = (Page) pageAdapter.getPage(position);
                if (listener != null) {
                    listener.onPageSelected(page);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        return rootView;
    }

    /**
     * Subclasses may return another layout, but it must still contain a MeetBinderPager under
     * IdResources.pager or onCreateView fails.
     */
    protected int getLayoutResId() {
        return LayoutIds.fragment_meet_pager;
    }

    /**
     * Read only in onCreateView, so a change made after the view exists does not reach the pager's
     * Board.
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * The listener is cleared in onDestroyView, so it has to be set again for each new view.
     */
    public void setListener(PageActionListener listener) {
        this.listener = listener;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setFileShare(boolean fileShare) {
        this.fileShare = fileShare;
    }

    /**
     * Clears drawables and removes child views recursively.
     */
    private void recycleView(View theView) {
        // A null child ends this branch of the recursion without effect.
        if (null == theView) {
            return;
        }

        final Drawable d = theView.getBackground();
        if (d != null) {
            // Detaching the callback stops the background drawable from keeping a reference back
            // to the view.
            d.setCallback(null);
        }

        if (theView instanceof ImageView) {
            final ImageView iView = (ImageView) theView;
            iView.setImageDrawable(null);
        }

        // AdapterView throws UnsupportedOperationException from removeAllViews, so its children
        // are left untouched.
        if (theView instanceof AdapterView<?>) {
            return;
        }

        if (theView instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) theView;
            // All children are visited before removeAllViews, so getChildCount stays fixed while
            // the loop runs.
            for (int i = 0; i < vg.getChildCount(); i++) {
                //recursion search
                recycleView(vg.getChildAt(i));
            }
            vg.removeAllViews();
        }
    }

    @Override
    public void onDestroyView() {
        // Views are recycled and the listener is dropped before super.onDestroyView. The share
        // session hears of the detachment last.
        recycleView(rootView);
        clearListener();
        super.onDestroyView();
        if (fileShare && null != getShareSession()) {
            getShareSession().onSharingFragmentDetached(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("objectId", objectId);
        outState.putString("pageId", pageId);
        outState.putBoolean("is_file_share", fileShare);
    }

    public void resetCurrentPage(Page page) {
        // Resets the pointer of the page fragment currently shown. Nothing happens when no page
        // fragment is current.
        if (getCurrentFragment() != null) {
            getCurrentFragment().resetPointer();
        }
    }


    public BinderEntity getCurrentPage() {
        // Example: before onCreateView, pager and pageAdapter are both null, so the index is -1
        // and the result is null. Afterwards, the adapter is asked for the entity at the pager's
        // current item.
        final int currentPosition = getCurrentPageIndex();
        BinderEntity bo = null;
        if (pageAdapter != null) {
            bo = pageAdapter.getPage(currentPosition);
        }
        return bo;
    }

    protected int getCurrentPageIndex() {
        return pager != null ? pager.getCurrentItem() : -1;
    }

    /**
     * Asks the host for its page rather than reading the pager. Returns null while no listener is
     * set.
     */
    public Page getListenerPage() {
        if (listener != null) {
            return listener.getCurrentPage();
        }
        return null;
    }

    /**
     * Shows the pointer for the given scale and time on the current page fragment. The call is
     * dropped when no page fragment is current.
     */
    public void forwardPageUpdate(Page page, long scale, long time) {
        if (getCurrentFragment() == null) {
            return;
        }
        getCurrentFragment().showPointerAt(scale, time);
    }

    /**
     * Adds an element with the given type and time to the current page fragment, or does nothing
     * when none is current.
     */
    public void forwardPageEvent(Page page, int type, long time) {
        if (getCurrentFragment() == null) {
            return;
        }
        getCurrentFragment().addElement(page, type, time);
    }

    /**
     * Undo and redo state go straight to the host's updateUndo and updateRedo.
     */
    @Override
    public void setUndoEnabled(boolean enabled) {
        if (null != listener) {
            listener.updateUndo(enabled);
        }
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        if (null != listener) {
            listener.updateRedo(enabled);
        }
    }

    @Override
    public void clearSelection() {

    }

    /**
     * Reads the signature path from the private "belrazo_cfg" preferences; returns null when the
     * key is absent.
     */
    @Override
    public String getSignaturePath() {
        // getActivity() is used without a check, so this must only be called while the fragment is
        // attached.
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (pref != null) {
            return pref.getString("KEY_SIGNATURE_PATH", null);
        }
        return null;
    }

    /**
     * Initials, branding colour and bar heights have no value in a meet: null or zero is returned,
     * and isMeet reports true.
     */
    @Override
    public String getInitialsPath() {
        return null;
    }

    @Override
    public int getBrandingColor() {
        return 0;
    }
	
    @Override
    public float getToolBarHeight() {
        return 0;
    }

    @Override
    public void setShapeDrawTool(ToolType tool) {

    }

    @Override
    public float getSignBarHeight() {
        return 0;
    }

    @Override
    public boolean isMeet() {
        return true;
    }

    @Override
    public void openFile(BinderItem binder) {

    }

    @Override
    public void onInitialsRequested() {

    }

    @Override
    public void onPointerElement(String elementId, int x, int y) {

    }

    @Override
    public void onElementRemoved(String elementId) {

    }

    @Override
    public void onElementSelected(SvgElement element) {

    }

    @Override
    public void notifyElementChanged(RectF bound, ToolType toolType, boolean isLast, int count, boolean addDateTag, boolean addChangeDateTag) {
        if (null != listener) {
            listener.onAnnotationDrawn(bound, toolType, isLast);
        }
    }

    @Override
    public void showPositionCommentAt(float x, float y) {

    }

    @Override
    public void hideElementToolbar() {

    }

    @Override
    public void showDatePicker(final DateSelectCallback adviser, String initDate) {

    }

    @Override
    public String formatDate(Date date) {
        return null;
    }

    @Override
    public void onStrokeStyleChanged(Integer type, float radius) {

    }

    @Override
    public void onInlineEditorDismissed() {

    }

    /**
     * canRemove is handed to the host as the visible flag of the comment rectangle.
     */
    @Override
    public void setAudioBubbleState(boolean canRemove, RectF currentPosition) {
        if (null != listener) {
            listener.onCommentRectChanged(canRemove, currentPosition);
        }
    }

    /**
     * Page timestamp updates reach the host as onPageUpdated, with the same id, scale factor and
     * time.
     */
    @Override
    public void updateTimestamp(String pageID, long scaleFactor, long time) {
        if (null != listener) {
            listener.onPageUpdated(pageID, scaleFactor, time);
        }
    }

    /**
     * Bubble tags reach the host as plain Objects: added tags through onAnnotationAdded, shown
     * ones through onAnnotationSelected below.
     */
    @Override
    public void onBubbleTagAdded(BubbleTagData bubbleTagData) {
        if (null != listener) {
            listener.onAnnotationAdded(bubbleTagData);
        }
    }

    @Override
    public void onInlineEditStarted(TextTagData textTagData, float anchorx, float anchory) {

    }

    @Override
    public void showPage(Element textElement) {

    }

    @Override
    public void showPages(List<Element> textEleList) {

    }

    @Override
    public void showAudioBubble(BubbleTagData bubbleTagData) {
        if (null != listener) {
            listener.onAnnotationSelected(bubbleTagData);
        }
    }

    @Override
    public void onExitFullScreen() {

    }

    @Override
    public void showTextSignDialog(final StringCallback onCallback, String mimetype, String title, String message) {

    }

    @Override
    public void onPositionCommentClicked(PositionComment positionComment) {

    }

    @Override
    public void updateEditingState(boolean alterText) {

    }

    @Override
    public void showMessage(String message) {
        if (null != listener) {
            listener.showMessage(message);
        }
    }

    @Override
    public void showTextInput(String annotation, float topLeftX, float topLeftY, Integer sourceType, float textSize, Integer coordinateType,
                    float vericalMargin, Typeface typeface) {

    }

    @Override
    public void downloadFile(String data, String meetsessionkey, String userType, long userId, String token, String pin) {

    }

    /**
     * Page refresh, the end of progress and the page-info refresh map to the host's onRefresh,
     * onLoadingDone and onPagesReady.
     */
    @Override
    public void refreshPage() {
        if (null != listener) {
            listener.onRefresh();
        }
    }

    @Override
    public void hideProgress() {
        if (null != listener) {
            listener.onLoadingDone();
        }
    }

    @Override
    public void onEnterFullScreen() {

    }

    /**
     * Returns false, as isEditableId below does for every comment id.
     */
    @Override
    public boolean usePresenter() {
        return false;
    }

    @Override
    public void hideControls() {

    }

    @Override
    public boolean isEditableId(String comment) {
        return false;
    }

    @Override
    public void onSignatureRequested() {

    }

    @Override
    public void showElementToolbar(RectF bounds, ToolType toolType, boolean isLast, int depth, boolean addDateTag, boolean grouped) {
    }

    @Override
    public void onPageAttached() {
    }

    @Override
    public void onImageToolSelected() {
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
    public void refreshPageInfo() {
        if (null != listener) {
            listener.onPagesReady();
        }
    }

    /**
     * Casts the adapter's current fragment to PageFragment. The result is null before
     * onCreateView, or when the adapter reports no current fragment.
     */
    public PageFragment getCurrentFragment() {
        if (null == pageAdapter) {
            return null;
        }
        final PageFragment fragment = (PageFragment) pageAdapter
                .getCurrentFragment();
        return fragment;
    }

    /**
     * Force set the paging enabled or disabled.
     *
     * @param enabled
     */
    public void setPageSwitching(boolean enabled) {
        // The flag is stored even without a pager, so onCreateView applies it to the next pager.
        // When a pager exists, the change takes effect at once.
        if (null != pager) {
            pager.setPageSwitchEnabled(enabled);
        }
        pageSwitchEnabled = enabled;
    }


	
	
}
