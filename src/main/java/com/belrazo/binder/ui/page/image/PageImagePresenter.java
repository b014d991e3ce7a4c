/*
 * Presents one page image with its annotation elements and sends element edits to a
 * BoardInteractor. setPage must run first, because it creates the interactor and binds this
 * presenter as its listener. attachView then loads the elements into elementsById and svgTagsById
 * and pushes them to the view. startLoading and setPageVisible fetch the background and original
 * images. Create, remove and update requests branch on whether MediaUtils.isValidQualityLevel
 * accepts the element type, which selects the signature flow, and on the global AnnotationState
 * mode. The interactor's listener callbacks keep both maps in step with later changes.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.annotation.AnnotationState;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import session.ServiceLocator;

import app.model.BinderEntity;
import app.model.Element;
import app.model.Page;
import app.model.PositionComment;
import app.model.SignatureElement;
import app.model.SignatureRequest;
import app.model.UserProfile;

import app.meet3.BoardInteractor;
import app.meet3.PageManager;
import app.meet3.ResultListener;

import app.media2.MediaUtils;
import app.util6.CollectionUtils;

public class PageImagePresenter implements BoardInteractor.BoardListener, ImagePagePresenter {

    /**
     * The tag comes from the interface's simple name and is shared with the signature callback
     * classes in this package for logging.
     */
    final static String TAG = ImagePagePresenter.class.getSimpleName();
    /**
     * view and elementManager are package-private so the signature callback classes can reach
     * them. view is null while detached, which is why callbacks check it before touching the UI.
     */
    ImagePageView view;
    BoardInteractor elementManager;
    private Page page;
    private Context context;
    /**
     * elementsById serves the id lookups in removeRemote, updateRemote, fetchFile and
     * isOwnElement. svgTagsById keeps the last svg tag seen for each id, so onBoardsLoaded can
     * skip elements whose tag has not changed.
     */
    private Map<String, Element> elementsById = new HashMap<>();
    private Map<String, String> svgTagsById = new HashMap<>();
    /**
     * Only non-null while view.showPages runs, so isOwnElement can report elements that are
     * being pushed to the view at that moment.
     */
    private List<Element> pendingUpdateElements = null;
    /**
     * previewMode turns true once the original image has loaded into a view. It stops
     * setPageVisible from fetching the original again and selects the flag that onClosed passes to
     * loadPage.
     */
    private boolean previewMode = false;
    /**
     * currentPath is the last path delivered by either image fetch, and onClosed reuses it to
     * reload the page.
     */
    private String currentPath;

    @Override
    public void onUpdated(List<PositionComment> comments) {
        subscribeComments();
    }

    @Override
    public void onListLoaded(List<PositionComment> comments) {
        subscribeComments();
    }

    @Override
    public void onSynced() {

    }

    /**
     * Each listener notification triggers a fresh fetch of the whole comment list, and the list
     * passed to the notification is ignored. Failures are only logged.
     */
    private void subscribeComments() {

        elementManager.fetchBoardList(new ResultListener<List<PositionComment>>() {
            @Override
            public void onSuccess(List<PositionComment> response) {
                Log.d(TAG, "onCompleted() called with: response = {}", response);

                if (view != null) {
                    view.showThumbnails(response);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeComments - onError() called with: errorCode = {}, message = {}",
                        errorCode, errorMessage);
            }
        });
    }

    /**
     * Deletes one signature element by wrapping it in a one-item list for syncUsers. On success it
     * re-enables AnnotationState before it shows the page and reports to the listener, which may
     * be null.
     */
    private void deleteSignatureElement(Element element, final ResultListener<Void> listener) {
        List<Element> elements = new ArrayList<>(1);
        elements.add(element);
        elementManager.syncUsers(elements, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                AnnotationState.getInstance().setEnabled(true);
                Log.i(TAG, "deleteSignatureElements() - onCompleted called with: response = {}", response);
                if (view != null) {
                    view.showPage(element);
                }

                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteSignatureElements() - onError called with: errorCode = {}, message = {}",
                        errorCode, errorMessage);
                handleError(errorCode, errorMessage, listener);

            }
        });

    }

    /**
     * Shared error path. Code 3000 only hides progress, and any other code refreshes the view. The
     * listener is told of the error only while a view is attached, so after detachView the error
     * goes no further than the log lines of the callers.
     */
    final void handleError(int errorCode, String errorMessage, final ResultListener<Void> listener) {
        if (view != null) {
            if (errorCode == 3000) {
                view.hideProgress();
            } else {
                view.refresh();
            }
            if (listener != null) {
                listener.onError2(errorCode, errorMessage);
            }
        }
    }

    /**
     * Reads context directly, so attachContext must have been called first. The result is false
     * when the system returns no Wi-Fi network info.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null ? networkInfo.isConnected() : false;
    }

    @Override
    public void attachContext(Context context) {
        this.context = context;
    }

    @Override

    public void attachView(ImagePageView view) {
        // The view is stored before the fetch starts, so the reply below and the guards in the
        // other methods can see it.
        this.view = view;


        elementManager.fetchAllUsers(new ResultListener<List<Element>>() {
            @Override
            public void onSuccess(List<Element> response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);

                Iterator<Element> it = response.iterator();
                while (it.hasNext()) {
                    Element temp = it.next();
                    // Signature-type elements are kept only when their signature has a signee. The
                    // rest are removed from the response through the iterator, so they are neither
                    // indexed nor passed to addPages. Elements of every other type are always
                    // indexed and shown.
                    if (MediaUtils.isValidQualityLevel(temp.getSvgTagType())) {
                        if (temp.getElementRef().getSignee() != null) {
                            //valid signature
                            elementsById.put(temp.getId(), temp);
                            svgTagsById.put(temp.getId(), temp.getSvgTag());
                        } else {
                            it.remove();
                        }
                    } else {

                        elementsById.put(temp.getId(), temp);
                        svgTagsById.put(temp.getId(), temp.getSvgTag());
                    }
                }

                // The view is read again at reply time because it may have been detached while the
                // fetch was running.
                if (PageImagePresenter.this.view != null) {
                    if (!response.isEmpty()) {
                        PageImagePresenter.this.view.addPages(response);
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeElements - onError called with: errorCode = {}, message = {}",
                        errorCode, errorMessage);
            }
        });

        // The comment fetch is started separately from the element fetch above and does not wait
        // for its reply.
        subscribeComments();
    }

    @Override
    public void detachView() {
        // Clears the element index before dropping the view; a later attachView fills it again
        // from a new fetch.
        this.elementsById.clear();
        this.view = null;
    }

    @Override
    public void setPage(final Page page) {
        // A null argument is replaced with a new empty Page for this presenter's own later calls.
        this.page = page;
        if (this.page == null) {
            this.page = new Page();
        }

        // Each call creates a fresh PageManager, binds this presenter as its listener and clears
        // its boards. setPage must therefore come before attachView and before any create, remove
        // or update request.
        elementManager = new PageManager();
        elementManager.bindListener(page, this);
        elementManager.clearBoards();
    }

    @Override
    public void startLoading() {
        // Page type 0 gets only the empty state. GIF pages go straight to the original image
        // unless the size guard below holds. All other pages load the background image, and
        // loadPage receives false as its last argument.
        if (page.getPageType() == 0) {
            if (view != null) {
                view.showEmptyState();
            }
        } else if (page.isGif()) {
            // original larger than 2 MB, not available locally and no Wi-Fi
            if (!isWifiConnected() && !page.hasOriginalImageFile() &&
                    page.getOriginalResource() != null &&
                    page.getOriginalResource().getContentLength() > 1024 * 1024 * 2) {
                // The size guard holds, for example, for a 3 MB original of 3,145,728 bytes with
                // no local copy and no Wi-Fi: that exceeds 2 × 1024 × 1024 = 2,097,152 bytes, so
                // only setEditable(true) is called and nothing is downloaded.
                if (view != null) {
                    view.setEditable(true);
                }
            } else {
                if (view != null) {
                    view.setEditable(false);
                }
                // This shows progress and fetches the original image, unless previewMode is
                // already set.
                setPageVisible(true);
            }
        } else {
            view.showActions();
            page.ensureBackgroundPath(new BinderEntity.AssigneeListener() {
                @Override
                public void onStringProperty(String uuid, String path) {
                    currentPath = path;
                    if (view != null) {
                        // Resetting previewMode lets a later setPageVisible fetch the original
                        // again. The rotation is reduced modulo 360 before the int cast, so 450
                        // becomes 90.
                        previewMode = false;
                        view.loadPage(path, (int) (page.getRotate() % 360), page.isGif(), false);
                        view.hideActions();
                    }
                }

                @Override
                public void onLongProperty(String uuid, long progress, long total) {
                }

                @Override
                public void onIntProperty(String uuid, int errCode, String errMsg) {
                    // A failed background fetch is logged and the progress display ends; nothing
                    // retries it.
                    Log.e(TAG, "onError() called with: errorCode = [" + errCode + "], errorMessage = [" + errMsg + "]");
                    if (view != null) {
                        view.hideActions();
                    }
                }
            });
        }
    }

    /**
     * Requests the original image. Once previewMode is true, later calls only show the progress
     * bar and return. On failure the error is logged and the progress bar is hidden.
     */
    @Override
    public void setPageVisible(boolean visible) {
        if (page == null) {
            return;
        }
        // Progress is shown only when visible is true, but the fetch below runs for either value.
        if (view != null && visible) {
            view.showActions();
        }

        if (previewMode) {
            return;
        }
        page.ensureOriginalImagePath(new BinderEntity.AssigneeListener() {
            @Override
            public void onStringProperty(String uuid, String path) {
                currentPath = path;
                if (view != null) {
                    // previewMode is set only while a view is attached, so a reply that arrives
                    // after detachView leaves it false and a later call fetches again.
                    previewMode = true;
                    view.loadPage(path, (int) (page.getRotate() % 360), page.isGif(), true);
                    view.hideActions();
                }
            }

            @Override
            public void onLongProperty(String uuid, long progress, long total) {
            }

            @Override
            public void onIntProperty(String uuid, int errCode, String errMsg) {
                Log.e(TAG, "setPageVisible - onError() called with: errorCode = [" + errCode + "], errorMessage = [" + errMsg + "]");
                if (view != null) {
                    view.hideActions();
                }
            }
        });
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onClosed() {
        // The last image is reloaded only with a view attached, a page type other than 0 and
        // annotation mode 0. The final flag is true only for a page in previewMode that is not
        // TIFF.
        if (view != null && page.getPageType() != 0 && AnnotationState.getInstance().getMode() == 0) {
            if (previewMode && !page.isTiff()) {
                view.loadPage(currentPath, (int) (page.getRotate() % 360), page.isGif(), true);
            } else {
                view.loadPage(currentPath, (int) (page.getRotate() % 360), page.isGif(), false);
            }

        }
    }

    @Override
    public void createRemote(final String elementId, final String svgTag, final int elementType,
                               final List<String> fileIds, final List<String> snapshots, final ResultListener<Void> listener) {
        Log.d(TAG, "createElement() called with: id = [" + elementId + "], svgTag = [" + svgTag + "], elementType = [" + elementType + "], names = [" + fileIds + "], paths = [" + snapshots + "]");
        if (MediaUtils.isValidQualityLevel(elementType)) {
            // When the view reports it is not loading, the request is rejected with code 3000, so
            // the caller only hides progress. The same guard appears in removeRemote,
            // updateRemote and the signature flow.
            if (!view.isLoading()) {
                handleError(3000, null, listener);
                return;
            }
            // The current shape is captured here and becomes the assignee that
            // CreateSignatureCallback uses after the element is created.
            final SignatureRequest assignee = AnnotationState.getInstance().getCurrentShape();
            AnnotationState.getInstance().getCurrentShape();


            // Signature creation continues asynchronously in CreateSignatureCallback, which
            // carries every argument so the later stages can reach them.
            elementManager.fetchBoardPages(svgTag, elementType, new CreateSignatureCallback(this, elementId, assignee, fileIds, svgTag, snapshots, listener));

        } else {
            // Other element types are created with a single request. Its reply shows the new id
            // against elementId and then completes the listener.
            this.elementManager.fetchBoardsByFilter(svgTag, elementType, fileIds, snapshots, new ResultListener<Element>() {
                @Override
                public void onSuccess(Element response) {
                    Log.i(TAG, "createElement() - onCompleted called with: response = {}", response);

                    if (view != null) {
                        view.showFileInfo(elementId, response.getId());
                    }
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "createElement() - onError called with: errorCode = {}, message = {}",
                            errorCode, errorMessage);
                    handleError(errorCode, errorMessage, listener);
                }
            }, false);
        }


    }



    @Override
    public void fetchFile(final String id, final String cardId, final ResultListener<String> listener) {
        Log.d(TAG, "fetchResourcePath() called with: id = [" + id + "], name = [" + cardId + "]");
        // Only ids present in elementsById can be fetched; an unknown id returns without ever
        // calling listener.
        Element element2 = elementsById.get(id);
        if (element2 == null) {
            return;
        }
        element2.fetchResourcePath(cardId, new ResultListener<String>() {
            @Override
            public void onSuccess(String response) {
                // listener is called without a null check, so callers must always supply one.
                listener.onSuccess(response);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "fetchResourcePath: onError() called with: errorCode = {}, message = {}",
                        errorCode, errorMessage);
                listener.onError2(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void removeRemote(final String elementId, int elementType, final ResultListener<Void> listener) {
        Log.i(TAG, "deleteElement() called with: id = {}, elementType = {}", elementId, elementType);
        // this.view is dereferenced directly, so removal needs an attached view. Ids missing from
        // elementsById are ignored and the listener gets no callback.
        if (!this.view.isLoading()) {
            handleError(3000, null, listener);
            return;
        }
        if (elementsById.containsKey(elementId)) {
            if (MediaUtils.isValidQualityLevel(elementType)) {
                //signature
                if (AnnotationState.getInstance().getMode() == 1) {
                    // In mode 1 the element is first detached with leaveBoard and only then
                    // deleted; every other mode deletes it directly.
                    elementManager.leaveBoard(elementsById.get(elementId), new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            Log.i(TAG, "unassignSignatureElement - onCompleted() called with: response = {}", response);

                            // The element is looked up by id again when the reply arrives, so it
                            // must still be in elementsById at that moment.
                            deleteSignatureElement(elementsById.get(elementId), listener);
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            Log.e(TAG, "unassignSignatureElement - onError() called with: errorCode = {}, message = {}",
                                    errorCode, errorMessage);
                            handleError(errorCode, errorMessage, listener);
                        }
                    });
                } else {
                    deleteSignatureElement(elementsById.get(elementId), listener);
                }

            } else {
                elementManager.deleteBoard(elementsById.get(elementId), new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        Log.i(TAG, "deleteElement() - onCompleted called with: response = {}", response);
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.e(TAG, "deleteElement() - onError called with: errorCode = {}, message = {}",
                                errorCode, errorMessage);
                        // Error code 404 is dropped, so in that case the listener receives neither
                        // success nor error.
                        if (errorCode != 404) {
                            handleError(errorCode, errorMessage, listener);
                        }
                    }
                });
            }

        }

    }

    @Override
    public void updateRemote(final String elementId, final String svgTag, int elementType,
                               List<String> fileIds, List<String> snapshots, final ResultListener<Void> listener) {
        Log.i(TAG, "updateElement() called with: id = {}, svgTag = {}, elementType = {}, names = {}, paths = {}", elementId, svgTag, elementType, fileIds, snapshots);
        if (!this.view.isLoading()) {
            handleError(3000, null, listener);
            return;
        }
        // Builds two parallel filtered lists. A snapshot containing "binder.data" is dropped
        // together with its file id unless it also contains the current session token; every other
        // pair is kept in order. Filtering runs only when both inputs are non-empty, and otherwise
        // both lists stay empty. For example, snapshots [a, binder.data/x, b] with the token
        // missing from the second entry give tempSnapshots [a, b] and the file ids at indexes 0
        // and 2. fileIds must be at least as long as snapshots.
        final List<String> tempFileIds = new ArrayList<>();
        final List<String> tempSnapshots = new ArrayList<>();
        if (snapshots != null && !snapshots.isEmpty() && fileIds != null && !fileIds.isEmpty()) {
            for (ListIterator<String> it = snapshots.listIterator(); it.hasNext(); ) {
                int index = it.nextIndex();
                String value = it.next();

                if (value.contains("binder.data") && !value.contains(ServiceLocator.getInstance().getSessionToken())) {
                    continue;
                } else {
                    tempSnapshots.add(value);
                    tempFileIds.add(fileIds.get(index));
                }
            }
        }

        Log.i(TAG, "After remove unnecessary resources: updateElement called with: id = {}, svgTag = {}, names = {}, paths = {}",
                elementId, svgTag, tempFileIds, tempSnapshots);
        // Signature updates branch on modes 1, 2 and 4. In any other mode nothing is sent and the
        // listener is never called.
        if (MediaUtils.isValidQualityLevel(elementType)) {
            if (AnnotationState.getInstance().getMode() == 1) {
                // Only mode 1 re-enables AnnotationState and sends the filtered lists.
                AnnotationState.getInstance().setEnabled(true);
                elementManager.updateBoardUsers(elementsById.get(elementId), svgTag, tempFileIds, tempSnapshots, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        Log.i(TAG, "updateSignatureElement() - onCompleted called with: response = {}", response);
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.e(TAG, "updateSignatureElement() - onError called with: errorCode = {}, message = {}",
                                errorCode, errorMessage);
                        handleError(errorCode, errorMessage, listener);
                    }
                });
            } else if (AnnotationState.getInstance().getMode() == 2) {

                // elementId must be in elementsById here because the lookup result is
                // dereferenced. Status 100 forces the locally signed flag on; any other status
                // takes the flag from AnnotationState for this id.
                SignatureElement mSignatureElement = elementsById.get(elementId).getElementRef();

                if (mSignatureElement.getStatus() == 100) {
                    mSignatureElement.setSignedLocally(true);
                } else {
                    boolean newValue = AnnotationState.getInstance().getFlag(elementId);
                    mSignatureElement.setSignedLocally(newValue);
                }
                // Modes 2 and 4 send only the first pair from the unfiltered lists, so snapshots
                // must be non-empty whenever fileIds is. With no file id, both values are sent as
                // null and no title is shown on success.
                if (fileIds != null && fileIds.size() > 0) {
                    final SignatureElement finalSignature = mSignatureElement;
                    elementManager.addMember(mSignatureElement, svgTag, fileIds.get(0), snapshots.get(0), new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                            if (view != null) {
                                view.showTitle(finalSignature.getId());
                            }
                            if (listener != null) {
                                listener.onSuccess(null);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            handleError(errorCode, errorMessage, listener);
                        }
                    });
                } else {

                    elementManager.addMember(mSignatureElement, svgTag, null, null, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                            if (listener != null) {
                                listener.onSuccess(null);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            handleError(errorCode, errorMessage, listener);
                        }
                    });
                }
            } else if (AnnotationState.getInstance().getMode() == 4) {
                // Mode 4 mirrors mode 2, except that the flag always comes from AnnotationState
                // and the pair goes through removeMember.
                SignatureElement mSignatureElement = elementsById.get(elementId).getElementRef();
                boolean newValue = AnnotationState.getInstance().getFlag(elementId);
                mSignatureElement.setSignedLocally(newValue);
                if (fileIds != null && fileIds.size() > 0) {
                    final SignatureElement finalSignature = mSignatureElement;
                    elementManager.removeMember(mSignatureElement, svgTag, fileIds.get(0), snapshots.get(0), new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            Log.i(TAG, "signElement - onCompleted() called with: response = {}", response);
                            if (view != null) {
                                view.showTitle(finalSignature.getId());
                            }
                            if (listener != null) {
                                listener.onSuccess(null);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            Log.e(TAG, "signElement - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            handleError(errorCode, errorMessage, listener);
                        }
                    });
                } else {

                    elementManager.removeMember(mSignatureElement, svgTag, null, null, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            Log.i(TAG, "signElement - onCompleted() called with: response = {}", response);
                            if (listener != null) {
                                listener.onSuccess(null);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            Log.e(TAG, "signElement - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            handleError(errorCode, errorMessage, listener);
                        }
                    });
                }
            }

        } else {
            // Non-signature elements are updated with the filtered lists, and the returned Element
            // is not used.
            elementManager.fetchBoardUsers(elementsById.get(elementId), svgTag, tempFileIds, tempSnapshots, new ResultListener<Element>() {
                @Override
                public void onSuccess(Element response) {
                    Log.i(TAG, "updateElement() - onCompleted called with: response = {}", response);
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "updateElement() - onError called with: errorCode = {}, message = {}",
                            errorCode, errorMessage);
                    handleError(errorCode, errorMessage, listener);
                }
            });
        }


    }

    @Override
    public boolean isOwnElement(String elementId) {
        // Returns false whenever the view is not loading, before any lookup. Ids are matched
        // against the pending elements ignoring case.
        if (!view.isLoading()) {
            return false;
        }
        // elements currently being pushed to the view are locked
        if (!CollectionUtils.isEmpty(pendingUpdateElements)) {
            for (Element element : pendingUpdateElements) {
                if (elementId.equalsIgnoreCase(element.getId())) {
                    return true;
                }
            }
        }

        // Unknown ids and signature-type elements count as own. Any other element counts as own
        // only when it has no creator or its creator is host.
        Element element = elementsById.get(elementId);

        if (element == null) {
            return true;
        } else if (MediaUtils.isValidQualityLevel(element.getSvgTagType())) {
            return true;
        } else {
            UserProfile user = element.getCreator();
            if (user == null || user.isHost()) {
                return true;
            } else {
                return false;
            }

        }
    }

    @Override
    public void release() {
        // Releases and drops the interactor, then drops the element index and the context. The
        // view and svgTagsById are left as they are.
        if (elementManager != null) {
            elementManager.release();
            this.elementManager = null;
        }

        this.elementsById = null;
        this.context = null;
    }


    @Override
    public void onBoardListLoaded(List<PositionComment> comments) {
        subscribeComments();
    }

    /**
     * Forwards only elements whose id is new or whose svg tag differs from the stored one. For
     * example, with tag "A" stored for id 1, incoming tags "A" for id 1 and "B" for id 2 send only
     * id 2 to showPages. elementsById is not changed here.
     */
    @Override
    public void onBoardsLoaded(List<Element> elements) {
        Log.i(TAG, "onPageElementsUpdated called with: elements = {}", elements);
        List<Element> pendingUpdateElements = new ArrayList<>();
        for (Element element : elements) {
            if (svgTagsById.containsKey(element.getId()) && svgTagsById.get(element.getId()).equals(element.getSvgTag())) {
                Log.w(TAG, "onPageElementsUpdated: the element svg tag was not updated {}", element.getId());
                continue;
            }
            pendingUpdateElements.add(element);
            // The new tag is recorded even when no view is attached, so the same tag will not be
            // forwarded by a later call.
            svgTagsById.put(element.getId(), element.getSvgTag());
        }

        if (this.view != null) {
            if (!pendingUpdateElements.isEmpty()) {
                // The local list is published to the field only when there is something to show,
                // and only for the duration of the synchronous showPages call.
                this.pendingUpdateElements = pendingUpdateElements;
                this.view.showPages(pendingUpdateElements);

                this.pendingUpdateElements = null;
            }
        }

    }


    /**
     * Adds or replaces each element in both maps, then passes the list to the view's removePages.
     */
    @Override

    public void onItemsChanged(List<Element> elements) {
        Log.i(TAG, "onPageElementsCreated called with: elements = {}", elements);
        for (Element element : elements) {
            elementsById.put(element.getId(), element);
            svgTagsById.put(element.getId(), element.getSvgTag());
        }

        if (this.view != null) {
            this.view.removePages(elements);
        }
    }

    /**
     * Removes each element's id from both maps, then passes the list to the view's updatePages.
     */
    @Override
    public void onUsersLoaded(List<Element> elements) {
        Log.i(TAG, "onPageElementsDeleted called with: elements = {}", elements);
        Iterator<Element> it = elements.iterator();
        while (it.hasNext()) {
            Element element = it.next();
            elementsById.remove(element.getId());
            svgTagsById.remove(element.getId());
        }

        if (this.view != null) {
            this.view.updatePages(elements);
        }

    }


}
