package com.belrazo.binder.ui.pager;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderService;
import app.meet3.BoardFlowService;
import app.meet3.FeedInteractor;
import app.meet3.FileManager;
import app.meet3.PageViewInteractor;
import app.meet3.PageViewInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.TodoDetailInteractor;
import app.meet3.SignatureFileController;
import app.meet3.SignatureFileService;
import app.meet3.TodoProfileInteractor;
import app.meet3.TransactionFeedInteractor;
import app.model.BinderItem;
import app.model.ReferenceEntry;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.Board;
import app.model.SignDocument;
import app.model.Feed;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.Page;
import app.model.WorkflowTask;

import org.greenrobot.eventbus.EventBus;
import app.meetings.model.MessageBusEvent;

public class PagerPresenter implements PageLoader, ApiClient.EventListener2, BinderService.BinderEventListener, BoardFlowService.ActivityListener, BinderService.BinderListener, BoardFlowService.FlowEventListener, FeedInteractor.FeedListener, SignatureFileController.SignatureFileListener {

    private static final String TAG = "e";
    /**
     * Created in attachTag with this presenter as event listener; attachView fetches details
     * through it and pause disconnects and clears it.
     */
    protected ApiClient pagerLoader;
    /**
     * Created in attachTag for the board; onOnlineChanged re-subscribes sub-folders through it, so
     * it is needed until pause clears it.
     */
    private BinderService subscriber;
    protected Board binder;
    protected Folder folder;
    /**
     * The opened entity; resolveCurrentPage swaps a file for its first page, and loadPages and the
     * reload compare its file to pick the section type and filter entries.
     */
    protected BinderEntity currentItem;
    protected PagerView view;
    private BinderTransaction settings;
    private WorkflowTask target;
    /**
     * This and the following loaders are created lazily, one per source, reused by later loadPages
     * calls and released and cleared in pause.
     */
    private TodoDetailInteractor attachmentLoader;
    private FeedInteractor itemLoader;
    private boolean readOnly;
    protected PageViewInteractor pageCallbackHelper;
    private SignatureFileController sectionLoader;
    private SignDocument options;
    /**
     * True until cancel; once false, loadPages, onOnlineChanged and any reload result still in
     * flight return early.
     */
    private boolean reloadEnabled = true;


    private boolean isSectionHidden(Feed feed) {
        ReferenceEntry reference = feed.getTodoReference();
        if (reference != null) {
            return reference.isOriginalFileDeleted();
        }
        reference = feed.getSignatureReference();
        if (reference != null) {
            return reference.isOriginalFileDeleted();
        }
        reference = feed.getTransactionReference();
        if (reference != null) {
            return reference.isOriginalFileDeleted();
        }
        return false;
    }

    /**
     * Only the first reference file is used: a file with 3 pages yields those 3 pages, a file with
     * no pages yields the file itself, a page yields that page, and a null, deleted or empty
     * section or any other type yields an empty list.
     */
    private List<BinderEntity> collectPages(ReferenceEntry section) {
        List<BinderEntity> pageList = new ArrayList<>();
        if (section != null && !section.isDeleted()) {
            List<BinderEntity> references = section.fetchReferenceFiles();
            if (references != null && !references.isEmpty()) {
                BinderEntity reference = references.get(0);
                if (reference instanceof BinderItem) {
                    List<Page> pages = ((BinderItem) reference).getPages();
                    if (pages != null && !pages.isEmpty()) {
                        pageList.addAll(pages);
                    } else {
                        pageList.add(reference);
                    }
                } else if (reference instanceof Page) {
                    pageList.add(reference);
                }
            }
        }
        return pageList;
    }


    /**
     * Makes the view open on a page rather than a file; a file without a first page stays as it
     * is, and non-file items are left untouched.
     */
    private void resolveCurrentPage() {
        if (currentItem instanceof BinderItem) {
            BinderItem file = (BinderItem) currentItem;
            Page page = file.getFirstPage();
            if (page != null) {
                currentItem = page;
            }
        }
    }


    /**
     * These feed callbacks ignore the changed entries and call replaceItems with null rather than
     * passing the list on.
     */
    @Override
    public void onFeedsAdded(List<ReferenceEntry> list) {
        if (view != null) {
            view.replaceItems(null);
        }
    }

    @Override
    public void onFeedsDeleted(List<ReferenceEntry> list) {
        if (view != null) {
            view.replaceItems(null);
        }
    }

    @Override
    public void onFeedsUpdated(List<ReferenceEntry> list) {
        if (view != null) {
            view.replaceItems(null);
        }
    }

    /**
     * Signature-file changes call updateItems with null, not replaceItems as the feed callbacks
     * do.
     */
    @Override
    public void onSignatureFilesAdded(List<ReferenceEntry> list) {
        if (view != null) {
            view.updateItems(null);
        }
    }

    @Override
    public void onSignatureFilesUpdated(List<ReferenceEntry> list) {
        if (view != null) {
            view.updateItems(null);
        }
    }

    @Override
    public void onSignatureFilesDeleted(List<ReferenceEntry> list) {
        if (view != null) {
            view.updateItems(null);
        }
    }

    /**
     * Loaded pages replace the view's items wholesale, whereas onPagesAdded and onPagesUpdated go
     * through addItems and updateItems.
     */
    @Override
    public void onPagesLoaded(List<Page> list) {
        if (view != null) {
            view.replaceItems(list);
        }
    }

    @Override
    public void onOnlineChanged(boolean online) {
        // The online flag is ignored: any change re-subscribes sub-folders, with the result only
        // logged, and rebuilds the list through loadPages.
        if (!reloadEnabled) {
            return;
        }

        subscriber.subscribeSubFolders(null, new ResultListener<List<Folder>>() {

            @Override
            public void onSuccess(List<Folder> response) {
                Log.e(TAG, "subscribeSubFolders: completed!");
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFolders: errorCode={}, message={}", errorCode, message);
            }
        });
        // The result is flattened: a file with pages expands into its pages and everything else is
        // kept, so [file of 3 pages, file of none, a page] becomes 5 entries.
        loadPages(new ResultListener<List<BinderEntity>>() {

            @Override
            public void onSuccess(List<BinderEntity> response) {
                // Checked again because cancel may have run while the load was in flight.
                if (!reloadEnabled) {
                    return;
                }
                Log.i(TAG, "reload - onCompleted called with: response = {}", response);
                List<BinderEntity> newItems = new ArrayList<>();
                for (BinderEntity result : response) {
                    Log.d(TAG, "reload is file : " + result);
                    if (result instanceof BinderItem) {
                        BinderItem file = (BinderItem) result;
                        List<Page> pages = file.getPages();
                        if (pages == null || pages.isEmpty()) {
                            newItems.add(result);
                        } else {
                            Log.d(TAG, "reload is file : pages = " + pages);
                            newItems.addAll(pages);
                        }
                    } else {
                        Log.d(TAG, "reload 2 is page : " + result);
                        newItems.add(result);
                    }
                }
                Log.d(TAG, "reload 2 is page size : " + newItems.size());

                // Keep only the items that belong to the same file as the current item
                if (currentItem != null && readOnly) {
                    // sectionFile depends only on currentItem; if that is neither a Page nor a
                    // BinderItem every entry is removed, and so is any entry whose own file cannot
                    // be found.
                    Iterator<BinderEntity> it = newItems.iterator();
                    while (it.hasNext()) {
                        BinderEntity item = it.next();
                        BinderEntity sectionFile = null;
                        if (currentItem instanceof Page) {
                            sectionFile = ((Page) currentItem).getFile();
                        } else if (currentItem instanceof BinderItem) {
                            sectionFile = currentItem;
                        }

                        BinderEntity itemFile = null;
                        if (item instanceof Page) {
                            itemFile = ((Page) item).getFile();
                        } else if (item instanceof BinderItem) {
                            itemFile = (BinderItem) item;
                        }

                        if (sectionFile == null || itemFile == null || !sectionFile.equals(itemFile)) {
                            it.remove();
                        }
                    }
                }

                // The view may have been dropped by destroy meanwhile; resolveCurrentPage runs
                // again before positioning so a current file is shown at its first page.
                if (view != null) {
                    view.hideLoading();
                    view.setListItems(newItems);
                    resolveCurrentPage();
                    if (currentItem != null) {
                        view.setCurrentItem2(currentItem);
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "reload - onError called with: errorCode = {}, message = {}", errorCode, message);
                // A failed reload only hides the loading state and leaves the existing list as it
                // is.
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public void onBinderChanged() {
        if (view != null) {
            view.refreshView();
        }
    }

    @Override
    public void onPagesAdded(List<Page> list) {
        if (view != null) {
            view.addItems(list);
        }
    }

    @Override
    public void onFilesAdded(List<BinderItem> list) {
        if (view != null) {
            view.addItems(list);
        }
    }

    @Override
    public void onFileOrderUpdate(List<BinderItem> list) {
        if (view != null) {
            view.replaceItems(list);
        }
    }

    /**
     * Must run before attachView, loadPages and onOnlineChanged, since it sets the board and
     * creates the loader and subscriber they use.
     */
    @Override
    public void attachTag(PagerArguments args) {
        Log.w(TAG, "initialize value=" + args);
        binder = args.getBinder();
        folder = args.getFolder();
        currentItem = args.getItem();
        // Runs right after currentItem is set so later file comparisons start from a page when the
        // opened file has one.
        resolveCurrentPage();
        settings = args.getSettings();

        readOnly = args.isReadOnly();
        target = args.getTarget();
        options = args.getOptions();

        pagerLoader = new BinderActionsFactory();
        // Registered before attachView issues fetchDetails on this loader.
        pagerLoader.setEventListener(this);
        subscriber = new FileManager();
        subscriber.initWithListeners(binder, this, null);
    }

    /**
     * Only types 606, 1206 and 1231 are handled, each with its own attachment-deleted flag or a
     * hidden section; every matching feed calls updateItems once, so several matches cause several
     * updates.
     */
    @Override
    public void onActivitiesAdded(List<Feed> history) {
        if (history == null || history.isEmpty()) {
            return;
        }
        for (Feed feed : history) {
            int type = feed.getType();

            if (type == 606) {
                if (view != null && (feed.isTodoAttachmentDeleted() || isSectionHidden(feed))) {
                    view.updateItems(null);
                }
            } else if (type == 1206) {
                if (view != null && (feed.isSignatureAttachmentDeleted() || isSectionHidden(feed))) {
                    view.updateItems(null);
                }
            } else if (type == 1231) {
                if (view != null && (feed.isTransactionAttachmentDeleted() || isSectionHidden(feed))) {
                    view.updateItems(null);
                }
            }
        }
    }

    /**
     * onViewReady runs before the fetch; TextUtils.isEmpty treats a null id like an empty one, so
     * no fetch is made in either case.
     */
    @Override
    public void attachView(PagerView view) {
        this.view = view;
        view.onViewReady();

        if (!TextUtils.isEmpty(binder.getId())) {
            pagerLoader.fetchDetails(binder.getId(), null);
        }

    }

    /**
     * The view is updated only when the list holds a folder with the current folder's id; ids are
     * compared with equals, so each listed folder's id must be non-null.
     */
    @Override
    public void onFolderUpdated(List<Folder> list) {
        if (list == null || folder == null) {
            return;
        }
        boolean found = false;
        for (Folder item : list) {
            if (item.getId().equals(folder.getId())) {
                found = true;
                break;
            }
        }
        if (found && view != null) {
            view.updateItems(list);
        }
    }

    /**
     * Only the first non-null of settings, options, target or currentItem selects a branch; with
     * none of them set it just logs.
     */
    @Override
    public void loadPages(final ResultListener<List<BinderEntity>> listener) {
        Log.i(TAG, "reload: mReload={}", reloadEnabled);
        if (!reloadEnabled) {
            return;
        }
        if (settings != null) {
            if (itemLoader == null) {
                itemLoader = new TransactionFeedInteractor();
            }
            // The reused interactor is attached to the settings again on every call.
            itemLoader.attach(settings, this);
            itemLoader.subscribeReferences2(true, new ResultListener<List<ReferenceEntry>>() {

                @Override
                public void onSuccess(List<ReferenceEntry> response) {
                    // The file the opened item belongs to, used below to find which section type
                    // contains it.
                    BinderEntity sectionFile = null;
                    if (currentItem != null) {
                        if (currentItem instanceof Page) {
                            sectionFile = ((Page) currentItem).getFile();
                        } else if (currentItem instanceof BinderItem) {
                            sectionFile = currentItem;
                        }
                    }
                    List<BinderEntity> pages = new ArrayList<>();
                    List<BinderEntity> files = new ArrayList<>();
                    // Stays 0 unless some section's first file equals sectionFile; if several
                    // match, the last one wins.
                    int type = 0;
                    if (response != null) {
                        for (ReferenceEntry section : response) {
                            if (section.isOriginalFileDeleted()) {
                                continue;
                            }
                            // Type 0 sections fill the page list and type 10 sections the file
                            // list; other types fill neither but can still set type through the
                            // match below.
                            if (section.getType() == 0) {
                                pages.addAll(collectPages(section));
                            } else if (section.getType() == 10) {
                                files.addAll(collectPages(section));
                            }
                            // A section's first file, or the file of its first page, is what is
                            // compared with the opened item's file.
                            List<BinderEntity> references = section.fetchReferenceFiles();
                            BinderEntity reference = null;
                            if (references != null && !references.isEmpty()) {
                                BinderEntity referece = references.get(0);
                                if (referece instanceof BinderItem) {
                                    reference = (BinderItem) referece;
                                } else if (referece instanceof Page) {
                                    reference = ((Page) referece).getFile();
                                }
                            }
                            if (sectionFile != null && reference != null && sectionFile.equals(reference)) {
                                type = section.getType();
                            }
                        }
                    }

                    // Type 10 means the current item's file was found in a type-10 section,
                    // so the file-level entries replace the page entries. If the current item
                    // matches no section, type stays 0 and pages are shown.
                    if (type == 10) {
                        pages = files;
                    }

                    // The caller gets the list before page contents start loading.
                    if (listener != null) {
                        listener.onSuccess(pages);
                    }
                    // The parent folder of the first entry chooses what the interactor loads; if
                    // that entry is neither a file nor a page, parent stays null.
                    if (!pages.isEmpty()) {
                        Folder parent = null;
                        BinderEntity page = pages.get(0);
                        if (page instanceof BinderItem) {
                            BinderItem file = (BinderItem) page;
                            parent = file.getParent();
                        } else if (page instanceof Page) {
                            Page page1 = (Page) page;
                            BinderItem file = page1.getFile();
                            parent = file.getParent();
                        }
                        // Created once, attached with this presenter as listener, and reused until
                        // pause clears it.
                        if (pageCallbackHelper == null) {
                            pageCallbackHelper = new PageViewInteractorImpl();
                            pageCallbackHelper.attach(binder, PagerPresenter.this);
                        }
                        pageCallbackHelper.loadPageContents(parent, null);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (listener != null) {
                        listener.onError2(errorCode, message);
                    }
                }
            });
        } else if (options != null) {
            if (sectionLoader == null) {
                sectionLoader = new SignatureFileService();
            }
            sectionLoader.attach(options, this);
            sectionLoader.loadSignatureFiles(new ResultListener<List<ReferenceEntry>>() {

                @Override
                public void onSuccess(List<ReferenceEntry> response) {
                    List<BinderEntity> pages = new ArrayList<>();
                    if (response != null) {
                        for (ReferenceEntry section : response) {
                            if (section.isOriginalFileDeleted()) {
                                continue;
                            }
                            pages.addAll(collectPages(section));
                        }
                    }

                    if (listener != null) {
                        listener.onSuccess(pages);
                    }
                    if (!pages.isEmpty()) {
                        Folder parent = null;
                        BinderEntity page = pages.get(0);
                        if (page instanceof BinderItem) {
                            BinderItem file = (BinderItem) page;
                            parent = file.getParent();
                        } else if (page instanceof Page) {
                            Page page1 = (Page) page;
                            BinderItem file = page1.getFile();
                            parent = file.getParent();
                        }
                        if (pageCallbackHelper == null) {
                            pageCallbackHelper = new PageViewInteractorImpl();
                            pageCallbackHelper.attach(binder, PagerPresenter.this);
                        }
                        pageCallbackHelper.loadPageContents(parent, null);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (listener != null) {
                        listener.onError2(errorCode, message);
                    }
                }
            });
        } else if (target != null) {

            Log.i(TAG, "reload: show todo attachments");
            if (attachmentLoader == null) {
                attachmentLoader = new TodoProfileInteractor();
            }
            // Only message, contact, member and search callbacks touch the view; search results
            // are fed through onActivitiesAdded and the rest are empty.
            TodoDetailInteractor.SessionListener sessionListener = new TodoDetailInteractor.SessionListener() {
                @Override
                public void onSessionsLoaded(List<Feed> chatList) {

                }

                @Override
                public void onDisconnected2() {

                }

                @Override
                public void onMessagesLoaded(List<ReferenceEntry> messages) {
                    if (view != null) {
                        view.replaceItems(null);
                    }
                }


                @Override
                public void onSearchResults(List<Feed> chatList) {
                    onActivitiesAdded(chatList);
                }

                @Override
                public void onSessionsUpdated(List<Feed> chatList) {

                }

                @Override
                public void onContactsLoaded(List<ReferenceEntry> contacts) {
                    if (view != null) {
                        view.replaceItems(null);
                    }
                }

                @Override
                public void onMembersLoaded(List<ReferenceEntry> members) {
                    if (view != null) {
                        view.updateItems(null);
                    }
                }

                @Override
                public void onReset2() {

                }

                @Override
                public void onConnected2() {

                }
            };

            // The session listener is bound to the target before fetchSessions and fetchContacts
            // are issued.
            attachmentLoader.bindSessionListener(target, sessionListener);
            attachmentLoader.fetchSessions(null);
            // The contact entries are flattened with collectPages, and that list is what the
            // caller's listener receives in this branch.
            attachmentLoader.fetchContacts(new ResultListener<List<ReferenceEntry>>() {
                @Override
                public void onSuccess(List<ReferenceEntry> response) {
                    List<BinderEntity> pages = new ArrayList<>();
                    if (response != null) {
                        for (ReferenceEntry section : response) {
                            if (section.isOriginalFileDeleted()) {
                                continue;
                            }
                            pages.addAll(collectPages(section));
                        }
                    }

                    if (listener != null) {
                        listener.onSuccess(pages);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (listener != null) {
                        listener.onError2(errorCode, message);
                    }
                }
            });

            // Folder pages are also loaded for an opened item, but with a null listener, so the
            // caller's listener is fed only by fetchContacts.
            if (currentItem != null) {
                Log.i(TAG, "reload: show normal pages");
                if (pageCallbackHelper == null) {
                    pageCallbackHelper = new PageViewInteractorImpl();
                    pageCallbackHelper.attach(binder, PagerPresenter.this);
                }
                pageCallbackHelper.loadPageContents(folder, null);
            }
        } else if (currentItem != null) {
            Log.i(TAG, "reload: show normal pages");
            if (pageCallbackHelper == null) {
                pageCallbackHelper = new PageViewInteractorImpl();
                pageCallbackHelper.attach(binder, PagerPresenter.this);
            }
            // In the plain case the caller's listener goes straight to the interactor instead of
            // being wrapped.
            pageCallbackHelper.loadPageContents(folder, listener);
        } else {
            Log.w(TAG, "reload: no opened page!");
        }
    }

    @Override
    public void onActivitiesUpdated(List<Feed> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (Feed item : list) {
            if (item.getType() == 606) {
                if (view != null && !item.isTodoAttachmentDeleted()) {
                    view.replaceItems(null);
                }
            }
        }
    }

    @Override
    public void onPagesUpdated(List<Page> list) {
        if (view != null) {
            view.updateItems(list);
        }
    }

    @Override
    public void onFoldersRemoved(List<Folder> folders) {
        if (view != null) {
            view.refreshView();
        }
    }

    /**
     * Each helper is released and cleared; lazily created ones are rebuilt by the next loadPages,
     * but the loader and subscriber come only from attachTag, so it must run again before
     * attachView or onOnlineChanged.
     */
    @Override
    public void pause() {
        Log.w(TAG, "cleanup");
        if (pageCallbackHelper != null) {
            pageCallbackHelper.cleanup();
            pageCallbackHelper = null;
        }

        if (itemLoader != null) {
            itemLoader.release();
            itemLoader = null;
        }

        if (subscriber != null) {
            subscriber.release();
            subscriber = null;
        }

        if (pagerLoader != null) {
            pagerLoader.disconnect();
            pagerLoader = null;
        }

        if (attachmentLoader != null) {
            attachmentLoader.release();
            attachmentLoader = null;
        }
        if (sectionLoader != null) {
            sectionLoader.release();
            sectionLoader = null;
        }
    }

    @Override
    public void onFilesUpdated(List<BinderItem> list) {
        if (view != null) {
            view.updateItems(list);
        }
        if (target != null) {
            MessageBusEvent stateChanged = MessageBusEvent.obtain(null, 507);
            EventBus.getDefault().post(stateChanged);
        }
    }

    /**
     * This and the other empty callbacks below leave the pager unchanged for their events.
     */
    @Override
    public void onItemsLoaded(List<GroupMembership> meetTracks) {
    }

    @Override
    public void onFoldersAdded(List<Folder> folders) {
    }

    @Override
    public void onFlowDeleted() {
    }

    @Override
    public void onStepsUpdated(List<BinderTransaction.Step> list) {
    }

    @Override
    public void onItemsUpdated(List<GroupMembership> meetTracks) {
    }

    @Override
    public void onStatus(int result) {
    }

    @Override
    public void onFlowUpdated() {
    }

    @Override
    public void onWarning(int errorCode, String errorMessage) {
    }

    @Override
    public void onErrorCode(int errorCode, String errorMessage) {
    }

    /**
     * Only drops the view, so the null checks turn later callbacks into no-ops; loaders keep
     * running until pause.
     */
    @Override
    public void destroy() {
        view = null;
    }

    @Override
    public void onFlowAdded() {
    }

    @Override
    public void onFoldersUpdated(List<Folder> folders) {
    }

    @Override
    public void onFailure(int requestCode, String errorMessage) {
    }

    /**
     * Nothing sets reloadEnabled back to true, so reloads stay off for the rest of this
     * presenter's life.
     */
    @Override
    public void cancel() {
        reloadEnabled = false;
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onSyncFinished() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onStepsAdded(List<BinderTransaction.Step> list) {
    }

    @Override
    public void onStepsDeleted(List<BinderTransaction.Step> list) {
    }

    @Override
    public void onLogin() {
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onItemChanged(ApiClient.ItemRecord itemRecord) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onItemsRemoved(List<GroupMembership> meetTracks) {
    }

    @Override
    public void onProgress(GroupMembership meetTrackMeeting, long count) {
    }

    @Override
    public void onActivitiesDeleted(List<Feed> list) {
    }


}
