/*
 * Drives a single file's actions and keeps its view in step with data changes. bindItem submits
 * the file's original resource, hands the returned link to the view's showFileViewer, and keeps
 * that resource in pendingResource so a later email event can send it. onSubscribeEvent handles
 * bus events for emailing that link and for copying the file into another binder's folder, then
 * passes them on to the superclass. The page and file change callbacks compare ids with baseObject
 * and clear or refresh the view only when this file is affected.
 */
package binder.file;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.actionobject.FileSharePresenter;
import app.chat.item.ContactInfo;
import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.EventNotifier;
import app.meet3.ResultListener;
import app.res.FeatureFlags;
import app.util4.ChatFileUtils;
import app.meetings.model.BusEvent;
import feature.FeatureToggles;
import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.Folder;
import app.model.Page;
import app.model.Resource;
import app.model.UserBinder;

public class FilePresenter extends FileSharePresenter<BinderItem> {
    public static final String TAG = "b";
    /**
     * Set when bindItem gets a share link and cleared after an email batch finishes, on success or
     * failure; null means there is nothing to email.
     */
    private Resource pendingResource = null;

    public FilePresenter() {
    }

    @Override
    public void initFileManager() {
        super.initFileManager();
        // Subscribes to the sub folders of the file's parent folder; without a base object only a
        // warning is logged.
        if (this.baseObject != null) {
            Folder folder = this.baseObject.getParent();
            this.fileManager.subscribeSubFolders(folder, null);
        } else {
            Log.w(TAG, "subscribeFileCallback: no base object!");
        }

    }

    @Override
    public void bindItem(final BinderItem file) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
        } else {
            final Resource resource = file.getOriginalResource();
            // With no original resource the first page's public link is shared instead, and no
            // progress is shown.
            if (resource == null) {
                Log.w(TAG, "No original resource found!");
                this.sharePublicLink(file.getFirstPage());
            } else {
                if (this.view != null) {
                    this.view.showProgress();
                }

                // Progress is hidden on both outcomes; a success opens the share viewer for the
                // same file object that was passed in.
                this.binderInteractor.submitEntry(resource, new EventNotifier() {
                    @Override
                    public void notifyError(int errorCode, String message) {
                        if (FilePresenter.this.view != null) {
                            FilePresenter.this.view.hideProgress();
                            FilePresenter.this.view.showLoadError(errorCode, message);
                        }

                    }

                    @Override
                    public void notifyEvent(String url, String pwd, String allowDownload) {
                        if (FilePresenter.this.view != null) {
                            FilePresenter.this.view.hideProgress();
                            FilePresenter.this.view.showFileViewer(file, url, pwd, allowDownload);
                        }

                        // Stored even when the view is gone, so the email event can still use it.
                        FilePresenter.this.pendingResource = resource;
                    }
                });
            }
        }
    }

    @Override
    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(BusEvent busEvent) {
        Bundle bundle;
        UserBinder toBinder;
        Folder folder;
        switch (busEvent.getType()) {
            case 112:
                bundle = busEvent.getBundle();
                // Every contact's email is collected, and a null contact list gives an empty list;
                // only type 2 sends anything, so two contacts give two addresses in one sendBatch
                // call.
                int emailType = bundle.getInt("email_public_link_type");
                List<ContactInfo> contactList = (List) busEvent.getData();
                List<String> emailList = new ArrayList();
                if (contactList != null) {
                    Iterator iterator = contactList.iterator();

                    while (iterator.hasNext()) {
                        ContactInfo contactInfo = (ContactInfo) iterator.next();
                        emailList.add(contactInfo.getEmail2());
                    }
                }

                if (emailType == 2) {
                    // Without a pending resource the event is dropped here and never reaches the
                    // superclass.
                    if (this.pendingResource == null) {
                        return;
                    }

                    ApiClient client = new BinderActionsFactory();
                    client.setEventListener(null);
                    client.sendBatch(this.pendingResource, emailList, null, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            Log.d(FilePresenter.TAG, "emailPublicViewUrl onCompleted");
                            // Clearing on both results means each link can be emailed once;
                            // another email needs a new bindItem.
                            FilePresenter.this.pendingResource = null;
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(FilePresenter.TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, errorMsg);
                            FilePresenter.this.pendingResource = null;
                        }
                    });
                }
                // falls through to the superclass handling
            default:
                super.onSubscribeEvent(busEvent);
                break;
            case 119:
                bundle = busEvent.getBundle();
                // Only events whose action_module is 4, the value FileDetailFragment puts in its
                // copy arguments, copy the file; other 119 events go straight to the superclass.
                if (bundle.getInt("action_module") == 4) {
                    BinderFolderVO folderVO = (BinderFolderVO) org.parceler.Parcels.unwrap(bundle.getParcelable("BinderFolderVO"));
                    folder = null;
                    // The folder stays null when no folder VO came with the event.
                    if (folderVO != null) {
                        folder = folderVO.toBinderFolder();
                    }

                    toBinder = (UserBinder) busEvent.getData();
                    // A missing target binder ends handling without calling the superclass.
                    if (toBinder == null) {
                        return;
                    }

                    if (this.baseObject != null && this.fileManager != null) {
                        // Only baseObject is copied, as a one-item list; the new names come from
                        // ChatFileUtils using arg_file_list, and flag c0 decides whether existing
                        // files are overwritten.
                        List<BinderItem> fileList = new ArrayList();
                        fileList.add(this.baseObject);
                        this.showProgress();
                        boolean isOverwrite = FeatureToggles.getInstance().isEnabled(FeatureFlags.c0);
                        List<String> newFileNames = ChatFileUtils.getFileNames(fileList, bundle.getStringArrayList("arg_file_list"));
                        this.fileManager.copyFiles(fileList, toBinder.getBoardId(), folder, newFileNames, isOverwrite, false, null, new ResultListener<List<BinderItem>>() {
                            @Override
                            public void onSuccess(List<BinderItem> files) {
                                // Progress is hidden on success and on error; the error is only
                                // logged, not shown to the user.
                                FilePresenter.this.hideProgress();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(FilePresenter.TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, message);
                                FilePresenter.this.hideProgress();
                            }
                        });
                    }
                }
                // Every 119 event that reached this point goes to the superclass, whether or not a
                // copy was started.
                super.onSubscribeEvent(busEvent);
        }

    }

    @Override
    public void onPagesUpdated(List<Page> pages) {
        Log.i(TAG, "onBinderPagesUpdated");
        // The scan stops at the first page belonging to this file and clears the view once; it
        // also stops at the first page with no file, so later pages are not checked. baseObject
        // must be set.
        Iterator iterator = pages.iterator();

        while (true) {
            while (iterator.hasNext()) {
                Page page = (Page) iterator.next();
                BinderEntity file = page.getFile();
                if (file != null) {
                    if (TextUtils.equals(file.getId(), this.baseObject.getId())) {
                        if (this.view != null) {
                            this.view.clearList();
                        }
                        break;
                    }
                } else {
                    return;
                }
            }

            return;
        }
    }

    @Override
    public void onPagesAdded(List<Page> pages) {
        Log.i(TAG, "onBinderPagesCreated");
    }

    @Override
    public void onPagesRemoved(List<Page> pages) {
        Log.i(TAG, "onBinderPagesDeleted");
        // Same scan as onPagesUpdated, but a match calls onRefreshComplete instead of clearList.
        Iterator iterator = pages.iterator();

        while (true) {
            while (iterator.hasNext()) {
                Page page = (Page) iterator.next();
                BinderEntity file = page.getFile();
                if (file != null) {
                    if (TextUtils.equals(file.getId(), this.baseObject.getId())) {
                        if (this.view != null) {
                            this.view.onRefreshComplete();
                        }
                        break;
                    }
                } else {
                    return;
                }
            }

            return;
        }
    }

    @Override
    public void onFilesAdded(List<BinderItem> files) {
        Log.i(TAG, "onBinderFilesCreated");
    }

    @Override
    public void onFilesUpdated(List<BinderItem> files) {
        Log.i(TAG, "onBinderFilesUpdated");
        // Clears the view at most once, on the first updated file whose id matches baseObject.
        Iterator iterator = files.iterator();

        while (iterator.hasNext()) {
            BinderItem file = (BinderItem) iterator.next();
            if (TextUtils.equals(file.getId(), this.baseObject.getId())) {
                if (this.view != null) {
                    this.view.clearList();
                }
                break;
            }
        }

    }

    @Override
    public void onFilesDeleted(List<BinderItem> files) {
        Log.i(TAG, "onBinderFilesDeleted");
        // Refreshes the view at most once, on the first deleted file whose id matches baseObject.
        Iterator iterator = files.iterator();

        while (iterator.hasNext()) {
            BinderItem file = (BinderItem) iterator.next();
            if (TextUtils.equals(file.getId(), this.baseObject.getId())) {
                if (this.view != null) {
                    this.view.onRefreshComplete();
                }
                break;
            }
        }

    }

    @Override
    public void onFolderUpdated(Folder folder) {
        Log.i(TAG, "onBinderFileOrderUpdated");
    }

    @Override
    public void onFoldersAdded(List<Folder> folders) {
    }

    @Override
    public void onFoldersUpdated(List<Folder> folders) {
    }

    @Override
    public void onFoldersRemoved(List<Folder> folders) {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onStatus(int status) {
    }


}
