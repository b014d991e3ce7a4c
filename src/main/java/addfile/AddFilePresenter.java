package addfile;

import android.net.Uri;

import com.belrazo.util.Log;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.chatconfig.ChatDispatcher;
import app.chatconfig.ChatLoader;
import app.meet3.BinderInteractorImpl;
import app.meet3.FileUploadManager;
import app.meet3.MeetingService;
import app.meet3.ResultListener;
import app.meetings.model.MeetingEvent;
import app.model.Binder3;
import app.model.Board;
import app.model.Folder;
import app.model.UserBinder;
import app.ui.base.BasePresenter;
import app.util6.ContactRequest;

/**
 * Presenter behind the add-file menu (AddFileFragment): it holds the binder the picked items go
 * into and creates or uploads them there through the binder's upload service. Upload errors are
 * reported to the view's onError.
 */
public class AddFilePresenter<V extends RequestCallback> extends BasePresenter<V, UserBinder> {
    private static final String TAG = "AddFilePresenter";

    protected UserBinder userBinder;
    protected Board binder;
    protected MeetingService uploadService;
    private boolean syncing;

    /**
     * A subclass may set binder before calling this; otherwise a board keyed by the user binder's
     * board id is made here.
     */
    public void initialize(UserBinder userBinder) {
        this.userBinder = userBinder;
        if (binder == null) {
            binder = new Board();
            binder.setBoardId(userBinder.getBoardId());
        }
        uploadService = new FileUploadManager();
        uploadService.setBinder(binder);
    }

    @Override
    public void bindModel(UserBinder model) {
        initialize(model);
    }

    /**
     * Uploads wait for the chat's content loader, which may check a file before it is sent.
     */
    public void importFiles(ChatLoader loader) {
        if (uploadService != null) {
            uploadService.setCallback(loader);
        }
    }

    public void setChatContentListener(ChatDispatcher dispatcher) {
        if (uploadService != null) {
            uploadService.setCustomContentBinder(null, dispatcher);
        }
    }

    /**
     * A local binder is synced to the server first (once per presenter); the binder that comes
     * back is posted as a create-whiteboard event, whose handler calls this again on it. On a
     * synced binder the whiteboard is created in the folder.
     */
    public void syncLocalBoard(final Folder folder, final int width, final int height, final String name) {
        if (!syncing && binder.isLocal()) {
            ContactRequest.syncLocalBoard(binder.getId(), new ResultListener<String>() {
                @Override
                public void onSuccess(String response) {
                    Log.i(TAG, "syncLocalBoard: response={}", response);
                    new BinderInteractorImpl().fetchItem(response, new ResultListener<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder result) {
                            MeetingEvent event = new MeetingEvent(MeetingEvent.MeetingEventType.CREATE_WHITEBOARD, binder.getId(), result);
                            event.setListener(folder);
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
            syncing = true;
        } else if (!binder.isLocal() && uploadService != null) {
            uploadService.createWhiteboardFile2(folder, width, height, name, false, null, uploadCallback("createWhiteboardFile"));
        }
    }

    public void uploadFileWithName(Folder folder, String path, String name) {
        if (uploadService != null) {
            uploadService.uploadFilePath(null, folder, path, name, false, null, uploadCallback("uploadFile"));
        }
    }

    public void uploadPdfFile(Folder folder, String path, String name) {
        uploadFileWithName(folder, path, name);
    }

    public void uploadFromUris(List<Uri> uris, Folder folder) {
        if (uploadService != null && uris != null) {
            for (Uri uri : uris) {
                uploadService.uploadResourceFile(null, folder, uri, null, false, null, uploadCallback("uploadUri"));
            }
        }
    }

    private ResultListener<Binder3> uploadCallback(final String op) {
        return new ResultListener<Binder3>() {
            @Override
            public void onSuccess(Binder3 file) {
                Log.d(TAG, "{}: done", op);
            }

            @Override
            public void onError(int errCode, String reason) {
                Log.e(TAG, "{}: errorCode={}, message={}", op, errCode, reason);
                if (view != null) {
                    view.onError(errCode, reason);
                }
            }
        };
    }

    @Override
    public void destroy() {
        if (uploadService != null) {
            uploadService.release();
            uploadService = null;
        }
        syncing = false;
        super.destroy();
    }
}
