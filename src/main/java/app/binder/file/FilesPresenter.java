/*
 * Drives a binder's file browser and its file and folder actions. bindModel wires up EventBus, a
 * binder client, a pin cache and a folder controller, and attachView registers connection
 * callbacks that load settings, subscription tags, members and the item list into the view. Folder
 * navigation runs through showBinderSelected, which keeps currentFolder and redraws the view from
 * the folder controller's sub-folder and sub-file maps. Many actions build a short-lived
 * FileManager on the client's session and report back through callbacks that check the view is
 * still attached. Copy and move targets are staged in fields and finished when EventBus delivers
 * the picked folder, and public links fetched earlier are emailed on a later bus event.
 */
package app.binder.file;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.google.gson.Gson;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import app.res.FeatureFlags;

import app.chat.item.ContactInfo;

import app.kit.ApplicationDelegate;

import app.meetings.model.BusEvent;
import app.meetings.model.MeetingEvent;

import app.core.TermsManager;

import feature.FeatureToggles;

import app.util.FileNameUtils;

import okhttp3.ResponseBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderService;
import app.meet3.BoardInteractor;
import app.meet3.EventNotifier;
import app.meet3.FileManager;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.PageManager;
import app.meet3.ResultListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.model.docs.RawFile;

import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.KeyValueEntry;
import app.model.Board;
import app.model.Bot;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.Page;
import app.model.Element;
import app.model.Resource;
import app.model.SignDocument;
import app.model.UserBinder;

import app.ui.base.BasePresenter;

import http.BridgeHttpClient;

import org.parceler.Parcels;

import app.sync.PinCache;

import app.chat.live.MepClientDelegate;

import session.ServiceLocator;


import app.util6.ContactRequest;

import app.util4.BoardMeetUtil;
import app.util4.ChatFileUtils;

public class FilesPresenter extends BasePresenter<BinderView, Board> implements BinderItemsView, Lifecycle, BinderProvider, ApiClient.LoadListener, com.belrazo.binder.ui.common.AttachmentListener, com.belrazo.binder.ui.common.ItemListener {
    private static final String TAG = "FilesPresenter";

    /**
     * Set once showErrorMessage starts syncing a local binder, so later calls neither sync again
     * nor create a folder while the binder is still local; destroy resets it.
     */
    private boolean syncing;
    private String binderId;
    private Board binder;
    /**
     * Client for the bound binder, made in bindModel; loads and listeners go through it and many
     * file operations take its session. destroy disconnects it and sets it to null, which the null
     * checks in reloadFiles and the online callback rely on.
     */
    private ApiClient binderManager;
    private BinderView filesView;
    /**
     * Created on first use by shareFiles and kept for later calls; the other methods build their
     * own local FileManager instead.
     */
    private BinderService fileManager;
    /**
     * Folder controller built in bindModel. showBinderSelected opens folders through it and reads
     * its sub-folder and sub-file maps to fill the list, and folder creation and upload cancelling
     * go through its folder model.
     */
    private com.belrazo.binder.ui.common.FolderManager uploadController;
    private PinCache pinManager;
    private boolean suspended;
    /**
     * Settings tags loaded on each online change; while null, isSelectable and isOffline both fall
     * back to true.
     */
    private Map<String, String> tags;
    /**
     * Read from the settings map on each online change and returned by canEdit; stays false until
     * the settings contain that flag.
     */
    private boolean hasBoardOwnerDelegate;
    /**
     * Staged by showDownloads and setFilesToMove, consumed by the copy and move runs started from
     * bus events 125 and 126, and reset to null when those finish, fail or are skipped.
     */
    private List<BinderItem> filesToCopy;
    private List<BinderItem> filesToMove;
    /**
     * Folder being shown, with null meaning the root; only showBinderSelected and destroy assign
     * it.
     */
    private Folder currentFolder;

    /**
     * Hold the items whose public link was fetched last: showFileRemoved and showBinderDetails
     * replace the contents with one file or folder, and bus event 112 with link type 3 emails them
     * and then clears all three lists.
     */
    private List<BinderItem> selectedFiles = new ArrayList<>();
    private List<Page> selectedElements = new ArrayList<>();
    private List<Folder> selectedFolders = new ArrayList<>();

    /**
     * Written by the fetch listener in subscribeElements and read back by that method; destroy
     * sets it to null.
     */
    private AtomicReference<List<Element>> elementsRef = new AtomicReference<>();

    @Override
    public void bindModel(Board binder) {
        // Registration here pairs with the unregister in destroy; the refresh, email, move and
        // copy flows all arrive through onSubscribeEvent, so they work only between these calls.
        // EventBus throws if the same object is registered twice, so bindModel must not run again
        // before destroy.
        EventBus.getDefault().register(this);
        this.binder = binder;
        this.binderManager = new BinderActionsFactory();
        this.binderId = binder.getId();
        // Pin cache scoped to this binder's id; showDialog creates and deletes pins through it.
        pinManager = new PinCache(ServiceLocator.getClient(), this.binder.getId());
        this.uploadController = new com.belrazo.binder.ui.common.FolderManager(binder, this, this, true, true);
    }

    @Override
    public void attachView(BinderView view) {
        this.filesView = view;
        // Progress shows at once; the listener's onItemsLoaded or onConnected hides it with
        // hideProgress3 once the binder answers.
        view.showProgress();

        // The adapter follows the binder's lifecycle: an online change loads settings, tags, items
        // and members, and membership updates or removals reload items. fetchDetails at the end of
        // this method starts the load that fires these callbacks.
        binderManager.addListener(new ApiClient.FullListenerAdapter() {
            @Override
            public void onItemsLoaded(List<GroupMembership> info) {
                if (filesView != null) {
                    filesView.hideProgress3();
                }

                // Applies only while a type 30 folder is open: if any loaded membership is a host,
                // the current folder is redrawn through showLoading, and the item list is reloaded
                // whether or not a host was found.
                if (currentFolder != null && currentFolder.getFolderType() == 30) {
                    for (GroupMembership membership : info) {
                        if (membership.isHost()) {
                            showLoading();
                            break;
                        }
                    }
                    reloadFiles();
                }
            }

            @Override
            public void onConnected() {
                if (filesView != null) {
                    filesView.hideProgress3();
                }
            }

            @Override
            public void onOnlineChanged(boolean online) {
                // Each online change requests settings, subscription entries, the item list and
                // the member list; every error callback is empty, so a failed request leaves the
                // earlier value in place.
                if (binderManager != null) {
                    binderManager.getSettingsMap(new ResultListener<Map<String, Object>>() {
                        @Override
                        public void onSuccess(Map<String, Object> arg) {
                            // The flag feeds canEdit and the tags map feeds isSelectable and
                            // isOffline; a key missing from the map leaves the matching field
                            // unchanged.
                            if (arg.containsKey("has_board_owner_delegate")) {
                                hasBoardOwnerDelegate = (Boolean) arg.get("has_board_owner_delegate");
                            }

                            if (arg.containsKey("tags")) {
                                tags = (Map<String, String>) arg.get("tags");
                            }
                        }

                        @Override
                        public void onError(int errCode, String reason) {

                        }
                    });

                    binderManager.listSubscriptions(new ResultListener<List<KeyValueEntry>>() {
                        @Override
                        public void onSuccess(List<KeyValueEntry> response) {
                            // The subscription entries decide the suspended flag that hasItems
                            // reads.
                            updateSuspendedState(response);
                        }

                        @Override
                        public void onError(int errCode, String reason) {

                        }
                    });

                    reloadFiles();

                    binderManager.listTags(new ResultListener<List<Bot>>() {
                        @Override
                        public void onSuccess(List<Bot> bots) {
                            if (filesView != null) {
                                filesView.showMembers(bots);
                            }
                        }

                        @Override
                        public void onError(int errCode, String reason) {
                        }
                    });
                }

                // Runs even when binderManager is null, so every online change redraws the current
                // folder, or the root when it is null.
                showBinderSelected(currentFolder);
            }

            @Override
            public void onItemsUpdated(List<GroupMembership> info) {
                // Membership updates and removals both trigger a full reload of the item list
                // rather than a partial update.
                reloadFiles();
            }

            @Override
            public void onItemsRemoved(List<GroupMembership> info) {
                reloadFiles();
            }
        }, this);

        binderManager.fetchDetails(binderId, null);
    }

    /**
     * Fetches the item list and, when drafts are enabled in the profile config, appends the drafts
     * to that same list before showing it; for example 5 items and 2 drafts give one list of 7. If
     * the drafts request fails the view is not updated at all, and with a null client nothing
     * happens.
     */
    private void reloadFiles() {
        if (binderManager != null) {
            binderManager.listItems(false, new ResultListener<List<GroupMembership>>() {
                @Override
                public void onSuccess(final List<GroupMembership> members) {
                    if (MyProfileInteractorImpl.getInstance().getConfig().isDraftsEnabled()) {
                        binderManager.listDrafts(new ResultListener<List<GroupMembership>>() {
                            @Override
                            public void onSuccess(List<GroupMembership> response) {
                                members.addAll(response);
                                if (null != filesView) {
                                    filesView.showAttachments(members);
                                }
                            }

                            @Override
                            public void onError(int errCode, String reason) {

                            }
                        });
                    } else {
                        if (null != filesView) {
                            filesView.showAttachments(members);
                        }
                    }
                }

                @Override
                public void onError(int errCode, String reason) {

                }
            });
        }
    }

    @Override
    public void fetchPublicViewUrlForShare(String id, Resource resource, BinderItem file) {
        if (resource == null) {
            return;
        }

        if (binderManager != null) {
            showProgress();
            binderManager.submitEntry(resource, new EventNotifier() {
                @Override
                public void notifyEvent(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    if (filesView != null) {
                        String name = resource.getName();
                        String title = file instanceof SignDocument ? FileNameUtils.getBaseName(((SignDocument) file).getName()) + ".pdf" : name;
                        filesView.showFileDetails(downloadUrl, title, file);
                    }
                    hideProgress();
                }

                @Override
                public void notifyError(int code, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", code, message);
                    if (filesView != null) {
                        // On failure the resource's own URL is used when present, paired with the
                        // resource's file rather than the passed item; the error message is shown
                        // only when there is no URL.
                        String downloadUrl = resource.getUrl();
                        if (TextUtils.isEmpty(downloadUrl)) {
                            filesView.showMessage(code, message);
                        } else {
                            String name = resource.getName();
                            String title = file instanceof SignDocument ? FileNameUtils.getBaseName(((SignDocument) file).getName()) + ".pdf" : name;
                            filesView.showFileDetails(downloadUrl, title, resource.getResourceFile());
                        }
                    }
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void showSearchResults(List<BinderItem> files) {
        if (files != null && files.get(0) instanceof SignDocument) {
            binderManager.deleteItem(files.get(0), new ResultListener<Void>() {
                @Override
                public void onSuccess(Void response) {

                }

                @Override
                public void onError(int errCode, String reason) {
                    Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errCode, reason);
                }
            });
            return;
        }

        BinderService fileManager = new FileManager();
        fileManager.initWithListeners(binderManager.getSession(), null, null);
        fileManager.deleteFiles(files, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void arg) {

            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "deleteFiles(), errorCode={}, message={}", code, message);
            }
        });
    }

    @Override
    public List<Element> subscribeElements(Page page) {
        BoardInteractor boardInteractor = new PageManager();

        boardInteractor.bindListener(page, null);

        boardInteractor.fetchAllUsers(new ResultListener<List<Element>>() {
            @Override
            public void onSuccess(List<Element> data) {
                elementsRef.set(data);
            }

            @Override
            public void onError(int errCode, String reason) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errCode, reason);
            }
        });

        return elementsRef.get();
    }

    @Override
    public boolean hasItems() {
        // when board is suspended, disable it.
        if (suspended) {
            return false;
        }

        // when user is restricted in channel, disable it.
        if (BoardMeetUtil.isChannelType(binder) && !binder.getOwner().isHost()) {
            for (GroupMembership membership : binder.getAllMembers()) {
                if (membership.isRestricted()) {
                    return false;
                }
            }

            for (GroupMembership membership : binder.getMembers()) {
                if (membership.isRestricted()) {
                    return !membership.isDisabled();
                }
            }
        }

        return BoardMeetUtil.isEnabledChat(binder);
    }

    @Override
    public boolean isLoading() {
        return BoardMeetUtil.isChannelType(binder);
    }

    @Override
    public boolean isReadOnlyFolder() {
        // Folders of types 30 and 20 are the ones showBinderSelected opens without the bottom bar.
        return currentFolder != null && (currentFolder.getFolderType() == 30 || currentFolder.getFolderType() == 20);
    }

    @Override
    public boolean canEdit() {
        return hasBoardOwnerDelegate;
    }

    @Override
    public boolean isSelectable() {
        if (tags != null && tags.containsKey("Show_Share")) {
            return tags.get("Show_Share").equals("1");
        } else {
            return true;
        }
    }

    @Override
    public boolean isOffline() {
        if (tags != null && tags.containsKey("Allow_CopyMove_AnotherBinder")) {
            return tags.get("Allow_CopyMove_AnotherBinder").equals("1");
        } else {
            return true;
        }
    }

    @Override
    public void showLoading() {
        showBinderSelected(currentFolder);
    }

    @Override
    public void hideLoading() {
        if (currentFolder != null) {
            Folder parentFolder = currentFolder.getParent();
            showBinderSelected(parentFolder);
        }
    }

    @Override
    public void showFileAdded(BinderItem binder) {
        // cancel uploading
        if (uploadController != null) {
            // The cancel outcome is only logged; the view is not updated here.
            uploadController.getFolderModel().cancelUploadFile(binder, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void arg) {
                    Log.i(TAG, "cancelUploadingFile(), success!");
                }

                @Override
                public void onError(int errCode, String reason) {
                    Log.e(TAG, "cancelUploadingFile(), errorCode={}, message={}", errCode, reason);
                }
            });
        }
    }

    @Override
    public void showFileRemoved(BinderItem binder) {
        if (binder instanceof SignDocument) {
            SignDocument signatureFile = (SignDocument) binder;
            // The converted PDF is preferred as the link target, as in the file viewer's
            // PagerPresenter. The file's original resource is used when there is none. The target
            // is kept in a field because a later email event (type 2) sends the link to it.
            publicLinkTarget = signatureFile.getConvertedPdf();
            if (publicLinkTarget == null) {
                publicLinkTarget = binder.getOriginalResource();
            }

            // The URLs from this request are shown in an alert, and failures are only logged.
            // publicLinkTarget stays set after either outcome until an email event clears it.
            binderManager.submitEntry(publicLinkTarget, new EventNotifier() {
                @Override
                public void notifyEvent(String viewUrl, String pictureUrl, String downloadUrl) {
                    if (filesView != null) {
                        filesView.showAlert(binder, viewUrl, pictureUrl, downloadUrl);
                    }
                }

                @Override
                public void notifyError(int code, String msg) {
                    Log.e(TAG, "onRequestPublicViewUrlFailed() called with: code = {}, message = {}", code, msg);
                }
            });
        } else {
            if (filesView != null) {
                filesView.showProgress();
            }

            BinderService fileManager = new FileManager();
            fileManager.initWithListeners(binderManager.getSession(), null, null);
            // Other items get a public URL from a new FileManager; on success the selection is
            // reset to exactly this file, so a later email event with link type 3 sends its link.
            fileManager.requestFilePublicUrl(binder, new EventNotifier() {
                @Override
                public void notifyEvent(String viewUrl, String pictureUrl, String downloadUrl) {
                    if (filesView != null) {
                        filesView.hideProgress();

                        selectedFolders.clear();
                        selectedFiles.clear();
                        selectedElements.clear();

                        selectedFiles.add(binder);
                        filesView.showAlert(binder, viewUrl, pictureUrl, downloadUrl);
                    }
                }

                @Override
                public void notifyError(int code, String message) {
                    Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code, message);
                    if (filesView != null) {
                        filesView.hideProgress();
                        filesView.showActionResult(binder, code, message);
                    }
                }
            });
        }
    }


    @Override
    public void showPages(String openBoardUrl, List<Page> pages, boolean isFile) {
        if (pages != null && !pages.isEmpty()) {
            Page page = pages.get(0);
            BinderItem file = page.getFile();
            String fileName = file != null ? file.getName() : null;
            // Without a file name the page sequence is used, so sequence 12 gives the name 12.
            if (TextUtils.isEmpty(fileName)) {
                fileName = String.valueOf(page.getSequence());
            }

            // Page type 70 adds .mp4 and type 20 adds .html; when isFile is false the pdf rule
            // below replaces that extension, so clip becomes clip.mp4 and then clip.pdf.
            if (page.getPageType() == 70) {
                fileName = fileName + ".mp4";
            }

            if (page.getPageType() == 20) {
                fileName = fileName + ".html";
            }

            // When the result is not a file, everything from the last dot onward is replaced with
            // ".pdf". For example, "report.v2.docx" becomes "report.v2.pdf", and "12" becomes
            // "12.pdf".
            if (!isFile) {
                if (fileName.contains(".")) {
                    fileName = fileName.substring(0, fileName.lastIndexOf("."));
                }

                fileName += ".pdf";
            }

            if (filesView != null) {
                filesView.showProgress();
            }

            BinderService fileManager = new FileManager();
            fileManager.initWithListeners(binderManager.getSession(), null, null);
            // Copied into an effectively final local so the callback can read it, since fileName
            // is reassigned above.
            String title = fileName;
            fileManager.requestFilesAndPagesPublicUrl(null, pages, new EventNotifier() {
                @Override
                public void notifyEvent(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    String server = ApplicationDelegate.getInstance().getServerUrl();
                    String sdkurl = server + "/board/" + binderId + openBoardUrl;
                    // Everything from the last &t= to the end of the download URL is appended, so
                    // a download URL ending in ?id=9&t=abc gives a link ending in &t=abc.
                    sdkurl = sdkurl + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());

                    if (filesView != null) {
                        filesView.hideProgress();
                        filesView.showFileDetails(sdkurl, title, file);
                    }
                }

                @Override
                public void notifyError(int code, String message) {
                    Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code, message);
                    if (filesView != null) {
                        filesView.hideProgress();
                        filesView.showMessage(code, message);
                    }
                }
            });
        }
    }

    @Override
    public void showDownloads(List<BinderItem> response) {
        filesToCopy = response;
    }

    @Override
    public void setFilesToMove(List<BinderItem> files) {
        filesToMove = files;
    }

    /**
     * Copies the staged filesToCopy into folder of userBinder, after narrowing the name list with
     * ChatFileUtils.filterNames. Both outcomes clear filesToCopy and hide progress, update the
     * view, then notify listener if one was given. With no target or nothing staged it only clears
     * the staged list, and listener is not called.
     */
    private void copyFilesToFolder(UserBinder userBinder, Folder folder, List<String> fileList, final ResultListener<Void> listener) {
        if (userBinder != null && filesToCopy != null) {
            showProgress();

            BinderService fileManager = new FileManager();

            // check whether copying files across binders is enabled
            boolean copyFilesAcrossBinderEnabled = FeatureToggles.getInstance().isEnabled(FeatureFlags.COPY_FILES_ACROSS_BINDER);

            fileManager.initWithListeners(binderManager.getSession(), null, null);
            fileManager.setListener(MepClientDelegate.getCustomContentProvider());
            fileList = ChatFileUtils.filterNames(filesToCopy, fileList);
            fileManager.copyFiles(filesToCopy, userBinder.getBoardId(), folder, fileList, copyFilesAcrossBinderEnabled, false, null, new ResultListener<List<BinderItem>>() {
                @Override
                public void onSuccess(List<BinderItem> response) {
                    filesToCopy = null;
                    hideProgress();
                    if (filesView != null) {
                        filesView.showBinderInfo(userBinder);
                    }

                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }

                @Override
                public void onError(int errCode, String reason) {
                    filesToCopy = null;
                    hideProgress();
                    if (filesView != null) {
                        filesView.showEmptyView();
                    }

                    if (listener != null) {
                        listener.onError(errCode, reason);
                    }

                    Log.e(TAG, "Error when copyFiles: errorCode = {}, message = {}", errCode, reason);
                }
            });
        } else {
            filesToCopy = null;
        }
    }

    /**
     * Runs once a separate client for another binder is online: a FileManager set up on that
     * binder subscribes to the target folder's sub-folders and only then starts the copy. The
     * shared listener releases that FileManager and disconnects the target client after success or
     * failure, so the temporary connection ends with the copy.
     */
    private void copyToTargetFolder(final BusEvent event, final Folder finalTargetFolder, final UserBinder userBinder, final ApiClient target) {
        Log.d(TAG, "copyToTargetFolder: ");

        final BinderService fileManager = new FileManager();
        final ResultListener<Void> listener = new ResultListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                Log.d(TAG, "copyToTargetFolder: unload target board.");
                fileManager.release();
                target.disconnect();
            }

            @Override
            public void onError(int errCode, String reason) {
                Log.d(TAG, "copyToTargetFolder: unload target board.");
                fileManager.release();
                target.disconnect();
            }
        };

        Board targetBoard = new Board(userBinder.getBoardId());
        fileManager.init(targetBoard, false, null, null);

        fileManager.subscribeSubFolders(finalTargetFolder, new ResultListener<List<Folder>>() {
            @Override
            public void onSuccess(List<Folder> response) {

                Log.d(TAG, "subscribeSubFolders: binderFolder={}", finalTargetFolder);

                // The name list travels in the original bus event's bundle and is read only now
                // that the target folder is ready.
                ArrayList<String> fileList = event.getBundle().getStringArrayList("arg_file_list");
                copyFilesToFolder(userBinder, finalTargetFolder, fileList, listener);
            }

            @Override
            public void onError(int errCode, String reason) {
                // A subscribe failure closes the temporary connection through the listener and
                // then resets the staged copy the same way a copy failure does.
                Log.d(TAG, "subscribeSubFolders: errorCode={}, message={}", errCode, reason);
                listener.onError(errCode, reason);

                filesToCopy = null;
                hideProgress();
                if (filesView != null) {
                    filesView.showEmptyView();
                }
            }
        });
    }

    /**
     * True when the folder holds no files and every sub-folder is empty too, checked recursively.
     * For example, A with no files holding B (no files) and C (one file) returns false at C, while
     * A holding only empty sub-folders returns true. A folder with any file returns false without
     * looking at its sub-folders.
     */
    private boolean isFolderTreeEmpty(Folder folder) {
        List<? extends BinderItem> files = folder.getFiles();
        if (files == null || files.isEmpty()) {
            List<Folder> subfolders = folder.getFolders();
            for (Folder subfolder : subfolders) {
                if (!isFolderTreeEmpty(subfolder)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the staged filesToMove into folder of userBinder after narrowing the name list,
     * cancelling the view's open dialog first. Both outcomes clear the staged list; with no target
     * or nothing staged only the list is cleared.
     */
    private void moveFilesToFolder(UserBinder userBinder, Folder folder, List<String> fileList) {
        if (userBinder != null && filesToMove != null) {
            if (filesView != null) {
                filesView.cancel();
            }

            showProgress();
            BinderService fileManager = new FileManager();
            fileManager.initWithListeners(binderManager.getSession(), null, null);
            fileList = ChatFileUtils.filterNames(filesToMove, fileList);
            fileManager.moveFiles(filesToMove, userBinder, folder, fileList, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void response) {
                    filesToMove = null;
                    hideProgress();
                    if (filesView != null) {
                        filesView.showDocument(userBinder);
                    }
                }

                @Override
                public void onError(int errCode, String reason) {
                    filesToMove = null;
                    hideProgress();
                    if (filesView != null) {
                        filesView.dismissDialog();
                    }
                    Log.e(TAG, "Error when moveFiles: errorCode = {}, message = {}", errCode, reason);
                }
            });
        } else {
            filesToMove = null;
        }
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        switch (event.getType()) {
            case 120: {
                Bundle bundle = event.getBundle();
                // Only refresh requests whose bundle names FILES as their source reach the view.
                if (bundle != null && "FILES".equals(bundle.getString("REQUEST_FROM"))) {
                    if (filesView != null) {
                        filesView.onDataRefreshed();
                    }
                }
                break;
            }
            case 112: {
                // The link type picks what is emailed: 3 sends the current selection and 2 sends
                // publicLinkTarget from showFileRemoved. Any other value sends nothing, though the
                // view's dialog is still cancelled below.
                int emailLinkType = event.getBundle().getInt("email_public_link_type");
                List<ContactInfo> contacts = (List<ContactInfo>) event.getData();
                final List<String> emails = new ArrayList<>();
                if (contacts != null) {
                    for (ContactInfo contact : contacts) {
                        // Each contact adds its getEmail2 value as is, without removing nulls or
                        // duplicates.
                        emails.add(contact.getEmail2());
                    }
                }

                if (filesView != null) {
                    filesView.cancel();
                }

                if (emailLinkType == 3) {
                    // Nothing is sent when all three selection lists are empty. This manager is
                    // set up on the bound binder rather than on the client session used elsewhere.
                    if (selectedFolders.size() != 0 || selectedFiles.size() != 0 || selectedElements.size() != 0) {
                        final BinderService fileManager = new FileManager();
                        fileManager.initWithListeners(binder, null, null);
                        fileManager.emailPublicViewUrl(selectedFolders, selectedFiles, selectedElements,
                                emails, null, new ResultListener<Void>() {
                                    @Override
                                    public void onSuccess(Void response) {
                                        Log.d(TAG, "emailPublicViewUrl onCompleted");
                                        // Both outcomes clear the selection so the next share
                                        // starts empty; the null check covers callbacks that
                                        // arrive after destroy has set the lists to null.
                                        if (selectedFiles != null) {
                                            selectedFiles.clear();
                                            selectedFolders.clear();
                                            selectedElements.clear();
                                        }
                                    }

                                    @Override
                                    public void onError(int errCode, String reason) {
                                        if (selectedFiles != null) {
                                            selectedFiles.clear();
                                            selectedFolders.clear();
                                            selectedElements.clear();
                                        }
                                        Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errCode, reason);
                                    }
                                });
                    }
                } else if (emailLinkType == 2 && publicLinkTarget != null) {
                    // publicLinkTarget is cleared after either outcome, so a later type 2 event
                    // needs a new target from showFileRemoved.
                    binderManager.sendBatch(publicLinkTarget, emails, null, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            publicLinkTarget = null;
                        }

                        @Override
                        public void onError(int errCode, String reason) {
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errCode, reason);
                            publicLinkTarget = null;
                        }
                    });
                }
                break;
            }
            case 126: {
                // move files into the picked folder
                Folder targetFolder = null;
                Bundle bundle = event.getBundle();
                // Only action module 5 is handled; without a folder parcel the target folder stays
                // null and the move still runs.
                if (bundle.getInt("action_module") == 5) {
                    BinderFolderVO binderVO = (BinderFolderVO) Parcels.unwrap(bundle.getParcelable("BinderFolderVO"));
                    if (binderVO != null) {
                        targetFolder = binderVO.toBinderFolder();
                    }
                    ArrayList<String> fileList = bundle.getStringArrayList("arg_file_list");

                    moveFilesToFolder((UserBinder) event.getData(), targetFolder, fileList);
                }
                break;
            }
            case 125: {
                // copy files into the picked folder, loading the target binder first if it is another one
                Folder targetFolder = null;
                // Unwraps the folder as in the move case, but with no module check.
                BinderFolderVO binderVO = (BinderFolderVO) Parcels.unwrap(event.getBundle().getParcelable("BinderFolderVO"));
                if (binderVO != null) {
                    targetFolder = binderVO.toBinderFolder();
                }

                UserBinder userBinder = (UserBinder) event.getData();

                BinderEntity current = this.binderManager.getSession();
                Board target = new Board(userBinder.getBoardId());
                // When the session differs from a Board built from the target id, the target
                // binder is loaded through its own client before copying. Otherwise the copy runs
                // at once on the current session, with no completion listener.
                if (current != null && !current.equals(target)) {
                    Log.d(TAG, "onSubscribeEvent: different binder, loading target binder...");
                    final Folder finalTargetFolder = targetFolder;
                    final ApiClient targetClient = new BinderActionsFactory(target);
                    targetClient.setEventListener(new ApiClient.FullListenerAdapter() {
                        @Override
                        public void onFailure(int op, String error) {
                            targetClient.disconnect();
                            filesToCopy = null;
                            hideProgress();
                            if (filesView != null) {
                                filesView.showEmptyView();
                            }
                        }

                        @Override
                        public void onWarning(int op, String error) {
                            targetClient.disconnect();
                            filesToCopy = null;
                            hideProgress();
                            if (filesView != null) {
                                filesView.showEmptyView();
                            }
                        }

                        @Override
                        public void onOnlineChanged(boolean connected) {
                            // The connected flag is not checked, so any online change on the
                            // target client starts the copy.
                            copyToTargetFolder(event, finalTargetFolder, userBinder, targetClient);
                        }
                    });

                    // Starts loading the target binder; everything after this happens in the
                    // callbacks above.
                    targetClient.fetchProfile(userBinder, null);
                } else {
                    Log.d(TAG, "onSubscribeEvent: same binder, ignore to load it.");
                    copyFilesToFolder(userBinder, targetFolder, event.getBundle().getStringArrayList("arg_file_list"), null);
                }
                break;
            }
        }
    }

    /**
     * Scans the entries for the suspension key and sets suspended to whether its value is exactly
     * 1, stopping at the first match. A null list or a missing key leaves suspended unchanged.
     */
    private void updateSuspendedState(List<KeyValueEntry> response) {
        if (response != null) {
            for (KeyValueEntry tag : response) {
                final String key = tag.getKey();
                if (key.equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                    suspended = "1".equals(tag.getValue());
                    if (filesView != null) {
                        filesView.hideProgress3();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void showBinderSelected(Folder binder) {
        Folder oldBinder = currentFolder;
        currentFolder = binder;

        if (filesView != null) {
            filesView.updateViewModeForFolder(binder);
            filesView.moveBinder(oldBinder, binder);

            // Folder types 30 and 20 get folder-specific options and turn the loading state off.
            // Any other folder keeps the bottom bar; null is the root.
            if (binder != null && binder.getFolderType() == 30) {
                filesView.setLoadingState(false);
                filesView.showFolder(binder);
            } else if (binder != null && binder.getFolderType() == 20) {
                filesView.setLoadingState(false);
                filesView.showFolder(binder);
            } else {
                filesView.setLoadingState(true);
                filesView.showFolder(binder);
            }

            uploadController.openFolder(binder);
            filesView.hideProgress();
            // An open type 30 folder with no sub-files falls back to the root through one
            // recursive call; null is not type 30, so that call lists the root and stops.
            if (currentFolder != null && currentFolder.getFolderType() == 30 && uploadController.getSubFileMap().isEmpty()) {
                showBinderSelected(null);
            } else {
                filesView.showBinderList(new ArrayList<>(uploadController.getSubFolderMap().values()),
                        new ArrayList<>(uploadController.getSubFileMap().values()));
            }
        }
    }

    @Override
    public void showBinderArchived(Folder binder) {
        showProgress();
        if (isFolderTreeEmpty(binder)) {
            BinderService fileManager = new FileManager();
            fileManager.initWithListeners(binderManager.getSession(), null, null);
            fileManager.deleteFolder(binder, true, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void response) {
                    hideProgress();
                }

                @Override
                public void onError(int errCode, String reason) {
                    Log.e(TAG, "deleteFolder(), errorCode={}, message={}", errCode, reason);
                    hideProgress();
                }
            });
        } else {
            hideProgress();
            if (filesView != null) {
                filesView.refresh();
            }
        }
    }

    @Override
    public void showBinderDetails(final Folder binder) {
        if (filesView != null) {
            filesView.showProgress();
        }

        BinderService fileManager = new FileManager();
        fileManager.initWithListeners(binderManager.getSession(), null, null);
        fileManager.requestFolderPublicUrl(binder, new EventNotifier() {
            @Override
            public void notifyEvent(String viewUrl, String pictureUrl, String downloadUrl) {
                if (filesView != null) {
                    filesView.hideProgress();

                    selectedFolders.clear();
                    selectedFiles.clear();
                    selectedElements.clear();

                    selectedFolders.add(binder);
                    filesView.showAlert(binder, viewUrl, pictureUrl, downloadUrl);
                }
            }

            @Override
            public void notifyError(int errCode, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errCode, message);
                if (filesView != null) {
                    filesView.hideProgress();
                    filesView.showActionResult(binder, errCode, message);
                }
            }
        });
    }

    @Override
    public void showBinderRenamed(Folder binder, String newName) {
        BinderService fileManager = new FileManager();
        fileManager.initWithListeners(binderManager.getSession(), null, null);
        fileManager.renameFolder(binder, newName, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void response) {

            }

            @Override
            public void onError(int errCode, String reason) {
                Log.e(TAG, "renameFolder(), errorCode={}, message={}", errCode, reason);
            }
        });
    }

    @Override
    public void showFileRenamed(BinderItem binder, String newName) {
        BinderService fileManager = new FileManager();
        fileManager.initWithListeners(binderManager.getSession(), null, null);

        String fileName;
        // The stored extension is appended to the new name, so notes with extension txt becomes
        // notes.txt; with no extension the new name is used as given.
        if (!TextUtils.isEmpty(binder.getExtension())) {
            fileName = newName + "." + binder.getExtension();
        } else {
            fileName = newName;
        }

        fileManager.renameFile(binder, fileName, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void response) {

            }

            @Override
            public void onError(int errCode, String reason) {
                Log.e(TAG, "renameFile(), errorCode={}, message={}", errCode, reason);
            }
        });
    }

    @Override
    public void shareFiles(List<BinderItem> files, Context context) {
        if (filesView != null) {
            filesView.showProgress();
        }

        final List<File> copied = new ArrayList<>();
        pendingCopyCount = files.size();

        for (final BinderItem binder : files) {
            final Resource resource = binder.getOriginalResource();
            Page page = binder.getFirstPage();

            // Items with no original resource, or whose first page has elements, take the remote
            // path: a public URL is requested and then fetched over HTTP. All other items are
            // copied from the resource's local content path.
            if (resource == null || (page != null && page.hasElements())) {
                if (fileManager == null) {
                    fileManager = new FileManager();
                    fileManager.initWithListeners(binderManager.getSession(), null, null);
                }

                final List<BinderItem> binders = new ArrayList<>();
                binders.add(binder);

                fileManager.requestFilesAndPagesPublicUrl(binders, null, new EventNotifier() {
                    @Override
                    public void notifyEvent(String viewUrl, String pictureUrl, String downloadUrl) {
                        // The download URL is called with the custom DOWNLOAD method; the JSON
                        // body is parsed into a RawFile whose data carries the local file path
                        // used as the copy source.
                        Request httpRequest = new Request.Builder().url(downloadUrl).method("DOWNLOAD", null).build();

                        new BridgeHttpClient().newCall(httpRequest).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                pendingCopyCount--;
                                if (pendingCopyCount == 0 && filesView != null) {
                                    filesView.hideProgress();
                                    filesView.uploadFiles(copied);
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                RawFile resFile = null;
                                try {
                                    ResponseBody resourceBody = response.body();
                                    resFile = new Gson().fromJson(resourceBody.string(), RawFile.class);
                                } catch (IOException | RuntimeException e) {
                                    e.printStackTrace();
                                }
                                if (resFile != null && resFile.getData() != null && !TextUtils.isEmpty(resFile.getData().getLocalFilePath())) {
                                    Page firstPage = binder.getFirstPage();
                                    String name = binder.getName();
                                    // Files whose first page is type 0 or 20, or has elements, are
                                    // saved under a .pdf name, so slides.pptx becomes slides.pdf.
                                    if (firstPage != null && (firstPage.getPageType() == 0 || firstPage.getPageType() == 20 || firstPage.hasElements())) {
                                        name = FileNameUtils.getBaseName(name) + ".pdf";
                                    }
                                    String dataPath = ApplicationDelegate.getDataPath();
                                    File src = new File(resFile.getData().getLocalFilePath());
                                    File dist = new File(dataPath, name);

                                    try {
                                        // The destination must stay inside the data folder: a name
                                        // such as ../x.pdf resolves outside it, throws, and is
                                        // skipped like any other copy error, while the counter is
                                        // still decremented.
                                        if (!isInsideFolder(new File(dataPath, "."), dist)) {
                                            throw new IOException("Invalid file name: " + name);
                                        }
                                        FileUtilsCompat.copyFile(src, dist, false);
                                        copied.add(dist);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                pendingCopyCount--;
                                if (pendingCopyCount == 0 && filesView != null) {
                                    filesView.hideProgress();
                                    filesView.uploadFiles(copied);
                                }
                            }
                        });
                    }

                    @Override
                    public void notifyError(int code, String msg) {
                        pendingCopyCount--;
                        if (pendingCopyCount == 0 && filesView != null) {
                            filesView.hideProgress();
                            filesView.uploadFiles(copied);
                        }
                    }
                });
            } else {
                // Without a content path the resource is asked for one: the path arrives in
                // onStringProperty, and onIntProperty counts as a failed item. Progress reports
                // through onLongProperty are ignored.
                if (TextUtils.isEmpty(resource.getContentPath())) {
                    resource.updateContentPath(new BinderEntity.AssigneeListener() {
                        @Override
                        public void onLongProperty(String id, long total, long done) {

                        }

                        @Override
                        public void onStringProperty(String id, String ret) {
                            String fileName = binder.getName();
                            String dataPath = ApplicationDelegate.getDataPath();
                            File src = new File(ret);
                            File dist = new File(dataPath, fileName);

                            try {
                                if (!isInsideFolder(new File(dataPath, "."), dist)) {
                                    throw new IOException("Invalid file name: " + fileName);
                                }
                                FileUtilsCompat.copyFile(src, dist, false);
                                copied.add(dist);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            pendingCopyCount--;
                            if (pendingCopyCount == 0 && filesView != null) {
                                filesView.hideProgress();
                                filesView.uploadFiles(copied);
                            }
                        }

                        @Override
                        public void onIntProperty(String id, int code, String reason) {
                            pendingCopyCount--;
                            if (pendingCopyCount == 0 && filesView != null) {
                                filesView.hideProgress();
                                filesView.uploadFiles(copied);
                            }
                        }
                    });
                } else {
                    // With a local path already known the copy happens right away and only
                    // decrements the counter; the check after the loop delivers the result if this
                    // was the last pending item.
                    String fileName = binder.getName();
                    String dataPath = ApplicationDelegate.getDataPath();
                    File src = new File(resource.getContentPath());
                    File dist = new File(dataPath, fileName);

                    try {
                        if (!isInsideFolder(new File(dataPath, "."), dist)) {
                            throw new IOException("Invalid file name: " + fileName);
                        }
                        FileUtilsCompat.copyFile(src, dist, false);
                        copied.add(dist);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    pendingCopyCount--;
                }
            }
        }

        // Covers the case where every item finished during the loop, and an empty list, which
        // passes an empty list to uploadFiles at once.
        if (pendingCopyCount == 0 && filesView != null) {
            filesView.hideProgress();
            filesView.uploadFiles(copied);
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The trailing
     * separator keeps a sibling such as /data/app2/x from matching the folder /data/app.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Outstanding item copies in shareFiles: set to the item count at the start and decremented
     * once per item.
     */
    private int pendingCopyCount;

    /**
     * Resource whose link bus event 112 with link type 2 emails; set in showFileRemoved for
     * signature documents and cleared after the email attempt.
     */
    private Resource publicLinkTarget;

    @Override
    public void showFolderPicked(SignDocument signatureFile, String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", signatureFile, reason);
        showProgress();

        this.binderManager.removeFile(signatureFile, reason, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", response);
                hideProgress();
            }

            @Override
            public void onError(int errCode, String reason) {
                Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errCode, reason);
                hideProgress();

                if (filesView != null) {
                    if (errCode == 400 && "item object not found".equals(reason)) {
                        filesView.showEmptyState();
                    } else {
                        filesView.finish2();
                    }
                }
            }
        });
    }

    @Override
    public void showErrorMessage(String name) {
        if (!syncing && binder.isLocal()) {
            ContactRequest.syncLocalBoard(binder.getId(), new ResultListener<String>() {
                @Override
                public void onSuccess(String response) {
                    Log.i(TAG, "syncLocalBoard: response={}", response);

                    TermsManager.getInstance().newFileService().fetchItem(response, new ResultListener<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder response) {
                            Log.i(TAG, "queryBinder: success");
                            MeetingEvent event = new MeetingEvent(MeetingEvent.MeetingEventType.CREATE_FOLDER, binder.getId(), response);
                            event.setSubtitle(name);

                            EventBus.getDefault().post(event);
                        }

                        @Override
                        public void onError(int errCode, String reason) {
                            Log.e(TAG, "queryBinder: errorCode={}, message={}", errCode, reason);
                        }
                    });
                }

                @Override
                public void onError(int errCode, String reason) {
                    Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errCode, reason);
                }
            });

            // Set right after the sync starts, before it completes, so a second call in the
            // meantime does nothing.
            syncing = true;
        } else if (!binder.isLocal()) {
            if (uploadController != null) {
                if (filesView != null) {
                    filesView.showProgress();
                }

                // A remote binder creates the folder under currentFolder, the root when null, and
                // opens the new folder on success.
                uploadController.getFolderModel().createFolder(name, currentFolder, new ResultListener<Folder>() {
                    @Override
                    public void onSuccess(Folder arg) {
                        if (filesView != null) {
                            filesView.hideProgress();
                        }

                        showBinderSelected(arg);
                    }

                    @Override
                    public void onError(int errCode, String reason) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errCode, reason);
                        if (filesView != null) {
                            filesView.hideProgress();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void showDialog(String group, String target, boolean isPinList) {
        if (pinManager != null) {
            if (isPinList) {
                pinManager.createPin2(group, target, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        if (filesView != null) {
                            filesView.setSearchMode(true);
                        }
                    }

                    @Override
                    public void onError(int errCode, String reason) {
                        Log.e(TAG, "create pin errorCode=" + errCode + " ,message=" + reason);
                    }
                });
            } else {
                pinManager.deletePin2(group, target, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        if (filesView != null) {
                            filesView.setSearchMode(false);
                        }
                    }

                    @Override
                    public void onError(int errCode, String reason) {
                        Log.e(TAG, "delete pin errorCode=" + errCode + " ,message=" + reason);
                    }
                });
            }
        }
    }

    @Override
    public void detachView() {
        this.filesView = null;
    }

    @Override
    public void destroy() {
        if (uploadController != null) {
            uploadController.cleanup();
            uploadController = null;
        }

        if (binderManager != null) {
            binderManager.disconnect();
            binderManager = null;
        }

        if (pinManager != null) {
            pinManager.clear();
        }

        this.currentFolder = null;
        this.binderId = null;
        this.filesToCopy = null;
        this.filesToMove = null;
        this.selectedFiles = null;
        this.selectedElements = null;
        this.selectedFolders = null;
        this.elementsRef.set(null);
        this.syncing = false;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onLoaded(List<KeyValueEntry> response) {
        updateSuspendedState(response);
    }

    @Override
    public void onSaved(List<KeyValueEntry> response) {
        updateSuspendedState(response);
    }

    @Override
    public void onDeleted(List<KeyValueEntry> response) {
        updateSuspendedState(response);
    }

    @Override
    public Folder getBinder() {
        return currentFolder;
    }

    @Override
    public void onItemAdded(Folder t) {
        Log.d(TAG, "onCurrentFolderDeleted: ");
        showBinderSelected(t.getParent());
    }

    @Override
    public void onItemClicked(Folder model) {
        Log.d(TAG, "onBinderFileOrderUpdated: ");
        if (filesView != null) {
            filesView.hideMenu();
        }
    }

    @Override
    public void onItemsSelected(List<? extends Folder> items) {
        Log.d(TAG, "onBinderFoldersCreated: ");
        if (filesView != null) {
            filesView.showBinders(items);
        }
    }

    @Override
    public void onItemsLoaded(List<? extends BinderItem> items) {
        Log.d(TAG, "onBinderFilesUpdated: ");
        if (filesView != null) {
            filesView.showItems(items);
        }
    }

    @Override
    public void onItemsRemoved(List<? extends BinderItem> items) {
        Log.d(TAG, "onBinderFilesDeleted: ");
        if (filesView != null) {
            filesView.showFiles(items);
        }
    }

    @Override
    public void onItemsUpdated(List<? extends BinderItem> items) {
        Log.d(TAG, "onBinderFilesCreated: ");
        if (filesView != null) {
            filesView.showSearchResults(items);
        }
    }

    @Override
    public void onItemsAdded(List<? extends Folder> items) {
        Log.d(TAG, "onBinderFoldersUpdated: ");
        if (filesView != null) {
            filesView.showFolders(items);
        }
    }

    @Override
    public void onItemsChanged(List<? extends Folder> items) {
        Log.d(TAG, "onBinderFoldersDeleted: ");
        if (filesView != null) {
            filesView.showBinderAccess(items);
        }
    }
}
