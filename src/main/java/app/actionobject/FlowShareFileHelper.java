/*
 * Drives an add-file menu for a host fragment. It owns a FileImportOptionsFragment selector, maps
 * each entry's action id to a flow, and reports every outcome through FileImportListener. The
 * flows cover pickers, camera, scanner, contacts, location, web notes, web clips and binder
 * import. Most flows first go through PermissionRequester and then start an activity for a result.
 * The host must forward its onActivityResult here, where the request code is handled in a switch
 * and then also handed to PhotoPicker for photo, video and location results. Binder imports and
 * files chosen elsewhere arrive as BusEvents on the default EventBus, which the constructor
 * subscribes to and release() unsubscribes from.
 */
package app.actionobject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import addfile.FileImportFragment;
import addfile.FileImportOptionsFragment;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.scan.DocScanActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webclip.WebClipFragment;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import ezvcard.Ezvcard;

import app.media.ImageProcessor.ImageInfo;
import app.media.ImageProcessor.VideoInfo;

import org.parceler.Parcels;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.util4.CameraIntents;
import app.util4.FileUriUtils;
import app.util4.FragmentUtil;
import app.util4.MediaPicker;
import app.util4.PageDrawUtils;
import app.util4.PhotoPicker;
import app.util4.VCardExporter;

import permission.PermissionRequester;

import app.model.BinderItem;
import app.model.Folder;
import app.model.NestedEntity;
import app.model.Page;
import app.model.StubItem;

import app.binder.file.BinderFileItem;
import app.res.IdRes;
import app.kit.ApplicationDelegate;
import app.kit.ServiceProvider;
import app.meet.api.MeetSource;
import app.meet.config.MeetConfig;

import app.place.PlaceSearchFragment;
import app.boardlist.SelectBinderFragment;

import app.meetings.model.BusEvent;

/**
 * Holds one fixed host fragment. Results and permission callbacks can arrive after that host has
 * gone, so the flows check that it still has an activity before using it.
 */
public class FlowShareFileHelper {
    private static final String TAG = "FlowShareFileHelper";

    private final Fragment fragment;
    /**
     * Cleared by release(). Every call site null-checks it, so results that arrive after release
     * are dropped.
     */
    private FileImportListener listener;
    /**
     * Created once in the constructor. It hands the chosen document Uris to onFilesPicked.
     */
    private ActivityResultLauncher<String[]> filePickerLauncher;
    /**
     * Set by createFileImportOptionsFragment, either found in the FragmentManager or newly built.
     * It is null before that call and after release().
     */
    private FileImportOptionsFragment fileImportFragment;
    /**
     * Built once by initFragmentListener. It is handed to the selector both when a new selector is
     * created and when an existing one is reused.
     */
    private FileImportOptionsFragment.FileImportListener fragmentListener = null;
    private FileSelectorListener selectorListener;
    private final PermissionRequester permissionRequester;
    /**
     * Tag sent to the selector, to setAddButtonVisible and to activities launched through the meet
     * service. The shorter constructor fills it with "FLOW".
     */
    private String requestFrom;
    private String binderId;

    /**
     * Random id for this instance. It is put into the binder-import request and compared again on
     * the 184 event, so with several helpers alive only the one that started the import handles
     * its result.
     */
    private String uuid = UUID.randomUUID().toString();

    /**
     * Same as the full constructor with requestFrom set to "FLOW", which is also the tag
     * isFlowRequest matches.
     */
    public FlowShareFileHelper(Fragment fragment,
                               PermissionRequester requester,
                               FileImportListener listener,
                               FileSelectorListener selectorListener,
                               String binderId) {
        this(fragment, requester, listener, selectorListener, "FLOW", binderId);
    }

    public FlowShareFileHelper(Fragment fragment,
                               PermissionRequester requester,
                               FileImportListener listener,
                               FileSelectorListener selectorListener,
                               String requestFrom,
                               String binderId) {
        this.fragment = fragment;
        this.permissionRequester = requester;
        this.listener = listener;
        this.selectorListener = selectorListener;
        // The subscription lasts until release() is called, and until then the default bus keeps a
        // reference to this helper.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // AndroidX only allows registerForActivityResult before the fragment is started, so the
        // launcher is created here rather than when the storage entry is tapped.
        registerFilePicker();
        // The anonymous listener reads requestFrom and binderId only when the selector calls it,
        // so assigning them after this line still gives it the final values.
        initFragmentListener();
        this.requestFrom = requestFrom;
        this.binderId = binderId;
    }

    /**
     * Matches the literal "FLOW" tag, not this helper's requestFrom, so a helper built with
     * another tag still only accepts FLOW-tagged 123 events. An event without args never matches.
     */
    private boolean isFlowRequest(BusEvent event) {
        return event.getArgs() != null && "FLOW".equals(event.getArgs().getString("REQUEST_FROM"));
    }

    private void initFragmentListener() {
        fragmentListener = new FileImportOptionsFragment.FileImportListener() {
            @Override
            public void setAddFileButtonVisible(String module, boolean show) {
                Log.d(TAG, "showAddButton: module={}, show={}", module, show);
                if (listener != null) {
                    // Forwards this helper's requestFrom, not the module name the selector passed
                    // in.
                    listener.setAddButtonVisible(requestFrom, show);
                }
            }

            @Override
            public void onEntryActionSelected(View.OnClickListener onEntryClickListener,
                                              int actionId,
                                              View view,
                                              Bundle extraData) {
                // Each action id runs one flow. Whichever case runs, including 130 which does
                // nothing, the selector is dismissed afterwards by hideFileSelector.
                switch (actionId) {
                    case 500:
                        Context context = fragment.getContext();
                        // canHandle returns false in this class, so the generic import screen
                        // always opens here with the selector's extra data. A subclass override
                        // that returns true suppresses it.
                        if (!canHandle(context, null)) {
                            UiUtils.startStackActivityWithFragmentName(
                                    fragment.getContext(),
                                    Navigator.getActivityClass(8),
                                    FileImportFragment.class.getName(),
                                    extraData);
                        }
                        break;
                    case 40:
                        requestOpenStorage();
                        break;
                    case 11:
                        scanDocument();
                        break;
                    case 320:
                        takePhoto5();
                        break;
                    case 330:
                        takeVideo5();
                        break;
                    case 300:
                        pickPhotos();
                        break;
                    case 310:
                        pickVideos5();
                        break;
                    case 60:
                        if (listener != null) {
                            listener.onMoreClicked();
                        }
                        break;
                    case 24:
                        // set the fragment as tag
                        view.setTag(IdRes.tag_fragment, fragment);
                        // The selector's own click handler runs with the host fragment reachable
                        // through the view tag. Without a handler, the tag is set and nothing else
                        // happens.
                        if (onEntryClickListener != null) {
                            onEntryClickListener.onClick(view);
                        }
                        break;
                    case 9:
                        importBinderPages();
                        break;
                    default:
                        // Any id not listed is passed to the meet service with the app folder as
                        // the downloads path, this helper's tag, and flattened set to true. If no
                        // provider or service exists, the tap only closes the selector.
                        ServiceProvider serviceProvider = ApplicationDelegate.getInstance().getServiceProvider();
                        if (serviceProvider != null) {
                            MeetSource service = serviceProvider.getService();
                            if (service != null) {
                                Bundle bundle = new Bundle();
                                String dataPath = ApplicationDelegate.getInstance().getAppFolder();
                                bundle.putString("downloads", dataPath);
                                bundle.putString("REQUEST_FROM", requestFrom);
                                bundle.putBoolean("flattened", true);
                                service.launchActivity(fragment.getContext(), actionId, bundle);
                            }
                        }
                        break;
                    case 50:
                        // The created note comes back as request code 300 in onActivityResult.
                        WEditorFragment.startCreateForFlow(fragment.getContext(), fragment, 300, null, null);
                        break;
                    case 80:
                        // The clip comes back as request code 301 in onActivityResult.
                        WebClipFragment.startForResult(fragment, 301, "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW");
                        break;
                    case 110:
                        openLocation3();
                        break;
                    case 130:
                        break;
                    case 100:
                        openLocalContact3();
                        break;
                }

                hideFileSelector();
            }
        };
    }

    /**
     * True when there is no host or the host is detached from its activity.
     */
    private boolean isFragmentGone() {
        return fragment == null || fragment.getActivity() == null;
    }

    private void openLocalStorage(int requestCode) {
        if (isFragmentGone()) {
            Log.w(TAG, "openLocalStorage: original fragment is destroyed!!");
            return;
        }
        if (filePickerLauncher != null)
            filePickerLauncher.launch(new String[]{"*/*"});
    }

    private void registerFilePicker() {
        filePickerLauncher = fragment.registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.OpenMultipleDocuments(), this::onFilesPicked);
    }

    /**
     * Receives the Uris from OpenMultipleDocuments, which is an empty list when the user backs
     * out. They are passed on unprotected and with no parent folder.
     */
    private void onFilesPicked(List pickedFiles) {
        Log.d(TAG, "pick files ={}", pickedFiles);

        // callback
        if (listener != null) {
            listener.onLocalFilesPicked(null, pickedFiles, false);
        }
    }

    /**
     * Requests the storage permission code before opening the picker. The code the callback
     * receives goes to openLocalStorage, which ignores it.
     */
    private void requestOpenStorage() {
        Context context = fragment.getActivity();
        if (context == null) {
            return;
        }

        permissionRequester.requestForCode(context, 20150, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int permissionCode) {
                openLocalStorage(permissionCode);
            }
        });
    }

    /**
     * Handles the PhotoPicker result with arg1 8. The info's location is turned into an address
     * string using the host activity, and both are reported.
     */
    private void onGeoLocation2(ImageInfo imageInfo) {
        if (isFragmentGone()) {
            Log.w(TAG, "onGeoLocation: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onGeoLocation()");

        if (imageInfo == null) {
            Log.e(TAG, "Invalid parameters info=" + imageInfo);
            return;
        }
        String address = PageDrawUtils.getAddress(imageInfo, fragment.getActivity());
        // callback
        if (listener != null) {
            listener.onLocationPicked(imageInfo, address);
        }
    }

    /**
     * When a bundle listener is configured and a binder id is known, location picking is handed
     * off to that listener with no permission request. Otherwise the place search screen opens for
     * request code 10, which onActivityResult's switch leaves to PhotoPicker.
     */
    private void openLocation3() {
        if (MeetConfig.getBundleListener() != null && !TextUtils.isEmpty(binderId)) {
            MeetConfig.getBundleListener().onEvent(binderId, null);
        } else {
            Context context = fragment.getActivity();
            if (context == null) {
                return;
            }
            permissionRequester.requestForCode(context, 20180, new PermissionRequester.PermissionCallback() {
                @Override
                public void onPermissionResult(int requestCode) {
                    if (isFragmentGone()) {
                        Log.w(TAG, "openLocation: original fragment is destroyed!!");
                        return;
                    }
                    Log.d(TAG, "openLocation()");
                    Context context = fragment.getContext();
                    UiUtils.startStackActivityForResultFromFragment(context, fragment,
                            10, Navigator.getActivityClass(8),
                            PlaceSearchFragment.class.getName(), null, null);
                }
            });
        }
    }

    /**
     * The host is checked again inside the callback because the permission prompt may outlive it.
     */
    private void pickPhotos() {
        Context context = fragment.getActivity();
        if (context == null) {
            return;
        }
        permissionRequester.requestForCode(context, 20151, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentGone()) {
                    Log.w(TAG, "pickPhotos: original fragment is destroyed!!");
                    return;
                }
                MediaPicker.pickImages(fragment, 12, true);
            }
        });
    }

    /**
     * Result for arg1 2. A null list is logged and dropped, while an empty list is still passed
     * on.
     */
    private void onPickPhotos3(List<ImageInfo> pics) {
        if (isFragmentGone()) {
            Log.w(TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onPickPhotos()");
        if (pics == null) {
            Log.e(TAG, "Invalid parameters pics=" + pics);
            return;
        }

        if (listener != null) {
            listener.onPhotosPicked(pics);
        }
    }

    /**
     * Result for arg1 4. A null info is dropped before the host check, so no warning is logged for
     * it.
     */
    private void onPickVideos3(VideoInfo vi) {
        if (vi == null) {
            return;
        }

        if (isFragmentGone()) {
            Log.w(TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onPickVideos() - succeed");

        if (listener != null) {
            listener.onVideoPicked(vi);
        }
    }

    private void pickVideos5() {
        Context context = fragment.getActivity();
        if (context == null) {
            return;
        }
        permissionRequester.requestForCode(context, 20152, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentGone()) {
                    Log.w(TAG, "pickVideos: original fragment is destroyed!!");
                    return;
                }
                Log.d(TAG, "pickVideos()");
                MediaPicker.pickVideos(fragment, 5, false);
            }
        });
    }

    /**
     * Result for arg1 1. The orientation lock taken by takePhoto5 is released before the null
     * check, so a cancelled capture with no photo still unlocks the screen. A single photo is
     * wrapped in a one-element list.
     */
    private void onTakePhoto(ImageInfo photo) {
        if (isFragmentGone()) {
            Log.w(TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }

        // enable orientation sensor
        AndroidUtils.lockOrientation(false, fragment.getActivity());

        if (photo == null) {
            return;
        }

        if (listener != null) {
            listener.onPhotosPicked(Arrays.asList(photo));
        }
    }

    /**
     * Does nothing below Lollipop. Otherwise it opens the scanner for request code 140, and the
     * result is handled in onActivityResult.
     */
    private void scanDocument() {
        Log.d(TAG, "scanDoc()");
        final Context context = fragment.getActivity();
        if (context == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        permissionRequester.requestForCode(context, 20290, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                Intent i = new Intent(context, DocScanActivity.class);
                fragment.startActivityForResult(i, 140);
            }
        });
    }

    /**
     * The orientation lock set here is released by onTakePhoto when the result comes back, so the
     * two must stay paired.
     */
    private void takePhoto5() {
        Context context = fragment.getActivity();
        if (context == null) {
            return;
        }
        permissionRequester.requestForCode(context, 20170, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentGone()) {
                    Log.w(TAG, "takePhoto: original fragment is destroyed!!");
                    return;
                }
                Log.d(TAG, "takePhoto()");
                // disable orientation sensor before start camera
                AndroidUtils.lockOrientation(true, fragment.getActivity());
                CameraIntents.takePicture(fragment, 3);
            }
        });
    }

    /**
     * Result for arg1 5. Like onTakePhoto, it releases the lock taken in takeVideo5 even when no
     * video came back.
     */
    private void onTakeVideo(VideoInfo video) {
        if (isFragmentGone()) {
            Log.w(TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }

        // enable orientation sensor
        AndroidUtils.lockOrientation(false, fragment.getActivity());

        if (video == null) {
            return;
        }

        if (listener != null) {
            listener.onVideoPicked(video);
        }
    }

    /**
     * Mirrors takePhoto5 for video. The lock taken here is released in onTakeVideo.
     */
    private void takeVideo5() {
        Context context = fragment.getActivity();
        if (context == null) {
            return;
        }
        permissionRequester.requestForCode(context, 20171, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentGone()) {
                    Log.w(TAG, "takeVideo: original fragment is destroyed!!");
                    return;
                }
                Log.d(TAG, "takeVideo()");
                // disable orientation sensor before start camera
                AndroidUtils.lockOrientation(true, fragment.getActivity());
                CameraIntents.startVideoCapture(fragment, 6);
            }
        });
    }

    /**
     * Opens the binder chooser with files listed and with binder creation and the current binder
     * hidden. The action_id 184 and the uuid tag match the 184 case in onSubscribeEvent, which
     * drops events tagged with a different uuid.
     */
    private void importBinderPages() {
        if (isFragmentGone()) {
            Log.w(TAG, "importBinderPages: original fragment is destroyed!!");
            return;
        }

        Bundle args = new Bundle();
        Context context = fragment.getContext();
        args.putBoolean("show_files", true);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", false);
        args.putInt("action_id", 184);
        args.putString("TAG_randomUUID", uuid);
        UiUtils.startStackActivityWithName(context, Navigator.getActivityClass(8),
                SelectBinderFragment.class.getName(), args, "select_binder_fragment");
    }

    /**
     * Opens the system contact picker for request code 135, and onActivityResult turns the chosen
     * contact into a .vcf file. The method is protected, so a subclass can replace it.
     */
    protected void openLocalContact3() {
        Context context = fragment.getActivity();
        if (context == null) {
            return;
        }
        permissionRequester.requestForCode(context, 20130, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                Log.d(TAG, "openLocalContact()");
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setData(ContactsContract.Contacts.CONTENT_URI);
                fragment.startActivityForResult(intent, 135);
            }
        });
    }

    /**
     * Must be called from the host's onActivityResult. The switch handles codes 300, 301, 302, 135
     * and 140. Afterwards every request, handled or not, is also given to PhotoPicker, whose
     * callback acts only on messages whose what is 1012.
     */
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (isFragmentGone()) {
            Log.w(TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }

        switch (requestCode) {
            // Web clip result. A URL extra wins over a saved clip path, and if neither is present
            // nothing is reported.
            case 301:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getExtras().containsKey("web_url")) {
                        String url = data.getExtras().getString("web_url");
                        if (listener != null) {
                            listener.onWebClipped(url, null);
                        }
                    } else if (data.getExtras().containsKey("web_clip_path")) {
                        String path = data.getExtras().getString("web_clip_path");
                        if (listener != null) {
                            listener.onFilesSelected(null, Arrays.asList(path));
                        }
                    }
                }
                break;
            case 302:
                // The rebuilt Page carries only the item and object ids. The page editor request
                // is made even when no page could be rebuilt, in which case it receives null. The
                // web note update needs both an OK result and the update action.
                Page page = null;
                if (data != null) {
                    Object unwrapped = Parcels.unwrap(data.getParcelableExtra("BinderPageVO"));
                    if (unwrapped instanceof BinderPageVO) {
                        BinderPageVO originBinderPageVO = (BinderPageVO) unwrapped;
                        page = new Page();
                        page.setItemId(originBinderPageVO.getItemId());
                        page.setObjectId(originBinderPageVO.getObjectId());
                    }
                }
                MeetManager.getInstance().requestPageEditor2(page, false);
                if (resultCode == Activity.RESULT_OK && "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        MeetManager.getInstance().updateWebNote2(page, uri.getPath());
                    }
                }

                break;
            case 300:
                // The created note's Uri is resolved to a cached local file path before reporting,
                // with the file_name extra as its title.
                if (resultCode == Activity.RESULT_OK && "com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW".equals(data.getAction())) {
                    Uri uri = data.getData();
                    String title = data.getExtras().getString("file_name");
                    if (listener != null) {
                        listener.onWebNoteCreated(FileUriUtils.getCachedFilePath(ApplicationDelegate.getContext(), uri), title);
                    }
                }
                break;
            case 140: {
                // A scan returns the file name of its output. An empty or missing name reports
                // nothing; otherwise the absolute path goes out as a single protected file.
                String fileName = null;
                if (data != null) {
                    fileName = data.getStringExtra("file_name");
                }

                Log.d(TAG, "Doc Scan file created: " + fileName);
                if (!TextUtils.isEmpty(fileName) && listener != null) {
                    File file = new File(fileName);
                    listener.onScannedFiles(null, Collections.singletonList(file.getAbsolutePath()), true);
                }
                break;
            }
            case 135:
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri == null) {
                        break;
                    }
                    // The picked contact row supplies its lookup key. Appending that key to the
                    // vCard content Uri selects the vCard for that contact alone.
                    Cursor cursor = fragment.getActivity().getContentResolver().query(uri, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        int idx = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                        // Without a lookup key column there is no vCard to fetch, so the contact
                        // is skipped and the cursor is closed here.
                        if (idx == -1) {
                            cursor.close();
                            break;
                        }
                        String id = cursor.getString(idx);
                        Uri vCardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, id);

                        AssetFileDescriptor fd = null;
                        FileInputStream input = null;
                        FileOutputStream output = null;
                        try {
                            fd = fragment.getActivity().getContentResolver().openAssetFileDescriptor(vCardUri, "r");
                            input = fd.createInputStream();
                            // The buffer is sized from the declared length and filled by reading
                            // until it is full or the stream ends; a
                            // declared length of -1 (unknown) makes the array allocation throw,
                            // which falls into the catch below.
                            byte[] buf = new byte[(int) fd.getDeclaredLength()];
                            int total = 0;
                            int n;
                            while (total < buf.length && (n = input.read(buf, total, buf.length - total)) > 0) {
                                total += n;
                            }
                            input.close();
                            String vCard = new String(buf, 0, total);
                            // Only the first card is used, and its formatted name becomes the file
                            // name. For example, a contact named Work is written as Work.vcf in
                            // the data directory, replacing any file with that name.
                            ezvcard.VCard vcard = Ezvcard.parse(vCard).first();
                            String fileName = vcard.getFormattedName().getValue() + ".vcf";
                            String dataDir = ApplicationDelegate.getDataPath() + File.separator;
                            String filePath = dataDir + fileName;
                            // The file name comes from contact data, so the path is checked
                            // against the data directory before writing. A name such as ../x
                            // resolves outside it, throws, and sends control to the fallback.
                            checkInsideDirectory(dataDir, filePath);
                            output = new FileOutputStream(filePath, false);
                            output.write(vCard.getBytes());
                            output.close();
                            if (listener != null) {
                                listener.onFilesSelected(null, Arrays.asList(filePath));
                            }
                            Log.d(TAG, vCard);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "Upload contact error:", e);
                            String lcFilePath = VCardExporter.buildContactVCard(fragment.getContext(), cursor);
                            if (listener != null) {
                                listener.onFilesSelected(null, Arrays.asList(lcFilePath));
                            }
                        } finally {
                            // Releases the descriptor and both streams whether the copy succeeded
                            // or failed.
                            IOUtilsCompat.closeQuietly(fd);
                            IOUtilsCompat.closeQuietly(input);
                            IOUtilsCompat.closeQuietly(output);
                        }
                    }
                    // Reached after either branch above. The early break for a missing lookup key
                    // closes the cursor itself because it skips this line.
                    cursor.close();
                }
                break;
            default:
                break;
        }

        // Runs for every request code that got past the host check, including those already
        // handled in the switch.
        PhotoPicker.handleActivityResult(fragment.getContext(), new PhotoPicker.PhotoRequestCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onPhotoRequestComplete(Message msg) {
                // arg1 then chooses the handler, and with it how obj is cast.
                if (msg.what != 1012) {
                    return;
                }

                Bundle data = msg.getData();
                if (data != null) {
                    if (msg.arg1 == 2) {
                        List<ImageInfo> pictures = (List<ImageInfo>) msg.obj;
                        onPickPhotos3(pictures);
                    } else if (msg.arg1 == 4) {
                        VideoInfo info = (VideoInfo) msg.obj;
                        onPickVideos3(info);
                    } else if (msg.arg1 == 5) {
                        VideoInfo info = (VideoInfo) msg.obj;
                        onTakeVideo(info);
                    } else if (msg.arg1 == 1) {
                        ImageInfo pi = (ImageInfo) msg.obj;
                        onTakePhoto(pi);
                    } else if (msg.arg1 == 8) {
                        ImageInfo info = (ImageInfo) msg.obj;
                        onGeoLocation2(info);
                    }
                }
            }
        }, requestCode, resultCode, data);
    }

    /**
     * Both paths are made canonical, which resolves . and .. and symbolic links, and the target
     * must then start with the base plus a trailing separator. Example: with base /d/data and
     * target /d/data2/x.vcf, a prefix test without the separator would pass, but /d/data/ rejects
     * it and an IOException is thrown.
     */
    private static void checkInsideDirectory(String dir, String filePath) throws IOException {
        String basePath = new File(dir).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        String targetPath = new File(filePath).getCanonicalPath();
        if (!targetPath.startsWith(basePath)) {
            throw new IOException("File name outside of data directory: " + filePath);
        }
    }

    /** The binder the selector opens with; takes effect when the selector fragment is next created. */
    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    /**
     * Reports onSelectorShown again for a selector that is already attached. When the selector is
     * not attached nothing is reported, not even onSelectorHidden.
     */
    public void checkFileSelector() {
        Log.d(TAG, "checkFileSelector: ");

        if (fileImportFragment != null && fileImportFragment.isAdded()) {
            if (selectorListener != null) {
                selectorListener.onSelectorShown();
            }
        }
    }

    /**
     * Reuses a selector already in the FragmentManager under file_import_fragment and rebinds it
     * to this helper's listener, so its taps reach the switch above. Otherwise it builds a new one
     * carrying the tag and, when known, the binder id. Entries are preloaded in both cases, and
     * requireContext throws unless the host is attached.
     */
    public void createFileImportOptionsFragment(FragmentManager fm) {
        fileImportFragment = (FileImportOptionsFragment) FragmentUtil.findFragmentById(fm, IdRes.file_import_fragment);
        if (fileImportFragment == null) {
            Bundle arg = new Bundle();
            arg.putString("REQUEST_FROM", requestFrom);
            if (!TextUtils.isEmpty(binderId)) {
                arg.putString("current_binder_id", binderId);
            }
            // create new fragment
            fileImportFragment = FileImportOptionsFragment.newInstance(fragmentListener, binderId, false, arg);
            Log.d(TAG, "createFileImportFragment: new fragment={}", fileImportFragment);
        } else {
            // set fragment listener
            Log.d(TAG, "createFileImportFragment: fragment existing!");
            fileImportFragment.setListener(fragmentListener);
        }
        fileImportFragment.preloadEntries(fragment.requireContext());
    }

    /**
     * Acts as a toggle. A visible selector is dismissed; otherwise the selector is added into its
     * container the first time, or shown again if already added. With a warning, it does nothing
     * before createFileImportOptionsFragment or after release().
     */
    public void showFileSelector(FragmentManager fm) {
        if (isFragmentGone()) {
            Log.w(TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }

        if (fileImportFragment == null) {
            Log.w(TAG, "showFileSelector: call createFileImportFragment() first!");
            return;
        }

        if (fileImportFragment.isVisible()) { // close it
            Log.d(TAG, "showFileSelector: hide file selector");
            fileImportFragment.dismiss();
            if (selectorListener != null) {
                selectorListener.onSelectorHidden();
            }
        } else { // show it
            Log.d(TAG, "showFileSelector: show file selector");
            if (!fileImportFragment.isAdded()) {
                FragmentUtil.addFragmentWithBundle(fm, fileImportFragment, null, IdRes.file_import_fragment);
            } else {
                fileImportFragment.show(fm, null);
            }

            if (selectorListener != null) {
                selectorListener.onSelectorShown();
            }
        }
    }

    /**
     * Only a visible selector is dismissed, so a second call sends no further onSelectorHidden.
     */
    public void hideFileSelector() {
        if (fileImportFragment != null && fileImportFragment.isVisible()) {
            fileImportFragment.dismiss();
            if (selectorListener != null) {
                selectorListener.onSelectorHidden();
            }
        }
    }

    public boolean isFileSelectorVisible() {
        return fileImportFragment != null && fileImportFragment.isVisible();
    }

    /**
     * Hook for action 500, where the caller passes a null folder. Returning true keeps the generic
     * import screen from opening; this class always returns false.
     */
    public boolean canHandle(Context context, Folder parent) {
        return false;
    }

    /**
     * After this call the helper reports nothing, because callbacks check the nulled listeners and
     * showFileSelector needs the selector to be created again. The EventBus subscription from the
     * constructor ends here.
     */
    public void release() {
        listener = null;
        fileImportFragment = null;
        selectorListener = null;
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(BusEvent evt) {
        // Three events are handled: 123 only when tagged "FLOW", 183 for any helper, and 184 only
        // for this helper's uuid.
        switch (evt.getActionId()) {
            case 123:
                if (isFlowRequest(evt)) {
                    // The event carries the parent folder as data and the list of file paths as
                    // extra data.
                    Folder parentFolder = (Folder) evt.getData();
                    List<String> files = (List<String>) evt.getExtraData();
                    if (listener != null) {
                        listener.onFilesSelected(parentFolder, files);
                    }
                }
                break;
            case 183:
                // There is no tag check here, so every live helper reports the picked entity.
                StubItem stubItem = (StubItem) evt.getData();
                NestedEntity source = (NestedEntity) evt.getExtraData();
                if (listener != null) {
                    listener.onEntityPicked(stubItem, source);
                }
                break;
            case 184:
                Bundle bundle = evt.getArgs();
                // An event with no args or no uuid key passes this check; only a different uuid is
                // rejected.
                if (bundle != null
                        && bundle.containsKey("TAG_randomUUID")
                        && !TextUtils.equals(bundle.getString("TAG_randomUUID"), uuid)) {
                    return;
                }
                List<BinderFileItem> items = (List<BinderFileItem>) evt.getData();
                Bundle extra = (Bundle) evt.getExtraData();
                String binderId = extra.getString("binder_id", null);
                // Each file item's target is taken as the imported BinderItem. A missing list or
                // binder id is logged instead of reported.
                if (items != null && binderId != null) {
                    List<BinderItem> binderList = new ArrayList<>();
                    for (BinderFileItem item : items) {
                        binderList.add((BinderItem) item.getTarget());
                    }
                    if (listener != null) {
                        listener.onBinderPagesImported(binderId, binderList);
                    }
                } else {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                }
                break;
        }
    }

    /**
     * propagates data selections callbacks
     */
    public interface FileImportListener {

        /**
         * When some files are selected. These files can be in same folder/directory.
         *
         * @param parentFolder In which directory all files are selected
         * @param files        List of file path
         */
        void onFilesSelected(Folder parentFolder, List<String> files);

        /**
         * Reached from the 184 event, with the binder id taken from the event's extra bundle.
         */
        void onBinderPagesImported(String targetBinderId, List<BinderItem> binders);

        /**
         * Reached from the document picker with content Uris, always unprotected and with no
         * parent folder.
         */
        void onLocalFilesPicked(Folder parentFolder, List<Uri> files, boolean protectFile);

        /**
         * Reached from the scanner with one absolute path, marked as protected.
         */
        void onScannedFiles(Folder parentFolder, List<String> files, boolean protectFile);

        /**
         * Receives gallery picks and single camera shots alike, the latter as a one-element list.
         */
        void onPhotosPicked(List<ImageInfo> photos);

        /**
         * Receives both gallery and camera videos.
         */
        void onVideoPicked(VideoInfo videoInfo);

        void onMoreClicked();

        /**
         * Called with the clipped URL and a null path. Saved clips arrive through onFilesSelected
         * instead.
         */
        void onWebClipped(String url, String path);

        /**
         * Receives a cached local file path and the file_name extra as the title.
         */
        void onWebNoteCreated(String path, String filename);

        /**
         * address is derived from imageInfo by PageDrawUtils using the host activity.
         */
        void onLocationPicked(ImageInfo imageInfo, String address);

        void onEntityPicked(StubItem item, NestedEntity source);

        /**
         * Receives this helper's requestFrom rather than the module name the selector reported.
         */
        void setAddButtonVisible(String requestFrom, boolean visible);
    }

    /**
     * Told when this helper shows or dismisses the selector, and by checkFileSelector when an
     * attached selector is re-announced.
     */
    public interface FileSelectorListener {
        void onSelectorShown();

        void onSelectorHidden();
    }
}
