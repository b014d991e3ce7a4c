/*
 * Handles file sharing and management for a binder entity, built on BinderFilePresenter, which
 * supplies binderObject, binderInteractor and view. A BinderService file manager is created by
 * initFileManager, created again on each online change, and released in destroy; deleteFile2,
 * sharePublicLink, requestPublicViewUrl2 and the email step call it without a null check, so
 * initFileManager must run first. Public links are built from the server URL, the binder id, an
 * email string and the token tail of the returned download URL. sharePublicLink remembers the
 * shared page, and a later bus event of type 112 with link type 1 emails that page to the chosen
 * contacts and then clears it.
 */
package app.actionobject;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.binder.file.Lifecycle;
import app.chat.item.ContactInfo;
import app.chat.live.MepClientDelegate;
import app.kit.ApplicationDelegate;
import app.meet.config.CodeListener;
import app.meet.config.MeetConfig;
import app.meet3.BinderService;
import app.meet3.EventNotifier;
import app.meet3.FileManager;
import app.meet3.PageManager;
import app.meet3.ResultListener;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.Element;
import app.model.Page;
import app.model.Resource;
import app.util4.ChatPermissions;
import binder.file.FileView;
import app.meetings.model.BusEvent;
import org.greenrobot.eventbus.Subscribe;

public abstract class FileSharePresenter<T extends BinderEntity> extends BinderFilePresenter<FileView, T> implements BinderService.BinderListener, Lifecycle {

    private static final String TAG = "a";
    protected BinderService fileManager;
    /**
     * Written from the fetch callback and read by subscribeElements, so an AtomicReference is
     * used; destroy resets it to null.
     */
    private AtomicReference<List<Element>> elements = new AtomicReference<>();
    /**
     * Set by a successful sharePublicLink and cleared after the email request finishes, whether it
     * succeeds or fails.
     */
    private List<Page> pendingShareElements = null;

    public abstract void bindItem(T item);

    @Override
    public List<Element> subscribeElements(Page page) {
        final PageManager pageManager = new PageManager();
        pageManager.bindListener(page, null);
        pageManager.fetchAllUsers(new ResultListener<List<Element>>() {
            @Override
            public void onSuccess(List<Element> result) {
                elements.set(result);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });
        return elements.get();
    }

    /**
     * Creates a new FileManager on every call, including each online change, releasing the one it
     * replaces.
     */
    public void initFileManager() {
        if (fileManager != null) {
            fileManager.release();
        }
        fileManager = new FileManager();
        // The presenter registers itself as the binder listener, so binder events come back to
        // this instance.
        fileManager.initWithListeners(binderObject, this, null);
        fileManager.setListener(MepClientDelegate.getCustomContentProvider());
    }

    /**
     * Does nothing for a null element, and nothing (no progress either) when there is no binder
     * interactor. The element's full name is taken now and later passed to openUrl with the link.
     */
    public void shareElement(String email, Resource element) {
        if (element == null) {
            return;
        }
        String string = element.getFullName();
        if (binderInteractor != null) {
            if (view != null) {
                view.showProgress();
            }
            binderInteractor.submitEntry(element, new EventNotifier() {
                @Override
                public void notifyEvent(String publicMediumUrl, String publicThumbUrl, String publicUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", publicMediumUrl, publicThumbUrl, publicUrl);
                    String publicLink = ApplicationDelegate.getInstance().getServerUrl() + "/board/" + binderObject.getId() + email;
                    // Appends the download URL from its last "&t=" to the end, e.g. "…?id=7&t=abc"
                    // adds "&t=abc" after the binder id and email.
                    publicLink = publicLink + publicUrl.substring(publicUrl.lastIndexOf("&t="), publicUrl.length());
                    if (view != null) {
                        view.openUrl(publicLink, string, element.getResourceFile());
                        // The progress shown before the request is hidden in both the success and
                        // the error callback.
                        view.hideProgress();
                    }
                }

                @Override
                public void notifyError(int errorCode, String errorMsg) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, errorMsg);
                    if (view != null) {
                        view.onOperationError(errorCode, errorMsg);
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void onOnlineChanged(boolean online) {
        // The base class handles the change first, then a new file manager replaces the old one.
        super.onOnlineChanged(online);
        initFileManager();
    }

    /**
     * A null file is logged and skipped; otherwise the single file is sent for deletion, and the
     * result is only logged.
     */
    public void deleteFile2(final BinderItem file) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }
        fileManager.deleteFiles(Arrays.asList(file), new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.e(TAG, "deleteFile(), success!");
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "deleteFile(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Hands the code to the global CodeListener from MeetConfig and returns true only if one is
     * registered.
     */
    public boolean notifyError(int code, String errorMsg) {
        CodeListener codeListener = MeetConfig.getCodeListener();
        if (codeListener != null) {
            codeListener.onCode(code, errorMsg);
            return true;
        }
        return false;
    }

    public boolean shouldConfirmShare(String mimeType, String size, String downloadsEnabled) {
        // Returns false for any arguments.
        return false;
    }

    public void sharePublicLink(final Page page) {
        if (view != null) {
            view.showProgress();
        }
        List<BinderItem> files = null;
        List<Page> pages = null;
        // A GIF page is requested through its file, any other page through the page itself; the
        // unused list stays null.
        if (page.isGif()) {
            files = Arrays.asList(page.getFile());
        } else {
            pages = Arrays.asList(page);
        }
        fileManager.requestFilesAndPagesPublicUrl(files, pages, new EventNotifier() {
            @Override
            public void notifyEvent(String publicMediumUrl, String publicThumbUrl, String publicUrl) {
                if (view != null) {
                    view.hideProgress();
                    view.showPageViewer(page, publicMediumUrl, publicThumbUrl, publicUrl);
                }
                // Remembers the page so a later email event can send its public link; an error
                // leaves the previous value unchanged.
                pendingShareElements = Arrays.asList(page);
            }

            @Override
            public void notifyError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showActionError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Only the first page sets the name, while all pages go into the request. The name is the
     * file's name, or else the page sequence; page type 70 adds ".mp4", and a non-original request
     * replaces the last extension with ".pdf". For example, sequence 3 of type 70 gives "3.mp4",
     * or "3.pdf" when not original.
     */
    public void requestPublicViewUrl2(final String email, List<Page> pages, boolean isOriginal) {
        if (pages == null || pages.isEmpty()) {
            return;
        }
        final Page page = pages.get(0);
        BinderItem binder3 = page.getFile();
        String fileName = null;
        if (binder3 != null) {
            fileName = binder3.getName();
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(page.getSequence());
        }
        if (page.getPageType() == 70) {
            fileName = fileName + ".mp4";
        }
        if (!isOriginal) {
            // Cuts at the last dot, so "a.b.png" becomes "a.b.pdf".
            if (fileName.contains(".")) {
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            }
            fileName = fileName + ".pdf";
        }
        final BinderItem file = binder3;
        final String finalName = fileName;
        if (view != null) {
            view.showProgress();
        }
        fileManager.requestFilesAndPagesPublicUrl(null, pages, new EventNotifier() {
            @Override
            public void notifyEvent(String publicMediumUrl, String publicThumbUrl, String publicUrl) {
                Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", publicMediumUrl, publicThumbUrl, publicUrl);
                String publicLink = ApplicationDelegate.getInstance().getServerUrl() + "/board/" + binderObject.getId() + email;
                // Builds the link the same way as shareElement: server URL, "/board/", binder id,
                // email, then the "&t=" tail of the download URL.
                publicLink = publicLink + publicUrl.substring(publicUrl.lastIndexOf("&t="), publicUrl.length());
                if (view != null) {
                    view.hideProgress();
                    view.openUrl(publicLink, finalName, file);
                }
            }

            @Override
            public void notifyError(int errorCode, String errorMsg) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                    view.onOperationError(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Only type 112 is handled here; every event then goes on to the base class.
        if (event.getType() == 112) {
            int resultCode = event.getBundle().getInt("email_public_link_type");
            List<ContactInfo> payload = (List<ContactInfo>) event.getPayload();
            List<String> emails = new ArrayList<>();
            if (payload != null) {
                for (ContactInfo user : payload) {
                    // Null payloads give an empty address list; each contact adds its address, in
                    // order.
                    emails.add(user.getEmail2());
                }
            }

            if (resultCode == 1) {
                if (pendingShareElements == null) {
                    // Returning here, with nothing pending, also skips super.onSubscribeEvent for
                    // this event.
                    return;
                }
                fileManager.emailPublicViewUrl(null, null, pendingShareElements, emails, null, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG, "emailPublicViewUrl onCompleted");
                        // Cleared on both outcomes, so the same pages are not emailed again by a
                        // later event.
                        pendingShareElements = null;
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                        pendingShareElements = null;
                    }
                });
            }
        }
        super.onSubscribeEvent(event);
    }

    /**
     * Whether the file may be shared out of the binder, by the binder's chat permissions.
     */
    public boolean isShareable() {
        return binderObject != null && new ChatPermissions(binderObject, false).canShare();
    }

    /**
     * Whether the file may be copied into another binder, by the binder's chat permissions.
     */
    public boolean canCopyToBinder() {
        return binderObject != null && new ChatPermissions(binderObject, false).canCopy();
    }

    @Override
    public void destroy() {
        // The file manager is released and nulled after the base class is torn down, so a second
        // destroy does not release it twice.
        super.destroy();
        if (fileManager != null) {
            fileManager.release();
            fileManager = null;
        }
        elements.set(null);
    }
}
