/*
 * Presenter behind a meeting's chat view, built on the board whose id bindModel receives.
 * bindModel must come first: it stores the board id, registers on the meet event bus and creates
 * the upload manager and binder action service that attachView, the share methods and destroy use.
 * Shared files and pages become public share links shown on the view, with a progress indicator
 * and errors reported there. Chat input goes to the current meet chat, participant list events
 * reach the view, and canSend reads the group's chat settings. The view is attached and detached
 * separately from destroy, so each result checks it for null first.
 */
package chat;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import app.binder.file.Lifecycle;
import app.kit.ApplicationDelegate;
import app.model.BinderItem;
import app.model.Board;
import app.model.Element;
import app.model.Page;
import app.model.Resource;
import app.files.FileInfo;

import app.sync.GroupManager;
import app.sync.SessionManager;

import org.greenrobot.eventbus.Subscribe;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderService;
import app.meet3.BoardInteractor;
import app.meet3.EventNotifier;
import app.meet3.FileManager;
import app.meet3.FileUploadManager;
import app.meet3.MeetingService;
import app.meet3.PageManager;
import app.meet3.ResultListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class MeetChatPresenter implements ChatPresenter,Lifecycle {
    private static final String TAG = "d";
    /**
     * Null before attachView and after detachView; asynchronous results can arrive in either
     * state, so every use is guarded.
     */
    private ChatView view;
    private MeetingService subscription;
    private ApiClient shareService;
    protected Board shareInfo;
    /**
     * Null until bindModel; it is the board segment of every share link built below.
     */
    private String boardId=null;
    /**
     * Holds the list from the latest successful subscribeElements fetch, which completes on the
     * service's own callback; destroy clears it to null.
     */
    private AtomicReference<List<Element>> elements = new AtomicReference<>();


    /**
     * Group settings read by canSend; it is set only in bindModel.
     */
    private GroupManager meetSession;

    /**
     * Registering here lets both onSubscribeEvent overloads receive events until destroy
     * unregisters them.
     */
    @Override
    public void bindModel(String boardId) {
        this.boardId=boardId;
        MeetEventBus.register(this);

        meetSession = SessionManager.getInstance().getMessageCache();
        shareInfo = new Board();
        shareInfo.setId(boardId);
        subscription = new FileUploadManager();
        subscription.setBinder(shareInfo);



        shareService = new BinderActionsFactory();


    }

    @Override
    public void onFileSent(String relativeUrl, Resource resource, BinderItem shareData) {
        // A null resource returns before any progress is shown.
        if (resource == null) {
            return;
        }

        final String fileName = resource.getFullName();
        // After destroy shareService is null, so nothing is shown or requested.
        if (shareService != null) {
            if (view != null) {
                view.showProgress();
            }
            shareService.submitEntry(resource, new EventNotifier() {
                @Override
                public void notifyEvent(String binderViewUrl, String binderRowViewUrl, String resourceDownloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}",
                            binderViewUrl, binderRowViewUrl, resourceDownloadUrl);

                    // The link is server + "/board/" + boardId + relativeUrl, plus the tail of the
                    // download URL from its last "&t=" on; for boardId "B1", relativeUrl "/r" and
                    // a download URL "x?id=9&t=k" it is ".../board/B1/r&t=k".
                    String url = ApplicationDelegate.getInstance().getServerUrl() + "/board/" + boardId + relativeUrl;
                    String data = resourceDownloadUrl.substring(resourceDownloadUrl.lastIndexOf("&t="), resourceDownloadUrl.length());
                    String shareResourceUrl = url + data;

                    if (view != null) {
                        view.showShareLink(shareResourceUrl, fileName, shareData);
                        view.hideProgress();

                    }
                }

                @Override
                public void notifyError(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {

                        // On failure the resource's own URL is shared instead, with its resource
                        // file as the share data; only a resource with no URL shows the error.
                        String url = resource.getUrl();
                        if (TextUtils.isEmpty(url)) {
                            view.showError(errorCode, message);
                        } else {
                            view.showShareLink(url, fileName, resource.getResourceFile());

                        }
                        view.hideProgress();

                    }
                }
            });
        }
    }

    /**
     * Expects bindModel to have run, since it uses shareService and boardId. The participant list
     * is filled only when a chat already exists after joinChat2.
     */
    @Override
    public void attachView(ChatView view) {


        this.view = view;

        shareService.fetchDetails(boardId,null);

        MeetManager.getInstance().joinChat2();


        if (MeetManager.getInstance().getChat()!=null)
        view.setListItems(MeetManager.getInstance().getChat().getParticipants());
    }

    /**
     * With no current chat the file is dropped without a callback; the result is only logged.
     */
    @Override
    public void attachFile(FileInfo info) {
        if(MeetManager.getInstance().getChat()!=null)
            MeetManager.getInstance().getChat().inviteContact(info, new Callback<Void>() {
                @Override
                public void onError(ListItem error) {
                    Log.e(TAG, "sendChat(), code={}, message={}", error.getIndex(), error.getLabel());
                }

                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "sendChat(), success={}", result);
                }
            });
    }

    /**
     * Returns whatever the reference holds at the moment of return: null before any fetch has
     * succeeded, otherwise the list from the most recent successful fetch.
     */
    @Override
    public List<Element> subscribeElements(Page page) {

        BoardInteractor mBoardInteractor=new PageManager();


        mBoardInteractor.bindListener(page,null);
        mBoardInteractor.fetchAllUsers(new ResultListener<List<Element>>() {
            @Override
            public void onSuccess(List<Element> element2s) {

                elements.set(element2s);

            }

            @Override
            public void onError2(int code, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", code, message);
            }
        });





        return elements.get();
    }

    /**
     * The message goes to the chat's removeParticipant; as with attachFile, nothing happens
     * without a chat and the outcome is only logged.
     */
    @Override
    public void sendText(final String message) {
        if (MeetManager.getInstance().getChat()!=null)
            MeetManager.getInstance().getChat().removeParticipant(message, new Callback<Void>() {
            @Override
            public void onError(ListItem error) {
                Log.e(TAG, "sendChat(), code={}, message={}", error.getIndex(), error.getLabel());
            }

            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "sendChat(), success={}", result);
            }
        });

    }

    @Override
    public void onItemsLoaded(String relativeUrl, List<Page> pageList, boolean canEdit) {
        // A null or empty list returns before progress is shown; only the first page names the
        // file, though the whole list is requested.
        if (pageList == null || pageList.isEmpty()) {
            return;
        }

        Page page = pageList.get(0);
        final BinderItem shareData = page.getFile();
        String fileName = null;

        if (shareData != null) {
            fileName = shareData.getName();
        }

        // Without a file name, the page's sequence number is used.
        if (TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(page.getSequence());
        }

        if (page.getPageType() == 70) {
            fileName = fileName + ".mp4";
        }
        if (page.getPageType() == 20) {
            fileName = fileName + ".html";
        }
        // When the user cannot edit, the last extension is swapped for ".pdf". For a page named
        // "report.docx" the result is "report.pdf"; for an unnamed page with sequence 3 and type
        // 70 the name goes "3", "3.mp4", then "3.pdf".
        if (!canEdit) {
            if (fileName.contains(".")) {
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            }
            fileName = fileName + ".pdf";
        }
        if (view != null) {
            view.showProgress();
        }

        BinderService fileRequest = new FileManager();

        // Reuses the binder service's session, so bindModel must have run and destroy must not
        // have.
        fileRequest.initWithListeners(shareService.getSession(), null, null);
        final String shareFileName = fileName;
        fileRequest.requestFilesAndPagesPublicUrl(null,
                pageList, new EventNotifier() {
                    @Override
                    public void notifyEvent(String binderViewUrl, String binderRowViewUrl, String resourceDownloadUrl) {
                        Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}",
                                binderViewUrl, binderRowViewUrl, resourceDownloadUrl);

                        String url = ApplicationDelegate.getInstance().getServerUrl() + "/board/" + boardId + relativeUrl;
                        String data = resourceDownloadUrl.substring(resourceDownloadUrl.lastIndexOf("&t="), resourceDownloadUrl.length());
                        String shareResourceUrl = url + data;

                        if (view != null) {
                            view.hideProgress();
                            view.showShareLink(shareResourceUrl, shareFileName, shareData);
                        }
                    }

                    @Override
                    public void notifyError(int code, String message) {
                        Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code, message);
                        if (view != null) {
                            view.hideProgress();
                            view.showError(code, message);
                        }
                    }
                });
    }

    /**
     * EventBus picks the overload by the posted event's class. Payloads of these three types are
     * cast to participant lists without a check; any other type is ignored.
     */
    @Subscribe
    public void onSubscribeEvent(final MeetEventBus.PayloadEvent event) {
        switch (event.getType()) {
            case 2058:
                if (view != null)
                    view.onElementsAdded((List<Participant>) event.payload);
                break;
            case 2059:
                if (view != null)
                    view.onElementsUpdated((List<Participant>) event.payload);
                break;
            case 2060:
                if (view != null)
                    view.onElementsRemoved((List<Participant>) event.payload);
                break;
        }
    }

    @Override
    public boolean canSend() {
        // Attendees (neither presenter nor host) follow the attendee chat flag; hosts and
        // presenters follow the host/presenter flag.
        if(!MeetManager.getInstance().isPresenter()&&!MeetManager.getInstance().isHost())
            return meetSession.getGroup().isAttendeeChatEnabled();
        else return meetSession.getGroup().isHostPresenterChatEnabled();
    }

    /**
     * Unregistering first stops bus events from reaching released services; nulling the fields
     * makes a second call skip the release steps.
     */
    @Override
    public void destroy() {
        MeetEventBus.unregister(this);
        if (subscription != null) {
            subscription.release();
            subscription = null;
        }

        if (shareService != null) {
            shareService.disconnect();
            shareService = null;
        }
        elements.set(null);
    }

    @Subscribe
    public void onSubscribeEvent(final MeetEventBus.ParticipantEvent event) {
        // Only this event type, and only while a meeting is in progress, updates sharing; it is
        // enabled exactly when the user is host.
        if (event.getType() == 1034 && view != null) {
            if (MeetManager.getInstance().isMeetInProgress()) {
                view.setSharingEnabled(MeetManager.getInstance().isHost());
            }
        }
    }


    /**
     * Leaves bus registration and services running; pending callbacks then skip the view.
     */
    @Override
    public void detachView() {
        this.view = null;
    }
}
