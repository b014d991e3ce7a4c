/*
 * Connects a live meeting session to page-based file sharing. It uploads, creates or copies
 * content into the session binder, makes the local user presenter, and switches the shared page.
 * It also relays laser pointer, video status and annotation events between the viewer fragment,
 * the annotation tool and the server. Most share entry points follow one path: check
 * componentValid, produce a file through a FileUploadManager, a FileManager copy or a CREATE_FILE
 * request, then call startShareWithPage on its first page, or park the caller's callback in
 * pendingUploadCallbacks until onPagesCreated or onFileConvertFailed settles it. joinShare is the
 * only place componentValid becomes true; resetSharingState and release set it back to false, and
 * release also tears down every helper and fails all parked callbacks. Server page sharing events
 * arrive through the subscriber built in initPageSharing, while file add and update events keep
 * binderFileList of still-uploading files for cancelPendingUploads.
 */
package app.talvavia;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.meetsdk.AnnotationManager;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.meetsdk.ViewerController;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.annotation.BubbleTagData;
import app.annotation.ToolType;
import app.chatconfig.ChatLoader;

import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.Board;
import app.model.Member;
import app.model.NestedEntity;
import app.model.Page;
import app.model.StubItem;

import app.meet3.BinderService;
import app.meet3.FileManager;
import app.meet3.FileUploadManager;
import app.meet3.ImportInteractor;
import app.meet3.ImportInteractorImpl;
import app.meet3.MeetingService;
import app.meet3.MeetSessionSubscriber;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.LiveSessionInteractor;

import app.meet.error.MeetError;

import app.sdk.BinderSdkApi;

import api.json.ApiRequest;
import api.json.JsonResponse;

import app.util2.StringUtil;

import pririnix.PririNixFragment;
import pririnix.PageActionListener;

import app.sharing.SharingListener;

import app.files.FileInfo;

/**
 * One instance is the session interactor's listener (registered in the constructor), the listener
 * of every sharing fragment it attaches, and the presenter object handed to callers. Events from
 * all of these sources therefore meet on the same fields.
 */
public class TalvaViaProviderImpl implements MeetPresenter, LiveSessionInteractor.FileListener,
        PageActionListener, SharingListener {
    private static final String logTag = "b";
    /**
     * Source of the binder id, pages, files, presenter role and page switching. release sets it to
     * null, so most methods check it first. ensurePresenter, getFragment, quitShare,
     * shareBinderFiles, initPageSharing and ensureFileImportInteractor use it without a check and
     * require a live session.
     */
    private LiveSessionInteractor sessionInteractor;
    /**
     * Built once by initPageSharing and cleaned up and nulled in release. It delivers page sharing
     * switches and stops, laser pointer moves and clears, and video status updates.
     */
    private MeetSessionSubscriber sharingInteractor;
    /**
     * Created on demand by ensureFileImportInteractor and bound to the session binder. release
     * frees and nulls it, so the next upload after a release builds a fresh one.
     */
    private MeetingService fileImportInteractor;
    /**
     * Sends raw ApiRequest objects for laser pointer moves and clears and for whiteboard creation.
     * It is also handed to the page sharing subscriber.
     */
    private BinderSdkApi requestSender;
    /**
     * Created on the first getAnnotationManager call while the component is valid. Its listener
     * routes every tool action to the current page of the attached fragment.
     */
    private AnnotationTool toolProvider;
    /**
     * Set through setListener. It receives shape notifications translated from fragment callbacks
     * and onSessionReady on each page sharing switch.
     */
    private PresenterListener presentingEventListener;
    /**
     * Viewer listener stored by joinShare. It gets onViewerReady when sharing stops or a viewer's
     * pages run out, and onViewerClosed when pending uploads are cancelled.
     */
    private ViewerController.ViewerListener sessionListener;
    private Context context;
    /**
     * Set true on the first page sharing switch and cleared by release. Within this class it is
     * read only inside the switch handler and in log lines.
     */
    private boolean sharingStarted;
    /**
     * Time of the last laser pointer request, in milliseconds. It starts at construction time, so
     * pointer moves within 200 ms of construction are dropped.
     */
    private long lastLaserPointerTime;
    /**
     * Holds a listener from applyChange while no file import interactor exists, so
     * ensureFileImportInteractor can install it when it builds one.
     */
    private ChatLoader chatFilterListener;
    /**
     * Gate for share entry points and for most async results. It is true only between joinShare
     * and the next resetSharingState or release. Results arriving after it turns false are mostly
     * dropped without telling the caller.
     */
    private boolean componentValid = false;
    /**
     * Fragment whose current page receives tool, laser and video events. It is set only by
     * onSharingFragmentCreated and cleared by detachSharingFragment.
     */
    private PririNixFragment sharingFragment;
    /**
     * Callbacks for files whose pages did not exist yet when the upload or copy finished. Entries
     * leave the map through onPageCreated, onFileConvertFailed or release. Keys are BinderItem
     * objects, so matching relies on BinderItem equality. This map is set to null in release, so
     * later puts would throw.
     */
    private Map<BinderItem, Callback<Void>> pendingUploadCallbacks = new HashMap<>();
    /**
     * Callback of the latest shareAgentFiles call. onPagesCreated completes it with the first new
     * page when no parked upload callback matches the batch. It is cleared after that completion,
     * on import error and in release.
     */
    private Callback<Void> agentShareCallback;

    // Binder file list that have not been uploaded.
    private List<BinderItem> binderFileList = new ArrayList<>();

    // presentingCallback used to notify when sharing is reset.
    private MeetPresenter.PresentingCallback presentingCallback;


    /**
     * Registers with the session interactor immediately, so file and page events can arrive before
     * joinShare. onFileAdded and onFileUpdated record files whether or not the component is valid.
     */
    public TalvaViaProviderImpl(Context context, BinderSdkApi requestSender, LiveSessionInteractor sessionInteractor) {
        Log.d(logTag, "TalvaViaProviderImpl");
        this.context = context;
        this.requestSender = requestSender;
        this.sessionInteractor = sessionInteractor;
        if (sessionInteractor != null) {
            sessionInteractor.addListener(this);
        }
        lastLaserPointerTime = System.currentTimeMillis();
    }

    /**
     * This and the following fragment callbacks up to onRefresh only forward to
     * presentingEventListener under different method names, passing this object as the source.
     * Nothing happens while no listener is set.
     */
    @Override
    public void onCommentRectChanged(boolean visible, RectF rectF) {
        if (presentingEventListener != null) {
            presentingEventListener.onShapeMoved(this, visible, rectF);
        }
    }

    @Override
    public void onAnnotationSelected(Object object) {
        if (presentingEventListener != null) {
            presentingEventListener.onShapeUpdated(this, object);
        }
    }

    @Override
    public void onAnnotationDrawn(RectF rectF, ToolType toolType, boolean visible) {
        if (presentingEventListener != null) {
            presentingEventListener.onShapeAdded(this, rectF, toolType, visible);
        }
    }

    @Override
    public void onAnnotationAdded(Object object) {
        if (presentingEventListener != null) {
            presentingEventListener.onShapeChanged(this, object);
        }
    }

    /**
     * Fails the caller parked for this file with an error built from code 775. Files without a
     * parked entry, and events after the component became invalid, are ignored.
     */
    @Override
    public void onFileConvertFailed(BinderItem binder3) {
        if (!componentValid) {
            return;
        }
        if (pendingUploadCallbacks.containsKey(binder3)) {
            // remove hands back the stored callback and frees the slot, so a later page creation
            // for the same file cannot complete the caller a second time.
            Callback<Void> callback = pendingUploadCallbacks.remove(binder3);
            if (callback != null) {
                callback.onError(MeetError.fromCode(775));
            }
        }
    }

    /**
     * A user pick in the viewer asks the session to switch to that page, with no result listener.
     * The request is skipped when the page is already the shared one, and a null page is ignored.
     */
    @Override
    public void onPageSelected(Page page) {
        if (sessionInteractor == null) {
            Log.e(logTag, "onPageSelected mSessionInteractor is null!");
            return;
        }
        if (page != null) {
            if (sessionInteractor.getSharingPage() != null) {
                if (page.equals(sessionInteractor.getSharingPage())) {
                    return;
                }
            }
            sessionInteractor.switchToPage(page.getId(), null);
        }
    }

    /**
     * Position updates from the fragment are sent as laser pointer requests, so they are subject
     * to the 200 ms throttle in moveLaserPointer.
     */
    @Override
    public void onPageUpdated(String pageId, long x, long y) {
        if (sessionInteractor == null) {
            return;
        }
        moveLaserPointer(pageId, x, y);
    }

    /**
     * Page id, the int argument and duration go to setVideoStatus unchanged, with no result
     * listener.
     */
    @Override
    public void onPageRequest(String pageId, int pagae, long duration) {
        if (sessionInteractor != null) {
            sessionInteractor.setVideoStatus(pageId, pagae, duration, null);
        }
    }

    @Override
    public void onLoadingDone() {
        if (presentingEventListener != null) {
            presentingEventListener.onShapeCompleted(this);
        }
    }

    @Override
    public void onRefresh() {
        if (presentingEventListener != null) {
            presentingEventListener.onShapeSelected(this);
        }
    }

    /**
     * For a viewer, losing the last page ends local sharing: uploads are cancelled, the component
     * is invalidated, and the viewer listener is told it is ready. A presenter keeps its state,
     * and the deleted page list itself is not read.
     */
    @Override
    public void onPagesDeleted(List<Page> pages) {
        if (sessionInteractor == null) {
            return;
        }
        if (!sessionInteractor.isPresenter()
                && sessionInteractor.getPages().size() == 0) {
            resetSharingState();
            if (sessionListener != null) {
                sessionListener.onViewerReady(TalvaViaProviderImpl.this);
            }
        }
    }


    /**
     * Sends the laser pointer position on a page, at most once every 200 ms.
     */
    public void moveLaserPointer(String pageId, long x, long y) {
        if (sessionInteractor == null || requestSender == null) {
            return;
        }
        // Throttle window. With the last send at 1000 ms, a call at 1150 ms is dropped (150 <
        // 200), while one at 1200 ms is sent and moves the stamp to 1200. Dropped moves are not
        // queued, so the last position of a quick drag may not be sent.
        if ((System.currentTimeMillis() - lastLaserPointerTime) < 200) {
            return;
        }

        // The stamp is taken before sending, so a send that later fails still counts against the
        // window.
        lastLaserPointerTime = System.currentTimeMillis();
        ApiRequest request = new ApiRequest("MOVE_LASER_POINTER");
        // Each request gets a fresh random id and targets the session binder. No listener is
        // attached, so the result of a move is not observed.
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionInteractor.getBinderId());
        request.putData("page_id", pageId);
        request.putData("px", x);
        request.putData("py", y);
        requestSender.sendRequest(request, null);
    }

    /**
     * Notifies current page laser pointer cleared.
     */
    public void notifyLaserPointerCleared(String pageId) {
        if (sessionInteractor == null || requestSender == null) {
            return;
        }
        logEvent("notifyLaserPointerCleared  pageId=" + pageId);
        // Resetting the stamp on a clear means a move within 200 ms after the clear is dropped by
        // moveLaserPointer.
        lastLaserPointerTime = System.currentTimeMillis();
        ApiRequest request = new ApiRequest("CLEAR_LASER_POINTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionInteractor.getBinderId());
        request.putData("page_id", pageId);
        // The listener receives the response and checks isSuccess itself. Only a non-success is
        // logged, together with the full request text.
        requestSender.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String url) {
                if (!response.isSuccess()) {
                    Log.w(logTag, "notifyLaserPointerMoved onResponse not success, request=" + request.toString());
                }
            }
        });
    }

    @Override
    public Page getCurrentPage() {
        // Null after release, because release nulls sessionInteractor.
        return (sessionInteractor == null) ? null : sessionInteractor.getSharingPage();
    }

    /**
     * Start sharing files with current page.
     *
     * @param curPage  The current page.
     * @param callback The callback used to tell the sharing results.
     */
    @Override
    public void startShareWithPage(final Page curPage, final Callback<Void> callback) {
        Log.d(logTag, "startShareWithPage curPage = " + curPage);
        // Unlike most share entry points, an invalid component returns here without invoking the
        // callback.
        if (!componentValid) {
            return;
        }
        logEvent("startShareWithPage  curPage=" + curPage);
        // A null page fails at once with code 784, before any presenter request is made.
        if (curPage == null) {
            Log.e(logTag, "start share with page failed for page is null!");
            if (callback != null) {
                callback.onError(MeetError.fromCode(784));
            }
            return;
        }
        // Two async steps in fixed order: take the presenter role with force set, then switch the
        // shared page. Both steps report through the same caller callback.
        ensurePresenter(true, new ResultListener<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                Log.i(logTag, "force to be presenter successfully!");
                // The component can turn invalid while the role request is pending. The caller
                // then gets 260 instead of a page switch.
                if (!componentValid) {
                    if (callback != null) {
                        callback.onError(MeetError.fromCode(260));
                    }
                    return;
                }
                sessionInteractor.switchToPage(curPage.getId(),
                        new ResultListener<Void>() {

                            @Override
                            public void onSuccess(Void result) {
                                Log.i(logTag, "Share page successfully");
                                // A successful switch after the component turned invalid is not
                                // reported, so the caller receives neither success nor error.
                                if (!componentValid) {
                                    return;
                                }
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                                Log.e(logTag, "switchToPage onError: errorCode=" + errorCode + " message=" + message);
                                if (callback != null) {
                                    // The switch error code is replaced by 773 while the message
                                    // from the switch is kept.
                                    callback.onError(MeetError.fromCodeAndMessage(773, message));
                                }
                            }
                        });
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(logTag, "Failed to get presenter and error code is " + errorCode
                        + ", error message is " + message);
                if (callback != null) {
                    // Every role failure is reported as 770. The original code and message reach
                    // only the log.
                    callback.onError(MeetError.fromCode(770));
                }
            }
        });

    }

    /**
     * Create whiteboard file with specific file name.
     */
    private void createWhiteboardFile(long width, long height, String fileName,
                                      final ResultListener<BinderItem> listener) {
        // Without a session or sender, the listener gets the index and label of error 260 through
        // onError2 synchronously, before any request.
        if (sessionInteractor == null || requestSender == null) {
            if (listener != null) {
                listener.onError2(MeetError.fromCode(260).getIndex(), MeetError.fromCode(260).getLabel());
            }
            return;
        }
        // Builds a CREATE_FILE request of type whiteboard carrying the given width, height and
        // name, aimed at the session binder. No range check is made on the sizes here.
        ApiRequest request = new ApiRequest("CREATE_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionInteractor.getBinderId());
        request.putData("type", "whiteboard");
        request.putData("width", width);
        request.putData("height", height);
        request.putData("name", fileName);
        // The listener receives the response for both outcomes, and isSuccess picks the branch.
        requestSender.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String url) {
                if (response.isSuccess()) {
                    // The session may be released while the request is in flight. The listener
                    // then gets 260 instead of an item.
                    if (sessionInteractor == null) {
                        if (listener != null) {
                            listener.onError2(MeetError.fromCode(260).getIndex(), MeetError.fromCode(260).getLabel());
                        }
                        return;
                    }
                    // The returned BinderItem carries only the binder id and the first item id, taken
                    // from the "file_id" array. It has no pages yet, so callers usually end up
                    // parking it in pendingUploadCallbacks.
                    BinderEntity entity = new BinderItem();
                    entity.setBinderId(sessionInteractor.getBinderId());
                    String item = response.getData().getString("file_id");
                    try {
                        JSONArray array = new JSONArray(item);
                        if (array.length() > 0) {
                            JSONObject firstFile = array.getJSONObject(0);
                            entity.setItemId(firstFile.getString("item_id"));
                            if (listener != null) {
                                listener.onSuccess((BinderItem) entity);
                            }
                            return;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // An empty array, unparsable JSON or a missing item_id all reach this call,
                    // which reports the server error code with the text "Invalid Reponse!".
                    if (listener != null) {
                        listener.onError2(
                                response.getErrorCode(),
                                "Invalid Reponse!");
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(),
                                response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * True for exactly five status values: 40, 50, 60, 70 and 80. shareBinderFiles uses it for
     * copied files that have no page yet. For example, status 50 fails at once with 775, while 45
     * or 90 parks the callback until pages appear.
     */
    private static boolean isConvertingStatus(int status) {
        return status == 40 ||
                status == 50 ||
                status == 60 ||
                status == 70 ||
                status == 80;
    }

    /**
     * Ensure share as a presenter.
     *
     * @param force                Indicating whether share as presenter is forced.
     * @param presentingPrivResult The callback used to notify the share status.
     */
    private void ensurePresenter(boolean force, ResultListener<Boolean> presentingPrivResult) {
        // When the user is already presenter, no request is made and true is reported
        // synchronously, so the listener can run before this method returns. The force flag is
        // passed straight through: startShareWithPage uses true and endShare uses false.
        if (!sessionInteractor.isPresenter()) {
            sessionInteractor.setMyselfAsPresenter(force, presentingPrivResult);
        } else {
            presentingPrivResult.onSuccess(true);
        }
    }

    /**
     * Marks the component valid for co-presenting.
     */
    public void joinShare(ViewerController.ViewerListener listener, Callback<Void> callback) {
        Log.i(logTag, "joinShare mITalvaViaEventListener=" + presentingEventListener);
        logEvent("joinShare ");
        // Stores the viewer listener and validates the component, then reports success
        // synchronously. No server call is made, so this step cannot fail.
        sessionListener = listener;
        componentValid = true;
        if (callback != null) {
            callback.onSuccess(null);
        }
        Log.i(logTag, "joinShare done");
    }


    /**
     * Tool provider used to handle annotation.
     *
     * @return The tool provider object {@link AnnotationTool}.
     */
    @Override
    public AnnotationManager getAnnotationManager() {
        logEvent("getToolProvider ");
        // Returns null while the component is invalid, so callers such as deleteAllAnnotations
        // must check the result.
        if (!componentValid) {
            Log.e(logTag, "Component invalid return null tool provider!");
            return null;
        }
        // The same tool object is reused until release nulls it. Its listener is installed only at
        // creation.
        if (toolProvider == null) {
            toolProvider = new AnnotationToolImpl();
            // Every listener method follows the same rule: with an attached fragment, take its
            // current page fragment and apply the action there. With no fragment or page, the
            // action is dropped.
            toolProvider.setToolListener(new AnnotationTool.ToolListener() {
                @Override
                public void onEnd() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageView =
                            sharingFragment.getCurrentFragment();
                    if (pageView != null) {
                        pageView.endDrawing();
                    }
                }

                @Override
                public void onPoints(int[] points) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageView =
                            sharingFragment.getCurrentFragment();
                    if (pageView != null) {
                        pageView.drawPoints(points);
                    }
                }

                @Override
                public void onText(String text) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageView =
                            sharingFragment.getCurrentFragment();
                    if (pageView != null) {
                        pageView.setTextString(text);
                    }
                }

                @Override
                public void onDone() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageView =
                            sharingFragment.getCurrentFragment();
                    if (pageView != null) {
                        pageView.finishDrawing();
                    }
                }

                @Override
                public void onClear() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageView =
                            sharingFragment.getCurrentFragment();
                    if (pageView != null) {
                        pageView.clearPage();
                    }
                }

                @Override
                public void onAction(BubbleTagData tagData) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageView =
                            sharingFragment.getCurrentFragment();
                    if (pageView != null) {
                        pageView.setBubbleTag(tagData);
                    }
                }

                @Override
                public void onUndo() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageView =
                            sharingFragment.getCurrentFragment();
                    if (pageView != null) {
                        pageView.undo();
                    }
                }

                @Override
                public void onToolChanged(AnnotationTool tool, AnnotationTool.ToolType type) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageView = sharingFragment.getCurrentFragment();
                    // With no page to draw on, any tool other than None is forced back to None.
                    // Checking the type first avoids resetting a tool that is already None.
                    if (pageView == null) {
                        Log.w(logTag, "getToolProvider->onToolChanged there isn't file, reset tool to None!");
                        if (type != AnnotationTool.ToolType.None) {
                            toolProvider.setToolType(AnnotationTool.ToolType.None);
                        }
                        return;
                    }
                    // None resets the page's tool. Any other type prepares the change first, then
                    // applies the mapped tool, stroke width and color in that order.
                    if (type == AnnotationTool.ToolType.None) {
                        pageView.resetTool(true);
                    } else {
                        pageView.prepareToolChange();
                        // The mapping uses the tool's own type from getTool rather than the type
                        // argument of this callback.
                        pageView.setTool(mapToolType(tool.getTool()));
                        pageView.setStrokeWidth(tool.getWidth());
                        pageView.setColor(tool.getColor());
                    }
                }

                // State changes of the tool are ignored here.
                @Override
                public void onStateChanged(AnnotationTool tool) {

                }
            });
        }

        return toolProvider;
    }

    /**
     * Clears the annotations of the shared page through the annotation tool, then reports true.
     */
    @Override
    public void deleteAllAnnotations(final Callback<Boolean> callback) {
        logEvent("deleteAllAnnotations  callback=" + callback);
        // getAnnotationManager may create the tool provider as a side effect. While the component
        // is invalid it returns null and nothing is cleared.
        AnnotationManager manager = getAnnotationManager();
        if (manager != null) {
            ((AnnotationTool) manager).onClear();
        }
        // The callback always receives TRUE, including when no manager existed, because onClear
        // gives no result to wait for.
        if (callback != null) {
            callback.onSuccess(Boolean.TRUE);
        }
    }

    @Override
    public Fragment getFragment() {
        if (!componentValid) {
            Log.e(logTag, "Component invalid return null fragment");
            return null;
        }
        // A new fragment is built on every call and is not stored in sharingFragment. The
        // previously attached fragment is detached, and sharingFragment stays null until
        // onSharingFragmentCreated is called.
        PririNixFragment fragment = new PririNixFragment();
        fragment.setFileShare(true);
        Page curPage = getCurrentPage();
        fragment.setObjectId(sessionInteractor.getBinderId());
        if (curPage != null) {
            fragment.setPageId(curPage.getId());
        } else {
            Log.e(logTag, "createSharingFragment sharingPage is null!");
        }
        detachSharingFragment();
        // Page switching inside the fragment is enabled only when the local user is presenter.
        fragment.setPageSwitching(isPresenter());
        fragment.setListener(this);
        logEvent("createTalvaViaFragment fragment=" + fragment);
        return fragment;
    }

    @Override
    public void shareAgentFiles(StubItem board, NestedEntity folder, final Callback<Void> callback) {
        logEvent("shareAgentFiles");
        Log.i(logTag, "shareAgentFiles");
        // A null callback aborts the whole share, because completion is delivered only through
        // agentShareCallback.
        if (callback == null) {
            Log.e(logTag, "shareAgentFiles  callback is null!");
            return;
        }
        // The callback is stored before the import starts, so onPagesCreated can complete it when
        // the imported pages appear. The import's own success does not complete it.
        this.agentShareCallback = callback;
        Member user = MyProfileInteractorImpl.getInstance().getConfig();
        final ImportInteractor importer = new ImportInteractorImpl();
        importer.initialize(user, null);
        // Without a session nothing is imported, and the stored callback remains in place.
        if (sessionInteractor != null) {
            importer.importEntryTo2(board, folder, sessionInteractor.getBinderId(), new ResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    // Import success only releases the importer. The caller's result comes later
                    // from onPagesCreated.
                    Log.i(logTag, "share desktop files - import files successfully!");
                    if (importer != null) {
                        importer.release();
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(logTag, "share desktop files failed and error code is " + errorCode
                            + ", error message is " + message);
                    // On import failure the caller gets the importer's code and message, and the
                    // stored callback is cleared so onPagesCreated will not use it.
                    callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
                    TalvaViaProviderImpl.this.agentShareCallback = null;
                    if (importer != null) {
                        importer.release();
                    }
                }
            });
        }
    }

    /**
     * Uploads one single file .
     *
     * @param file     The file to upload.
     * @param listener The callback used to notify the upload results.
     */
    private void uploadLocalFile(String file, ResultListener<BinderItem> listener) {
        File f = new File(file);
        // A missing file fails synchronously with 771, before any file import interactor is
        // created.
        if (!f.exists()) {
            listener.onError2(771, "File not exist. File=" + file);
            return;
        }
        ensureFileImportInteractor();
        // Only the path and file name are set for the upload; the other arguments are passed as
        // null or false.
        fileImportInteractor.uploadFilePath(null, null, f.getPath(), f.getName(), false, null, listener);
    }

    /**
     * Uploads one single file .
     *
     * @param fileInfo The {@link FileInfo} representing the file.
     * @param listener The callback used to notify the upload results.
     */
    private void uploadFileItem(FileInfo fileInfo, ResultListener<BinderItem> listener) {
        // A null or invalid info fails with 771 before any interactor is created.
        if (fileInfo == null || !fileInfo.isValid()) {
            listener.onError2(771, "File not exist");
            return;
        }
        ensureFileImportInteractor();
        // A URI takes precedence over a path. When the info has neither, no upload starts and the
        // listener is not called.
        if (fileInfo.getUri() != null) {
            fileImportInteractor.uploadResourceFile(null, null, fileInfo.getUri(), fileInfo.getName(), false, null, listener);
        } else if (!StringUtil.isEmpty(fileInfo.getPath())) {
            fileImportInteractor.uploadFilePath(null, null, fileInfo.getPath(), fileInfo.getName(), false, null, listener);
        }
    }

    /**
     * Reset share stat to initial.
     */
    private void resetSharingState() {
        // Pending uploads are cancelled while sessionListener is still set, then the flags drop.
        // The presenting callback then runs once and is nulled so it cannot fire twice. Callers
        // decide on their own whether to notify onViewerReady.
        cancelPendingUploads();
        componentValid = false;
        sharingStarted = false;
        if (presentingCallback != null) {
            presentingCallback.run();
            presentingCallback = null;
        }
    }

    /**
     * Checks current Session is presenting or not.
     */
    private boolean isPresenter() {
        // False after release, when no session exists.
        if (sessionInteractor != null) {
            return sessionInteractor.isPresenter();
        }
        return false;
    }

    /**
     * Shares a web note file.
     */
    @Override
    public void shareWebNote(String file, String fileName, final Callback<Void> callback) {
        logEvent("shareWebNote filePath=" + file + " fileName=" + fileName);
        // A null callback aborts silently, because every outcome of this share is reported through
        // it.
        if (callback == null) {
            Log.e(logTag, "shareWebNote  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onError(MeetError.fromCode(260));
            Log.e(logTag, "Component invalid already");
            return;
        }
        if (StringUtil.isEmpty(file)) {
            callback.onError(MeetError.fromCodeAndMessage(2, "Invalid  file path!"));
            Log.e(logTag, "shareWebNote  no file!");
            return;
        }
        Log.i(logTag, "share web note begin and file path is " + file + ", file name is " + fileName);

        ensureFileImportInteractor();
        // The web note is created from the path and name. The remaining options are passed as
        // null, 0, false or -1.
        fileImportInteractor.createWebNote2(null, file, fileName, 0, 0, null, false, null, -1, new ResultListener<BinderItem>() {
            @Override
            public void onSuccess(BinderItem binderFile) {
                Log.i(logTag, "share web note - create web file complete and file is " + binderFile);
                // Results after the component turned invalid are dropped without telling the
                // caller.
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onError(MeetError.fromCodeAndMessage(772, "Failed to upload file"));
                    return;
                }
                // A note that already has a page is shared at once. Otherwise the callback waits
                // in pendingUploadCallbacks until onPagesCreated or onFileConvertFailed resolves
                // it.
                Page firstPage = binderFile.getFirstPage();
                if (firstPage != null) {
                    startShareWithPage(firstPage, callback);
                } else {
                    Log.w(logTag, "shareFile file is Converting");
                    pendingUploadCallbacks.put(binderFile, callback);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(logTag, "share web note - create web file failed and error code is " + errorCode
                        + ", error message is " + message);
                if (!componentValid) {
                    return;
                }
                callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
            }
        });
    }

    @Override
    public void shareGeoLocation(String filePath, String fileName, long latitude, long longitude,
                                 String addressInfo, Map<String, String> extra, final Callback<Void> callback) {
        // Same preconditions as the other share entry points: the callback must exist, the
        // component must be valid and the path must not be empty.
        if (callback == null) {
            Log.e(logTag, "shareGeoLocation  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onError(MeetError.fromCode(260));
            Log.e(logTag, "Component invalid already");
            return;
        }
        if (StringUtil.isEmpty(filePath)) {
            callback.onError(MeetError.fromCodeAndMessage(2, "Invalid file path!"));
            Log.e(logTag, "shareGeoLocation  no file!");
            return;
        }
        Log.i(logTag, "share Geo location begin and path is " + filePath + ", file name is " + fileName);

        ensureFileImportInteractor();
        // Latitude and longitude are long values passed through unchanged, together with the
        // address text and the extra map.
        fileImportInteractor.createLocationFile2(null, null, filePath, fileName,
                latitude, longitude, addressInfo, extra, false, null, new ResultListener<BinderItem>() {

                    @Override
                    public void onSuccess(BinderItem binderFile) {
                        Log.i(logTag, "share geo location - create location file complete and file is " + binderFile);
                        if (!componentValid) {
                            return;
                        }
                        if (binderFile == null) {
                            callback.onError(MeetError.fromCodeAndMessage(772, "Failed to upload file"));
                            return;
                        }
                        // Same page-or-park rule as the other created files: share the first page
                        // if present, otherwise wait for page creation.
                        Page firstPage = binderFile.getFirstPage();
                        if (firstPage != null) {
                            startShareWithPage(firstPage, callback);
                        } else {
                            pendingUploadCallbacks.put(binderFile, callback);
                            Log.w(logTag, "shareFile file is Converting");
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(logTag, "share geo location - create location file failed and error code is " + errorCode
                                + ", error message is " + message);
                        if (!componentValid) {
                            return;
                        }
                        callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
                    }

                });
    }

    /**
     * Cancel all pending uploads.
     */
    public void cancelPendingUploads() {
        // Only files still uploading (neither server-side nor at 100%) are in the list. Viewers
        // are told uploading was denied before each file is cancelled. The list is cleared once
        // every file has been cancelled.
        if (binderFileList != null && !binderFileList.isEmpty()) {
            //show alert to tell viewer file uploading is denied.
            if (sessionListener != null) {
                Log.e(logTag, "TalvaViaProviderImpl showFileUploadingDeniedAlert");
                // The viewer listener is notified once per call, not once per file.
                sessionListener.onViewerClosed();
            }

            for (BinderItem fileItem : binderFileList) {
                // Without an import interactor no file is cancelled, but the list is still cleared
                // below.
                if (fileImportInteractor != null) {
                    Log.d(logTag, "cancelUploadingFile file = " + fileItem);
                    // Each file goes to updateWorkspace with a listener that only logs. The list
                    // is cleared without waiting for these results.
                    fileImportInteractor.updateWorkspace(fileItem, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            Log.i(logTag, "cancelUploadingFile(), success!");
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(logTag, "cancelUploadingFile(), errorCode={}, message={}", errorCode, message);
                        }
                    });
                }
            }
            binderFileList.clear();
        }
    }

    /**
     * Copies binder files into the session binder and shares the first copied file.
     */
    @Override
    public void shareBinderFiles(String binderId, final List<BinderItem> files, final Callback<Void> callback) {
        logEvent("shareBinderFiles binderId=" + binderId);
        if (callback == null) {
            Log.e(logTag, "shareBinderFiles  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onError(MeetError.fromCode(260));
            Log.e(logTag, "Component invalid already");
            return;
        }
        // A null or empty list fails with code 2 before any copy starts.
        if (files == null || files.size() == 0) {
            callback.onError(MeetError.fromCodeAndMessage(2, "Invalid BinderFile!"));
            Log.e(logTag, "shareBinderFiles  no files!");
            return;
        }
        Log.i(logTag, "share binder files begin and binder id is " + binderId);
        // A temporary FileManager bound to the source binder id copies the files into the session
        // binder.
        final BinderService mBinderFileInteractor = new FileManager();
        Board workspace = new Board();
        workspace.setBoardId(binderId);
        mBinderFileInteractor.initWithListeners(workspace, null, null);
        // Snapshot of the session file list taken before the copy. The first entry past the old
        // count afterwards is treated as the copied file. For example, with 3 files before and 5
        // after, index 3 is shared. This relies on new files being appended at the end.
        final List<? extends BinderItem> previousFiles = sessionInteractor.getFiles();
        mBinderFileInteractor.copyFiles(files,
                sessionInteractor.getBinderId(),
                null, null, true, false, null,
                new ResultListener<List<BinderItem>>() {
                    @Override
                    public void onSuccess(List<BinderItem> result) {
                        Log.i(logTag, "share binder files - copy files successfully!");
                        if (!componentValid) {
                            mBinderFileInteractor.release();
                            return;
                        }
                        BinderItem file = null;
                        List<? extends BinderItem> currentFiles = sessionInteractor.getFiles();
                        if (currentFiles.size() > previousFiles.size()) {
                            file = currentFiles.get(previousFiles.size());
                        }
                        // If the list did not grow, the caller gets 772.
                        if (file == null) {
                            callback.onError(MeetError.fromCodeAndMessage(772,
                                    "Failed to upload file"));
                            mBinderFileInteractor.release();
                            return;
                        }
                        Page firstPage = file.getFirstPage();
                        if (firstPage != null) {
                            startShareWithPage(firstPage, callback);
                        } else {
                            // A copied file without a page either fails at once or waits.
                            // Converting statuses fail with 775; any other status parks the
                            // callback for onPagesCreated.
                            int status = file.getFileConvertStatus();
                            Log.i(logTag, "shareFile file is Converting, status={}", status);
                            if (isConvertingStatus(status)) {
                                if (callback != null) {
                                    callback.onError(MeetError.fromCode(775));
                                }
                            } else {
                                pendingUploadCallbacks.put(file, callback);
                            }
                        }
                        // The copy interactor is released on every path, including the early
                        // return when the component became invalid.
                        mBinderFileInteractor.release();
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(logTag, "share binder files failed and error code is " + errorCode
                                + ", error message is " + message);
                        // After invalidation the copy error is swallowed and only the interactor
                        // is released.
                        if (!componentValid) {
                            mBinderFileInteractor.release();
                            return;
                        }
                        callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
                        mBinderFileInteractor.release();
                    }

                });
    }

    /**
     * Close and release all the resources.
     */
    public void release() {
        Log.w(logTag, "cleanup");
        logEvent("cleanup");
        // Flags are cleared first, so async results arriving during teardown see an invalid
        // component and return early.
        sharingStarted = false;
        componentValid = false;
        if (sharingInteractor != null) {
            sharingInteractor.cleanup();
            sharingInteractor = null;
        }
        if (sessionInteractor != null) {
            // The listener is removed before sessionInteractor is nulled, while the reference is
            // still available.
            sessionInteractor.removeListener(this);
        }
        if (toolProvider != null) {
            toolProvider.release();
            toolProvider = null;
        }
        if (fileImportInteractor != null) {
            fileImportInteractor.release();
            fileImportInteractor = null;
        }
        this.chatFilterListener = null;
        // Every pending caller gets error 773 before the map is cleared.
        if (pendingUploadCallbacks != null) {
            Collection<Callback<Void>> callbacks = pendingUploadCallbacks.values();
            Log.d(logTag, "cleanup: callbacks={}", callbacks);
            if (callbacks != null && callbacks.size() > 0) {
                // Iterating a copy keeps the loop independent of any map change caused by a
                // callback. Each parked caller gets 773 with a fixed message.
                for (Callback<Void> callback : new ArrayList<>(callbacks)) {
                    if (callback != null) {
                        callback.onError(MeetError.fromCodeAndMessage(773,
                                "Failed to start file sharing"));
                    }
                }
            }
            pendingUploadCallbacks.clear();
            pendingUploadCallbacks = null;
        }
        sharingStarted = false;
        // Drops the attached fragment and clears its listener, so page actions from it no longer
        // reach this object.
        detachSharingFragment();
        // After these nulls, methods that check sessionInteractor or requestSender do nothing, and
        // those that check componentValid report 260.
        this.sessionInteractor = null;
        this.requestSender = null;
        this.agentShareCallback = null;
    }

    /**
     * Create white board and do share.
     * {@link TalvaViaProviderImpl#createWhiteboardFile(long, long, String, ResultListener)}
     */
    @Override
    public void shareWhiteBoard(long width, long height, String fileName, final Callback<Void> callback) {
        logEvent("shareWhiteBoard width=" + width + " height=" + height);
        if (!componentValid) {
            if (callback != null) {
                callback.onError(MeetError.fromCode(260));
            }
            Log.e(logTag, "Component invalid already");
            return;
        }
        Log.w(logTag, "shareWhiteBoardWithFileName size=(" + width + ":" + height
                + " callback=" + callback + " fileName=" + fileName);
        // Reports 260 only through the callback check above. Creation errors come back through
        // onError2 below.
        createWhiteboardFile(width, height, fileName, new ResultListener<BinderItem>() {
            @Override
            public void onSuccess(BinderItem binderFile) {
                Log.i(logTag, "create white board successfully!");
                if (!componentValid) {
                    return;
                }

                // binderFile cannot be null here, because createWhiteboardFile only passes a newly
                // built item to onSuccess.
                Page firstPage = binderFile.getFirstPage();
                if (firstPage != null) {
                    startShareWithPage(firstPage, callback);
                } else {
                    Log.w(logTag, "shareWhiteBoard file is converting, waiting for callback!");
                    pendingUploadCallbacks.put(binderFile, callback);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (!componentValid) {
                    return;
                }
                // Unlike the other share failures, a whiteboard creation failure also runs and
                // clears the presenting callback before the caller hears of it.
                clearPresentingCallback();
                if (callback != null) {
                    callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
                }
                Log.e(logTag, "Failed to create white board file and error code is " + errorCode
                        + ", error message is " + message);
            }


        });
    }


    /**
     * Share a earlier file.
     */
    @Override
    public void shareExistedFile(final Callback<Void> callback) {
        logEvent("shareExistedFile");
        if (!componentValid) {
            if (callback != null) {
                callback.onError(MeetError.fromCode(260));
            }
            Log.e(logTag, "Component invalid already");
            return;
        }
        Log.i(logTag, "share existed file!");
        List<BinderEntity> pages = sessionInteractor.getPages();
        final Page sharingPage = sessionInteractor.getSharingPage();
        // Prefers the page already being shared. Otherwise it uses the first session page, cast to
        // Page; with no pages at all it fails with 784.
        if (sharingPage != null) {
            startShareWithPage(sharingPage, callback);
        } else if (!pages.isEmpty()) {
            startShareWithPage((Page) pages.get(0), callback);
        } else {
            Log.e(logTag, "share existed file faild for no sharing page found!");
            if (callback != null) {
                callback.onError(MeetError.fromCode(784));
            }
        }
    }

    /**
     * Add file from file URI.
     */
    @Override
    public void addFile(Uri fileUri, final Callback<Void> callback) {
        logEvent("addFile uri=" + fileUri);
        Log.d(logTag, "shareFile file uri=" + fileUri);
        if (!componentValid) {
            if (callback != null) {
                callback.onError(MeetError.fromCode(260));
            }
            Log.e(logTag, "Component invalid already");
            return;
        }
        if (fileUri == null) {
            if (callback != null) {
                callback.onError(MeetError.fromCodeAndMessage(2, "Invalid uri!"));
            }
            Log.e(logTag, "Empty file uri");
            return;
        }
        // FileInfo.fromUri resolves the URI with the stored context. An invalid result makes
        // uploadFileItem fail with 771.
        uploadFileItem(FileInfo.fromUri(this.context, fileUri), new ResultListener<BinderItem>() {

            @Override
            public void onSuccess(BinderItem binderFile) {
                Log.i(logTag, "add file - uploadfile complete and file " + binderFile);
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    if (callback != null) {
                        callback.onError(MeetError.fromCodeAndMessage(772, "Failed to upload file"));
                    }
                    Log.e(logTag, "Failed to upload file and file uri is " + fileUri);
                    return;
                }
                Page firstPage = binderFile.getFirstPage();

                // A page means the upload finished converting, so sharing starts directly.
                // Otherwise the file waits for onPagesCreated.
                if (firstPage != null) {
                    startShareWithPage(firstPage, callback);
                } else {
                    Log.w(logTag, "shareFile file is Converting");
                    pendingUploadCallbacks.put(binderFile, callback);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (!componentValid) {
                    return;
                }
                if (callback != null) {
                    callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
                }
                Log.e(logTag, "add file - failed to upload file and error code is " + errorCode
                        + ", error message is " + message);
            }
        });
    }

    /**
     * Add file based on file path.
     */
    @Override
    public void addFile(String filePath, final Callback<Void> callback) {
        logEvent("addFile filePath=" + filePath);
        Log.d(logTag, "shareFile filePath=" + filePath + " callback=" + callback);
        if (!componentValid) {
            if (callback != null) {
                callback.onError(MeetError.fromCode(260));
            }
            Log.e(logTag, "Component invalid already");
            return;
        }

        if (StringUtil.isEmpty(filePath)) {
            if (callback != null) {
                callback.onError(MeetError.fromCodeAndMessage(2, "Invalid FilePath!"));
            }
            Log.e(logTag, "Empty file path");
            return;
        }

        // uploadLocalFile checks that the file exists first. A missing file therefore reaches
        // onError2 with 771 synchronously, while the component is still valid.
        uploadLocalFile(filePath, new ResultListener<BinderItem>() {

            @Override
            public void onSuccess(BinderItem binderFile) {
                Log.i(logTag, "add file - uploadfile complete and file is " + binderFile);
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    if (callback != null) {
                        callback.onError(MeetError.fromCodeAndMessage(772, "Failed to upload file"));
                    }
                    Log.e(logTag, "Failed to upload file and filepath is " + filePath);
                    return;
                }
                Page firstPage = binderFile.getFirstPage();

                if (firstPage != null) {
                    startShareWithPage(firstPage, callback);
                } else {
                    Log.w(logTag, "shareFile file is Converting");
                    pendingUploadCallbacks.put(binderFile, callback);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (!componentValid) {
                    return;
                }
                if (callback != null) {
                    callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
                }
                Log.e(logTag, "add file - failed to upload file and error code is " + errorCode
                        + ", error message is " + message);
            }
        });
    }

    /**
     * Add one url file and share it.
     */
    @Override
    public void shareUrlFile(String filePath, String fileName, final Callback<Void> callback) {
        if (callback == null) {
            Log.e(logTag, "shareUrlFile  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onError(MeetError.fromCode(260));
            Log.e(logTag, "Component invalid already");
            return;
        }
        if (StringUtil.isEmpty(filePath)) {
            callback.onError(MeetError.fromCodeAndMessage(2, "Invalid  file path!"));
            Log.e(logTag, "shareUrlFile  no file!");
            return;
        }
        Log.i(logTag, "share url file begin and file path is " + filePath + ", file name is " + fileName);
        ensureFileImportInteractor();
        // Creates the file through createUrlFile3 with the given path and name. The result goes
        // through the same null check and page-or-park step as the other share methods.
        fileImportInteractor.createUrlFile3(null, null, filePath, fileName, false, null, new ResultListener<BinderItem>() {
            @Override
            public void onSuccess(BinderItem binderFile) {
                Log.i(logTag, "share url file - create url file complete and file is " + binderFile);
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onError(MeetError.fromCodeAndMessage(772, "Failed to upload file"));
                    return;
                }
                Page firstPage = binderFile.getFirstPage();
                if (firstPage != null) {
                    startShareWithPage(firstPage, callback);
                } else {
                    pendingUploadCallbacks.put(binderFile, callback);
                    Log.w(logTag, "shareFile file is Converting");
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(logTag, "share url file - create url file failed and error code is " + errorCode
                        + ", error message is " + message);
                if (!componentValid) {
                    return;
                }
                callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
            }

        });
    }


    /**
     * Attach the sharing fragment when fragment is created.
     */
    @Override
    public void onSharingFragmentCreated(PririNixFragment fragment) {
        Log.w(logTag, "onSharingFragmentCreated fragment=" + fragment);
        // Replaces the attached fragment, enables its page switching only for a presenter, and
        // subscribes this object to its page actions.
        sharingFragment = fragment;
        sharingFragment.setPageSwitching(isPresenter());
        sharingFragment.setListener(this);
    }

    /**
     * Detach the sharing fragment when sharing fragment is detached.
     */
    @Override
    public void onSharingFragmentDetached(PririNixFragment fragment) {
        // Only the fragment currently attached is detached. A report about any other fragment is
        // ignored.
        if (fragment == sharingFragment && fragment != null) {
            detachSharingFragment();
            sharingFragment = null;
        }
    }

    /**
     * Cancels pending uploads once file presenting has stopped.
     */
    public void onTalvaViaStopped() {
        Log.d(logTag, "TalvaViaProviderImpl onTalvaViaStopped");
        // Unlike resetSharingState, this keeps componentValid and the presenting callback. It only
        // cancels uploads and then tells the viewer listener it is ready.
        cancelPendingUploads();
        if (sessionListener != null) {
            sessionListener.onViewerReady(this);
        }
    }

    /**
     * Subscribes to the page sharing events of the session binder.
     */
    public void initPageSharing() {
        Log.w(logTag, "init");
        logEvent("init");
        // Subscribes at most once. Later calls do nothing until release nulls the subscriber, and
        // the session must exist to supply the binder id.
        if (sharingInteractor == null) {
            // The subscriber shares this object's request sender and is scoped to the session
            // binder.
            sharingInteractor = new MeetSessionSubscriber(requestSender, sessionInteractor.getBinderId());
            sharingInteractor.setPageSharingListener(new MeetSessionSubscriber.PageSharingListener() {

                @Override
                public void onPageSharingSwitched() {
                    Log.i(logTag, "onPageSharingSwitched mIsSharingStarted=" + sharingStarted);
                    logEvent("onPageSharingSwitched mIsSharingStarted=" + sharingStarted);
                    // Marks that sharing has begun. It is cleared only by release.
                    if (!sharingStarted) {
                        sharingStarted = true;
                    }
                    if (presentingEventListener != null) {
                        presentingEventListener.onSessionReady();
                    }
                    // Every page switch resets the annotation tool to None, so the tool chosen on
                    // the previous page is not left active.
                    if (toolProvider != null) {
                        Log.i(logTag, "onPageSharingSwitched reset tool type");
                        toolProvider.setToolType(AnnotationTool.ToolType.None);
                    }
                }

                @Override
                public void onPageSharingStopped() {
                    logEvent("onPageSharingStopped ");
                    // A stop from the server invalidates the component, so later share calls
                    // report 260 until joinShare runs again.
                    resetSharingState();
                    if (sessionListener != null) {
                        sessionListener.onViewerReady(TalvaViaProviderImpl.this);
                    }
                }

                @Override
                public void onLaserPointMoved(String pageId, long x, long y) {
                    // Server pointer positions are resolved by page id and forwarded to the
                    // fragment. Unknown ids are logged and dropped.
                    if (sharingFragment == null || sessionInteractor == null) {
                        return;
                    }
                    Page page = sessionInteractor.getPageById(pageId);
                    if (page == null) {
                        Log.e(logTag, "onLaserPointerMoved no this page pageId=" + pageId);
                        return;
                    }
                    sharingFragment.forwardPageUpdate(page, x, y);
                }

                @Override
                public void onLaserPointCleared(String pageId) {
                    logEvent("onLaserPointerCleared pageId= " + pageId);
                    if (sharingFragment != null) {
                        // A clear resets the fragment's current page whichever page id was
                        // cleared.
                        sharingFragment.resetCurrentPage(null);
                    }
                }

                @Override
                public void onVideoStatusUpdated(String pageId, int event, long extra) {
                    // A presenter ignores video status events; only viewers apply them to the
                    // matching page.
                    if (sharingFragment == null || sessionInteractor == null || isPresenter()) {
                        return;
                    }
                    Page page = sessionInteractor.getPageById(pageId);
                    if (page == null) {
                        Log.e(logTag, "onLaserPointerMoved no this page pageId=" + pageId);
                        return;
                    }
                    sharingFragment.forwardPageEvent(page, event, extra);
                }
            });
            sharingInteractor.subscribeEvents();
        }
    }

    /**
     * Quit file sharing.
     *
     * @param callback The callback to notify share status.
     */
    @Override
    public void quitShare(final Callback<Void> callback) {
        logEvent("quitShare ");
        if (!componentValid) {
            if (callback != null) {
                callback.onError(MeetError.fromCode(260));
            }
            Log.e(logTag, "Component invalid already");
            return;
        }
        Log.i(logTag, "quitShare isPresenter=" + sessionInteractor.isPresenter());
        // The fragment is detached before the outcome is known, so it stays detached even if
        // stopping fails.
        detachSharingFragment();
        // Only a presenter asks the server to stop page sharing. A viewer just resets local state
        // and succeeds synchronously.
        if (sessionInteractor.isPresenter()) {
            sessionInteractor.stopPageSharing(new ResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    // Local state is reset only after the server confirms the stop. On failure the
                    // component stays valid.
                    resetSharingState();
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
                    }
                    Log.e(logTag, "Failed to quit file sharing");
                }
            });
        } else {
            resetSharingState();
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * Takes the presenter role if needed and then quits file sharing.
     */
    @Override
    public void endShare(final Callback<Void> callback) {
        Log.w(logTag, "endShare callback=" + callback);
        logEvent("endShare mComponentValid=" + componentValid);
        if (!componentValid) {
            if (callback != null) {
                callback.onError(MeetError.fromCode(260));
            }
            Log.e(logTag, "Component invalid already");
            return;
        }
        detachSharingFragment();
        // force is false, so a non-presenter asks for the role without forcing it. On success
        // quitShare runs as presenter and stops sharing for the session; a role failure is
        // reported as 770.
        ensurePresenter(false, new ResultListener<Boolean>() {
            @Override
            public void onError2(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(MeetError.fromCode(770));
                }
                Log.e(logTag, "Failed to get presenter privilege and error code is " + errorCode
                        + ", error message is " + message);
            }

            @Override
            public void onSuccess(Boolean result) {
                quitShare(callback);
            }
        });
    }

    /**
     * Deletes the file of the current page and switches to the page at the same position.
     */
    @Override
    public void deleteCurrentPage(final Callback<Boolean> callback) {
        logEvent("deleteCurrentPage  callback=" + callback);
        // Without a callback nothing is deleted, because the outcome could not be reported.
        if (callback == null) {
            Log.w(logTag, "deleteCurrentPage callback isn't set!");
            return;
        }
        if (sessionInteractor == null) {
            callback.onError(MeetError.fromCode(260));
            return;
        }
        // The page change listener is cleared before deleting and is not restored in this method.
        sessionInteractor.setPageChangeListener(null);
        List<BinderEntity> pages = sessionInteractor.getPages();
        if (pages.size() != 0 && sessionInteractor.getSharingPage() != null) {
            BinderItem file = sessionInteractor.getSharingPage().getFile();
            // Position of the deleted file's first page in the full page list, taken before the
            // deletion. It picks the page that moves into that slot afterwards.
            final int index = pages.indexOf(file.getFirstPage());
            sessionInteractor.deleteFiles(Arrays.asList(new BinderItem[]{file}), new ResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    // If the component turned invalid during the deletion, success is still
                    // reported and no page switch is attempted.
                    if (!componentValid) {
                        Log.e(logTag, "mSessionInteractor is null after delete page!");
                        callback.onSuccess(Boolean.TRUE);
                        return;
                    }
                    List<BinderEntity> remainingPages = sessionInteractor.getPages();
                    Log.d(logTag, "deleteFiles, onCompleted, page size = " + remainingPages.size());
                    if (remainingPages.size() > 0) {
                        // Example: pages [A1, B1, B2, C1] while sharing B2 gives index 1 (B1).
                        // After B is deleted, [A1, C1] has size 2 > 1, so C1 is chosen. Deleting C
                        // from the same list gives index 3, and [A1, B1, B2] has size 3 <= 3, so
                        // the last page B2 is chosen.
                        BinderEntity nextPage = remainingPages.size() <= index
                                ? remainingPages.get(remainingPages.size() - 1)
                                : remainingPages.get(index);
                        sessionInteractor.switchToPage(nextPage.getId(), new ResultListener<Void>() {
                            @Override
                            public void onSuccess(Void switchResult) {
                                callback.onSuccess(Boolean.TRUE);
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                                callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
                            }
                        });
                    } else {
                        // Deleting the last file stops page sharing without waiting for its
                        // result, then reports success.
                        sessionInteractor.stopPageSharing(null);
                        callback.onSuccess(Boolean.TRUE);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
                }
            });
            return;
        }
        // With no pages or no shared page, nothing is deleted and TRUE is still reported.
        Log.w(logTag, "deleteCurrentPage failed for page size is 0 or sharing page is null!");
        callback.onSuccess(Boolean.TRUE);
    }

    @Override
    public void onPagesCreated(List<Page> pages) {
        Log.i(logTag, "onPageCreated pages.size() = " + pages.size());
        logEvent("onPageCreated pages.size() = " + pages.size());
        // Page batches arriving after invalidation neither resume parked callbacks nor complete an
        // agent share.
        if (!componentValid) {
            Log.w(logTag, "onPageCreated: invalid component!");
            return;
        }
        // Only the first page of the batch is examined. Its file decides which waiting caller, if
        // any, is resumed.
        final Page firstPage = pages.get(0);

        // A parked upload callback takes priority over a pending agent share. When both exist,
        // this batch serves only the parked one.
        if (firstPage.getFile() != null && pendingUploadCallbacks.containsKey(firstPage.getFile())) {
            final Callback<Void> cb = pendingUploadCallbacks.get(firstPage.getFile());
            final BinderItem file = firstPage.getFile();

            if (file.getFirstPage() != null) {
                Log.d(logTag, "onPageCreated startShareWithPage");
                // The wrapper relays both outcomes of startShareWithPage to the parked callback.
                // The file's first page, when known, is shared in place of the batch's first page.
                startShareWithPage(file.getFirstPage(), new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(logTag, "onPageCreated  callback" + cb);
                        if (cb != null) {
                            cb.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(ListItem item) {
                        Log.d(logTag, "onPageCreated  callback" + cb);
                        if (cb != null) {
                            cb.onError(item);
                        }
                    }
                });
            } else {
                startShareWithPage(firstPage, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (cb != null) {
                            cb.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(ListItem item) {
                        if (cb != null) {
                            cb.onError(item);
                        }
                    }
                });
            }
            Log.i(logTag, "File shared successfully and file name is " + file.getName());
            // The entry is removed as soon as the share starts, not when it finishes, so another
            // page batch for the same file cannot start it again.
            pendingUploadCallbacks.remove(file);
        } else if (agentShareCallback != null) {
            Log.i(logTag, "File shared and mAgentShareCallback is " + agentShareCallback);
            // Without a parked match, a pending agent share takes the batch's first page. The
            // stored callback is cleared after either outcome, so it fires only once.
            startShareWithPage(firstPage, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (agentShareCallback != null) {
                        agentShareCallback.onSuccess(null);
                        agentShareCallback = null;
                    }
                }

                @Override
                public void onError(ListItem error) {
                    if (agentShareCallback != null) {
                        agentShareCallback.onError(error);
                    }
                    agentShareCallback = null;
                }
            });
        }
    }

    @Override
    public void onPagesReady() {
        if (presentingEventListener != null) {
            // Pages-ready is forwarded to the listener as onShapeDeleted.
            presentingEventListener.onShapeDeleted(this);
        }
    }

    @Override
    public void onSessionClosed() {

    }

    /**
     * Passes the redo state to the tool provider.
     */
    @Override
    public void updateRedo(boolean enabled) {
        // The redo flag drives the tool provider's setVisible.
        if (toolProvider != null) {
            toolProvider.setVisible(enabled);
        }
    }

    /**
     * Passes the undo state to the tool provider.
     */
    @Override
    public void updateUndo(boolean enabled) {
        // The undo flag drives the tool provider's setEnabled.
        if (toolProvider != null) {
            toolProvider.setEnabled(enabled);
        }
    }

    @Override
    public void onPauseSession() {

    }

    @Override
    public void onResumeSession() {

    }

    @Override
    public void showMessage(String message) {
        // The message string is used as the page id of a clear-laser-pointer request.
        notifyLaserPointerCleared(message);
    }

    @Override
    public void onFileAdded(BinderItem binderFile) {
        Log.d(logTag, "onFileCreated file = {} file.isServerFile() = {} ", binderFile, binderFile.isServerFile());
        // Non-server files count as still uploading and are tracked for cancelPendingUploads;
        // server files are not tracked. Adding the same file twice lists it twice.
        if (!binderFile.isServerFile()) {
            Log.d(logTag, "onFileCreated mBinderFileList add");
            binderFileList.add(binderFile);
        }
    }

    @Override
    public void onFileUpdated(BinderItem binderFile) {
        Log.d(logTag, "onFileUpdated file = {} file.isServerFile() = {} progress = {}", binderFile,
                binderFile.isServerFile(), binderFile.getProgressPercent());
        // A file leaves the list once it is a server file or its progress equals exactly 100. For
        // example, 99.5 keeps it listed. contains and remove use BinderItem equality and remove
        // only one entry.
        if ((binderFile.isServerFile() || binderFile.getProgressPercent() == 100.0F) && binderFileList.contains(binderFile)) {
            Log.d(logTag, "onFileUpdated mBinderFileList remove");
            binderFileList.remove(binderFile);
        }
    }

    @Override
    public void onFileDeleted(BinderItem binderFile) {
        // Deletion is only logged; binderFileList is not changed here.
        Log.i(logTag, "onFileDeleted file=" + binderFile + " firstPage=" + binderFile.getFirstPage());
    }


    /**
     * Passes the listener to the file import interactor, or keeps it until one exists.
     *
     * @param filterListener
     */
    @Override
    public void applyChange(ChatLoader filterListener) {
        Log.i(logTag, "setChatContentFilteredListener: mFileImportInteractor={}, listener={}",
                fileImportInteractor, filterListener);
        // With an interactor the listener is set on it directly, and the held value is left
        // unchanged. Otherwise it is held for ensureFileImportInteractor.
        if (fileImportInteractor != null) {
            fileImportInteractor.setCallback(filterListener);
        } else {
            this.chatFilterListener = filterListener;
        }
    }

    @Override
    public void shareVideoFile(Uri uri, String fileName, final Callback<Void> callback) {
        if (callback == null) {
            Log.e(logTag, "shareVideoFile  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onError(MeetError.fromCode(260));
            Log.e(logTag, "Component invalid already");
            return;
        }
        if (uri == null) {
            callback.onError(MeetError.fromCodeAndMessage(2, "Invalid  file uri!"));
            Log.e(logTag, "shareVideoFile  no video file!");
            return;
        }
        Log.i(logTag, "share video file and file uri is " + uri + ", name is " + fileName);
        ensureFileImportInteractor();
        ResultListener<BinderItem> listener = new ResultListener<BinderItem>() {

            @Override
            public void onSuccess(BinderItem binderFile) {
                Log.i(logTag, "share video file - create video file complete and file is " + binderFile);
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onError(MeetError.fromCodeAndMessage(772, "Failed to upload file"));
                    return;
                }
                Page firstPage = binderFile.getFirstPage();
                if (firstPage != null) {
                    startShareWithPage(firstPage, callback);
                } else {
                    pendingUploadCallbacks.put(binderFile, callback);
                    Log.w(logTag, "shareFile file is Converting");
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(logTag, "create video file failed and error code is " + errorCode
                        + ", error message is " + message);
                if (!componentValid) {
                    return;
                }
                callback.onError(MeetError.fromCodeAndMessage(errorCode, message));
            }

        };
        // Videos take the same upload route as URI files in uploadFileItem, but with the given
        // name and no FileInfo lookup.
        fileImportInteractor.uploadResourceFile(null, null, uri, fileName, false, null, listener);
    }

    /**
     * Presenting call back function used to notify that presenting is stopped.
     *
     * @param callback
     */
    public void setPresentingCallback(MeetPresenter.PresentingCallback callback) {
        // Replaces any earlier callback without running it. It runs once in resetSharingState or
        // after a whiteboard creation failure.
        this.presentingCallback = callback;
    }

    /**
     * Refresh sharing fragment, used to update the share status.
     */
    public void refreshSharingFragment() {
        if (sharingFragment != null) {
            // Re-applies the current presenter check to the attached fragment's page switching.
            sharingFragment.setPageSwitching(isPresenter());
        }
    }

    /**
     * Invokes and clears the presenting call back.
     */
    private void clearPresentingCallback() {
        if (presentingCallback != null) {
            presentingCallback.run();
            presentingCallback = null;
        }
    }

    /**
     * Detaches the sharing fragment.
     */
    private void detachSharingFragment() {
        if (sharingFragment != null) {
            // The fragment's listener is cleared before the reference is dropped, so it stops
            // sending page actions here.
            sharingFragment.setListener(null);
            sharingFragment = null;
        }
    }

    /**
     * Ensures that an instance of FileImportInteractor exists.
     */
    private void ensureFileImportInteractor() {
        if (fileImportInteractor == null) {
            // Requires a live session for the binder id. The new interactor is bound to a Board
            // carrying only that id, and any listener held from applyChange is installed, or null
            // if none was held.
            fileImportInteractor = new FileUploadManager();

            Board workspace = new Board();
            workspace.setBoardId(sessionInteractor.getBinderId());
            fileImportInteractor.setBinder(workspace);

            fileImportInteractor.setCallback(this.chatFilterListener);
        }
    }

    private ToolType mapToolType(AnnotationTool.ToolType type) {
        // Translates the annotation tool enum to the page drawing enum. Three names differ: Arrow
        // becomes ArrowLine, Handwriting becomes Points and RoundRect becomes Rect. Any type
        // without a case, including None, falls back to Points.
        switch (type) {
            case AudioBubble:
                return ToolType.AudioBubble;
            case Arrow:
                return ToolType.ArrowLine;
            case Ellipse:
                return ToolType.Ellipse;
            case Eraser:
                return ToolType.Eraser;
            case Handwriting:
                return ToolType.Points;
            case Highlight:
                return ToolType.Highlight;
            case Text:
                return ToolType.Text;
            case Image:
                return ToolType.Image;
            case Line:
                return ToolType.Line;
            case RoundRect:
                return ToolType.Rect;
            case Select:
                return ToolType.Select;
            case Signature:
                return ToolType.Signature;
            case LaserPointer:
                return ToolType.LaserPointer;
            default:
                return ToolType.Points;
        }
    }

    /**
     * Saves the event log via Session API.
     *
     * @param message
     */
    public void logEvent(String message) {
        // With a session the message goes to the server log under the class name. After release it
        // only goes to the local warning log.
        if (sessionInteractor != null) {
            sessionInteractor.postServerLog("TalvaViaProviderImpl", message);
        } else {
            Log.w("TalvaViaProviderImpl", message);
        }
    }

    @Override
    public void setListener(PresenterListener listener) {
        Log.i(logTag, "setOnITalvaViaEventListener");
        // Replaces the listener. Setting null silences every forward that checks it.
        presentingEventListener = listener;
    }

}
