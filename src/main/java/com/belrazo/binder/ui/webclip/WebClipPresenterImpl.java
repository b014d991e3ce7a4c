/*
 * Saves either a bookmarked URL or a captured image into a binder for the web clip screen.
 * bindModel must run first: it builds the Board and the FileUploadManager, and both save paths log
 * and return without them. Each successful save is posted on the EventBus rather than returned to
 * the view. destroy releases the upload manager and clears it, so later saves do nothing until
 * bindModel runs again.
 */
package com.belrazo.binder.ui.webclip;

import android.text.TextUtils;

import app.ui.base.BasePresenter;
import app.ui.base.BaseView;
import org.greenrobot.eventbus.EventBus;
import app.core.KeyValueCache;
import app.chat3.ChatController;
import app.chat.live.MepClientDelegate;
import app.meetings.model.BusEvent;
import app.util4.ChatFileUtils;
import app.model.BinderItem;
import app.model.Board;
import app.model.Folder;
import app.model.UserBinder;
import app.meet3.FileManager;
import app.meet3.FileUploadManager;
import app.meet3.MeetingService;
import app.meet3.ResultListener;

import com.belrazo.util.Log;

import java.io.File;
import java.util.List;

public class WebClipPresenterImpl extends BasePresenter<BaseView, UserBinder> implements WebClipPresenter {

    private static final String TAG = "e";

    private MeetingService mInteractor;
    private ChatController mChatController;
    /**
     * This Board holds only the bound binder's id. It is shared by the upload manager and by the
     * FileManager that lists existing files in saveClip.
     */
    private Board mBinderModel;

    /**
     * Every successful create goes out as a BusEvent with code 122 and the created BinderItem as
     * payload; listeners match on that code.
     */
    private void postWebClipResult(BinderItem binderFile) {
        BusEvent event = new BusEvent(122);
        event.setPayload(binderFile);
        EventBus.getDefault().post(event);
    }

    @Override
    public void bookmarkUrl(String url, Folder binder, String subject) {
        if (mInteractor == null) {
            Log.e(TAG, "createUrlFile mInteractor is null");
            return;
        }

        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "createUrlFile(), <url> must not be empty!");
            return;
        }

        // The result arrives asynchronously through the listener. A failure is only logged, so the
        // caller gets no signal of it.
        mInteractor.createUrlFile3(null, binder, url, null, false, null, new ResultListener<BinderItem>() {
            @Override
            public void onSuccess(BinderItem binderFile) {
                postWebClipResult(binderFile);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    @Override
    public void saveClip(Folder binder, final String filePath, final String name, final long width, final long height, final String type, final String desc) {
        if (mInteractor == null) {
            Log.e(TAG, "createImageFile mInteractor is null");
            return;
        }

        // The target folder's files are listed first so the new image's name can be built against
        // them. The image is created only inside that listing's success callback.
        FileManager interactor = new FileManager();
        interactor.initWithListeners(mBinderModel, null, null);
        interactor.subscribeSubFiles4(binder, new ResultListener<List<BinderItem>>() {
            @Override
            public void onSuccess(List<BinderItem> binderFileList) {
                String newName = name;
                // A null or empty name falls back to the file name from the path, e.g.
                // "/cache/clip_1.png" gives "clip_1.png". That name is then passed to
                // ChatFileUtils.buildName together with the listed items.
                if (TextUtils.isEmpty(name)) {
                    File file = new File(filePath);
                    newName = file.getName();
                }
                newName = ChatFileUtils.buildName(newName, binderFileList);
                mInteractor.createImageFile4(null, binder, filePath, newName, width, height, type, desc, false, null, new ResultListener<BinderItem>() {
                    @Override
                    public void onSuccess(BinderItem binderFile) {
                        postWebClipResult(binderFile);
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "createImageFile errorCode = {}, message = {}", errorCode, message);
                    }
                });
            }

            // If listing fails, nothing is uploaded and the error is logged.
            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        if (mInteractor != null) {
            mInteractor.release();
            mInteractor = null;
        }
    }

    @Override
    public void bindModel(UserBinder binder) {
        // A null binder returns before anything is built, leaving any earlier board and interactor
        // as they were.
        if (binder == null) {
            return;
        }
        mBinderModel = new Board();
        mBinderModel.setBoardId(binder.getBoardId());
        mInteractor = new FileUploadManager();
        mInteractor.setBinder(mBinderModel);

        // Set Callback
        mChatController = (ChatController) KeyValueCache.getInstance().get(binder.getBoardId(), "ChatController");
        // The ChatController is looked up in KeyValueCache by board id and the "ChatController"
        // key. When none is cached, no callback settings are set on the interactor.
        if (mChatController != null) {
            mInteractor.setCallback(mChatController.getSettings());
        }

        mInteractor.setCustomContentBinder(null, MepClientDelegate.getCustomContentProvider());
    }
}
