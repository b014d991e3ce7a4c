/*
 * Relays binder page events from the default EventBus to one presenter held weakly, and carries
 * out page imports itself. install() creates the single instance and registers it, release()
 * unregisters it, and setListener() swaps the presenter. The presenter is only weakly referenced,
 * so the bridge never keeps it alive, and events that arrive after it is collected are dropped.
 * onSubscribeEvent first drops events tagged as coming from MEET. It then picks a
 * PageEventListener callback by the event's type code, except for type 121, which copies files
 * into a binder through a short-lived FileManager.
 */
package app.invite.ui;

import android.net.Uri;
import android.os.Bundle;

import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.binder.file.BinderFileItem;
import app.meetings.model.BusEvent;
import app.chat.live.MepClientDelegate;
import org.parceler.Parcels;
import app.meet3.BinderService;
import app.meet3.FileManager;
import app.meet3.ResultListener;
import app.model.BinderItem;
import app.model.Board;
import app.model.Folder;
import app.res.FeatureFlags;
import feature.FeatureToggles;
import app.util4.ChatFileUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PageEventBridge {
    private static final String TAG = "a";

    private static PageEventBridge instance = null;
    /**
     * Static, so it is shared with the instance and survives release(); only setListener()
     * replaces it.
     */
    private static WeakReference<BinderPresenter> listenerRef = null;

    public static void setListener(BinderPresenter listener) {
        // Replaces any earlier presenter; passing null gives a reference whose get() returns null,
        // so later events are dropped.
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Null both before any setListener() and after the presenter has been garbage collected, so
     * callers must check the result.
     */
    public static BinderPresenter getListener() {
        BinderPresenter l = null;
        if (listenerRef != null) {
            l = listenerRef.get();
        }
        return l;
    }

    /**
     * Unregisters from the bus but keeps the instance, so a later install() registers the same
     * object again; before install() it does nothing.
     */
    public static void release() {
        if (instance != null) {
            instance.unregister2();
        }
    }

    /**
     * Repeated calls reuse the one instance, and register2() skips the bus registration when it is
     * already in place.
     */
    public static void install() {
        if (instance == null) {
            instance = new PageEventBridge();
        }
        instance.register2();
    }

    /**
     * The installed bridge, or null before install().
     */
    public static PageEventBridge getInstance() {
        return instance;
    }

    private PageEventBridge() {}

    /**
     * Uploads the files at the given uris into the folder (null for the binder's root) through the
     * presenter the bridge serves. Dropped when that presenter is gone.
     */
    public void uploadUris(List<Uri> uris, Folder folder) {
        BinderPresenter l = getListener();
        if (l != null) {
            l.uploadFromUris(uris, folder);
        }
    }

    private void register2() {
        Log.d(TAG, "register()");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregister2() {
        Log.d(TAG, "unregister()");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * No threadMode is given, so EventBus delivers on the posting thread.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent busEvent) {
        // Events whose arguments set REQUEST_FROM to MEET are ignored for every type; events
        // without arguments pass this check.
        if (busEvent.getArguments() != null && "MEET".equals(busEvent.getArguments().getString("REQUEST_FROM")))
            return;
        // Types with no case here match nothing in the switch and are ignored.
        switch (busEvent.getType()) {
            // Each of these cases hands the whole event, unchanged, to the presenter's matching
            // callback, and only while a presenter is still referenced.
            case 128:
                if (listenerRef != null) {
                    PageEventListener l = listenerRef.get();
                    if(l != null) {
                        l.onPageAdded(busEvent);
                    }
                }
                break;

            case 129:
                if (listenerRef != null) {
                    PageEventListener l = listenerRef.get();
                    if(l != null) {
                        l.onPageUploaded(busEvent);
                    }
                }
                break;

            case 123:
                // Unlike the other types, a share event is forwarded only when it carries
                // arguments.
                if (busEvent.getArguments() != null && !"MEET".equals(busEvent.getArguments().getString("REQUEST_FROM"))) {
                    if (listenerRef != null) {
                        PageEventListener l = listenerRef.get();
                        if(l != null) {
                            l.onPageShared(busEvent);
                        }
                    }
                }
                break;

            case 132:
                if (listenerRef != null) {
                    PageEventListener l = listenerRef.get();
                    if(l != null) {
                        l.onPageMoved(busEvent);
                    }
                }
                break;

            case 136:
                if (listenerRef != null) {
                    PageEventListener l = listenerRef.get();
                    if(l != null) {
                        l.onPageConverted(busEvent);
                    }
                }
                break;

            case 145:
                if (listenerRef != null) {
                    PageEventListener l = listenerRef.get();
                    if(l != null) {
                        l.onPageDownloaded(busEvent);
                    }
                }
                break;

            case 162:
                if (listenerRef != null) {
                    PageEventListener l = listenerRef.get();
                    if(l != null) {
                        l.onPageDeleted(busEvent);
                    }
                }
                break;

                case 165:
                    if (listenerRef != null) {
                        PageEventListener l = listenerRef.get();
                        if(l != null) {
                            l.onPageRenamed(busEvent);
                        }
                    }
                    break;

                case 198:
                    if (listenerRef != null) {
                        PageEventListener l = listenerRef.get();
                        if(l != null) {
                            l.onBinderUpdated(busEvent);
                        }
                    }
                    break;

                case 215:
                    if (listenerRef != null) {
                        PageEventListener l = listenerRef.get();
                        if(l != null) {
                            l.onPageImported(busEvent);
                        }
                    }
                    break;

                // Imports the given pages from another binder into the target binder.
                case 121:
                    // Preconditions for this type: data is a list of BinderFileItem, and both
                    // extras and arguments are non-null, since they are read without checks.
                    List<BinderFileItem> files = (List<BinderFileItem>) busEvent.getData();
                    String binderId = busEvent.getExtras().getString("binder_id", null);
                    // Missing files or a missing binder id only logs an error; nothing is copied.
                    if (files != null && binderId != null) {
                        List<BinderItem> binder3Files = new ArrayList<>();
                        for (BinderFileItem fileItem : files) {
                            // Every file's target must be a BinderItem, otherwise the cast fails.
                            binder3Files.add((BinderItem) fileItem.getTarget());
                        }
                        // A fresh service is made for each import and released in both result
                        // callbacks, so each import owns and frees its own service.
                        final BinderService binderService = new FileManager();
                        // The target board is a bare object carrying only the id from the extras.
                        Board binder = new Board();
                        binder.setId(binderId);
                        BinderFolderVO folderVO = (BinderFolderVO) Parcels.unwrap(busEvent.getExtras().getParcelable("BinderFolderVO"));
                        // With no BinderFolderVO in the extras, folder stays null.
                        Folder folder = folderVO != null ? folderVO.toBinderFolder() : null;
                        String sourceBoardId = busEvent.getExtras().getString("sourceBoardId", null);
                        boolean useMultiPageApi = FeatureToggles
                                .getInstance()
                                .isEnabled(FeatureFlags.multi_page_api);

                        // The selection passed to copyFiles comes from matching the converted
                        // items against the arg_file_list strings in the event's arguments. The
                        // multi-page flag is read from the feature toggles anew on each event.
                        binderService.initWithListeners(binder, null, null);
                        binderService.setListener(MepClientDelegate.getCustomContentProvider());
                        binderService.copyFiles(binder3Files, sourceBoardId, folder, ChatFileUtils.matchSelectedFiles(binder3Files, busEvent.getArguments().getStringArrayList("arg_file_list")), useMultiPageApi, false, null,  new ResultListener<List<BinderItem>>() {
                            @Override
                            public void onCompleted(List<BinderItem> files) {
                                if (binderService != null) {
                                    binderService.release();
                                }
                            }

                            @Override
                            public void onError2(int errCode, String errMsg) {
                                Log.e(TAG, "onError(), errorCode={}, message={}", errCode, errMsg);
                                if (binderService != null) {
                                    binderService.release();
                                }

                            }
                        });
                    } else {
                        Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                    }
                    break;
        }
    }
}
