package app.binder.fileviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import app.actionobject.ActionObjectSubscriber;
import app.annotation.AnnotationState;
import app.binder.file.BinderFileItem;
import app.binder.file.Lifecycle;
import app.chat.item.ContactInfo;
import app.chat.live.MepClientDelegate;
import app.meetings.model.BusEvent;
import feature.FeatureToggles;
import app.util6.FileHelper;
import app.kit.ApplicationDelegate;
import app.media2.MediaUtils;
import app.meet.config.CodeListener;
import app.meet.config.MeetConfig;
import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderService;
import app.meet3.BoardFlowManager;
import app.meet3.BoardFlowService;
import app.meet3.BoardInteractor;
import app.meet3.EventNotifier;
import app.meet3.FileManager;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.PageManager;
import app.meet3.PageViewInteractor;
import app.meet3.PageViewInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.TodoProfileInteractor;
import app.model.Bot;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.WorkflowTask;
import app.model.Board;
import app.model.SignDocument;
import app.model.Element;
import app.model.Feed;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.KeyValueEntry;
import app.model.Page;
import app.model.PageElement;
import app.model.BinderFile;
import app.model.PositionComment;
import app.model.Resource;
import app.model.SignatureElement;
import app.model.SignatureRequest;
import app.model.Task;
import app.model.UserBinder;
import org.parceler.Parcels;
import options.ViewerSettings;
import app.res.FeatureFlags;
import app.richtext.BbcodeUtils;
import app.sync.PinCache;
import util.StringUtils;
import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;
import app.util4.ChatFileUtils;
import app.util4.PageDrawUtils;
import app.util6.ContactRequest;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import session.ServiceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public class PagerPresenter implements BinderFileViewPresenter, BinderService.BinderListener, Lifecycle,
        BinderService.BinderCallback, ApiClient.EventListener2, ApiClient.LoadListener {
    /**
     * Page types that canDeletePage accepts. The same list goes into the bundle that hideProgress
     * builds, under "page_type_white_list".
     */
    private static final Integer[] PAGE_TYPE_WHITE_LIST = new Integer[]{0, 10, 20, 50, 60};
    private static final String PAGER_PRESENTER = "PagerPresenter";
    /**
     * Null until attachView and again after detachView. It is package-private so the callback
     * classes in this package can reach the view.
     */
    BinderFileView view;

    /**
     * Created in bindModel and set to null in destroy, which is why several methods check it
     * first. SignatureFileNameCallback uses it to create signature documents.
     */
    ApiClient dataSource;
    private PageViewInteractor pageSubscriptionTask;
    /**
     * Replaced on every saveSignDocument call, and the previous subscriber is cleaned up first.
     */
    private ActionObjectSubscriber pageSubscription;
    /**
     * Replaced by subscribeToPage on every movePage and addAnnotation call; released in
     * detachView.
     */
    private BoardInteractor elementSubscription;
    /**
     * Bound to the binder with this presenter as its callback. onOnlineChanged and attachView
     * (anonymous boards only) start its signature-file subscription.
     */
    private BinderService binderService;
    /**
     * The activity feed subscription for the task last passed to refreshBookmarks. It is released
     * before a new one is made.
     */
    private BoardFlowService bookmarkSubscription;
    /**
     * Pin store for this binder's id, used by setNote. destroy clears it but keeps the reference.
     */
    private PinCache pinManager;
    private String binderId;
    /**
     * Set by bindModel. Many methods use it without a null check, so bindModel must run before
     * them. SubFileCallback reads it to pick the copy source.
     */
    Board binder;
    /**
     * Set true by onOnlineChanged(true) or by the first onDisconnected, and reset by destroy.
     * startMySign and the page-load error path in saveSignDocument depend on it.
     */
    private boolean isBinderLoaded = false;
    /**
     * openFile acts only on an item equal to this one and then clears it; destroy clears it too.
     */
    private BinderItem pendingFile;
    /**
     * The signature document on screen. It is set by signDocument, saveSignDocument,
     * setSignatureFile and SignatureFileCreateCallback.
     */
    SignDocument signatureFile;
    /**
     * The document that closeFile is deleting. onSignaturesDeleted skips it so this client's own
     * deletion is not shown as a removal. It is cleared only when the delete succeeds.
     */
    private SignDocument deletedSignatureFile;
    /**
     * Owner, editor and viewer privilege sets filled by fetchBoardPrivileges; getViewerSettings
     * picks one by access type.
     */
    private ViewerSettings boardOwnerPrivileges;
    private ViewerSettings boardEditorPrivileges;
    private ViewerSettings boardViewerPrivileges;
    /**
     * Filled by startMySign in the order the page fetches answer, so the order across pages
     * follows arrival, not page order.
     */
    private List<SignatureElement> signatureElements;//list of user's signature elements.
    /**
     * Maps each signature element to the page it was found on; createPage reads it and
     * removeExistPage prunes it.
     */
    private Map<SignatureElement, Page> elementPageMap;
    /**
     * Set by setSignatureColors and read by requestPermissions when onSignaturesUpdated runs in
     * annotation mode 3.
     */
    private String[] signatureFillColors;
    private String[] signatureStrokeColors;
    /**
     * Holds the element list stored by the last subscribeElements fetch to succeed; destroy resets
     * it to null.
     */
    private AtomicReference<List<Element>> pageElements = new AtomicReference<>();
    /**
     * Told once every page fetch started by startMySign has reported. refreshSignElements hides it
     * for the length of one call.
     */
    private ResultListener<Void> signatureCallback;
    /**
     * Resource chosen by deleteFile3 for a sign document. Bus action 112 with link type 2 emails
     * it and then clears it.
     */
    private Resource emailPublicLinkFile = null;
    /**
     * Set to the single page whose URL selectPage fetched. Link type 1 of bus action 112 emails it
     * and then clears it.
     */
    private List<Page> emailPageList = null;
    /**
     * Holds only the last file whose public URL deleteFile3 fetched; link type 3 of bus action 112
     * emails it.
     */
    private List<BinderItem> sharedFiles = new ArrayList<>();
    /**
     * Scratch results for the mode-4 branch of isValidName, reset at the start of each call there.
     */
    private boolean hasSignable = false;
    /**
     * False while saveSignDocument waits for pages. onOnlineChanged and onDisconnected reload the
     * pages only while it is false.
     */
    private boolean pagesLoaded;
    private boolean allSigned = false;
    /**
     * True while an attachToItem submission is pending; hasUnsavedChanges reports it.
     * onSignaturesUpdated also sets it, so that a status change made on another client is handled
     * once.
     */
    private boolean submitting = false;
    /**
     * Set by setPageState before createSignatureFile runs, then read later by
     * SignatureFileNameCallback when the document is created.
     */
    boolean isSignWithAnnotation;
    /**
     * Last list published by reloadBookmarks; addAnnotation also passes it to the view.
     */
    private List<GroupMembership> bookmarks = new ArrayList<>();
    /**
     * Read from the settings map in onDisconnected; isSyncing returns it.
     */
    private boolean hasBoardOwnerDelegate;
    /**
     * Updated by updateSocialSuspension; while true, isPasswordRequired returns true.
     */
    private boolean socialSuspended;
    /**
     * String settings from the settings map, null until loaded. isReadOnly and
     * canCopyMoveToAnotherBinder treat null as "allowed".
     */
    private Map<String, String> tags;
    private Page currentPage;
    /**
     * Fallback that getEntityOf returns when no page of the sign document matches.
     */
    private BinderEntity currentEntity;
    private BinderEntity actionTarget;
    private Page temporaryPage;

    /**
     * Finds a name not taken by any of the binder's signature documents. Only onSuccess is ever
     * called: with no service, or when listing fails, the listener gets the input name unchanged.
     */
    private void resolveSignatureName(String name, ResultListener<String> listener) {
        BinderService bs = binderService;
        if (bs == null) {
            listener.onSuccess(name);
            return;
        }
        bs.subscribeSignatureFiles2(new ResultListener<List<SignDocument>>() {
            @Override
            public void onSuccess(List<SignDocument> list) {
                // The existing documents' names become the taken set passed to
                // ChatFileUtils.getUniqueName along with the wanted name.
                List<String> names = new ArrayList<>(list.size());
                for (SignDocument doc : list) {
                    names.add(doc.getName());
                }
                String valid = ChatFileUtils.getUniqueName(name, names);
                listener.onSuccess(valid);
            }

            @Override
            public void onError2(int errorCode, String message) {
                listener.onSuccess(name);
            }
        });
    }

    /**
     * Handles bus action 124 by copying one file into the binder given as the event data. It
     * ignores events without a bundle, events whose action_module is not 0, and entities that are
     * not BinderFileVO. Success shows the target binder's page grid; failure shows a warning with
     * the error code.
     */
    private void handleFileAction(BusEvent event) {
        Bundle bundle = event.getBundle();
        if (bundle == null || bundle.getInt("action_module") != 0) {
            return;
        }
        Object obj = Parcels.unwrap(bundle.getParcelable("entity"));
        if (!(obj instanceof BinderFileVO)) {
            return;
        }
        // The copy request carries only the item and object ids taken from the view object.
        BinderItem entity = new BinderItem();
        EntityVO vo = (BinderFileVO) obj;
        entity.setItemId(vo.getItemId());
        entity.setObjectId(vo.getObjectId());

        // The target folder is optional; with no folder object the copy goes to a null folder.
        BinderFolderVO folderVo = (BinderFolderVO) Parcels.unwrap(event.getBundle().getParcelable("BinderFolderVO"));
        Folder folder = (null != folderVo) ? folderVo.toBinderFolder() : null;
        // The event data must be a UserBinder, otherwise this cast throws.
        final UserBinder userBinder = (UserBinder) event.getData();
        // Whether a name clash overwrites is decided by a feature toggle, not by the caller.
        final boolean overwrite = FeatureToggles.getInstance().isEnabled(FeatureFlags.COPY_OVERWRITE);

        // A fresh service bound to the current binder serves as the copy source for this one
        // request.
        BinderService fs = new FileManager();
        fs.initWithListeners(binder, null, null);
        fs.setListener(MepClientDelegate.getCustomContentProvider());
        // The target name is made unique against the names listed under "arg_file_list" in the
        // bundle.
        final String first = ChatFileUtils.getUniqueName(entity.getName(), bundle.getStringArrayList("arg_file_list"));
        fs.copyFiles(Collections.singletonList(entity), userBinder.getBoardId(), folder, Collections.singletonList(first),
                overwrite, false, null, new ResultListener<List<BinderItem>>() {

            @Override
            public void onSuccess(List<BinderItem> results) {
                if (view != null) {
                    view.showPageGrid(userBinder);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (view != null) {
                    view.showWarning(errorCode, message);
                }
            }
        });

    }

    /**
     * Handles bus action 141: the event's extra data, which must be a BinderEntity, goes to
     * view.showCommentRemoved.
     */
    private void onSignatureSaved(BusEvent event) {
        BinderEntity entity = (BinderEntity) event.getExtraData();
        if (view != null) {
            view.showCommentRemoved(entity);
        }
    }

    /**
     * Handles bus action 126 by moving one file into the binder given as the event data. The
     * filters on bundle, module and entity type match handleFileAction. Success shows the target
     * binder's page list; failure clears the view's selection and logs the error.
     */
    private void onMoveFilesEvent(BusEvent event) {
        Bundle bundle = event.getBundle();
        if (bundle == null) {
            return;
        }
        if (bundle.getInt("action_module") != 0) {
            return;
        }
        Object obj = Parcels.unwrap(bundle.getParcelable("entity"));
        if (!(obj instanceof BinderFileVO)) {
            return;
        }
        BinderItem entity = new BinderItem();
        EntityVO vo = (BinderFileVO) obj;
        entity.setItemId(vo.getItemId());
        entity.setObjectId(vo.getObjectId());
        final List<BinderItem> entities = new ArrayList<>();
        entities.add(entity);
        BinderFolderVO folderVo = (BinderFolderVO) Parcels.unwrap(event.getBundle().getParcelable("BinderFolderVO"));
        Folder folder = (null != folderVo) ? folderVo.toBinderFolder() : null;
        final UserBinder userBinder = (UserBinder) event.getData();
        // getUniqueNames yields one name per entity, so here a single name clear of the
        // "arg_file_list" names.
        final List<String> nameList = ChatFileUtils.getUniqueNames(entities, bundle.getStringArrayList("arg_file_list"));

        BinderService fs = new FileManager();
        // The service is bound to dataSource's session, so this needs bindModel and must not run
        // after destroy.
        fs.initWithListeners(dataSource.getSession(), null, null);
        fs.moveFiles(entities, userBinder, folder, nameList, new ResultListener<Void>() {

            @Override
            public void onSuccess(Void requestId) {
                if (view != null) {
                    view.showPageList(userBinder);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (view != null) {
                    view.clearSelection();
                }
                Log.e(PAGER_PRESENTER, "Error when moveFiles: errorCode = {}, message = {}", errorCode, message);
            }
        });

    }

    /**
     * Last step of sign-document creation when signing starts at once; SignatureFileCreateCallback
     * calls it. It fetches the user's signature data for the document's first page. Success hides
     * progress and shows the signing-done state, and an error hides progress and dismisses the
     * view.
     */
    final void finishSignatureCreation(final SignDocument file) {
        BoardInteractor bi = new PageManager();
        bi.bindListener(file.getFirstPage(), null);
        bi.fetchUserProfile(MyProfileInteractorImpl.getInstance().getConfig(),
                new ResultListener<SignatureRequest>() {
                    @Override
                    public void onSuccess(SignatureRequest files) {
                        if (view != null) {
                            view.hideProgress();
                            view.showSignDone(file);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        if (view != null) {
                            view.hideProgress();
                            view.dismiss();
                        }
                    }
                });
    }

    /**
     * First step of making a signature document from a file or a page's file; other entity types
     * are ignored. It needs an attached view for the progress display. Chain: resolveSignatureName
     * finds a free name, SignatureFileNameCallback asks dataSource to create the document, and
     * SignatureFileCreateCallback stores it and continues.
     */
    private void createSignatureFile(BinderEntity entity, final boolean signImmediately) {
        BinderItem file = null;
        if (entity instanceof BinderItem) {
            file = (BinderItem) entity;
        } else if (entity instanceof Page) {
            file = ((Page) entity).getFile();
        } else {
            return;
        }
        if (view == null) {
            return;
        }
        view.showProgress();
        // The new document's name is the file name passed through FileHelper.removeExtension
        // before it is made unique.
        String valid = FileHelper.removeExtension(file.getName());
        final BinderItem target = file;
        resolveSignatureName(valid, new SignatureFileNameCallback(this, target, signImmediately));
    }

    /**
     * Scans settings for the social-suspension key and stops at the first match. The flag becomes
     * true only when the value is exactly "1". A null list or no match leaves the flag unchanged;
     * a match also calls view.showEmpty.
     */
    private void updateSocialSuspension(List<KeyValueEntry> settings) {
        if (settings != null) {
            for (KeyValueEntry setting : settings) {
                if (setting.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                    socialSuspended = "1".equals(setting.getValue());
                    if (view != null) {
                        view.showEmpty();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Replaces elementSubscription with a page-bound interactor whose listener ignores every
     * event. The interactor is used only to send the next annotation or message, so callers must
     * use elementSubscription right after this call.
     */
    private void subscribeToPage(Page page) {
        elementSubscription = new PageManager();
        elementSubscription.bindListener(page, new BoardInteractor.BoardListener() {
            @Override
            public void onBoardsLoaded(List<Element> items) {
            }

            @Override
            public void onUsersLoaded(List<Element> items) {
            }

            @Override
            public void onItemsChanged(List<Element> items) {
            }

            @Override
            public void onListLoaded(List<PositionComment> items) {
            }

            @Override
            public void onUpdated(List<PositionComment> items) {
            }

            @Override
            public void onBoardListLoaded(List<PositionComment> items) {
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onClosed() {
            }

            @Override
            public void onSynced() {
            }
        });
        elementSubscription.registerListener(MepClientDelegate.getCustomContentProvider());
    }

    /**
     * Reads a text file as UTF-8 and joins its lines with no separator, so "a" and "b" on two
     * lines give "ab". An empty path returns null. A read error is logged and returns what was
     * read so far, possibly an empty string.
     */
    private String readWebContent(String dataPath) {
        if (StringUtils.isEmpty(dataPath)) {
            Log.w(PAGER_PRESENTER, "readWebContent(), <vectorPath> is empty!");
            return null;
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(dataPath),
                    StandardCharsets.UTF_8));
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
            br.close();
        } catch (IOException e) {
            Log.e(PAGER_PRESENTER, "readWebContent()", e);
        } finally {
            // The finally block closes the reader even when reading threw, which also covers a
            // close already done inside the try.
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
     * Collects the current pending signee's signature fields across all pages of signatureFile,
     * which must be set. It returns early when the binder is not loaded, unless the board is
     * anonymous; onOnlineChanged and onDisconnected call it again once loading ends.
     * signatureCallback is told after the last page answers.
     */
    private void startMySign() {
        Log.i(PAGER_PRESENTER, "startMySign: mIsBinderLoaded={}", isBinderLoaded);
        if (!isBinderLoaded && !binder.isAnonymousBoard()) {
            Log.w(PAGER_PRESENTER, "startMySign: the binder is not loaded!");
            return;
        }

        // With a profile signature enabled, a missing cached path starts loadSignatureImage. A
        // cached path holding base64 data is decoded and saved as mysignature.png in the data
        // directory, which getUserName then returns.
        if (MyProfileInteractorImpl.getInstance().isEnabled()) {
            if (TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getCachePath())) {
                loadSignatureImage();
            } else if (MyProfileInteractorImpl.getInstance().getCachePath().contains("base64")) {
                Bitmap mSignature = AndroidUtils.decodeBase64Image(MyProfileInteractorImpl.getInstance().getCachePath());
                AndroidUtils.saveBitmapToPath(mSignature, ApplicationDelegate.getDataPath() + "/mysignature.png");
            }
        }
        // The text stamp image is rebuilt on every call and its path stored in AnnotationState.
        createSignatureImage();
        // The lists are emptied before the fetches start, so fields found by an earlier run do not
        // linger.
        if (signatureElements == null) {
            signatureElements = new ArrayList<>();
        } else {
            signatureElements.clear();
        }
        if (elementPageMap == null) {
            elementPageMap = new HashMap<>();
        } else {
            elementPageMap.clear();
        }
        List<Page> pages = signatureFile.getPages();
        final List<String> pageIdAdd = new ArrayList<>();
        final List<String> pageIdDelete = new ArrayList<>();

        // One fetch is made per page, and each fetch fills the lists when its result arrives.
        // The sign start's callback runs once every fetch has reported back.
        final ResultListener<Void> callback = signatureCallback;
        // A one-element array lets the anonymous listeners count down a shared value. With 3 pages
        // the callback fires after the third answer, whether that answer succeeded or failed.
        final int[] remaining = {pages.size()};
        for (final Page page : pages) {
            BoardInteractor bi = new PageManager();
            bi.bindListener(page, null);
            bi.fetchAllUsers(new ResultListener<List<Element>>() {

                @Override
                public void onSuccess(List<Element> boardElements) {
                    // The pending signee is read when each answer arrives, not when the fetch
                    // starts.
                    BinderEntity mSignEntity = signatureFile.getPendingSignee();
                    for (int i = 0; i < boardElements.size(); i++) {
                        Element element = boardElements.get(i);
                        // Only elements whose SVG tag type passes MediaUtils.isValidQualityLevel
                        // are treated as signature fields.
                        if (MediaUtils.isValidQualityLevel(element.getSvgTagType())) {
                            SignatureElement bo2 = element.getElementRef();
                            if (bo2 == null) {
                                Log.w(PAGER_PRESENTER, "startMySign: cannot convert to signature element!");
                                continue;
                            }
                            BinderEntity mSignee = bo2.getSignee();
                            if (mSignee == null) {
                                Log.w(PAGER_PRESENTER, "startMySign: cannot get signee from element!");
                                continue;
                            }
                            // A field is kept only if its signee's id equals the pending signee's;
                            // with no pending signee, nothing is kept.
                            if (mSignEntity != null && StringUtils.isEqual(mSignee.getId(), mSignEntity.getId())) {
                                signatureElements.add(bo2);

                                //add a mapping from sign element to page
                                elementPageMap.put(bo2, page);
                            }
                        }
                    }
                    countDownSignFetch(remaining, callback);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(PAGER_PRESENTER, "subscribeElements - onError() called with: errorCode = {}, message = {}", errorCode, message);
                    countDownSignFetch(remaining, callback);
                }
            });

        }

        // With no pages, no fetch starts and nothing would count down, so the callback is told
        // here.
        if (pages.isEmpty() && callback != null) {
            callback.onSuccess(null);
        }

    }


    /**
     * Counts one finished page fetch and tells the callback when the count reaches zero. A null
     * callback still lets the count drop.
     */
    private void countDownSignFetch(int[] remaining, ResultListener<Void> callback) {
        remaining[0]--;
        if (remaining[0] == 0 && callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Replaces the activity subscription with one on the given task. Added or updated activities
     * push the task's comment count to view.setPage, and deleted activities are ignored.
     */
    private void refreshBookmarks(Task task) {
        if (bookmarkSubscription != null) {
            bookmarkSubscription.release();
            bookmarkSubscription = null;
        }
        bookmarkSubscription = new BoardFlowManager();
        bookmarkSubscription.subscribe(task, null, new BoardFlowService.ActivityListener() {
            @Override
            public void onActivitiesAdded(List<Feed> entities) {
                if (view != null) {
                    view.setPage(task.getBaseObjectCommentCount());
                }
            }

            @Override
            public void onActivitiesUpdated(List<Feed> entities) {
                if (view != null) {
                    view.setPage(task.getBaseObjectCommentCount());
                }
            }

            @Override
            public void onActivitiesDeleted(List<Feed> entities) {

            }
        });
        bookmarkSubscription.initialize(null);
    }

    /**
     * Lists the files in a folder of the given binder and hands back a name for the attachment
     * that is unique among them. On error the callback gets null, which SubFileCallback replaces
     * with the file's own name. The temporary service is released after either outcome.
     */
    private void subscribeSubFiles(String binderId, Folder folder, String attachmentName, final ResultListener<String> callback) {
        Board board = new Board(binderId);
        final FileManager service = new FileManager();
        service.initWithListeners(board, null, null);
        service.subscribeSubFiles4(folder, new ResultListener<List<BinderItem>>() {

            @Override
            public void onSuccess(List<BinderItem> results) {
                String valid = ChatFileUtils.getUniqueFileName(attachmentName, results);
                callback.onSuccess(valid);
                service.release();
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(PAGER_PRESENTER, "subscribeSubFiles(), errorCode={}, message={}",
                        errorCode, message);
                callback.onSuccess(null);
                service.release();
            }
        });
    }

    /**
     * Submits an attachment under the given name and keeps submitting true until the answer.
     * Success calls view.showRetry. Errors map by code: 60100 hides the no-network notice, 409
     * hides the keyboard, 400 scrolls to top, and any other code dismisses. exportFile uses the
     * same mapping.
     */
    @Override
    public void showFileInfo(BinderItem attachment, String name) {
        Log.i(PAGER_PRESENTER, "onSelfSignSubmit() called with: file = "
                + "{}", attachment);
        submitting = true;
        dataSource.attachToItem(attachment, name, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                Log.i(PAGER_PRESENTER, "submitSignatureFile - onCompleted() "
                        + "called " + "with: response = {}", response);
                submitting = false;
                if (view != null) {
                    view.showRetry();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.i(PAGER_PRESENTER, "submitSignatureFile - onError() called " +
                        "with: errorCode = {}, message = {}", errorCode, message);
                submitting = false;
                if (view != null) {
                    if (errorCode == 60100) {
                        view.hideNoNetwork();
                    } else if (errorCode == 409) {
                        view.hideKeyboard();
                    } else if (errorCode == 400) {
                        view.scrollToTop();
                    } else {
                        view.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Opens a file's original resource. The view first shows the file as opened, then gets the
     * local content path with the username once updateContentPath reports it. A null file is
     * logged, a file without an original resource does nothing, and progress reports are ignored.
     */
    @Override
    public void showFileDetails(final BinderItem file, final String username) {
        Log.i(PAGER_PRESENTER, "validatePassword");
        if (file != null) {
            Resource rsc = file.getOriginalResource();
            Log.i(PAGER_PRESENTER, "validatePassword: rsc={}", rsc);
            if (rsc != null) {
                if (view != null) {
                    view.showFileOpened(file);
                }
                rsc.updateContentPath(new BinderEntity.AssigneeListener() {
                    @Override
                    public void onStringProperty(String requestId, String result) {
                        Log.i(PAGER_PRESENTER, "validatePassword: file path={}", result);
                        if (view != null) {
                            view.hideProgress();
                            view.showFileMessage(file, result, username);
                        }
                    }

                    @Override
                    public void onLongProperty(String requestId, long current, long total) {
                    }

                    @Override
                    public void onIntProperty(String requestId, int errorCode, String errorMessage) {
                        Log.e(PAGER_PRESENTER, "validatePassword: errorCode={}, "
                                        + "errorMessage={}",
                                errorCode, errorMessage);
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
            }
        } else {
            Log.w(PAGER_PRESENTER, "validatePassword: no file object!");
        }
    }

    /**
     * The annotation flag must be stored before createSignatureFile, because
     * SignatureFileNameCallback reads it later when it creates the document.
     */
    @Override
    public void setPageState(BinderEntity entity, boolean isForSign, boolean signImmediately) {
        Log.i(PAGER_PRESENTER, "startSignWithAnnotation() called with: file"
                + " = {}, " + "withAnnotation = {}", entity, isForSign);
        isSignWithAnnotation = isForSign;
        createSignatureFile(entity, signImmediately);
    }

    /**
     * Reloads the bookmark list. When drafts are enabled the drafts are appended to the same list
     * before it is published, so the view sees one combined list. A failure of either request
     * leaves bookmarks and the view unchanged.
     */
    public void reloadBookmarks() {
        if (dataSource == null) {
            return;
        }
        dataSource.listItems(false, new ResultListener<List<GroupMembership>>() {

            @Override
            public void onSuccess(final List<GroupMembership> entities) {
                if (MyProfileInteractorImpl.getInstance().getConfig().isDraftsEnabled()) {
                    dataSource.listDrafts(new ResultListener<List<GroupMembership>>() {
                        @Override
                        public void onSuccess(List<GroupMembership> items) {
                            entities.addAll(items);
                            bookmarks = entities;
                            if (view != null) {
                                view.showItems(bookmarks);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                        }
                    });
                } else {
                    bookmarks = entities;
                    if (view != null) {
                        view.showItems(bookmarks);
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
            }
        });
    }

    /**
     * Access type 300 selects the owner set, 200 the editor set, and any other value the viewer
     * set. The result is null without a binder or before fetchBoardPrivileges has filled the sets.
     */
    @Override
    public ViewerSettings getViewerSettings() {
        if (binder != null) {
            if (binder.getAccessType() == 300) {
                return boardOwnerPrivileges;
            } else if (binder.getAccessType() == 200) {
                return boardEditorPrivileges;
            } else {
                return boardViewerPrivileges;
            }
        }
        return null;
    }

    /**
     * Counts this user's fields that are signed, required and no longer signable. For example,
     * fields A (signed, required, canSign false), B (unsigned) and C (signed, optional) give 1.
     * When a signature document is set, getMySignee must be non-null.
     */
    @Override
    public int getPageCount() {
        int pageCount = 0;
        if (signatureFile != null) {
            SignatureRequest request = signatureFile.getMySignee();
            for (SignatureElement element : request.getElements()) {
                if (element.isSigned() && !element.isOptional() && !element.canSign()) {
                    pageCount++;
                }
            }
        }
        return pageCount;
    }

    /**
     * The passed list is not used; the view is reset with showEmpty and the bookmarks are fetched
     * again.
     */
    @Override
    public void onItemsLoaded(List<GroupMembership> entities) {
        if (view != null) {
            view.showEmpty();
        }
        reloadBookmarks();
    }

    /**
     * Acts only when the current sign document is among the updated ones and a view is attached;
     * the branch depends on AnnotationState's mode. Mode 2 watches signing progress, and mode 3
     * recolours the signees and calls showNoNetwork.
     */
    @Override
    public void onSignaturesUpdated(List<SignDocument> updated) {
        if (AnnotationState.getInstance().getMode() == 2) {
            if (signatureFile != null && updated.contains(signatureFile) && view != null) {
                // When nothing is being submitted here and the status is neither 20 nor 40, the
                // change came from elsewhere. submitting is set so this branch does not repeat
                // until an attachToItem answer clears it.
                if (!submitting && signatureFile.getStatus2() != 20 && signatureFile.getStatus2() != 40) {
                    Log.w(PAGER_PRESENTER, "onSignatureFilesUpdated: Signed on another client.");
                    submitting = true;
                    view.showSignState(signatureFile, false);
                    return;
                }
                SignatureRequest request = signatureFile.getMySignee();
                // For a non-host pending signee, an unsubmitted own request stops here. Otherwise
                // the request's field count must equal the number of fields startMySign collected.
                if (signatureFile.getPendingSignee() != null && !signatureFile.getPendingSignee().getActor().isHost()) {
                    if (signatureFile.getMySignee() != null && request != null && !request.isSubmitted()) {
                        view.hideKeyboard();
                        return;
                    }
                } else {
                    if (request != null && request.getElementsCount() != signatureElements.size()) {
                        view.hideKeyboard();
                        return;
                    }
                }
                if (request != null) {
                    // Counts fields whose AnnotationState flag is set. With 3 fields and 2
                    // flagged, setRefreshing(false); with all 3 flagged, true.
                    int everyone = request.getElementsCount();
                    int hasSigned = 0;
                    for (SignatureElement element : request.getElements()) {
                        if (AnnotationState.getInstance().getFlag(element.getId())) {
                            hasSigned++;
                        }
                    }
                    view.setRefreshing((everyone <= hasSigned));
                }
            }
        } else if (AnnotationState.getInstance().getMode() == 3) {
            if (signatureFile != null && updated.contains(signatureFile) && view != null) {
                requestPermissions(signatureFile, signatureFillColors, signatureStrokeColors);
                view.showNoNetwork();
            }
        }
    }

    /**
     * Refreshes the owner-delegate flag and the tags from the settings map. Then, only on the
     * first call since bindModel or destroy, it marks the binder loaded and starts signing the
     * pending document. Unlike onOnlineChanged, the guard keeps the loading tail from running
     * twice.
     */
    @Override
    public void onDisconnected() {
        if (dataSource != null) {
            dataSource.getSettingsMap(new ResultListener<Map<String, Object>>() {
                @Override
                public void onError2(int i, String s) {

                }

                @Override
                public void onSuccess(Map<String, Object> map) {
                    if (map.containsKey("has_board_owner_delegate")) {
                        // The map value must be a Boolean; a missing value under the key would
                        // fail when unboxed.
                        hasBoardOwnerDelegate = (Boolean) map.get("has_board_owner_delegate");
                    }
                    if (map.containsKey("tags")) {
                        tags = (Map<String, String>) map.get("tags");
                    }
                }
            });
        }

        if (!isBinderLoaded) {
            isBinderLoaded = true;
            if (signatureFile != null) {
                if (!pagesLoaded) {
                    saveSignDocument(signatureFile);
                }
                if (view != null) {
                    view.showSignPending(signatureFile);
                }
                startMySign();
            }
        }
    }

    @Override
    public List<Element> subscribeElements(Page page) {
        BoardInteractor bi = new PageManager();
        bi.bindListener(page, null);
        bi.fetchAllUsers(new ResultListener<List<Element>>() {
            @Override
            public void onSuccess(List<Element> files) {
                pageElements.set(files);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(PAGER_PRESENTER, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });
        return pageElements.get();

    }

    /**
     * Hands the view a bundle describing this binder for restoreState. The bundle carries action
     * code 1100, a copy of the user binder, its board id, the upload-selection flag and the
     * deletable page types. 1100 is also the bus action that onSubscribeEvent treats as a list of
     * selected files.
     */
    @Override
    public void hideProgress() {
        if (view != null) {
            Bundle bundle = new Bundle();

            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder.getUserBoard());
            bundle.putInt("action_id", 1100);
            bundle.putParcelable("UserBinderVO", Parcels.wrap(vo));
            bundle.putString("binder_id", binder.getUserBoard().getBoardId());
            bundle.putBoolean("uploading_select", true);
            bundle.putIntegerArrayList("page_type_white_list", new ArrayList<>(Arrays.asList(PAGE_TYPE_WHITE_LIST)));
            view.restoreState(bundle);
        }
    }

    /**
     * Sends deleteBoardMessage with the value 90 for the page; the outcome is only logged.
     */
    @Override
    public void onPageRemoved(Page page) {
        if (page == null) {
            Log.w(PAGER_PRESENTER, "<page> cannot be null!");
            return;
        }
        BoardInteractor bi = new PageManager();
        bi.bindListener(page, null);
        bi.deleteBoardMessage(90L, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void requestId) {
                Log.i(PAGER_PRESENTER, "rotate() success!");
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(PAGER_PRESENTER, "rotate(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void showShareDialog(String emailAddress, List<String> attachment, Page page) {
        Log.i(PAGER_PRESENTER, "createTodo: title={}, page={}", emailAddress, page);
        if (page == null) {
            return;
        }
        BinderItem file = page.getFile();
        Log.i(PAGER_PRESENTER, "createTodo: file={}", file);
        if (file == null) {
            return;
        }
        shareFile(emailAddress, attachment, file);
    }

    /**
     * Sets the page's session lock with the given address; error code 403 calls
     * view.showEmptyState, and other errors are only logged.
     */
    @Override
    public void renamePage(Page page, String urlAddress) {
        if (page == null || StringUtils.isEmpty(urlAddress)) {
            Log.w(PAGER_PRESENTER, "updateWebNote(), <page> or <path> cannot be " + "null!");
            return;
        }

        BoardInteractor bi = new PageManager();
        bi.bindListener(page, null);
        bi.setSessionLocked(urlAddress, true, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void requestId) {
                Log.i(PAGER_PRESENTER, "updateVector(), completed!");
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(PAGER_PRESENTER, "updateVector(), errorCode={}, message={}", errorCode, message);
                if (403 == errorCode) {
                    if (view != null) {
                        view.showEmptyState();
                    }
                }
            }
        });
    }

    /**
     * subscribeToPage must run first because it replaces elementSubscription, which is used next.
     * The coordinates are cut to int, so 12.9 becomes 12, and the result is ignored.
     */
    @Override
    public void movePage(Page page, PositionComment record, float lastDownX, float mLastDownY) {
        subscribeToPage(page);
        BoardInteractor bi = elementSubscription;
        bi.sendBoardMessage(record, (int) lastDownX, (int) mLastDownY, null, null, null, null, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }

            @Override
            public void onError2(int errorCode, String message) {

            }
        });

    }

    /**
     * Renders a text stamp into a PNG and stores the file path in AnnotationState, where getTitle
     * reads it. The text is the current user key, or the AnnotationState font value when the key
     * is empty or the board is anonymous; an empty result stops here.
     */
    public void createSignatureImage() {
        final String loginUser = MyProfileInteractorImpl.getInstance().getCurrentKey();
        String stampText = TextUtils.isEmpty(loginUser) || binder.isAnonymousBoard() ? AnnotationState.getInstance().getFont() : loginUser;
        if (TextUtils.isEmpty(stampText)) {
            return;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int textColor = Color.BLACK;
        paint.setColor(textColor);
        int textSize = 100;
        paint.setTextSize(textSize);
        float textWidth = paint.measureText(stampText);
        // The width is the measured text plus 20 pixels of margin; the height is fixed at 150.
        int width = (int) textWidth + 20;
        int height = 150;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float x = 0f;
        // Centres the text vertically. ascent is negative, so with ascent -90 and descent 25 the
        // baseline is at 75 + 32.5 = 107.5.
        float y = height / 2.0f - (paint.ascent() + paint.descent()) / 2.0f;
        canvas.drawText(stampText, x, y, paint);
        // The path appends the current time in milliseconds and ".png" to the data path, so each
        // call writes a new file.
        String path = ApplicationDelegate.getDataPath() + System.currentTimeMillis()
                + ".png";
        File sFile = new File(path);
        try {
            if (!sFile.exists()) {
                sFile.createNewFile();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try (FileOutputStream out = new FileOutputStream(sFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The path is stored only when the stream opened and compress returned without an
            // exception.
            AnnotationState.getInstance().setHyperlink(path);
        } catch (IOException e) {
            e.printStackTrace();
        }


        // The bitmap is recycled after the PNG is written, since only the file is used from here
        // on.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Acts only on the item equal to pendingFile and with a view attached. Status 80 shows the
     * file loading, and pendingFile is cleared either way.
     */
    @Override
    public void openFile(BinderItem item) {
        if (view != null && pendingFile != null && pendingFile.equals(item)) {
            if (item.getStatus() == 80) {
                view.showFileLoading(item);
            }
            pendingFile = null;
        }
    }

    /**
     * On each load result it refreshes privileges, signature files, bookmarks, social suspension
     * and the signers list. When upToDate is true it also marks the binder loaded and, with a
     * pending sign document, reloads its pages if needed and starts signing. Unlike
     * onDisconnected, this tail runs every time upToDate is true.
     */
    @Override
    public void onOnlineChanged(boolean upToDate) {
        Log.i(PAGER_PRESENTER, "onBinderLoadSuccess: upToDate={}", upToDate);
        fetchBoardPrivileges();
        if (binderService != null) {
            binderService.subscribeSignatureFiles2(null);
        }
        if (dataSource != null) {
            reloadBookmarks();
            dataSource.listSubscriptions(new ResultListener<List<KeyValueEntry>>() {
                @Override
                public void onSuccess(List<KeyValueEntry> settings) {
                    updateSocialSuspension(settings);
                }

                @Override
                public void onError2(int errorCode, String message) {

                }
            });
            dataSource.listTags(new ResultListener<List<Bot>>() {

                @Override
                public void onSuccess(List<Bot> bots) {
                    if (view != null) {
                        view.showSigners(bots);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                }
            });
        }

        if (upToDate) {
            isBinderLoaded = true;
            if (signatureFile != null) {
                if (!pagesLoaded) {
                    saveSignDocument(signatureFile);
                }
                if (view != null) {
                    view.showSignPending(signatureFile);
                }
                startMySign();
            }
        }
    }

    /**
     * Shows a shareable link for a resource, named after the signed PDF when the item is a signed
     * sign document. A temp binder gets a URL built locally from the server URL, "/board/", the
     * board id and the link. Other binders ask for a public URL and fall back to the resource URL,
     * or to a message when it has none.
     */
    @Override
    public void sendMessage(final String link, final Resource resource, final BinderEntity
            item) {
        if (resource == null) {
            return;
        }
        if (dataSource != null) {
            if (view != null) {
                view.showProgress();
            }
            // The item wins when it is a sign document; otherwise the resource's own file is used.
            final BinderItem file = (item != null && item instanceof SignDocument) ? (SignDocument) item :
                    resource.getResourceFile();
            if (binder.isTemp()) {
                String url = ApplicationDelegate.getInstance().getServerUrl() + "/board/" + binder.getBoardId() + link;
                if (view != null) {
                    String fileName = resource.getFullName();
                    if (file instanceof SignDocument) {
                        // This local shadows the signatureFile field, which is not changed here.
                        SignDocument signatureFile = (SignDocument) file;
                        if (signatureFile.isSigned()) {
                            fileName = FileHelper.removeExtension(signatureFile.getDisplayFileName()) + ".pdf";
                        }
                    }
                    view.showLink(url, fileName, file);
                    view.hideProgress();
                }
            } else {
                // The success path uses the download URL of the three returned.
                dataSource.submitEntry(resource, new EventNotifier() {

                    @Override
                    public void notifyEvent(String viewUrl, String pictureUrl, String
                            downloadUrl) {
                        Log.d(PAGER_PRESENTER, "fetchPublicViewUrlForShare viewUrl {} " +
                                "pictureUrl {} " + "downloadUrl {}", viewUrl,
                                pictureUrl, downloadUrl);
                        if (view != null) {
                            String fileName = resource.getFullName();
                            if (file instanceof SignDocument && ((SignDocument) file).isSigned()) {
                                fileName = FileHelper.removeExtension(((SignDocument) file).getDisplayFileName()) + ".pdf";
                            }
                            view.showLink(downloadUrl, fileName, file);
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void notifyError(int errorCode, String message) {
                        Log.e(PAGER_PRESENTER, "fetchPublicViewUrlForShare errorCode = {}, " +
                                "message = {}", errorCode, message);
                        if (view != null) {
                            String url = resource.getUrl();
                            if (TextUtils.isEmpty(url)) {
                                view.showMessage(errorCode, message);
                            } else {
                                String fileName = resource.getFullName();
                                if (file instanceof SignDocument && ((SignDocument) file).isSigned()) {
                                    fileName = FileHelper.removeExtension(((SignDocument) file).getDisplayFileName()) + ".pdf";
                                }
                                view.showLink(url, fileName, file);
                            }
                            view.hideProgress();
                        }
                    }
                });
            }

        }
    }

    /**
     * The document and callback are stored before startMySign, which reads both. If the binder is
     * still loading, startMySign returns and the load handlers call it again with these stored
     * values.
     */
    @Override
    public void signDocument(SignDocument signatureFile, ResultListener<Void> callback) {
        Log.i(PAGER_PRESENTER, "initSign: signatureFile={}", signatureFile);
        this.signatureFile = signatureFile;
        this.signatureCallback = callback;
        startMySign();
    }

    /**
     * True only for the whitelisted page types: type 20 gives true, type 70 false. A null page
     * gives false.
     */
    @Override
    public boolean canDeletePage(Page page) {
        if (page == null) {
            return false;
        }
        int pageType = page.getPageType();
        for (Integer pt : PAGE_TYPE_WHITE_LIST) {
            if (pageType == pt) {
                return true;
            }
        }
        return false;
    }

    /**
     * Social boards are never read-only. Otherwise the result is true unless tags hold Show_Share
     * with a value other than "1": {Show_Share: "0"} gives false, and a missing key or unloaded
     * tags give true.
     */
    @Override
    public boolean isReadOnly() {
        if (BoardMeetUtil.isSocialBoard(binder)) {
            return false;
        }
        if (tags == null || !tags.containsKey("Show_Share") || tags.get("Show_Share").equals("1"))
            return true;
        else {
            return false;
        }
    }

    /**
     * Decides whether signing is complete once elementId is signed, depending on AnnotationState's
     * mode; without a sign document it is false. Mode 1 needs any due-dated signee with at least
     * one field. Mode 4 checks every signature field on every page. Other modes check this user's
     * required fields.
     */
    @Override
    public boolean isValidName(final String elementId) {
        if (signatureFile != null) {
            if (AnnotationState.getInstance().getMode() == 1) {
                List<SignatureRequest> requests = signatureFile.getSigneesWithDueDate();
                for (SignatureRequest su : requests) {
                    if (su.getElements().size() > 0) {
                        return true;
                    }
                }
            } else if (AnnotationState.getInstance().getMode() == 4) {
                // The mode-4 answer reads these fields when the loop ends. Fetch results that
                // arrive later still update the fields but not the value already returned.
                hasSignable = false;
                allSigned = true;
                for (final Page page : signatureFile.getPages()) {
                    BoardInteractor bi = new PageManager();
                    bi.bindListener(page, null);
                    bi.fetchAllUsers(new ResultListener<List<Element>>() {

                        @Override
                        public void onSuccess(List<Element> boardElements) {
                            for (Element element : boardElements) {
                                if (!MediaUtils.isValidQualityLevel(element.getSvgTagType())) {
                                    continue;
                                }
                                hasSignable = true;
                                SignatureElement bo2 = element.getElementRef();
                                // The empty branch counts a field as done when it is the one being
                                // signed or is already signed; any other field clears allSigned.
                                if (bo2.getId().equals(elementId) || bo2.isSigned()) {
                                } else {
                                    allSigned = false;
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(PAGER_PRESENTER, "onError() called with: errorCode = {}, message = {}", errorCode, message);
                        }
                    });
                }

                if (!hasSignable) {
                    return false;
                }
                return allSigned;
            } else {
                // A required field passes if it is elementId, signed or skipped. For example, E1
                // required and unsigned with id equal to elementId, and E2 optional, give true. No
                // own signee also gives true.
                SignatureRequest su = signatureFile.getMySignee();
                if (su != null) {
                    for (SignatureElement pm : su.getElements()) {
                        if (pm.isOptional()) {
                            continue;
                        }
                        if (pm.getId().equals(elementId) || pm.isSigned() || pm.isSkipped()) {
                            continue;
                        }
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sign documents are deleted through dataSource and remembered so onSignaturesDeleted does not
     * treat this deletion as a removal; success clears the mark and shows the saved state. Other
     * files are deleted through a fresh file service and the outcome is only logged.
     */
    @Override
    public void closeFile(BinderItem file) {
        if (file == null) {
            Log.w(PAGER_PRESENTER, "< file> cannot be null!");
            return;
        }
        if (file instanceof SignDocument) {
            deletedSignatureFile = (SignDocument) file;
            dataSource.deleteItem(file, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void response) {
                    deletedSignatureFile = null;
                    if (view != null) {
                        view.showSaved();
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(PAGER_PRESENTER, "deleteSignatureFile - onError() called with: " +
                            "errorCode = {}, message = {}", errorCode, message);
                }
            });
        } else {
            BinderService bs = new FileManager();
            bs.initWithListeners(binder, null, null);
            bs.deleteFiles(Arrays.asList(file), new ResultListener<Void>() {
                @Override
                public void onSuccess(Void requestId) {
                    Log.e(PAGER_PRESENTER, "deleteFile(), success!");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(PAGER_PRESENTER, "deleteFile(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Forwards the code to MeetConfig's listener and reports whether one was set.
     */
    @Override
    public boolean handleResult(int code, String message) {
        CodeListener li = MeetConfig.getCodeListener();
        if (li != null) {
            li.onCode(code, message);
            return true;
        }
        return false;
    }

    /**
     * page must be non-null. A GIF page asks for its file's public URL and any other page for the
     * page's own, so exactly one of the two lists is non-null.
     */
    @Override
    public void selectPage(final Page page) {
        if (view != null) {
            view.showProgress();
        }
        List<BinderItem> files = null;
        List<Page> pages = null;
        if (page.isGif()) {
            BinderItem file = page.getFile();
            files = Arrays.asList(file);
        } else {
            pages = Arrays.asList(page);
        }
        BinderService bs = new FileManager();
        bs.initWithListeners(binder, null, null);
        bs.requestFilesAndPagesPublicUrl(files, pages, new EventNotifier() {

            @Override
            public void notifyEvent(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    view.showPageComment(page, viewUrl, pictureUrl, downloadUrl);
                }
                // The page is kept for link type 1 of bus action 112 even when no view is
                // attached.
                emailPageList = Arrays.asList(page);
            }

            @Override
            public void notifyError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showInfo(errorCode, message);
                }
            }
        });
    }

    /**
     * Gives each signee of the document colours round robin, a display name and a shape in
     * AnnotationState. Five signees with three fill colours use indices 0,1,2,0,1. The colour
     * arrays must be set and non-empty when signees exist, and each entry must parse with
     * Color.parseColor.
     */
    @Override
    public void requestPermissions(SignDocument signatureDocument, String[] fillColors, String[] strokeColors) {
        if (signatureDocument == null) {
            return;
        }
        List<SignatureRequest> userAnnests = signatureDocument.getSignees();
        if (userAnnests != null && userAnnests.size() > 0) {
            for (int i = 0; i < userAnnests.size(); i++) {
                int fillColorIndex = i % fillColors.length;
                int strokeColorIndex = i % strokeColors.length;
                SignatureRequest su = userAnnests.get(i);
                if (su != null) {
                    su.setPendingCount(Color.parseColor(fillColors[fillColorIndex]));
                    su.setOrder(Color.parseColor(strokeColors[strokeColorIndex]));
                    su.setMessage(ActorNameUtils.getDisplayName(su.getActor()));
                    su.setAnonymous(userAnnests.get(i).isAnonymous());
                    AnnotationState.getInstance().addShape(su);
                }
            }
        }
    }

    /**
     * Makes the given document current and subscribes its pages, which needs bindModel and must
     * not run after destroy. Success marks pages loaded and shows the pages, or the removal view
     * if the document is deleted. Errors before the binder is loaded are dropped without touching
     * the view; offline errors show the sign-removed state.
     */
    @Override
    public void saveSignDocument(SignDocument annotatedFile) {
        Log.i(PAGER_PRESENTER, "reloadPages() called with: signatureFile = "
                + "{}", annotatedFile);
        pagesLoaded = false;
        this.signatureFile = annotatedFile;
        if (view != null) {
            view.showProgress();
        }
        if (pageSubscription != null) {
            pageSubscription.cleanup();
        }
        pageSubscription = new ActionObjectSubscriber();
        pageSubscription.subscribe(signatureFile);
        pageSubscriptionTask.subscribePages(annotatedFile,
                new ResultListener<List<Page>>() {
                    @Override
                    public void onSuccess(List<Page> response) {
                        pagesLoaded = true;
                        Log.i(PAGER_PRESENTER, "subscribePages - onCompleted() "
                                + "called " + "with: response = {}", response);
                        if (view != null) {
                            view.hideProgress();
                            if (signatureFile != null && signatureFile.isDeleted()) {
                                view.showSignature(signatureFile);
                            } else {
                                // The pages are copied into a BinderEntity list because
                                // showComments takes the wider type.
                                ArrayList<BinderEntity> pages = new ArrayList<>(response);
                                view.showComments(pages);
                            }
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        if (!isBinderLoaded) {
                            return;
                        }
                        Log.e(PAGER_PRESENTER, "subscribePages - onError() called " +
                                "with: errorCode = {}, message = {}", errorCode, message);
                        if (view != null) {
                            view.hideProgress();
                            if (!AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                                view.showSignRemoved(signatureFile);
                                return;
                            }
                            if (signatureFile != null && signatureFile.isDeleted()) {
                                view.showSignature(signatureFile);
                            }
                        }
                    }
                });
    }

    /**
     * Requires bindModel first, because it uses dataSource, binderId and binder. It registers this
     * presenter for both data-source events and load results, then asks for the binder's details.
     * For anonymous boards the signature-file subscription starts here as well as in
     * onOnlineChanged.
     */
    @Override
    public void attachView(BinderFileView view) {
        this.view = view;
        dataSource.addListener(this, this);
        dataSource.fetchDetails(binderId, null);
        if (binder.isAnonymousBoard()) {
            if (binderService != null) {
                binderService.subscribeSignatureFiles2(null);
            }
        }
    }

    /**
     * Needs signatureFile. It calls removeBoardUser for the pending signee on the first page, and
     * the outcome is only logged.
     */
    @Override
    public void dismissDialogs() {
        BoardInteractor bi = new PageManager();
        bi.bindListener(signatureFile.getFirstPage(), null);
        bi.removeBoardUser(signatureFile.getPendingSignee(), new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(PAGER_PRESENTER, "sumbitSigneeViewTime success");
            }

            @Override
            public void onError2(int i, String s) {
                Log.i(PAGER_PRESENTER, "sumbitSigneeViewTime failed");
            }
        });

    }

    /**
     * Only the element subscription is released; the others live until destroy. Later callbacks
     * see a null view and skip the UI.
     */
    @Override
    public void detachView() {
        if (elementSubscription != null) {
            elementSubscription.release();
            elementSubscription = null;
        }
        view = null;
    }

    /**
     * Returns the page a signature field was found on, or null. elementPageMap exists only after
     * startMySign has run.
     */
    @Override
    public Page createPage(SignatureElement element) {
        if (elementPageMap.containsKey(element)) {
            return elementPageMap.get(element);
        }
        return null;
    }

    /**
     * Sets the view editable exactly when the fetched task exists and is bookmarked. It does
     * nothing without dataSource or a page.
     */
    @Override
    public void addComment(final BinderEntity page) {
        Log.i(PAGER_PRESENTER, "checkBookmarkFlag: page={}", page);
        if (dataSource == null || page == null) {
            return;
        }
        dataSource.fetchPage(page, new ResultListener<Task>() {

            @Override
            public void onSuccess(Task task) {
                Log.i(PAGER_PRESENTER, "checkBookmarkFlag: completed");
                if (view != null) {
                    view.setEditable(task != null && task.isBookmarked());
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(PAGER_PRESENTER, "checkBookmarkFlag: errorCode={}, message={}",
                        errorCode, message);
            }
        });
    }

    /**
     * Must be the first call: it creates the page, action and file services for this binder and
     * registers on the default EventBus. destroy must unregister before bindModel is called again,
     * since registering the same subscriber twice makes EventBus throw.
     */
    @Override
    public void bindModel(Board binder) {
        this.binder = binder;
        pageSubscriptionTask = new PageViewInteractorImpl();
        pageSubscriptionTask.attach(binder, this);
        dataSource = new BinderActionsFactory();
        binderService = new FileManager();
        binderService.initWithListeners(binder, null, this);
        binderId = binder.getBinderId();
        pinManager = new PinCache(ServiceLocator.getInstance(), binder.getBinderId());
        EventBus.getDefault().register(this);
    }

    /**
     * Declines the document with a reason through dataSource.removeFile. Success hides progress
     * and the empty state. Errors: 60100 hides the no-network notice, 400 with the exact message
     * "item object not found" shows the removal view with null, and other errors dismiss.
     */
    @Override
    public void updateSignStatus(SignDocument item, String reason) {
        Log.i(PAGER_PRESENTER, "declineSign() called with: signatureFile = " +
                "{}, reason = {}", item, reason);
        if (view != null) {
            view.showProgress();
        }
        dataSource.removeFile(item, reason, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                Log.i(PAGER_PRESENTER, "declineSignatureFile - onCompleted() " +
                        "called " + "with: response = {}", response);
                if (view != null) {
                    view.hideProgress();
                    view.hideEmpty();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(PAGER_PRESENTER, "declineSignatureFile - onError() called " +
                        "with: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
                if (view != null) {
                    if (errorCode == 60100) {
                        view.hideNoNetwork();
                    } else if (errorCode == 400 && "item object not found".equals(message)) {
                        view.showSignature(null);
                    } else {
                        view.dismiss();
                    }
                }
            }
        });
    }

    /**
     * When locked, fetchAllBoards runs and the note text is shown only after it succeeds. When
     * unlocked, refreshBoards runs, the outcome is only logged and the note text is unused.
     */
    @Override
    public void setPageName(final Page page, final String noteText, boolean locked) {
        if (page == null) {
            Log.w(PAGER_PRESENTER, "lockWebEditor(), <page> cannot be null!");
            return;
        }

        BoardInteractor bi = new PageManager();
        bi.bindListener(page, null);
        if (locked) {
            bi.fetchAllBoards(new ResultListener<Void>() {
                @Override
                public void onSuccess(Void requestId) {
                    Log.i(PAGER_PRESENTER, "requestPageEditor(), completed!");
                    if (view != null) {
                        view.showPageNote(page, noteText);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(PAGER_PRESENTER, "requestPageEditor(), errorCode={}, message=" +
                            "{}", errorCode, message);
                    if (view != null) {
                        view.showNotice(errorCode, message);
                    }
                }
            });
        } else {
            bi.refreshBoards(new ResultListener<Void>() {
                @Override
                public void onSuccess(Void requestId) {
                    Log.i(PAGER_PRESENTER, "removePageEditor(), completed!");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(PAGER_PRESENTER, "removePageEditor(), errorCode={}, message=" +
                            "{}", errorCode, message);
                }
            });
        }

    }

    /**
     * Copies a file into a folder of another binder. A local board is synced first;
     * QueryBinderNameCallback and QueryBinderCallback then query the binder and call this method
     * again with the result. Other boards get a name clear of the folder's files through
     * subscribeSubFiles, and SubFileCallback then copies.
     */
    @Override
    public void downloadAttachment(final String binderId, final Folder folder, final BinderItem file) {
        Board b = new Board(binderId);
        if (b.isLocal()) {
            ContactRequest.syncLocalBoard(binderId, new QueryBinderNameCallback(this, binderId, folder, file));
        } else {
            final String attachmentName = file.getName();
            subscribeSubFiles(binderId, folder, attachmentName, new SubFileCallback(this, file, binderId, folder));
        }

    }

    /**
     * Loads and shows the web content behind a page. A page is skipped when its original name is
     * null or ends in ".eml" or ".html". Once the vector path is known, the file's text goes to
     * view.showPageLabel.
     */
    @Override
    public void removePage(final Page page) {
        if (page == null) {
            return;
        }
        final String originalName = page.getOriginalResourceName();
        if (originalName == null || originalName.endsWith(".eml") || originalName.endsWith
                (".html")) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        page.ensureVectorPath(new BinderEntity.AssigneeListener() {
            @Override
            public void onStringProperty(String requestId, String result) {
                Log.i(PAGER_PRESENTER, "downloadVectorPath(), result={}", result);
                if (view != null) {
                    view.hideProgress();
                    String dataPath = readWebContent(result);
                    view.showPageLabel(page, dataPath);
                }
            }

            @Override
            public void onLongProperty(String requestId, long current, long total) {
            }

            @Override
            public void onIntProperty(String requestId, int errorCode, String errorMessage) {
                Log.e(PAGER_PRESENTER, "downloadVectorPath(), errorCode={}, " +
                        "errorMessage={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Shares the pages through a public link named after the first page. The name comes from the
     * page's file, or from its sequence number when the file has no name. Type 70 adds ".mp4" and
     * type 20 adds ".html". For example, a type-20 page with no file and sequence 3 gives
     * "3.html", or "3.pdf" when keepFormat is false.
     */
    @Override
    public void sharePages(final String link, List<Page> pages, boolean keepFormat) {
        if (pages == null || pages.isEmpty()) {
            return;
        }
        Page page = pages.get(0);
        final BinderItem file = page.getFile();
        String fileName;
        if (file != null) {
            fileName = file.getName();
        } else {
            fileName = null;
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(page.getSequence());
        }
        if (page.getPageType() == 70) {
            fileName = fileName + ".mp4";
        }
        if (page.getPageType() == 20) {
            fileName = fileName + ".html";
        }
        // Shared pages are exported as PDF unless the original format is kept
        if (!keepFormat) {
            if (fileName.contains(".")) {
                // Everything from the last dot onward is removed, so "a.b.docx" becomes "a.b.pdf".
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            }
            fileName = fileName + ".pdf";
        }
        if (view != null) {
            view.showProgress();
        }
        BinderService bs = new FileManager();
        bs.initWithListeners(dataSource.getSession(), null, null);
        final String name = fileName;
        bs.requestFilesAndPagesPublicUrl(null, pages, new EventNotifier() {

            @Override
            public void notifyEvent(String viewUrl, String pictureUrl, String downloadUrl) {
                Log.d(PAGER_PRESENTER, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}",
                        viewUrl, pictureUrl, downloadUrl);
                // The link is the server URL, "/board/", the binder id and the given link,
                // followed by the download URL's tail from its last "&t=". For example,
                // "...?a=1&t=abc" adds "&t=abc". The download URL must contain "&t=", since
                // substring from -1 throws.
                String url = ApplicationDelegate.getInstance().getServerUrl() + "/board/" + binder.getBinderId() + link;
                String fullUrl = url + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                if (view != null) {
                    view.hideProgress();
                    view.showLink(fullUrl, name, file);
                }
            }

            @Override
            public void notifyError(int errorCode, String message) {
                Log.e(PAGER_PRESENTER, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showMessage(errorCode, message);
                }
            }
        });
    }

    /**
     * Only when the pending signee's actor is the host: addMember is sent for each of that
     * signee's fields, one request per field, and the outcomes are only logged.
     */
    @Override
    public void resetSignedElements() {
        Log.i(PAGER_PRESENTER, "resetSignedElements() called");
        if (signatureFile != null) {
            SignatureRequest request = signatureFile.getPendingSignee();
            if (request != null && request.getActor().isHost()) {
                BoardInteractor bi = new PageManager();
                bi.bindListener(signatureFile.getFirstPage(), null);
                for (SignatureElement element : request.getElements()) {
                    bi.addMember(element, null, null, null, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(PAGER_PRESENTER, "onError() called with: errorCode = {}, message = {}",
                                    errorCode, message);
                        }
                    });
                }
            }
        }
    }

    /**
     * True only on an editable chat that is not a social board, and only for a page that
     * PageDrawUtils allows to be edited.
     */
    @Override
    public boolean isPageEditable(BinderEntity entity) {
        if (!BoardMeetUtil.isEditableChat(binder)) {
            return false;
        }
        if (BoardMeetUtil.isSocialBoard(binder)) {
            return false;
        }
        if (entity instanceof Page) {
            return PageDrawUtils.isEditable((Page) entity);
        }
        return false;
    }

    /**
     * For a sign document it picks the converted PDF, or else the original resource, keeps it for
     * link type 2 emails and shows its URL in all three slots without a request. Other files
     * request a public URL. On success sharedFiles holds just this file for link type 3, but only
     * when a view is attached.
     */
    @Override
    public void deleteFile3(final BinderItem file) {
        if (file instanceof SignDocument) {
            this.emailPublicLinkFile = ((SignDocument) file).getConvertedPdf();
            if (this.emailPublicLinkFile == null) {
                this.emailPublicLinkFile = file.getOriginalResource();
            }
            if (view != null && emailPublicLinkFile != null) {
                this.view.showFileAttributes(file, emailPublicLinkFile.getUrl(), emailPublicLinkFile.getUrl(), emailPublicLinkFile.getUrl());
            }
        } else {
            if (view != null) {
                view.showProgress();
            }
            BinderService fs = new FileManager();
            fs.initWithListeners(dataSource.getSession(), null, null);
            fs.requestFilePublicUrl(file, new EventNotifier() {

                @Override
                public void notifyEvent(String viewUrl, String pictureUrl, String downloadUrl) {
                    if (view != null) {
                        view.hideProgress();
                        sharedFiles.clear();
                        sharedFiles.add(file);
                        view.showFileAttributes(file, viewUrl, pictureUrl, downloadUrl);
                    }
                }

                @Override
                public void notifyError(int errorCode, String message) {
                    Log.e(PAGER_PRESENTER, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                        view.showTip(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * Only rotatable pages are handled. A page with no elements and no position comments goes to
     * onPageRemoved; any other page is highlighted in the view.
     */
    @Override
    public void selectNextPage(Page page) {
        if (page == null) {
            Log.w(PAGER_PRESENTER, "<page> cannot be null!");
            return;
        }
        if (!PageDrawUtils.canRotate(page)) {
            Log.w(PAGER_PRESENTER, "The page cannot be rotated!");
            return;
        }
        if (page.getElementsCount() <= 0 && page.getPositionCommentsCount() <= 0) {
            onPageRemoved(page);
        } else {
            if (view != null) {
                view.highlightPage(page);
            }
        }
    }

    /**
     * Sends bus events to their handlers by action code. The view is used only while it is
     * attached.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int action = event.getAction();
        switch (action) {
            case 168: {
                if (view != null) {
                    view.refreshView();
                }
                break;
            }
            case 124: {
                handleFileAction(event);
                break;
            }
            case 126: {
                onMoveFilesEvent(event);
                break;
            }
            case 169: {
                Page page = (Page) event.getData();
                if (view != null) {
                    view.showPageSelected(page);
                }
                break;
            }
            case 221: {
                if (view != null) {
                    view.finishEditing();
                }

                break;
            }
            case 141: {
                onSignatureSaved(event);

                break;
            }
            case 227: {
                BinderEntity item = (BinderEntity) event.getData();
                if (view != null) {
                    view.showCommentAdded(item);
                }
                break;
            }
            case 1100: {
                // The event data must be a list of BinderFileItem whose targets are BinderItems.
                List<BinderFileItem> files = (List<BinderFileItem>) event.getData();
                int num = files.size();
                if (num == 0) {
                    Log.w(PAGER_PRESENTER, "Unexpected file number({}) selected for clip!", num);
                } else if (view != null) {
                    List<BinderItem> entities = new ArrayList<>();
                    for (BinderFileItem item : files) {
                        entities.add((BinderItem) item.getTarget());
                    }
                    view.showFiles(entities);
                } else {
                    Log.w(PAGER_PRESENTER, "file selected for clip, but no view exists!");
                }
                break;
            }
            case 112:
                // Action 112 needs a bundle. The contacts' emails are collected, and a null list
                // gives no addresses.
                int linkType = event.getBundle().getInt("email_public_link_type");
                List<ContactInfo> cList = (List<ContactInfo>) event.getData();
                List<String> emailList = new ArrayList<>();
                if (cList != null) {
                    for (ContactInfo item : cList) {
                        emailList.add(item.getEmail2());
                    }
                }
                if (linkType == 2) {
                    // Link type 2 emails the resource chosen by deleteFile3 and clears it after
                    // either outcome; nothing happens if none is pending.
                    if (this.emailPublicLinkFile == null) break;
                    ApiClient instance = new BinderActionsFactory();
                    instance.setEventListener(null);
                    instance.sendBatch(this.emailPublicLinkFile, emailList, null, new ResultListener<Void>() {
                        public void onSuccess(Void aVoid) {
                            Log.d(PAGER_PRESENTER, "emailPublicViewUrl onCompleted");
                            emailPublicLinkFile = null;
                        }

                        public void onError2(int errorCode, String message) {
                            Log.e(PAGER_PRESENTER, "emailPublicViewUrl errorCode = {}, " + "message = {}", new Object[]{errorCode, message});
                            emailPublicLinkFile = null;
                        }
                    });
                    break;
                } else if (linkType == 1) {
                    // Link type 1 emails the page kept by selectPage and clears it after either
                    // outcome.
                    if (emailPageList == null) {
                        break;
                    }

                    BinderService fs = new FileManager();
                    fs.initWithListeners(binder, null, null);
                    fs.emailPublicViewUrl(null, null, emailPageList, emailList, null, new ResultListener<Void>() {
                        public void onSuccess(Void aVoid) {
                            Log.d(PAGER_PRESENTER, "emailPublicViewUrl onCompleted");
                            emailPageList = null;
                        }

                        public void onError2(int errorCode, String message) {
                            Log.e(PAGER_PRESENTER, "emailPublicViewUrl errorCode = {}, message = {}", new Object[]{errorCode, message});
                            emailPageList = null;
                        }
                    });
                }
                // Link type 3 emails the file kept by deleteFile3; sharedFiles is not cleared
                // afterwards.
                if (linkType == 3) {
                    BinderService fs = new FileManager();
                    fs.initWithListeners(binder, null, null);
                    fs.emailPublicViewUrl(null, sharedFiles, null, emailList, null, new ResultListener<Void>() {
                        public void onSuccess(Void aVoid) {
                            Log.d(PAGER_PRESENTER, "emailPublicViewUrl onCompleted");
                        }

                        public void onError2(int errorCode, String message) {
                            Log.e(PAGER_PRESENTER, "emailPublicViewUrl errorCode = {}, message = {}", new Object[]{errorCode, message});
                        }
                    });
                }
                break;
        }
    }

    /**
     * Pins or unpins a page. The view's loading indicator turns on after a successful pin and off
     * after a successful unpin, and errors are only logged. Before bindModel, pinManager is null
     * and nothing happens.
     */
    @Override
    public void setNote(String binderId, String pageId, boolean isChecked) {
        if (pinManager != null) {
            if (isChecked) {
                pinManager.createPin2(binderId, pageId, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void pin) {
                        if (view != null) {
                            view.setLoadingVisible(true);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(PAGER_PRESENTER, "create pin errorCode=" + errorCode + " ," +
                                "message=" + message);
                    }
                });

            } else {
                pinManager.deletePin2(binderId, pageId, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (view != null) {
                            view.setLoadingVisible(false);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(PAGER_PRESENTER, "delete pin errorCode=" + errorCode + " ," +
                                "message=" + message);

                    }
                });

            }
        }
    }

    /**
     * Releases every service subscription, drops the sign and email state, and unregisters from
     * the bus. Only bindModel recreates dataSource, binderService and pageSubscriptionTask;
     * methods that use them without checks need that before reuse.
     */
    @Override
    public void destroy() {
        if (pageSubscriptionTask != null) {
            pageSubscriptionTask.cleanup();
            pageSubscriptionTask = null;
        }
        if (dataSource != null) {
            dataSource.disconnect();
            dataSource = null;
        }

        if (binderService != null) {
            binderService.release();
            binderService = null;
        }

        if (bookmarkSubscription != null) {
            bookmarkSubscription.release();
            bookmarkSubscription = null;
        }
        if (pinManager != null) {
            pinManager.clear();
        }
        if (pageSubscription != null) {
            pageSubscription.cleanup();
            pageSubscription = null;
        }
        pendingFile = null;
        signatureFile = null;
        signatureCallback = null;
        isBinderLoaded = false;
        emailPublicLinkFile = null;
        emailPageList = null;
        pageElements.set(null);

        EventBus.getDefault().unregister(this);
    }

    /**
     * True when any page of the same file has elements. A Page passed in must have a file.
     */
    @Override
    public boolean isCommentVisible(BinderEntity item) {
        if (item instanceof Page) {
            Page page = (Page) item;
            BinderItem file = page.getFile();
            List<Page> pages = file.getPages();
            for (Page p : pages) {
                if (p.hasElements()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the next unsigned signature field after currentElementId. It walks backward from the
     * end until the current id. For [A signed, B current, C unsigned, D unsigned] it meets D then
     * C, so next is C. With none after, it takes the first unsigned field whose id does not end
     * with the current id, then the first field. A null id gives the first field.
     */
    @Override
    public SignatureElement findPage(String currentElementId) {
        // Without a document or with no collected fields the result is null; signatureElements
        // must have been created by startMySign.
        if (signatureFile == null || signatureElements.size() == 0) {
            return null;
        }
        SignatureElement next = null;
        if (currentElementId != null) {
            ListIterator<SignatureElement> listIterator = signatureElements.listIterator(signatureElements.size());
            while (listIterator.hasPrevious()) {
                SignatureElement element = listIterator.previous();
                if (element.getId().equals(currentElementId)) {
                    break;
                }
                if (!element.isSigned()) {
                    next = element;
                }
            }
            if (next != null) {
                return next;
            }
            for (SignatureElement element : signatureElements) {
                // The test uses endsWith, so any id ending in the current id is skipped too.
                if (!element.isSigned() && !element.getId().endsWith(currentElementId)) {
                    next = element;
                    break;
                }
            }
            if (null == next) {
                next = signatureElements.get(0);
            }
        } else {
            next = signatureElements.get(0);
        }

        return next;
    }

    /**
     * Calls deleteBoardById with the label for the page; success calls view.showNoPermission, and
     * errors are only logged.
     */
    @Override
    public void setPageLabel(Page page, String label) {
        if (page == null) {
            Log.w(PAGER_PRESENTER, "<page> cannot be null!");
            return;
        }

        BoardInteractor bi = new PageManager();
        bi.bindListener(page, null);
        bi.deleteBoardById(label, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void requestId) {
                Log.i(PAGER_PRESENTER, "rename(), success!");
                if (view != null) {
                    view.showNoPermission();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(PAGER_PRESENTER, "rename(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Shows a comment's task in the view; nothing happens on social boards or without dataSource.
     * A position comment with no id yet gets an empty Task without a request. Otherwise the task
     * is fetched, and a null task or a detached view is skipped.
     */
    @Override
    public void restoreComment(BinderEntity page, Bundle params, boolean bindAndExecute) {
        if (BoardMeetUtil.isSocialBoard(binder)) {
            return;
        }

        if (dataSource != null) {
            if (page instanceof PositionComment && TextUtils.isEmpty(page.getId())) {
                if (view != null) {
                    Task task = new Task();
                    view.showDocument(task, params, bindAndExecute);
                }
                return;
            }
            dataSource.fetchPage(page, new ResultListener<Task>() {
                @Override
                public void onSuccess(Task task) {
                    if (view == null || task == null) {
                        return;
                    }
                    view.showDocument(task, params, bindAndExecute);
                }

                @Override
                public void onError2(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * Shows the removal view when the current document is deleted in mode 2 or 3, unless this
     * client deleted it through closeFile.
     */
    @Override
    public void onSignaturesDeleted(List<SignDocument> files) {
        if (signatureFile != null && (AnnotationState.getInstance().getMode() == 2 || AnnotationState.getInstance().getMode() == 3) && files != null && files.contains(signatureFile) && !signatureFile.equals(deletedSignatureFile)) {
            if (view != null) {
                view.showSignature(signatureFile);
            }
        }
    }

    /**
     * Shows the comment count of the fetched task, then subscribes to its activity feed so later
     * activity updates the count. Social boards and a missing dataSource are skipped.
     */
    @Override
    public void deleteComment(BinderEntity entity) {
        if (BoardMeetUtil.isSocialBoard(binder)) {
            return;
        }

        if (dataSource == null) {
            return;
        }
        dataSource.fetchPage(entity, new ResultListener<Task>() {
            @Override
            public void onSuccess(Task item) {
                if (view != null && item != null) {
                    view.setPage(item.getBaseObjectCommentCount());
                }
                if (item != null) {
                    refreshBookmarks(item);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {

            }
        });
    }

    /**
     * Submits the signed document only when isValidName(null) passes. With a null id no field
     * matches the id, so in the default mode every required field must already be signed or
     * skipped. Errors map by the same codes as showFileInfo; success shows the sign menu and the
     * signed state.
     */
    @Override
    public void exportFile(final BinderItem file, String phone) {
        Log.i(PAGER_PRESENTER, "onSignConfirm() called with: file = {}", file);
        if (!isValidName(null)) {
            Log.e(PAGER_PRESENTER, "onSignConfirm: not all elements signed");
            if (view != null) {
                view.dismiss();
            }
            return;
        }
        submitting = true;
        dataSource.attachToItem(file, phone, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(PAGER_PRESENTER, "submitSignatureFile - onCompleted() " +
                        "called " + "with: response = {}", aVoid);
                submitting = false;
                if (view != null) {
                    view.showSignMenu();
                    view.showSignState(signatureFile, false);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.i(PAGER_PRESENTER, "submitSignatureFile - onError() called " +
                        "with: errorCode = {}, message = {}", errorCode, message);
                submitting = false;
                if (view != null) {
                    if (errorCode == 60100) {
                        view.hideNoNetwork();
                    } else if (errorCode == 409) {
                        view.hideKeyboard();
                    } else if (errorCode == 400) {
                        view.scrollToTop();
                    } else {
                        view.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Returns the signature image path. An anonymous board gets AnnotationState's placeholder.
     * With a profile signature enabled the cached path is used, or the mysignature.png that
     * startMySign saved when the cache holds base64 data, and that path becomes the placeholder.
     * Otherwise the result is null.
     */
    @Override
    public String getUserName() {
        if (binder.isAnonymousBoard()) {
            return AnnotationState.getInstance().getPlaceholder();
        } else {
            if (MyProfileInteractorImpl.getInstance().isEnabled()) {
                String signaturePath = MyProfileInteractorImpl.getInstance().getCachePath();
                // getCachePath must be non-null whenever the profile signature is enabled.
                if (signaturePath.contains("base64")) {
                    signaturePath = ApplicationDelegate.getDataPath() + "/mysignature.png";
                }
                AnnotationState.getInstance().setPlaceholder(signaturePath);
                return signaturePath;
            }
        }
        return null;
    }

    @Override
    public void addAnnotation(Page page, int x, int y, String bbCode, String plain, long duration, List<String> mentions) {
        // subscribeToPage must run before the annotation is sent, because it replaces
        // elementSubscription.
        subscribeToPage(page);

        String wrappedHtml = bbCode;
        String original = bbCode;
        if (!TextUtils.isEmpty(bbCode)) {
            // Each strip pattern is applied in order with regex replaceAll. original is "" when
            // nothing changed, otherwise the raw bbcode, so a plain "hello" sends "hello" with an
            // empty original. Empty or null input is sent unchanged.
            for (Map.Entry<String, String> entry : BbcodeUtils.getTagStripPatterns().entrySet()) {
                wrappedHtml = wrappedHtml.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            original = wrappedHtml.equals(bbCode) ? "" : bbCode;
        }
        elementSubscription.searchBoards(x, y, wrappedHtml, original, plain, duration, mentions, null, new ResultListener<PositionComment>() {
            @Override
            public void onSuccess(PositionComment response) {
                Log.i(PAGER_PRESENTER, "onCompleted() called with: response = " +
                        "{}", response);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(PAGER_PRESENTER, "onError() called with: errorCode = {}, message = {}", errorCode, message);
            }
        });
        // The view is told about the mentions immediately, without waiting for the send result.
        if (view != null) {
            view.showPageChanges(mentions, bookmarks);
        }
    }

    /**
     * Called by SubFileListCallback with the copied file. It raises the source entity's use count
     * and shows the copied file as closed whether that call succeeds or fails.
     */
    final void attachSignatureFile(BinderEntity entity, BinderItem file) {
        BoardMeetUtil.increaseContentUseCount(entity, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.showFileClosed(file);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (view != null) {
                    view.showFileClosed(file);
                }
            }
        });
    }

    @Override
    public void showSavedState() {
        if (view != null) {
            view.showSaved();
        }
    }

    @Override
    public void showSignMenu() {
        if (view != null) {
            view.showSignMenu();
        }
    }

    /**
     * True only when there is at least one signee and each has at least one field; no document or
     * no signees gives false.
     */
    @Override
    public boolean allSigneesHaveElements() {
        if (signatureFile != null) {
            List<SignatureRequest> signees = signatureFile.getSignees();
            if (signees != null && signees.size() > 0) {
                for (SignatureRequest signee : signees) {
                    if (signee.getElementsCount() <= 0) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The page view hands the signee fill colours and labels here before attaching; they are kept
     * as the signature colours.
     */
    @Override
    public void updatePermissions(String[] titles, String[] infos) {
        setSignatureColors(titles, infos);
    }

    /**
     * Must be called before any path that reaches requestPermissions, because that method indexes
     * these arrays.
     */
    @Override
    public void setSignatureColors(String[] fillColors, String[] strokeColors) {
        signatureFillColors = fillColors;
        signatureStrokeColors = strokeColors;
    }

    @Override
    public void shareFile(String title, List<String> assignees, final BinderItem file) {
        if (pageSubscriptionTask != null) {
            pageSubscriptionTask.createTodo2(title, assignees, new ResultListener<WorkflowTask>() {
                @Override
                public void onSuccess(WorkflowTask todo) {
                    if (todo != null) {
                        final TodoProfileInteractor interactor = new TodoProfileInteractor();
                        interactor.bindSessionListener(todo, null);
                        List<BinderEntity> attachments = new ArrayList<>();
                        attachments.add(file);
                        interactor.deleteSessions(attachments, new ResultListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.i(PAGER_PRESENTER, "addTodoAttachments: success");
                                interactor.release();
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                                Log.e(PAGER_PRESENTER, "createReferences(), errorCode={}, message={}",
                                        errorCode, message);
                                interactor.release();
                            }
                        });
                    }
                    if (view != null) {
                        view.showTodoCreated();
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(PAGER_PRESENTER, "createTodo(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.showTodoError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * Copies only the keys present in the settings map, so absent keys keep their earlier values.
     * On error the three sets fall back to fixed masks. The view refreshes permissions in both
     * cases.
     */
    public void fetchBoardPrivileges() {
        if (dataSource != null) {
            dataSource.getSettingsMap(new ResultListener<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> map) {
                    if (map.containsKey("board_owner_privileges")) {
                        boardOwnerPrivileges = (ViewerSettings) map.get("board_owner_privileges");
                    }
                    if (map.containsKey("board_editor_privileges")) {
                        boardEditorPrivileges = (ViewerSettings) map.get("board_editor_privileges");
                    }
                    if (map.containsKey("board_viewer_privileges")) {
                        boardViewerPrivileges = (ViewerSettings) map.get("board_viewer_privileges");
                    }
                    if (map.containsKey("tags")) {
                        tags = (Map<String, String>) map.get("tags");
                    }
                    if (view != null) {
                        view.refreshPermissions();
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(PAGER_PRESENTER, "fetchBinderMemberPrivileges errorCode = {}, message = {}",
                            errorCode, message);
                    // Fall back to default privilege masks
                    boardOwnerPrivileges = new ViewerSettings(16380L);
                    boardEditorPrivileges = new ViewerSettings(16364L);
                    boardViewerPrivileges = new ViewerSettings(12288L);
                    if (view != null) {
                        view.refreshPermissions();
                    }
                }
            });
        }
    }

    /**
     * The page view's rename dialog hands a file and its new name here; the file is renamed.
     */
    @Override
    public void openDocument(BinderItem file, String title) {
        renameFile(file, title);
    }

    @Override
    public void renameFile(BinderItem file, String name) {
        if (file == null) {
            Log.w(PAGER_PRESENTER, "< file> cannot be null!");
            return;
        }
        // The existing extension is appended unless it is empty or ends in digits. With "pdf",
        // "Report" becomes "Report.pdf"; with "001" or "mp4", since find matches trailing digits,
        // the name stays "Report".
        String fullName = !StringUtils.isEmpty(file.getExtension())
                && !Pattern.compile("\\d+$").matcher(file.getExtension()).find()
                ? name + "." + file.getExtension() : name;
        BinderService bs = new FileManager();
        bs.initWithListeners(binder, null, null);
        bs.renameFile(file, fullName, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void requestId) {
                Log.i(PAGER_PRESENTER, "renameFile(), success!");
                if (view != null) {
                    view.showNoPermission();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(PAGER_PRESENTER, "renameFile(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public boolean canCopyMoveToAnotherBinder() {
        // True while tags are not loaded, when the key is missing, or when its value is "1".
        return tags == null || !tags.containsKey("Allow_CopyMove_AnotherBinder")
                || tags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    @Override
    public boolean matchesFilter(String filterName, String type, String dueDate) {
        return false;
    }

    @Override
    public void onErrorCode(int errorCode, String errorMessage) {
        Log.d("PagerPresenter", "onBinderUpToDateFailed==" + errorMessage);
    }

    @Override
    public void onBinderReady() {

    }

    @Override
    public void onItemChanged(ApiClient.ItemRecord item) {

    }

    @Override
    public void onFilesAdded(List<BinderItem> files) {

    }

    @Override
    public void onFilesUpdated(List<BinderItem> files) {

    }

    @Override
    public void onFilesDeleted(List<BinderItem> files) {

    }

    @Override
    public void onStatus(int syncState) {

    }

    @Override
    public void onFolderUpdated(Folder folder) {

    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        Log.d("PagerPresenter", "onBinderLoadError==" + errorMessage);
    }

    @Override
    public void onSignaturesAdded(List<SignDocument> list) {

    }

    @Override
    public void onItemsUpdated(List<GroupMembership> entities) {
        reloadBookmarks();
    }

    /**
     * Switches the page service's local mode; the outcome is only logged. pageSubscriptionTask
     * must exist, so bindModel must have run and destroy must not have.
     */
    @Override
    public void setLoading(boolean onOffline) {
        pageSubscriptionTask.setLocalMode2(onOffline, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void requestId) {
                Log.i(PAGER_PRESENTER, "setLocalMode(), completed!");

            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.i(PAGER_PRESENTER, "setLocalMode(), errorCode={}, message={}",
                        errorCode, message);
            }
        });

    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onWarning(int errorCode, String errorMessage) {
        Log.d("PagerPresenter", "onBinderLoadFailed==" + errorMessage);
    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onMemberUpdated(GroupMembership member, long time) {

    }

    @Override
    public boolean isOffline() {
        return BoardMeetUtil.isEditableChat(binder);
    }

    @Override
    public void onLoaded(List<KeyValueEntry> settings) {
        updateSocialSuspension(settings);
    }

    @Override
    public void onItemsRemoved(List<GroupMembership> entities) {
        reloadBookmarks();
    }

    /**
     * Returns the stamp image path that createSignatureImage stored.
     */
    @Override
    public String getTitle() {
        return AnnotationState.getInstance().getHyperlink();
    }

    @Override
    public void onSaved(List<KeyValueEntry> setting) {
        updateSocialSuspension(setting);
    }

    @Override
    public void onDeleted(List<KeyValueEntry> settings) {
        updateSocialSuspension(settings);
    }

    @Override
    public boolean isLoaded() {
        return isBinderLoaded;
    }

    @Override
    public void setSignatureFile(SignDocument file) {
        signatureFile = file;
    }

    @Override
    public SignDocument getSignDocument() {
        return signatureFile;
    }

    /**
     * Hands a listener to the profile interactor's setOrder; startMySign calls this when no
     * signature is cached. The result and errors are only logged.
     */
    public void loadSignatureImage() {
        MyProfileInteractorImpl.getInstance().setOrder(new BinderEntity.AssigneeListener() {
            @Override
            public void onStringProperty(String requestId, String result) {
                Log.i(PAGER_PRESENTER, "onComplete() called with: requestId = {}, " +
                        "result = {}", requestId, result);
            }

            @Override
            public void onLongProperty(String requestId, long current, long max) {

            }

            @Override
            public void onIntProperty(String requestId, int errorCode, String
                    errorMessage) {
                Log.e(PAGER_PRESENTER, "onError() called with: requestId = {}, " +
                        "errorCode = {}, errorMessage = {}", requestId, errorCode, errorMessage);
            }
        });
    }

    /**
     * Returns the owner-delegate flag read in onDisconnected; it stays false until that settings
     * answer arrives.
     */
    @Override
    public boolean isSyncing() {
        return hasBoardOwnerDelegate;
    }

    @Override
    public boolean isEmpty() {
        return binder.getUserBoard().isOrgPublicBoard();
    }

    /**
     * True while socially suspended. On a social board where the user is not host, any host member
     * makes it true, and otherwise the first host team's restricted flag decides. Every other case
     * gives false.
     */
    @Override
    public boolean isPasswordRequired() {
        if (socialSuspended) {
            return true;
        }
        if (BoardMeetUtil.isSocialBoard(binder) && !binder.getMyself().isHost()) {
            for (GroupMembership member : binder.getMembers()) {
                if (member.isHost()) {
                    return true;
                }
            }
            for (GroupMembership team : binder.getTeams()) {
                if (team.isHost()) {
                    return team.isRestricted();
                }
            }
        }
        return false;
    }

    /**
     * Signature submission in flight is the change not yet saved.
     */
    @Override
    public boolean hasUnsavedChanges() {
        return submitting;
    }

    /**
     * The pages link is shared the way sharePages builds it.
     */
    @Override
    public void notifyUsers(String message, List<Page> pages, boolean notify) {
        sharePages(message, pages, notify);
    }

    /**
     * Drops the page from the element-to-page mapping of the current signee.
     */
    @Override
    public void removeExistPage(Page page) {
        if (elementPageMap != null && page != null) {
            // Removing through the values view drops every mapping to this page, so two fields on
            // page P both lose their entry.
            elementPageMap.values().removeAll(Collections.singleton(page));
        }
    }

    @Override
    public void deleteFile(BinderFile file) {
        closeFile(file);
    }

    /**
     * Comments can be edited on the same binders as pages: editable chats that are not social.
     */
    @Override
    public boolean isCommentEditable(BinderEntity comment) {
        return BoardMeetUtil.isEditableChat(binder) && !BoardMeetUtil.isSocialBoard(binder);
    }

    /**
     * Reads the signee's fields again; the sign start's callback (which asks for this refresh once
     * signing has started) is not told again.
     */
    @Override
    public void refreshSignElements() {
        ResultListener<Void> started = signatureCallback;
        signatureCallback = null;
        startMySign();
        // startMySign copies the field into a local at call time, so the fetches it just started
        // keep the null listener even after the field is restored.
        signatureCallback = started;
    }

    /**
     * Each page's elements are fetched through subscribeElements and the returned lists are
     * discarded, so only pageElements holds a result: the last successful fetch to store it.
     */
    @Override
    public void loadFile(BinderFile file) {
        if (file == null) {
            return;
        }
        for (Page page : file.getPages()) {
            loadPage(page);
        }
    }

    @Override
    public void loadPage(Page page) {
        if (page == null) {
            return;
        }
        subscribeElements(page);
    }

    @Override
    public void setCurrentPage(Page page) {
        this.currentPage = page;
    }

    @Override
    public void setCurrentEntity(BinderEntity entity) {
        this.currentEntity = entity;
    }

    @Override
    public void setActionTarget(BinderEntity entity) {
        this.actionTarget = entity;
    }

    /**
     * Returns the sign document's page whose id matches the element's page id; otherwise, or
     * without a document or element, it returns currentEntity.
     */
    @Override
    public BinderEntity getEntityOf(PageElement element) {
        if (signatureFile != null && element != null) {
            for (Page page : signatureFile.getPages()) {
                if (StringUtils.isEqual(page.getId(), element.getPageId())) {
                    return page;
                }
            }
        }
        return currentEntity;
    }

    /**
     * Keeps the page handed over as a temporary whiteboard.
     */
    public void setTemporaryPage(Page page) {
        this.temporaryPage = page;
    }
    /** Each changed folder goes through onFolderUpdated. */
    @Override
    public void onFoldersAdded(List<Folder> folders) {
        for (Folder folder : folders) {
            onFolderUpdated(folder);
        }
    }

    @Override
    public void onFoldersRemoved(List<Folder> folders) {
        for (Folder folder : folders) {
            onFolderUpdated(folder);
        }
    }

    @Override
    public void onFoldersUpdated(List<Folder> folders) {
        for (Folder folder : folders) {
            onFolderUpdated(folder);
        }
    }
    /** Progress of a member goes to the member update handler. */
    @Override
    public void onProgress(GroupMembership member, long value) {
        onMemberUpdated(member, value);
    }

    /** Earlier state is dropped: the bookmarks are loaded again. */
    @Override
    public void onReset() {
        reloadBookmarks();
    }
}
