/*
 * Manages the files, folders and signatures of one board: it builds JSON requests, sends them
 * through the SDK sender, and turns the responses into model objects and listener calls. Requests
 * read the board id from the stored binder, so init or initWithListeners must run before them.
 * There are three subscriptions, for folders, files and signatures, and each keeps its own request
 * id; subscribing again first leaves the old subscription. File and signature objects are cached
 * by id, so later update notifications report the same objects the list response produced.
 * One-shot requests such as copy, move, delete and rename report through their own callback, and
 * each response listener is wrapped for the optional executor.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.concurrent.Executor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import api.json.JsonResponse.ResponseStatus;
import app.chatconfig.ChatDispatcher;
import app.model.BinderItem;
import app.model.BinderFile;
import app.model.SignatureFile;
import app.model.BinderEntity;
import app.model.Board;
import app.model.SignDocument;
import app.model.Folder;
import app.model.Page;
import app.model.UserBinder;
import app.sdk.BinderSdkApi;
import app.sdk.BinderSdkApi.ErrorListener;
import app.sdk.BinderSdkApi.ProgressListener;
import app.util6.CollectionUtils;
import app.meetings.model.MessageBusEvent;
import org.greenrobot.eventbus.EventBus;
import message.ContentItemImpl;
import message.OutgoingMessage;
import message.OutgoingMessage.MessageType;
import session.ServiceLocator;
import util.StringUtils;

public class FileManager implements BinderService {

    private static final String TAG = "b0";

    /**
     * Sender for every request and subscription. The no-argument constructor sets it, and the
     * other constructor runs that constructor first.
     */
    private BinderSdkApi requestSender;
    /** The executor the callbacks are run through; null runs them where the responses arrive. */
    private Executor executor;

    @Override
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /** The response listener, run through the executor set for the callbacks; as given without one. */
    private BinderSdkApi.ErrorListener onExecutor(final BinderSdkApi.ErrorListener listener) {
        // Each request and subscription listener in this class passes through one of these two
        // wrappers, and each wrap receives the executor value current at that moment. A later
        // setExecutor call therefore does not change listeners that were already wrapped.
        return CallbackExecutors.wrap(executor, listener);
    }

    /** The progress listener, run through the executor set for the callbacks; as given without one. */
    private BinderSdkApi.ProgressListener onExecutor(final BinderSdkApi.ProgressListener listener) {
        return CallbackExecutors.wrap(executor, listener);
    }
    /**
     * Board whose id is stamped on every request and model object. init sets it; release does not
     * clear it.
     */
    private Board binder;
    /**
     * When false, folders of type 20 are still recorded in transactionsFolder but are kept out of
     * the folder lists and folder updates. initWithListeners always sets it to true.
     */
    private boolean showAttachments;

    /**
     * subfolder request ID
     */
    private String folderRequestId;

    /**
     * sub-file request ID
     */
    private String filesRequestId;

    /**
     * signatures request ID
     */
    private String signaturesRequestId;

    /**
     * listener of files
     */
    private BinderListener fileListener;

    /**
     * listener of signatures
     */
    private BinderCallback signatureListener;

    /**
     * Files of the subscribed folder, keyed by id. The list response and ADD updates fill it, and
     * update handling reads it so listeners receive the same objects each time. subscribeSubFiles4
     * clears it when the folder reference changes.
     */
    private Map<String, BinderItem> filesById = new HashMap<String, BinderItem>();

    /**
     * Signatures keyed by id. Both the list response and ADD updates fill it, and
     * subscribeSignatureFiles2 always clears it before subscribing.
     */
    private Map<String, SignDocument> signaturesById = new HashMap<String, SignDocument>();

    /**
     * Folder of the current file subscription, or null for none. It decides which added files are
     * cached, and deleteFolder sends it as its item id.
     */
    private Folder currentFolder;

    /**
     * Last folder of type 20 seen in a folder list or folder update. release clears it.
     */
    private Folder transactionsFolder;

    /**
     * Dispatcher set through setListener. When present, copyFiles dispatches each file through it
     * before the copy request is sent.
     */
    private ChatDispatcher fileCopier;

    /**
     * Leaves the binder and listeners unset, so init or initWithListeners has to follow before any
     * request is made.
     */
    public FileManager() {
        requestSender = ServiceLocator.getBinderSdkApi();
    }

    /**
     * Told of the changes of the managed binder: its files, pages and folders, as the binder's
     * events report them, with files as binder files.
     */
    public interface OnFilesChangedListener {
        void onFilesCreated(List<app.model.BinderFile> files);

        void onFilesUpdated(List<app.model.BinderFile> files);

        void onFilesDeleted(List<app.model.BinderFile> files);

        void onPagesCreated(List<Page> pages);

        void onPagesUpdated(List<Page> pages);

        void onPagesDeleted(List<Page> pages);

        void onFoldersCreated(List<Folder> folders);

        void onFoldersUpdated(List<Folder> folders);

        void onFoldersDeleted(List<Folder> folders);

        void onFolderChanged(Folder folder);

        void onBinderUpdated();
    }

    /**
     * A file manager for the binder whose file, page and folder events reach the listener.
     */
    public FileManager(Board binder, final OnFilesChangedListener listener) {
        // Runs the no-argument constructor first so the sender is in place before the listeners
        // are stored.
        this();
        // Adapts each folder, file, page and binder event of the sender side to the given
        // listener, converting file lists with toBinderFiles. Attachments are shown, and no
        // signature listener is set.
        initWithListeners(binder, new BinderListener() {
            @Override
            public void onFoldersAdded(List<Folder> folders) {
                listener.onFoldersCreated(folders);
            }

            @Override
            public void onFoldersRemoved(List<Folder> folders) {
                listener.onFoldersDeleted(folders);
            }

            @Override
            public void onFoldersUpdated(List<Folder> folders) {
                listener.onFoldersUpdated(folders);
            }

            @Override
            public void onFolderUpdated(Folder folder) {
                listener.onFolderChanged(folder);
            }

            @Override
            public void onFilesAdded(List<BinderItem> binders) {
                listener.onFilesCreated(toBinderFiles(binders));
            }

            @Override
            public void onFilesUpdated(List<BinderItem> binders) {
                listener.onFilesUpdated(toBinderFiles(binders));
            }

            @Override
            public void onFilesDeleted(List<BinderItem> binders) {
                listener.onFilesDeleted(toBinderFiles(binders));
            }

            @Override
            public void onPagesAdded(List<Page> pages) {
                listener.onPagesCreated(pages);
            }

            @Override
            public void onPagesUpdated(List<Page> pages) {
                listener.onPagesUpdated(pages);
            }

            @Override
            public void onPagesRemoved(List<Page> pages) {
                listener.onPagesDeleted(pages);
            }

            @Override
            public void onBinderChanged() {
                listener.onBinderUpdated();
            }
        }, null);
    }

    /** The files as binder files; a file that is not one yet is read by its object and item id. */
    private static List<app.model.BinderFile> toBinderFiles(List<BinderItem> files) {
        List<app.model.BinderFile> result = new ArrayList<>();
        if (files != null) {
            // A null list gives an empty list rather than null. Items that are already binder
            // files are passed on as the same objects. Any other item gets a new binder file that
            // carries its object id, with its id used as the item id.
            for (BinderItem file : files) {
                if (file instanceof app.model.BinderFile) {
                    result.add((app.model.BinderFile) file);
                } else {
                    app.model.BinderFile binderFile = new app.model.BinderFile();
                    binderFile.setObjectId(file.getObjectId());
                    binderFile.setItemId(file.getId());
                    result.add(binderFile);
                }
            }
        }
        return result;
    }

    /**
     * Makes the folder the one files are copied from: its file list is subscribed, which also
     * makes it the current folder. The callback, if any, gets the folder's files.
     */
    public void setSourceFolder(Folder folder, ResultListener<List<BinderItem>> callback) {
        // Goes through subscribeSubFiles4, so it replaces any earlier file subscription. It also
        // clears the file cache when the folder reference differs from the current one.
        subscribeSubFiles4(folder, callback);
    }

    /**
     * The names of the files in the folder, or in the binder's root with no folder, read through
     * the file list subscription.
     */
    public void listFileNames(Folder folder, final ResultCallback<List<String>> callback) {
        // Also goes through the file subscription, so calling it moves currentFolder and restarts
        // the subscription for the given folder.
        subscribeSubFiles4(folder, new ResultListener<List<BinderItem>>() {
            @Override
            public void onSuccess(List<BinderItem> files) {
                List<String> names = new ArrayList<>();
                // Names keep the order of the ids in the list response, and a null list gives an
                // empty list of names.
                if (files != null) {
                    for (BinderItem file : files) {
                        names.add(file.getName());
                    }
                }
                callback.onSuccess(names);
            }

            @Override
            public void onError2(int errorCode, String message) {
                callback.onError2(errorCode, message);
            }
        });
    }

    private Board resolveBinder(String destBinderId) {
        Board dstBinder = binder;
        // Only a content-library board is swapped. For example, with the managed board a content
        // library and destBinderId "X", the result is new Board("X"); with an empty destBinderId,
        // or with any other kind of board, the managed board is returned.
        if (binder.isContentLibrary() && !TextUtils.isEmpty(destBinderId)) {
            Log.i("Geotagging", "getBinderForChatContent: replaced with destination board.");
            dstBinder = new Board(destBinderId);
        }
        return dstBinder;
    }

    /**
     * handle the retrieved file list response
     *
     * @param response the parsed json response
     */
    private void handleFilesResponse3(JsonResponse response, ResultListener<List<BinderItem>> callback) {
        // A null response returns before any callback, so the caller gets no result and no error
        // for it.
        if (response == null) {
            Log.w(TAG, "handleFilesResponse(), no response content!");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            List<BinderItem> files = new ArrayList<BinderItem>(); // file list
            // The data is read as an array of file ids. Each id becomes a binder file for the
            // managed board and is added to filesById, on top of what the cache already holds;
            // clearing is left to subscribeSubFiles4.
            String[] stringArray = response.getStringArray("data");
            if (stringArray != null) {
                for (String fileId : stringArray) {
                    BinderItem file = new BinderFile();
                    file.setId(fileId);
                    file.setBinderId(binder.getBinderId());

                    files.add(file);
                    filesById.put(fileId, file); // indexed by Id
                }
            }

            // The list keeps the order of the ids and is empty when the array is missing.
            if (callback != null) {
                callback.onCompleted(files);
            }
        } else { // request response error
            if (callback != null) {
                int errorCode = response.getErrorCode();
                String errorDescription = response.getErrorDescription();
                callback.onError(errorCode, errorDescription);
            }
        }
    }

    /**
     * handle the file update response
     *
     * @param response the parsed JSON response
     */
    private void handleFilesUpdate3(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleFilesUpdate(), no response content!");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            // Each result list stays null until its first entry, which is why the dispatch below
            // checks for null before checking emptiness.
            List<BinderItem> added = null;
            List<BinderItem> updated = null;
            List<BinderItem> deleted = null;
            List<Page> addedPages = null;
            List<Page> modifiedPages = null;
            List<Page> deletedPages = null;
            JsonData response1 = response.getData();
            if (response1 != null) {
                List<JsonData> files = response1.getList("files");
                if (files != null) {
                	String objectId = null;
                    for (final JsonData file : files) {
                    	// Every entry carries a file id under id and its kind under operation. An
                    	// operation matching none of the six names is ignored.
                    	objectId = file.getString("id");
                        String operation = file.getString("operation");

                        if ("ADD".equals(operation)) { // newly added file(s)
                        	BinderItem newFile = filesById.get(objectId);
                            if (newFile == null) {
                                newFile = new BinderFile();
                                newFile.setId(objectId);
                                newFile.setBinderId(binder.getBinderId());

                                // A newly built file is cached only when it belongs to the
                                // subscribed folder, but it is reported as added either way. A
                                // file that is already cached is reported as that same cached
                                // object.
                                if (newFile.belongsToFolder(currentFolder)) {
                                    filesById.put(objectId, newFile);
                                }
                            }
                            
                            if (added == null) {
                            	added = new ArrayList<BinderItem>();
                            }
                            added.add(newFile);
                        } else if ("UPDATE".equals(operation)) { // file(s) updated
                        	// Updates count only for cached files; an unknown id is skipped
                        	// without notice.
                        	BinderItem updatedFile = filesById.get(objectId);
                            if (updatedFile != null) {
                            	if (updated == null) {
                            		updated = new ArrayList<BinderItem>();
                            	}
                            	updated.add(updatedFile);
                            	
                            	JsonData event = file.getObject("event");
                            	if (event != null && "FILE_UPLOAD".equals(event.getString("name"))) {
                            		// The upload status maps to an upload state. UPLOADING gives
                            		// 10 plus the event's progress; DONE gives 30 with progress
                            		// 100; ERROR gives 40; CONVERT_INVALID_PASSWORD gives 80. Any
                            		// other status, or an event not named FILE_UPLOAD, leaves the
                            		// file unchanged, though it is still reported as updated.
                            		String uploadState = event.getString("upload_status");
                            		if ("UPLOADING".equals(uploadState)) {
                            			// The progress is read as a double and narrowed to float
                            			// before being stored.
                            			float progress = (float) event.getDouble("progress");
                            			updatedFile.setUploadState(10);
                            			updatedFile.setUploadProgress(progress);
                            		} else if ("DONE".equals(uploadState)) {
                            			updatedFile.setUploadState(30);
                            			updatedFile.setUploadProgress(100.0f);
                            		} else if ("ERROR".equals(uploadState)) {
                            			updatedFile.setUploadState(40);
                            		} else if ("CONVERT_INVALID_PASSWORD".equals(uploadState)) {
                            			updatedFile.setUploadState(80);
                            		}
                            	}
                            }
                        } else if ("DELETE".equals(operation)) { // file(s) deleted
                        	// Deletes count only for cached files. The file is reported without
                        	// being removed from filesById.
                        	BinderItem deletedFile = filesById.get(objectId);
                            if (deletedFile != null) {
                            	if (deleted == null) {
                            		deleted = new ArrayList<BinderItem>();
                            	}
                            	deleted.add(deletedFile);
                            }
                        }
                       	else	if("PAGE_CREATE".equals(operation))	{	//page added
                    		// Page events are keyed by the owning file's id and count only when
                    		// that file is cached. Each page is a new object holding page_id and
                    		// the managed board's id.
                    		BinderItem modifiedFile = filesById.get(objectId);
                    		if(modifiedFile != null)	{
                    			if(addedPages == null)	{
                    				addedPages = new ArrayList<Page>();
                    			}
                    			String pageId = file.getString("page_id");
                    			Page page = new Page();
                    			page.setId(pageId);
                    			page.setBinderId(binder.getBinderId());
                    			addedPages.add(page);
                    		}
                    	}
                    	else	if ("PAGE_UPDATE".equals(operation))	{	//page updated
                    		BinderItem modifiedFile = filesById.get(objectId);
                    		if(modifiedFile != null)	{
                    			if(modifiedPages == null)	{
                    				modifiedPages = new ArrayList<Page>();
                    			}
                    			String pageId = file.getString("page_id");
                    			Page page = new Page();
                    			page.setId(pageId);
                    			page.setBinderId(binder.getBinderId());
                    			modifiedPages.add(page);
                    		}
                    	}
                    	else	if ("PAGE_DELETE".equals(operation))	{	//page deleted
                    		BinderItem modifiedFile = filesById.get(objectId);
                    		if(modifiedFile != null)	{
                    			if(deletedPages == null)	{
                    				deletedPages = new ArrayList<Page>();
                    			}
                    			String pageId = file.getString("page_id");
                    			Page page = new Page();
                    			page.setId(pageId);
                    			page.setBinderId(binder.getBinderId());
                    			deletedPages.add(page);
                    		}
                    	}
                    }
                }
            }

            // With a listener set, onBinderChanged fires first for every successful update. The
            // rest follow in a fixed order: file order, page order, added, updated and deleted
            // files, then added, updated and removed pages. For example, one ADD and one
            // PAGE_DELETE give onBinderChanged, onFilesAdded, then onPagesRemoved.
            if (fileListener != null) {
            	fileListener.onBinderChanged();
            	if (response1 != null && response1.has("file_order_update")) {
            		// The file order change is signalled with null rather than a list of files.
            		fileListener.onFileOrderUpdate(null);
            	}
            	
            	if (response1 != null && response1.has("page_order_update")) {
            		fileListener.onPageOrderUpdate();
            	}
            	
                if (added != null && !added.isEmpty()) {
                    fileListener.onFilesAdded(added);
                }
                if (updated != null && !updated.isEmpty()) {
                    fileListener.onFilesUpdated(updated);
                }
                if (deleted != null && !deleted.isEmpty()) {
                    fileListener.onFilesDeleted(deleted);
                }

            	if(addedPages != null && !addedPages.isEmpty())	{
            		fileListener.onPagesAdded(addedPages);
            	}
            	if(modifiedPages != null && !modifiedPages.isEmpty())	{
            		fileListener.onPagesUpdated(modifiedPages);
            	}
            	if(deletedPages != null && !deletedPages.isEmpty()) {
            		fileListener.onPagesRemoved(deletedPages);
            	}
            }
        }
    }

    /**
     * cancel the subscription of files
     */
    private void cancelFilesSubscription() {
        // Leaves the subscription under its stored id and then forgets that id, so a second call
        // does nothing until a new subscription is made.
        if (!StringUtils.isEmpty(filesRequestId)) {
            requestSender.leaveBinder(filesRequestId);
            filesRequestId = null;
        }
    }

    /**
     * cancel the subscription of sub-folders.
     */
    private void cancelSubFoldersSubscription() {
        // Same pattern as the file subscription: leave the stored id, then forget it.
        if (!StringUtils.isEmpty(folderRequestId)) {
            requestSender.leaveBinder(folderRequestId);
            folderRequestId = null;
        }
    }

    /**
     * handle the retrieved folder who has issued the retrieve list request
     *
     * @param response     the JSON response of retrieve list request.
     * @param callback the callback who has issued this request.
     */
    private void handleFoldersResponse2(JsonResponse response, ResultListener<List<Folder>> callback) {
        if (response == null) {
            Log.w(TAG, "handleFoldersResponse(), no response content!");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            List<Folder> folders = new ArrayList<Folder>(); // folder list
            // Folder ids arrive as a string array. Each Folder is built from just its id and the
            // managed board's id before its type and emptiness are read.
            String[] stringArray = response.getStringArray("data");
            if (stringArray != null) {
                for (String folderId : stringArray) {
                        final Folder folder = new Folder();

                        folder.setId(folderId);
                        folder.setBinderId(binder.getBinderId());

                        // For type 20, an empty folder is dropped without being recorded. A
                        // non-empty one becomes transactionsFolder and is listed only when
                        // showAttachments is true. For example, ids [A, T], with T of type 20 and
                        // not empty and showAttachments false, give the callback [A] and set
                        // transactionsFolder to T.
                        if (folder.getFolderType() == 20) { // transactions folder
                            if (folder.isEmpty()) {
                                Log.d(TAG, "handleFoldersResponse: attachments folder is empty");
                                continue;
                            } else {
                                Log.d(TAG, "handleFoldersResponse: transactions folder is found");
                                transactionsFolder = folder;

                                if(!showAttachments) {
                                    continue;
                                }
                            }
                        }

                        folders.add(folder);
                }
            }

            if (callback != null) {
                callback.onCompleted(folders);
            }
        } else { // request response error
            if (callback != null) {
                int errorCode = response.getErrorCode();
                String errorDescription = response.getErrorDescription();
                callback.onError(errorCode, errorDescription);
            }
        }
    }

    /**
     * handle the folder update notification
     *
     * @param response the response of update notification
     */
    private void handleFoldersUpdate2(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleFoldersUpdate(), no response content!");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            // All three lists are created up front, so the listener calls below only test for
            // emptiness.
            List<Folder> updated = new ArrayList<Folder>();
            List<Folder> added = new ArrayList<Folder>();
            List<Folder> deleted = new ArrayList<Folder>();
            JsonData data = response.getData();
            if (data != null) {
                List<JsonData> folders = data.getList("folders");
                if (folders != null) {
                    for (final JsonData node : folders) {
                        String folderId = node.getString("id");
                        Folder folder = new Folder();
                        folder.setId(folderId);
                        folder.setBinderId(binder.getBinderId());

                        String operation = node.getString("operation");

                        // Any entry of type 20 replaces transactionsFolder whatever its operation,
                        // with no emptiness check, unlike the list response. With showAttachments
                        // false it is then skipped before being classed.
                        if (folder.getFolderType() == 20) { // transactions folder
                            transactionsFolder = folder;

                            if(!showAttachments) {
                                continue;
                            }
                        }

                        if ("ADD".equals(operation)) { // newly added folders
                            added.add(folder);
                        } else if ("UPDATE".equals(operation)) { // folder(s) updated
                            updated.add(folder);
                        } else if ("DELETE".equals(operation)) { // folder(s) deleted
                            deleted.add(folder);
                        }
                    }
                }
            }

            // Folders are reported as added, updated, then removed. They are fresh objects, not
            // cached ones, and a non-success response reaches no listener.
            if (fileListener != null) {
                if (!added.isEmpty()) {
                    fileListener.onFoldersAdded(added);
                }
                if (!updated.isEmpty()) {
                    fileListener.onFoldersUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    fileListener.onFoldersRemoved(deleted);
                }
            }
        }
    }

    /**
     * handle the signature list retrieve notification.
     *
     * @param response the response of retrieve notification
     */
    private void handleSignatureFilesResponse2(JsonResponse response, ResultListener<List<SignDocument>> callback) {
        if (response == null) {
            Log.w(TAG, "handleSignatureFilesResponse(), no response content!");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            List<SignDocument> signatures = new ArrayList<SignDocument>(); // signature file list
            JsonData data = response.getData();
            if (data != null) {
                // Unlike the file list, signatures arrive as objects under signatures, each read
                // for its id. Each becomes a signature file for the managed board and is cached by
                // id.
                List<JsonData> signatureNodes = data.getList("signatures");
                if (signatureNodes != null) {
                    for (final JsonData node : signatureNodes) {
                        String signatureId = node.getString("id");
                        SignDocument sigFile = new SignatureFile();
                        sigFile.setId(signatureId);
                        sigFile.setBinderId(binder.getBinderId());

                        signatures.add(sigFile);
                        signaturesById.put(signatureId, sigFile); // indexed by Id
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(signatures);
            }
        } else { // signature list retrieve error
            if (callback != null) {
                int errorCode = response.getErrorCode();
                String errorDescription = response.getErrorDescription();
                callback.onError(errorCode, errorDescription);
            }
        }
    }

    /**
     * handle the signature file notification.
     *
     * @param response the response of signature notification
     */
    private void handleSignatureFilesUpdate2(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleSignatureFilesUpdate(), no response content!");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            List<SignDocument> added = null;
            List<SignDocument> updated = null;
            List<SignDocument> deleted = null;
            JsonData data = response.getData();
            if (data != null) {
                List<JsonData> nodes = data.getList("signatures");
                if (nodes != null) {
                    for (final JsonData node : nodes) {
                        String signatureId = node.getString("id");
                        String operation = node.getString("operation");

                        if ("ADD".equals(operation)) { // new signature(s)
                            // An added signature is cached unconditionally, whereas added files
                            // are cached only for the subscribed folder. Updates and deletes count
                            // only for cached ids, and the map keeps deleted entries.
                            SignDocument newSignature = signaturesById.get(signatureId);
                            if (newSignature == null) {
                                newSignature = new SignatureFile();
                                newSignature.setId(signatureId);
                                newSignature.setBinderId(binder.getBinderId());
                                signaturesById.put(signatureId, newSignature);
                            }
                            
                            if (added == null) {
                            	added = new ArrayList<SignDocument>();
                            }
                            added.add(newSignature);
                        } else if ("UPDATE".equals(operation)) { // signature(s) updated
                            SignDocument updatedSignature = signaturesById.get(signatureId);
                            if (updatedSignature != null) {
                            	if (updated == null) {
                            		updated = new ArrayList<SignDocument>();
                            	}
                            	updated.add(updatedSignature);
                            }
                        } else if ("DELETE".equals(operation)) { // signature(s) deleted
                            SignDocument deletedSignature = signaturesById.get(signatureId);
                            if (deletedSignature != null) {
                            	if (deleted == null) {
                            		deleted = new ArrayList<SignDocument>();
                            	}
                            	deleted.add(deletedSignature);
                            }
                        }
                    }
                }
            }

            // Signatures are reported as added, updated, then deleted, and only to a listener that
            // is set.
            if (signatureListener != null) {
                if (added != null && !added.isEmpty()) {
                    // add
                    signatureListener.onSignaturesAdded(added);
                }
                if (updated != null && !updated.isEmpty()) {
                    // update
                    signatureListener.onSignaturesUpdated(updated);
                }
                if (deleted != null && !deleted.isEmpty()) {
                    // delete
                    signatureListener.onSignaturesDeleted(deleted);
                }
            }
        }
    }

    /**
     * cancel the signature list subscription
     */
    private void cancelSignaturesSubscription() {
        // Same leave-then-forget pattern as the other two subscriptions.
        if (!StringUtils.isEmpty(signaturesRequestId)) {
            requestSender.leaveBinder(signaturesRequestId);
            signaturesRequestId = null;
        }
    }

    /**
     * handle the response of retrieve public URL
     */
    private void handlePublicUrlResponse(final JsonResponse response, final EventNotifier callback) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            String url = null;
            String thumbUrl = null;
            String fullUrl = null;
            // On success, the three URLs are read from url, picture_url and download_url and
            // passed on in that order. A response without data gives three nulls.
            JsonData data = response.getData();
            if (data != null) {
                url = data.getString("url");
                thumbUrl = data.getString("picture_url");
                fullUrl = data.getString("download_url");
            }

            if (callback != null) {
                callback.notifyEvent(url, thumbUrl, fullUrl);
            }
        } else { // request response error
            if (callback != null) {
                int errorCode = response.getErrorCode();
                String errorDescription = response.getErrorDescription();
                callback.notifyError(errorCode, errorDescription);
            }
        }
    }

    /**
     * Retrieve the signature files of current board.
     */
    @Override
    public void retrieveSignatureFiles(ResultListener<List<SignDocument>> callback) {
        // One-shot list request without a subscription. Its response goes through the same list
        // handler as the subscription, so it also adds to signaturesById.
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        request.putData("property", "signatures");

        Log.i(TAG, "retrieveSignatureFiles(), req={}", request);
        requestSender.sendRequest(request, onExecutor((response, errorDescription) -> handleSignatureFilesResponse2(response, callback)));
    }

    /**
     * copy the specified files within current binder to the target binder.
     *
     * @param targetBinderId             target binder ID
     * @param files                      the list of files
     * @param destinationFolder          the destination folder.
     * @param callback                   - call back to be fired while copying complete
     */
    @Override
	public void copyFiles(List<BinderItem> files, String targetBinderId, Folder destinationFolder, List<String> newFileNames, boolean enableSuppressfeed, boolean suppressFeed,
	                   List<OutgoingMessage> messages, final ResultListener<List<BinderItem>> callback) {
        // Null or empty files, or an empty target id, end the call with a log only; the callback
        // is not called.
        if (CollectionUtils.isEmpty(files)) {
            Log.w(TAG, "copyFiles(), <files> cannot be empty!");
            return;
        }

        if (TextUtils.isEmpty(targetBinderId)) {
            Log.w(TAG, "copyFiles: destBinderId cannot be empty!");
            return;
        }

        final int messageSize = files.size();

        // The dispatch round runs only when a dispatcher is set and no messages are given yet. The
        // second pass, called with the collected messages, takes the request branch instead.
        if (fileCopier != null && messages == null) {
            // Collects one customised copy per dispatch reply, in the order the replies arrive.
            // messageSize fixes how many replies are awaited.
            final ArrayList<OutgoingMessage> finds = new ArrayList<>(messageSize);
            for (int i = 0; i < messageSize; i++) {
                final BinderItem file = files.get(i);
                final ContentItemImpl messageToBeSend = new ContentItemImpl();
                messageToBeSend.setType(MessageType.File);
                // The file's uuid becomes the custom info of the dispatched message; the
                // dispatcher's reply later supplies the custom info put on the copy.
                String fileUuid = file.getFileUuid();

                messageToBeSend.setCustomInfo(fileUuid);

                try {
                    // The reply's custom info is set on the value copy() returned, not on
                    // messageToBeSend, which is the message handed to the dispatcher.
                    final ContentItemImpl messageCopy = messageToBeSend.copy();
                    // once every file has been dispatched, copy them with their custom infos
                    fileCopier.dispatch(resolveBinder(targetBinderId), messageToBeSend, customInfo -> {
                        Log.i("Geotagging", "copyFiles: customInfo={}", customInfo);
                        messageCopy.setCustomInfo(customInfo);
                        messageCopy.setCustomized(true);
                        finds.add(messageCopy);
                        // For example, three files give three dispatches. The third reply makes
                        // finds.size() equal 3 and re-enters copyFiles with finds, which then
                        // takes the request branch. The original targetBinderId is passed on, not
                        // the board resolveBinder chose.
                        if (finds.size() == messageSize) {
                            Log.i("Geotagging", "copyFiles: size reached");
                            copyFiles(files, targetBinderId, destinationFolder, newFileNames, enableSuppressfeed, suppressFeed, finds, callback);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            List<String> fileIds = new ArrayList<String>();

            // Null entries in files are skipped when the id list is built.
            for (final BinderEntity file : files) {
                if(file != null) {
                    fileIds.add(file.getId());
                }
            }

            // The connector is built and given the source board id before the request. It is
            // disconnected at the end of the response handling, on success and on failure alike.
            final ApiClient connector = new BinderActionsFactory();
            connector.fetchDetails(binder.getBinderId(), null);

            ApiRequest request = new ApiRequest("BOARD_COPY_FILE");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(binder.getBinderId());
            if (destinationFolder != null) {
                request.putData("to_folder_id", destinationFolder.getId());
            }
            request.putData("to_board_id", targetBinderId);
            // Both feed flags go into the request's options and everything else into its data.
            // Annotations are always copied and comments never are.
            request.putOption("supress_feed", suppressFeed);
            request.putOption("enable_supress_feed_new", enableSuppressfeed);
            request.putData("files", fileIds);
            if (!CollectionUtils.isEmpty(newFileNames)) {
                request.putData("file_names", newFileNames);
            }
            request.putData("copy_annotations", true);
            request.putData("copy_comments", false);
            // custom_info holds each message's custom info in list order, and it is sent only for
            // a non-empty messages list.
            if (messages != null && !messages.isEmpty()) {
	            int customInfo_size = messages.size();
	            String[] customInfos = new String[customInfo_size];
	            for(int i = 0; i < customInfo_size; i++){
	                customInfos[i] = messages.get(i).getCustomInfo();
	            }
            request.putData("custom_info", customInfos);
            }

            Log.i(TAG, "copyFiles(), req={}", request);
            requestSender.sendRequest(request, onExecutor((response, errorDescription) -> {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    // Copied files are new items carrying the returned ids and the target board
                    // id, not the source file objects.
                    List<BinderItem> copiedFiles = new ArrayList<BinderItem>();

                    JsonData data = response.getData();
                    if (data != null) {
                        List<JsonData> files1 = data.getList("files");
                        if (files1 != null) {
                            for (final JsonData file1 : files1) {
                                final String fileId = file1.getString("id");

                                BinderItem copiedFile = new BinderItem();
                                copiedFile.setId(fileId);
                                copiedFile.setBinderId(targetBinderId);
                                copiedFiles.add(copiedFile);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(copiedFiles);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }

                connector.disconnect();
            }));
        }
    }

    /**
     * One dispatch reply of copyFiles: the reply's custom info is set on the message copy, which is
     * collected; once the replies number the files, the copy goes on with the collected messages.
     */
    static void continueCopyFiles(FileManager owner, OutgoingMessage message, List files, int mode, List entries, String targetId, Folder targetFolder, List selectedFiles, boolean replaceExisting, boolean sendNotification, ResultCallback callback, String workspaceId) {
        Log.i("Geotagging", "copyFiles: customInfo={}", workspaceId);
        // message must be a ContentItemImpl or this cast throws ClassCastException. workspaceId is
        // the custom info the copy receives.
        ContentItemImpl messageCopy = (ContentItemImpl) message;
        messageCopy.setCustomInfo(workspaceId);
        messageCopy.setCustomized(true);
        entries.add(messageCopy);
        // mode is the number of replies awaited. Once entries reaches it, copyFiles runs again
        // with entries as the messages, with selectedFiles passed as the new names,
        // replaceExisting as enableSuppressfeed and sendNotification as suppressFeed. callback is
        // cast to the result listener type.
        if (entries.size() == mode) {
            Log.i("Geotagging", "copyFiles: size reached");
            owner.copyFiles(files, targetId, targetFolder, selectedFiles, replaceExisting, sendNotification, entries, (ResultListener<List<BinderItem>>) callback);
        }
    }

    /**
     * Move the files within current binder to the target binder.
     *
     * @param files               the list of files
     * @param targetBinder        target binder
     * @param destinationFolder   the destination folder.
     * @param newFileNames        the new file names.
     * @param callback            callback on move completed
     */
    @Override
	public void moveFiles(List<BinderItem> files, UserBinder targetBinder, Folder destinationFolder, List<String> newFileNames, final ResultListener<Void> callback) {
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "moveFiles(), <files> cannot be empty");
            return;
        }

        ApiRequest request = new ApiRequest("BOARD_MOVE_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        if (destinationFolder != null) {
            request.putData("to_folder_id", destinationFolder.getId());
        }
        // Without a target board, the files move within the managed board, with to_board_id set to
        // the board's own id.
        if (targetBinder != null) {
            request.putData("to_board_id", targetBinder.getBoardId());
        } else {
            request.putData("to_board_id", binder.getBinderId());
        }

        List<String> fileIds = new ArrayList<String>();
        for (final BinderItem file : files) {
            fileIds.add(file.getId());
        }
        request.putData("files", fileIds);
        if (!CollectionUtils.isEmpty(newFileNames)) {
            request.putData("file_names", newFileNames);
        }

        Log.i(TAG, "moveFiles(), req={}", request);
        // Success gives the callback null, and the response data is not read.
        requestSender.sendRequest(request, onExecutor((response, errorDescription) -> {
            if (response.getStatus() == ResponseStatus.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        }));
    }

    /**
     * copy the files to the target binder.
     */
    @Override
	public void copyFiles(List<BinderItem> files, UserBinder targetBinder, Folder destinationFolder, final ResultListener<List<BinderItem>> callback) {
        // Always enables the suppress-feed option with suppressFeed false, and sends no new names
        // and no messages, so with a dispatcher set the dispatch round runs first. targetBinder
        // must be non-null, since its board id is read at once.
        copyFiles(files, targetBinder.getBoardId(), destinationFolder, null, true, false, null, callback);
    }

    /**
     * delete the files.
     */
    @Override
	public void deleteFiles(List<BinderItem> files, final ResultListener<Void> callback) {
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "deleteFiles(), <files> cannot be empty");
            return;
        }

        ApiRequest request = new ApiRequest("DELETE_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        // The request is marked silent only while the sender reports the managed board as joined.
        if(requestSender.isJoined(binder.getBinderId())) {
            request.setSilent(true);
        }

        List<String> fileIds = new ArrayList<String>();
        // Sequences are gathered in the order of files for the removal event posted after success.
        final List<Long> sequences = new ArrayList<>();
        for (final BinderItem file : files) {
            fileIds.add(file.getId());
            sequences.add(file.getSequence());
        }
        request.putData("files", fileIds);

        Log.i(TAG, "deleteFiles(), req={}", request);
        requestSender.sendRequest(request, onExecutor((response, errorDescription) -> {
            if (response.getStatus() == ResponseStatus.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }

                // The event carries the board id, the code 508 and the sequence list. It is posted
                // through the default EventBus only on success, after the callback has run.
                final MessageBusEvent feedItemRemove = MessageBusEvent.obtainWithObject(binder.getBinderId(), 508, sequences);
                EventBus.getDefault().post(feedItemRemove);
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        }));
    }

    /**
     * cancel uploading process
     */
    @Override
	public void cancelUploadFile(BinderItem file, final ResultListener<Void> callback) {
        ApiRequest request = new ApiRequest("CANCEL_UPLOAD_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());

        // The request always holds a one-id list taken from file, so file must be non-null.
        List<String> fileIds = new ArrayList<String>();
        fileIds.add(file.getId());
        request.putData("files", fileIds);

        requestSender.sendRequest(request, onExecutor((response, errorDescription) -> {
            if (response.getStatus() == ResponseStatus.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        }));
    }

    /**
     * rename the file
     *
     * @param file    the file to be renamed.
     * @param newName the new name
     * @param callback
     */
    @Override
	public void renameFile(BinderItem file, String newName, final ResultListener<Void> callback) {
        // A null file only logs, while an empty name throws IllegalArgumentException; either way
        // no request is sent.
        if (file == null) {
            Log.w(TAG, "renameFile(), < file> cannot be empty!");
            return;
        }

        if (StringUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("<newName> must not be empty!");
        }

        // A signature document is renamed with its own request type and a name key; other files
        // use FILE_PAGE with new_name. The request targets the file's own board id and item id,
        // not the managed board's.
        boolean signature = file instanceof SignDocument;
        ApiRequest request = new ApiRequest(signature ? "UPDATE_BOARD_SIGNATURE" : "FILE_PAGE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(file.getId());
        request.setObjectId(file.getBinderId());

        if (signature) {
            request.putData("name", newName);
        } else {
            request.putData("new_name", newName);
        }

        Log.i(TAG, "renameFile(), req={}", request);
        requestSender.sendRequest(request, onExecutor((response, errorDescription) -> {
            if (response.getStatus() == ResponseStatus.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        }));
    }

    /**
     * Create a folder under the specified one.
     */
    @Override
	public void createFolder(String folderName, Folder parentFolder, final ResultListener<Folder> callback) {
        // An empty name throws before any request is built. With no parent, no item id is set on
        // the request.
        if (StringUtils.isEmpty(folderName)) {
            throw new IllegalArgumentException("The folder name must not be empty!");
        }

        ApiRequest request = new ApiRequest("CREATE_FOLDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        request.putData("name", folderName);
        if(parentFolder != null) {
        	request.setItemId(parentFolder.getId());
        }
        requestSender.sendRequest(request, onExecutor((response, errorDescription) -> {
            if (response.getStatus() == ResponseStatus.SUCCESS) {
                Folder newFolder = null;
                JsonData data = response.getData();
                // The new folder holds only folder_id and the managed board id. A success response
                // without data gives the callback null.
                if (data != null) {
                    String folderId = data.getString("folder_id");
                    newFolder = new Folder();
                    newFolder.setId(folderId);
                    newFolder.setBinderId(binder.getBinderId());
                }

                if (callback != null) {
                    callback.onCompleted(newFolder);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        }));
    }

    /**
     * rename the specified folder.
     *
     * @param folder   the folder to be renamed.
     * @param newName  the new name to be set.
     * @param callback the call back when renaming completed.
     */
    @Override
	public void renameFolder(Folder folder, String newName, final ResultListener<Void> callback) {
        // Both checks throw before any request, so the callback is never called for them.
        if (folder == null) {
            throw new IllegalArgumentException("Cannot rename the root folder");
        }

        if (StringUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("Cannot set name to be empty!");
        }

        ApiRequest request = new ApiRequest("UPDATE_FOLDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        request.putData("name", newName);
        request.setItemId(folder.getId());
        requestSender.sendRequest(request, onExecutor((response, errorDescription) -> {
            if (response.getStatus() == ResponseStatus.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        }));
    }

    /**
     * delete the specified folder.
     *
     * @param folder      the folders to delete
     * @param recursively whether has sub-folders or not
     * @param callback    the call back when deleting completed.
     */
    @Override
	public void deleteFolder(Folder folder, boolean recursively, final ResultListener<Void> callback) {
        if (folder == null) {
            throw new IllegalArgumentException("<folder> must not be null!");
        }

        ApiRequest request = new ApiRequest("DELETE_FOLDER");
        request.setRequestId(UUID.randomUUID().toString());
        // The item id is the current subscription folder, not the folder being deleted; the folder
        // to delete travels as folder_id in the data. With no current folder, no item id is set.
        if(currentFolder != null) {
            request.setItemId(currentFolder.getId());
        }
        request.setObjectId(binder.getBinderId());
        request.putData("folder_id", folder.getId());
        request.putData("recursively", recursively);

        requestSender.sendRequest(request, onExecutor((response, errorDescription) -> {
            if (response.getStatus() == ResponseStatus.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        }));
    }

    /**
     * retrieve the sub folders list.
     *
     * @param parent   parent folder
     * @param callback the call back to be fired while retrieve completed.
     */
    @Override
	public void subscribeSubFolders(final Folder parent, final ResultListener<List<Folder>> callback) {
        // cancel the old subscription
        cancelSubFoldersSubscription();

        // The old subscription has been left just above, so only one folder subscription is held
        // at a time.
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        String uuid = UUID.randomUUID().toString();
        // The id is stored before the listener is registered, so cancelSubFoldersSubscription can
        // find it. The same id is set on the request, which ties the responses to this listener.
        folderRequestId = uuid;
        requestSender.loadBinder(uuid, onExecutor(new ProgressListener() {

            // The first listener method hands responses to the list handler along with the
            // caller's callback. The second hands them to the update handler, which reports to
            // fileListener.
            @Override
            public void onProgress(JsonResponse response, String message) {
                handleFoldersResponse2(response, callback);
            }

            @Override
            public void onError(JsonResponse response, String message) {
                handleFoldersUpdate2(response);
            }
        }));

        // With no parent, no item id is set on the request.
        request.setRequestId(uuid);
        if (parent != null) {
            request.setItemId(parent.getId());
        }
        request.setObjectId(binder.getBinderId());
        request.setSubscribe(true);
        request.putData("property", "folders");

        Log.i(TAG, "subscribeSubFolders(), req={}", request);
        // The built request goes to the sender last, after its listener is registered under the
        // same id.
        requestSender.cancelRequest(request);
    }

    /**
     * retrieve the files list of the specified folder.
     *
     * @param folder   the folder to be retrieves files.
     * @param callback the call back to be fired while retrieve completed.
     */
    @Override
	public void subscribeSubFiles4(Folder folder, final ResultListener<List<BinderItem>> callback) {
        // The cache is cleared whenever the passed reference differs from the current folder. For
        // example, subscribing folder A and then A again keeps the cache; B after A, or null after
        // A, clears it; null after null keeps it.
        if ((folder != currentFolder) || (folder != null && !folder.equals(currentFolder))) {
            filesById.clear();
        }

        // Set before the subscription starts, so the ADD filter in handleFilesUpdate3 and
        // deleteFolder's item id already see the new folder.
        currentFolder = folder; // cache the current folder

        // refresh the file list.
        cancelFilesSubscription();

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        String uuid = UUID.randomUUID().toString();
        filesRequestId = uuid;
        // Same order as the folder subscription: store the id, register the wrapped listener, then
        // build the request with that id. Responses go to the list handler and updates to the
        // update handler.
        requestSender.loadBinder(uuid, onExecutor(new ProgressListener() {

            @Override
            public void onProgress(JsonResponse response, String message) {
                handleFilesResponse3(response, callback);
            }

            @Override
            public void onError(JsonResponse response, String message) {
                handleFilesUpdate3(response);
            }
        }));

        request.setRequestId(uuid);
        if (folder != null) {
            request.setItemId(folder.getId());
        }
        request.setObjectId(binder.getBinderId());
        request.setSubscribe(true);
        request.putData("property", "files");

        Log.i(TAG, "subscribeSubFiles(), req={}", request);
        requestSender.cancelRequest(request);
    }

    /**
     * create a file with the specified pages.
     */
    @Override
	public void createFile(List<Page> pages, String newFileName, Folder destFolder, final ResultListener<Void> callback) {
        // Empty pages or a missing binder end the call with a log and no callback.
        if (pages == null || pages.isEmpty()) {
            Log.w(TAG, "createFile(), <pages> cannot be empty!");
            return;
        }

        if (binder == null) {
            Log.w(TAG, "createFile(), no binder object!");
            return;
        }

        ApiRequest request = new ApiRequest("BOARD_CREATE_FILE_WITH_PAGES");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        if (!StringUtils.isEmpty(newFileName)) {
            request.putData("dest_file_name", newFileName);
        }
        if (destFolder != null) {
            request.putData("dest_folder", destFolder.getId());
        }

        // Page ids keep the order of pages; 5 is only the initial capacity.
        List<String> pageIds = new ArrayList<String>(5);
        for (Page page : pages) {
            pageIds.add(page.getId());
        }
        request.putData("pages", pageIds);

        Log.i(TAG, "createFile(), req={}", request);
        // This listener's single method receives every response, and the status decides between
        // success and error.
        requestSender.sendRequest(request, onExecutor(new ErrorListener() {

            @Override
            public void onError(JsonResponse response, String errorDescription) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else { // failed
                    Log.e(TAG, "createFile(), errorCode={}, message={}", response.getErrorCode(), response.getErrorDescription());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }));
    }

    @Override
	public void checkFileExists(String newFileName, Folder destFolder,final ResultListener<Boolean> callback) {
        // An empty name reports error 404 with File Not Found without contacting the sender.
        if (StringUtils.isEmpty(newFileName)) {
            if (callback != null) {
                callback.onError(404, "File Not Found");
            }
            return;
        }

        ApiRequest request = new ApiRequest("IS_FILE_EXIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());

        // With no folder, no parent id is sent.
        if (destFolder != null) {
            request.putData("parent_folder_id", destFolder.getId());
        }

        request.putData("name", newFileName);

        Log.i(TAG, "checkFileExists(), req={}", request);
        requestSender.sendRequest(request, onExecutor(new ErrorListener() {

            @Override
            public void onError(JsonResponse response, String errorDescription) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    JsonData responseData = response.getData();
                    if (callback != null) {
                        // is_exist is passed on as read, and a success response without data
                        // counts as false.
                        callback.onCompleted((responseData != null) ? responseData.getBoolean("is_exist") : false);
                    }
                } else { // failed
                    Log.e(TAG, "checkFileExists(), errorCode={}, message={}", response.getErrorCode(), response.getErrorDescription());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }));
    }

    /**
     * email the public view URL of the folders, files and pages.
     */
    @Override
    public void emailPublicViewUrl(List<Folder> folders, List<BinderItem> files, List<Page> pages, List<String> emails, String message,
            final ResultListener<Void> callback) {
        ApiRequest request = new ApiRequest("EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());

        // Folders, files and pages are each sent only when non-empty. emails is always put as
        // given, and message only when non-empty.
        if (folders != null && !folders.isEmpty()) {
            List<String> folderIds = new ArrayList<String>();
            for (final Folder folder : folders) {
                folderIds.add(folder.getId());
            }
            request.putData("folders", folderIds);
        }
        if (files != null && !files.isEmpty()) {
            List<String> fileIds = new ArrayList<String>();
            for (final BinderItem file : files) {
                fileIds.add(file.getId());
            }
            request.putData("files", fileIds);
        }
        if (pages != null && !pages.isEmpty()) {
            List<String> pageIds = new ArrayList<String>();
            for (final Page page : pages) {
                pageIds.add(page.getId());
            }
            request.putData("pages", pageIds);
        }
        request.putData("emails", emails);
        if (StringUtils.isNotEmpty(message)) {
            request.putData("message", message);
        }

        Log.i(TAG, "emailPublicViewUrl(), req={}", request);
        requestSender.sendRequest(request, onExecutor((response, errorDescription) -> {
            if (response.getStatus() == ResponseStatus.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        }));
    }

    /**
     * retrieve a public view URL of the board,files and pages.
     *
     * @param files    the list of files to be retrieved public view URL.
     * @param pages    the list of pages to be retrieved public view URL.
     * @param notifier the EventNotifier of response
     */
    @Override
	public void requestFilesAndPagesPublicUrl(final List<BinderItem> files, final List<Page> pages, final EventNotifier notifier) {
        ApiRequest request = new ApiRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        // Feed suppression is always on for this request.
        request.putOption("supress_feed", true);

        // Lists are sent whenever they are non-null, so an empty list is sent as an empty id list,
        // unlike in emailPublicViewUrl.
        if (files != null) {
            List<String> fileIds = new ArrayList<String>();
            for (final BinderItem file : files) {
                fileIds.add(file.getId());
            }
            request.putData("files", fileIds);
        }
        if (pages != null) {
            List<String> pageIds = new ArrayList<String>();
            for (final Page page : pages) {
                pageIds.add(page.getId());
            }
            request.putData("pages", pageIds);
        }

        Log.i(TAG, "requestPublicViewUrl(), req={}", request);
        requestSender.sendRequest(request, onExecutor((response, errorDescription) -> {
            // Success and error are both sorted out by handlePublicUrlResponse.
            handlePublicUrlResponse(response, notifier);
        }));
    }

    /**
     * retrieve the signature list.
     *
     * @param callback the call back when signature list retrieved.
     */
    @Override
	public void subscribeSignatureFiles2(final ResultListener<List<SignDocument>> callback) {
        // The signature cache is always cleared, then the old subscription is left and a new one
        // is registered under a fresh id before the request goes out. Responses reach the list
        // handler, and updates reach the update handler.
        signaturesById.clear();

        // refresh the signatures.
        cancelSignaturesSubscription();

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        String uuid = UUID.randomUUID().toString();
        signaturesRequestId = uuid;
        requestSender.loadBinder(uuid, onExecutor(new ProgressListener() {

            @Override
            public void onProgress(JsonResponse response, String message) {
                handleSignatureFilesResponse2(response, callback);
            }

            @Override
            public void onError(JsonResponse response, String message) {
                handleSignatureFilesUpdate2(response);
            }
        }));

        request.setRequestId(uuid);
        request.setObjectId(binder.getBinderId());
        request.setSubscribe(true);
        request.putData("property", "signatures");

        Log.i(TAG, "subscribeSignatureFiles(), req={}", request);
        requestSender.cancelRequest(request);
    }

    /**
     * Init method to initialize mananger instance.
     *
     * @param binder         the binder object of current
     * @param showAttachment flag to indicate whether should show attachment or not
     * @param fileListener   the file listener.
     * @param sigListener    the signature listener.
     */
    @Override
	public void init(Board binder, boolean showAttachment, BinderListener fileListener, BinderCallback sigListener) {
        Log.d(TAG, "init: showAttachments={}", showAttachment);
    	// Only stores the values. Existing subscriptions stay under their ids until release or a
    	// new subscribe call leaves them.
    	this.binder = binder;
        this.showAttachments = showAttachment;
        this.fileListener = fileListener;
        this.signatureListener = sigListener;
    }

    /**
     * Uninit to instance. It will unregister file & signature listeners.
     */
    @Override
	public void release() {
        // Leaves all three subscriptions and drops the listeners, the transactions folder and the
        // dispatcher. binder, currentFolder and both caches are kept.
        cancelSubFoldersSubscription();
        cancelFilesSubscription();
        cancelSignaturesSubscription();

        this.fileListener = null;
        this.signatureListener = null;
        transactionsFolder = null;
        this.fileCopier = null;
    }

    /**
     * @return the transactionsFolder
     */
    public Folder getTransactionsFolder() {
        // Null until a type-20 folder has been seen in a folder list or folder update, and null
        // again after release.
        return transactionsFolder;
    }

    /**
     * request the public view URL of the board.
     *
     * @param folders  the list of folders to be retrieved public view URL.
     * @param notifier the EventNotifier of response
     */
    public void requestFoldersPublicUrl(final List<Folder> folders, final EventNotifier notifier) {
        // A null list only logs. An empty list still sends the request, just without a folders
        // key.
        if (folders == null) {
            Log.w(TAG, "requestPublicViewUrl(), <folders> cannot be null!");
            return;
        }

        ApiRequest request = new ApiRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        // Feed suppression is always on, as in the file and page variant.
        request.putOption("supress_feed", true);

        if (!folders.isEmpty()) {
            List<String> folderIds = new ArrayList<String>();
            for (final Folder folder : folders) {
                folderIds.add(folder.getId());
            }
            request.putData("folders", folderIds);
        }

        Log.i(TAG, "requestPublicViewUrl(), req={}", request);
        requestSender.sendRequest(request, onExecutor((response, errorDescription) -> {
            handlePublicUrlResponse(response, notifier);
        }));
    }

    @Override
    public void requestFolderPublicUrl(Folder folder, EventNotifier notifier) {
        if (folder == null) {
            Log.w(TAG, "requestPublicViewUrl(), <folder> cannot be null!");
            return;
        }
        // A single folder is sent as a one-element list through the folder path.
        requestFoldersPublicUrl(Arrays.asList(folder), notifier);
    }

    @Override
    public void setListener(ChatDispatcher dispatcher) {
        // Stores the dispatcher used by copyFiles. release clears it, and passing null turns the
        // dispatch round off.
        this.fileCopier = dispatcher;
    }

    @Override
    public void initWithListeners(Board binder, BinderListener fileListener, BinderCallback signatureListener) {
        // Always shows attachments, so folders of type 20 are listed as well.
        init(binder, true, fileListener, signatureListener);
    }

    @Override
    public void requestFilePublicUrl(BinderItem file, EventNotifier notifier) {
        // One file and no pages: the pages key is left out because pages is null.
        requestFilesAndPagesPublicUrl(Arrays.asList(file), null, notifier);
    }

}
