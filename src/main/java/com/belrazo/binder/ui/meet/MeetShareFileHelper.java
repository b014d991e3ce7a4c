/*
 * Runs the meeting's share-file flow: it builds and shows a file-import options dialog, turns each
 * chosen action id into a picker, camera, editor or external launch, and sends the results to one
 * ShareFileListener. Results arrive by three paths. Activity results must be forwarded by the host
 * to onActivityResultHandled, EventBus events arrive in onSubscribeEvent, and the document picker
 * is registered in the constructor. The helper holds the host fragment and the listener until
 * release, which clears them and unregisters from the bus; after that isFragmentDestroyed reports
 * true and most entry points return early. createFileImportDialog must run before
 * showFileSelector.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webclip.WebClipFragment;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.util.Log;

import addfile.FileImportFragment;
import addfile.FileImportOptionsFragment;
import app.ui.base.BaseView;
import app.boardlist.SelectBinderFragment;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.core.KeyValueCache;
import app.meet3.ResultListener;
import app.meet.config.MeetConfig;
import androidx.activity.result.contract.ActivityResultContracts;
import app.meetings.model.BusEvent;
import app.binder.file.BinderFileItem;
import app.kit.ApplicationDelegate;
import app.kit.ClientProvider;
import app.kit.ServiceProvider;
import app.media.ImageProcessor;
import app.model.BinderItem;
import app.model.Board;
import app.model.Folder;
import app.model.NestedEntity;
import app.model.Page;
import app.model.StubItem;
import app.model.UserBinder;
import org.parceler.Parcels;
import permission.PermissionRequester;
import app.place.PlaceInfo;
import app.place.PlaceSearchFragment;
import app.res.StringRes;
import app.meet.api.MeetSource;
import app.meet.impl.MeetUiCallbacks;
import app.util4.CameraIntents;
import app.util4.FileHelper;
import app.util4.FileUriUtils;
import app.util4.PageDrawUtils;
import app.util4.PhotoPicker;

import java.util.ArrayList;
import java.util.List;

public class MeetShareFileHelper {

    private static final String TAG = "ShareFileHelper";
    /**
     * Used both to show the dialog and to look it up in createFileImportDialog, so an instance the
     * FragmentManager already holds is reused rather than duplicated.
     */
    private static final String SHARE_FILES_DIALOG_TAG = "share_files_dialog";

    /**
     * Callbacks through which picked files, URLs, pages and media reach the helper's owner. Every
     * call site checks listener for null, so nothing is delivered after release.
     */
    public interface ShareFileListener {
        void onStubEntitySelected(StubItem resItem, NestedEntity stubEntity);

        void onFilePathPicked(String filePath);

        void onFileUriPicked(Uri uri);

        void onWebUrlPicked(String webUrl, String displayName);

        void onAddFileRequested();

        void onLocalFilesRequested();

        void onBinderPagesImported(String entryId, List<BinderItem> binderPages);

        void setAddFileButtonVisible(String context, boolean visible);

        void onVideoPicked(ImageProcessor.VideoInfo info);

        void onGeoLocationPicked(ImageProcessor.ImageInfo info, String address);

        void onWebNoteCreated(String path, String name);
    }

    /**
     * Host fragment that launches the pickers and receives their results. It is not final because
     * release sets it to null.
     */
    private Fragment fragment;
    private FileImportOptionsFragment fileImportDialog;

    private final PermissionRequester permissionRequester;
    private ShareFileListener listener;

    /**
     * Set once in the constructor. registerForActivityResult must be called before the fragment is
     * started, so registration cannot wait until the user chooses local storage.
     */
    private ActivityResultLauncher<String[]> fileSelectorLauncher;

    public MeetShareFileHelper(final Fragment fragment, final PermissionRequester permissionRequester, final ShareFileListener listener) {
        this.fragment = fragment;
        this.permissionRequester = permissionRequester;
        // Registration happens before listener is assigned. This works because the launcher
        // callback reads listener only when a result arrives.
        this.registerFileSelector();
        this.listener = listener;
        // Each registration must be balanced by release; otherwise the bus keeps a reference to
        // this helper and keeps delivering events to it.
        EventBus.getDefault().register(this);
    }

    /**
     * Events without extras count as not coming from the meeting. The MEET value matches what
     * createFileImportDialog and the action 500 branch put under REQUEST_FROM.
     */
    private boolean isRequestFromMeet(BusEvent event) {
        if (event.getExtras() != null) {
            return "MEET".equals(event.getExtras().getString("REQUEST_FROM"));
        }
        return false;
    }

    /**
     * Receives the list returned by the OpenMultipleDocuments contract, which is empty when the
     * user backs out, so a cancel forwards nothing. Each URI is passed on in a separate call.
     */
    private void onFilesPicked(List files) {
        for (int i = 0; i < files.size(); i++) {
            Uri uri = (Uri)files.get(i);
            Log.d(TAG, "pick file, uri=" + uri);
            if (listener != null) {
                listener.onFileUriPicked(uri);
            }
        }
    }

    private void openLocalStorage() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;
        permissionRequester.requestForCode(activity, 20150, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentDestroyed()) {
                    Log.w(TAG, "openLocalStorage: original fragment is destroyed!!");
                    return;
                }
                if (fileSelectorLauncher != null) fileSelectorLauncher.launch(new String[]{"*/*"});
            }
        });
    }

    private void openLocation4() {
        // When a bundle listener is configured and the meeting has a user binder, location picking
        // is handed to that listener and no permission is requested here. This path assumes
        // MeetManager already holds a binder object.
        UserBinder userBinder = MeetManager.getInstance().getBinderObject().getUserBoard();
        if (MeetConfig.getBundleListener() != null && userBinder != null) {
            MeetConfig.getBundleListener().openLocation(userBinder.getBoardId(), null);
            return;
        }

        FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;
        permissionRequester.requestForCode(activity, 20180, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentDestroyed()) {
                    Log.w(TAG, "openLocation: original fragment is destroyed!!");
                    return;
                }
                Log.d(TAG, "openLocation()");
                // Starts the place search with request code 10. Its result comes back through
                // onActivityResultHandled, which has no case for 10 and so leaves it to
                // PhotoPicker.
                UiUtils.startStackActivityForResultFromFragment(fragment.getContext(), fragment, 10, Navigator.getActivityClass(8), PlaceSearchFragment.class.getName(), null, null);

            }
        });
    }

    private void pickVideos6() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;

        permissionRequester.requestForCode(activity, 20152, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentDestroyed()) {
                    Log.w(TAG, "pickVideos: original fragment is destroyed!!");
                    return;
                }
                Log.d(TAG, "pickVideos()");
                // Like every picker here, its result reaches the listener only if the host
                // forwards it to onActivityResultHandled.
                FileHelper.openVideoPicker(fragment, 5, false);
            }
        });
    }

    private void takePhoto6() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;

        permissionRequester.requestForCode(activity, 20170, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentDestroyed()) {
                    Log.w(TAG, "takePhoto: original fragment is destroyed!!");
                    return;
                }
                Log.d(TAG, "takePhoto()");
                // The orientation lock set here is released by onPhotoTaken.
                AndroidUtils.lockOrientation(true, fragment.getActivity());
                CameraIntents.takePicture(fragment, 3);
            }
        });
    }

    private void takeVideo6() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;

        permissionRequester.requestForCode(activity, 20171, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentDestroyed()) {
                    Log.w(TAG, "takeVideo: original fragment is destroyed!!");
                    return;
                }
                Log.d(TAG, "takeVideo()");
                // Released again in onVideoTaken.
                AndroidUtils.lockOrientation(true, fragment.getActivity());
                CameraIntents.startVideoCapture(fragment, 6);
            }
        });
    }


    private void pickFiles() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;

        permissionRequester.requestForCode(activity, 20151, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentDestroyed()) {
                    Log.w(TAG, "pickFiles: original fragment is destroyed!!");
                    return;
                }
                // The chosen images come back as an activity result and are routed through
                // PhotoPicker in onActivityResultHandled.
                FileHelper.openImagePicker(fragment, 12, true);
            }
        });
    }

    /**
     * Forwards each image's URI in its own call, in list order. A null list is logged and dropped;
     * an empty list forwards nothing.
     */
    private void onPhotosPicked(List<ImageProcessor.ImageInfo> pics) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onPickPhotos()");
        if (pics == null) {
            Log.e(TAG, "Invalid parameters pics=" + pics);
            return;
        }
        for (int i = 0; i < pics.size(); i++) {
            ImageProcessor.ImageInfo imgInfo = pics.get(i);
            if (listener != null) {
                listener.onFileUriPicked(imgInfo.uri);
            }
        }
    }

    /**
     * Picked and recorded videos both reach the listener through onVideoPicked. This method
     * returns quietly on null info, before it even checks the fragment.
     */
    private void onVideosPicked(ImageProcessor.VideoInfo info) {
        if (info == null) return ;

        if (isFragmentDestroyed()) {
            Log.w(TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onPickVideos() - succeed");
        if (listener != null) {
            listener.onVideoPicked(info);
        }

    }

    /**
     * Looks up an address string for the image through PageDrawUtils, using the host activity, and
     * forwards the image and the address together.
     */
    private void onGeoLocationPicked(ImageProcessor.ImageInfo info) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onGeoLocation: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onGeoLocation()");
        if (info == null) {
            Log.e(TAG, "Invalid parameters info=" + info);
            return;
        }
        String address = PageDrawUtils.getAddressOrUnknown(info, fragment.getActivity());
        if (listener != null) {
            listener.onGeoLocationPicked(info, address);
        }

    }

    /**
     * The unlock comes before the null check, so a capture that yields no image still releases the
     * orientation lock set in takePhoto6. The listener receives the image's file path, not a URI.
     */
    private void onPhotoTaken(ImageProcessor.ImageInfo info) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }
        AndroidUtils.lockOrientation(false, fragment.getActivity());
        if (info == null) return;
        if (listener != null) {
            listener.onFilePathPicked(info.imagePath);
        }
    }

    /**
     * Same order as onPhotoTaken: unlock first, then forward a non-null VideoInfo.
     */
    private void onVideoTaken(ImageProcessor.VideoInfo info) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }
        AndroidUtils.lockOrientation(false, fragment.getActivity());
        if (info == null) return;
        if (listener != null) {
            listener.onVideoPicked(info);
        }
    }


    private void importBinderPages() {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "importBinderPages: original fragment is destroyed!!");
            return;
        }
        // Uses action_id 140, the same number that onSubscribeEvent handles as imported binder
        // pages.
        Bundle args = new Bundle();
        args.putBoolean("show_files", true);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", false);
        args.putInt("action_id", 140);
        UiUtils.startStackActivityWithName(fragment.getContext(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
    }

    /**
     * The host must call this from its own onActivityResult. Request codes 300, 301 and 302 are
     * handled here first. Afterwards every result, including those three, also goes to
     * PhotoPicker, whose callback dispatches on msg.arg1 as the media type.
     */
    public void onActivityResultHandled(int requestCode, int resultCode, Intent intent) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }
        switch (requestCode) {
            case 300: {
                // A web note counts only when the returned action is the live-meet create action.
                // The note is passed on as the cached file path for its URI, together with the
                // name from the file_name extra.
                if (resultCode == Activity.RESULT_OK && "com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET".equals(intent.getAction())) {
                    Uri uri = intent.getData();
                    String name = intent.getExtras().getString("file_name");
                    if (listener != null) {
                        listener.onWebNoteCreated(FileUriUtils.getCachedFilePath(ApplicationDelegate.getContext(), uri), name);
                    }
                }
                break;
            }
            case 301: {
                if (resultCode == Activity.RESULT_OK) {
                    // web_url is checked first, so an intent carrying both extras is treated as a
                    // URL and shown under the generic web URL label.
                    if (intent.getExtras().containsKey("web_url")) {
                        String webUrl = intent.getExtras().getString("web_url");
                        if (listener != null) {
                            listener.onWebUrlPicked(webUrl, ApplicationDelegate.getStringResource(StringRes.web_url));
                        }

                    } else if (intent.getExtras().containsKey("web_clip_path")) {
                        String filePath = intent.getExtras().getString("web_clip_path");
                        if (listener != null) {
                            listener.onFilePathPicked(filePath);
                        }

                    }
                }
                break;
            }
            case 302: {
                // page stays null unless the intent carries a BinderPageVO. requestPageEditor2
                // runs in every case, including a cancel or a null intent.
                Page page = null;
                if (intent != null) {
                    Object parcelable = Parcels.unwrap(intent.getParcelableExtra("BinderPageVO"));
                    if (parcelable instanceof BinderPageVO) {
                        page = new Page();
                        page.setItemId(((BinderPageVO) parcelable).getItemId());
                        page.setObjectId(((BinderPageVO) parcelable).getObjectId());
                    }
                }
                MeetManager.getInstance().requestPageEditor2(page, false);
                // The note is updated only on RESULT_OK with the update action and a data URI,
                // using the page built above.
                if (resultCode == Activity.RESULT_OK && intent != null && "com.belrazo.action.UPDATE_WEB_NOTE".equals(intent.getAction())) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        MeetManager.getInstance().updateWebNote2(page, FileUriUtils.getCachedFilePath(ApplicationDelegate.getContext(), uri));
                    }

                }
                break;
            }
        }
        // The callback acts only on messages whose what is 1012 and that carry data. arg1 picks
        // the handler: for example, arg1 5 casts obj to VideoInfo and calls onVideoTaken, while 1
        // and 6 both go to onPhotoTaken. Other media types are ignored.
        PhotoPicker.handleActivityResult(this.fragment.getContext(), new PhotoPicker.PhotoRequestCallback() {
            @Override
            public void onPhotoRequestComplete(Message msg) {
                if (msg.what == 1012 && msg.getData() != null) {
                    int mediaType = msg.arg1;
                    if (mediaType == 2) {
                        List<ImageProcessor.ImageInfo> imageInfos = (List<ImageProcessor.ImageInfo>) msg.obj;
                        onPhotosPicked(imageInfos);
                    } else if (mediaType == 4) {
                        ImageProcessor.VideoInfo videoInfo = (ImageProcessor.VideoInfo) msg.obj;
                        onVideosPicked(videoInfo);
                    } else if (mediaType == 5) {
                        ImageProcessor.VideoInfo videoInfo = (ImageProcessor.VideoInfo) msg.obj;
                        onVideoTaken(videoInfo);
                    } else  if (mediaType == 1 || mediaType == 6) {
                        ImageProcessor.ImageInfo imageInfo = (ImageProcessor.ImageInfo) msg.obj;
                        onPhotoTaken(imageInfo);
                    } else if (mediaType == 8) {
                        ImageProcessor.ImageInfo imageInfo = (ImageProcessor.ImageInfo) msg.obj;
                        onGeoLocationPicked(imageInfo);
                    }

                }
            }
        }, requestCode, resultCode, intent);

    }

    /**
     * Shows nothing until createFileImportDialog has produced a dialog.
     */
    public void showFileSelector(FragmentManager fragmentManager) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }
        if (fileImportDialog != null) fileImportDialog.show(fragmentManager, SHARE_FILES_DIALOG_TAG);
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Codes not listed below fall into the default branch and are ignored, since every
        // BusEvent posted reaches this subscriber.
        switch (event.getCode()) {
            case 123: {
                // Only code 123 is filtered by origin. Its tag is a list of file paths, and each
                // path is forwarded in its own call.
                if (isRequestFromMeet(event)) {
                    List<String> filePathList = (List<String>) event.getTag();
                    for (int i = 0; i < filePathList.size(); i++) {
                        if (listener != null) {
                            listener.onFilePathPicked(filePathList.get(i));
                        }
                    }
                }
                break;
            }
            case 140: {
                // The payload holds the selected files and the tag is the Bundle with binder_id.
                // Each file's target is cast to BinderItem. If files or binder_id is null, the whole
                // method returns.
                List<BinderFileItem> files = (List<BinderFileItem>) event.getPayload();
                Bundle args = (Bundle) event.getTag();
                String binderId = args.getString("binder_id", null);
                if (files == null || binderId == null) {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                    return;
                }
                // Targets are collected in payload order; an empty selection still reaches the
                // listener as an empty list.
                List<BinderItem> binderPages = new ArrayList<BinderItem>();
                for (BinderFileItem binderFileItem : files) {
                    binderPages.add((BinderItem) binderFileItem.getTarget());
                }

                if (listener != null) {
                    listener.onBinderPagesImported(binderId, binderPages);
                }
                break;
            }
            case 160: {
                // Payload and tag are cast without checks and passed on unchanged.
                StubItem resItem = (StubItem) event.getPayload();
                NestedEntity stubItem = (NestedEntity) event.getTag();
                if (listener != null) {
                    listener.onStubEntitySelected(resItem, stubItem);
                }
                break;
            }
            default:
        }

    }

    /**
     * Uses the same permission request code as openLocation4. It then gets the place from the
     * client and feeds it into onActivityResultHandled as request 10, the code the place search
     * screen also uses, so both routes share one result path.
     */
    public void pickCurrentPlace() {
        Context context = fragment.getContext();
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;

        permissionRequester.requestForCode(activity, 20180, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                // Progress is shown only for hosts that are a BaseView, and it is hidden on every
                // exit: no client, success or error.
                if (fragment instanceof BaseView) ((BaseView) fragment).showProgress();
                ClientProvider clientProvider = ApplicationDelegate.getInstance().getSdkListener();
                if (clientProvider == null) {
                    if (fragment instanceof BaseView) ((BaseView) fragment).hideProgress();
                    return;
                }
                clientProvider.getClient().startMeet(context, new ResultListener<PlaceInfo>() {
                    @Override
                    public void onSuccess(PlaceInfo place) {
                        if (fragment instanceof BaseView) ((BaseView) fragment).hideProgress();
                        // The place is stored under the place key as a Serializable in a synthetic
                        // RESULT_OK intent.
                        Intent data = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("place", place);
                        data.putExtras(bundle);
                        onActivityResultHandled(10, Activity.RESULT_OK, data);
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "errorCode:" + errorCode + ", message:" + message);
                        if (fragment instanceof BaseView) ((BaseView) fragment).hideProgress();
                    }
                });
            }
        });
    }

    /**
     * After this call isFragmentDestroyed is true, so forwarded results and show requests return
     * early. Call it when the host is destroyed so that the bus registration is dropped.
     */
    public void release() {
        listener = null;
        fileImportDialog = null;
        fragment = null;
        EventBus.getDefault().unregister(this);
    }

    public void createFileImportDialog(FragmentManager fragmentManager) {
        // Reuses a dialog the FragmentManager already holds under the tag. A new one is built only
        // when none exists and MeetManager has a binder object, so fileImportDialog can still be
        // null afterwards.
        fileImportDialog = (FileImportOptionsFragment) fragmentManager.findFragmentByTag(SHARE_FILES_DIALOG_TAG);
        Log.d(TAG, "createFileImportFragment: mFileImportFragment={}", fileImportDialog);
        if (fileImportDialog == null) {

            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "MEET");

            Board binderObject = MeetManager.getInstance().getBinderObject();
            if (binderObject != null) {
                FileImportOptionsFragment.FileImportListener listener = new FileImportOptionsFragment.FileImportListener() {
                    @Override
                    public void setAddFileButtonVisible(String context, boolean visible) {
                        // The reported module is only logged; the owner always receives MEET as
                        // the context.
                        Log.d(TAG, "showAddButton: module={}, show={}", context, visible);
                        if (MeetShareFileHelper.this.listener != null) {
                            MeetShareFileHelper.this.listener.setAddFileButtonVisible("MEET", visible);
                        }
                    }

                    @Override
                    public void onEntryActionSelected(android.view.View.OnClickListener onClickListener, int actionId, View view, Bundle args) {
                        // Each action id maps to one handler. The dialog is dismissed after every
                        // id, including unknown ids handled by the default branch.
                        switch (actionId) {
                            case 8:
                                if (MeetShareFileHelper.this.listener != null) {
                                    MeetShareFileHelper.this.listener.onAddFileRequested();
                                }
                                break;
                            case 9: {
                                importBinderPages();
                                break;
                            }
                            case 40:
                                openLocalStorage();
                                break;
                            case 50: {
                                // Request code 300 brings the created note back to case 300 of
                                // onActivityResultHandled.
                                WEditorFragment.startCreateForLiveMeet(MeetShareFileHelper.this.fragment.getContext(), MeetShareFileHelper.this.fragment, 300, null, null);
                                break;
                            }
                            case 60: {
                                if (MeetShareFileHelper.this.listener != null) {
                                    MeetShareFileHelper.this.listener.onLocalFilesRequested();
                                }
                                break;
                            }
                            case 80:
                                // Request code 301 is the one that onActivityResultHandled treats
                                // as a web URL or a web clip result.
                                WebClipFragment.startForResult(fragment, 301, "com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET");
                                break;
                            case 110: {
                                openLocation4();
                                break;
                            }
                            case 300: {
                                pickFiles();
                                break;
                            }
                            case 310: {
                                MeetShareFileHelper.this.pickVideos6();
                                break;
                            }
                            case 320:
                                takePhoto6();
                                break;
                            case 330:
                                takeVideo6();
                                break;
                            case 500: {
                                // If a cached meeting session controller has a record action, that
                                // action runs instead. Otherwise the file import screen opens with
                                // the dialog's arguments plus REQUEST_FROM set to MEET, the same
                                // marker that isRequestFromMeet checks.
                                if (!joinMeetSessionIfActive(MeetShareFileHelper.this.fragment.getContext(), null)) {
                                    Bundle fragmentArgs = new Bundle();
                                    if (args != null) {
                                        fragmentArgs.putAll(args);
                                    }
                                    fragmentArgs.putString("REQUEST_FROM", "MEET");
                                    UiUtils.startStackActivityWithFragmentName(MeetShareFileHelper.this.fragment.getContext(), Navigator.getActivityClass(8), FileImportFragment.class.getName(), fragmentArgs);
                                }
                                break;
                            }
                            default: {
                                // Any other source is handed to the external service
                                ServiceProvider serviceProvider = ApplicationDelegate.getInstance().getServiceProvider();
                                if (serviceProvider != null) {
                                    MeetSource meetSource = serviceProvider.getService();
                                    if (meetSource != null) {
                                        Bundle b = new Bundle();
                                        // The external source receives the app folder under
                                        // downloads, the meeting marker and a flattened flag, and
                                        // it is launched with the raw action id.
                                        b.putString("downloads", ApplicationDelegate.getInstance().getAppFolder());
                                        b.putString("REQUEST_FROM", "MEET");
                                        b.putBoolean("flattened", true);
                                        meetSource.launchActivity(fragment.getContext(), actionId, b);
                                    }
                                }
                                break;
                            }
                        }
                        if (fileImportDialog != null) {
                            fileImportDialog.dismiss();
                        }
                    }
                };
                // The dialog is created for the meeting's user board id.
                fileImportDialog = FileImportOptionsFragment.newInstance(listener, binderObject.getUserBoard().getBoardId(), true, args);
            }
        }
        if (fileImportDialog != null) {
            // Entries are preloaded for both a reused and a newly built dialog, before
            // showFileSelector shows it.
            fileImportDialog.preloadEntries(fragment.requireContext());
        }
    }

    /**
     * Always sets the meeting callbacks for the binder and folder first, then looks up the session
     * controller cached under the current session key. Returns true only when that controller
     * exists and has a record action, which it then fires with null arguments.
     */
    public boolean joinMeetSessionIfActive(Context context, Folder folder) {
        MeetConfig.setCallbacks(MeetManager.getInstance().getBinderObject(), folder);
        MeetUiCallbacks callbacks = (MeetUiCallbacks) KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (callbacks != null && callbacks.getOnRecordAction() != null) {
            callbacks.getOnRecordAction().onEvent(null, null);
            return true;
        }
        return false;
    }

    private void registerFileSelector() {
        fileSelectorLauncher = this.fragment.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), list -> onFilesPicked(list));
    }

    /**
     * True after release, or while the host is not attached to an activity. The picker callbacks
     * and result handlers check it before using the fragment.
     */
    private boolean isFragmentDestroyed() {
        return fragment == null || fragment.getActivity() == null;
    }
}
