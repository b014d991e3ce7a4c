/*
 * Hosts one page-view fragment and turns launch-intent extras into actions on it, such as
 * selecting a page, opening the annotation or whiteboard tray, or starting a signature. The static
 * factories build those intents: each stores the binder id, most add a parcel-wrapped view object
 * holding only the ids of a file or page, and most add an action flag such as "autoEnableAnno" or
 * "my_turn_to_sign". applyIntentExtras reads the flags back on every onResume and for most intents
 * delivered to onNewIntent. It calls the matching fragment method and removes most flags, so a
 * later resume does not repeat the action. The fragment is created with the launch extras as its
 * arguments on a fresh start and looked up in its container after recreation; all later calls go
 * through the shared fragment field cast to PageViewFragment. A local broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, finishes the activity on the
 * content-library close action.
 */
package com.belrazo.binder.ui.pageview;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.BinderPage;
import app.model.Page;
import app.model.Board;
import app.model.Folder;
import app.model.SignatureFile;
import app.model.UserBinder;
import app.model.WorkflowTask;
import app.model.BinderTransaction;
import app.res.IdRes;
import app.res.LayoutRes;
import app.ui.base.BaseFragmentHostActivity;
import app.util2.StringUtil;
import app.util4.FragmentUtil;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import attachment.MandatoryReadAttachment;

/**
 * <p>Activity hosting the page view fragment.</p>
 */
public class PagerActivity extends BaseFragmentHostActivity {
    /**
     * Log tag shared by the null-argument warnings in the factories and by the close receiver.
     */
    private static final String TAG = "PagerActivity";

    /**
     * Sign mode.
     */
    public enum SignMode {
        PREPARING, // preparation for signature/approval
        SIGN, // sign for file
        VIEW // view for file
    }

    /**
     * Set on both paths of onCreate and read by every later method. Its declared type is
     * BinderPageFragment, but the code below casts it to PageViewFragment, the class onCreate
     * instantiates, so the container must hold that class.
     */
    private BinderPageFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before a fragment is added or restored, since the restore
        // path looks the fragment up by the container id that this layout provides.
        super.setContentView(LayoutRes.PAGER);

        // Registered through LocalBroadcastManager, so only broadcasts sent in this process
        // through the same manager reach closeReceiver; the matching unregister is in onDestroy.
        IntentFilter intentFilter = new IntentFilter("action_close_page_from_content_library");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, intentFilter);

        // On a fresh start the launch extras become the fragment's arguments, so the fragment sees
        // the same keys the factories below write. After recreation the framework restores the
        // fragment itself, and adding another here would put a second copy in the container.
        if (savedInstanceState == null) {
            // Fragment.instantiate creates the instance by class name; it is stored as
            // BinderPageFragment but is a PageViewFragment.
            fragment = (BinderPageFragment) Fragment.instantiate(this, PageViewFragment.class.getName());
            Intent intent = getIntent();
            // A missing intent gives the fragment null arguments instead of failing.
            Bundle bundle = intent != null ? intent.getExtras() : null;
            FragmentUtil.addFragmentWithTag(getSupportFragmentManager(), fragment, bundle, "PageView");
        } else {
            // The restored fragment is found by the container a new one is added to.
            fragment = (BinderPageFragment) FragmentUtil.findFragmentById(getSupportFragmentManager(), IdRes.fragment_container);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration from onCreate. The receiver is an anonymous inner class holding
        // this activity, so the manager would otherwise keep the finished activity reachable.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent is replaced so that applyIntentExtras, which reads getIntent, acts on the new
        // extras both here and in the onResume that Android runs after onNewIntent.
        setIntent(intent);

        // An intent carrying "flow" or "content_library" is not applied in place: it is passed to
        // startActivity and this instance finishes. Any other intent updates the open fragment;
        // for example, a second createAnnotationIntent only switches the current fragment to the
        // annotation tray.
        if (intent != null && (intent.hasExtra("flow") || intent.hasExtra("content_library"))) {
            startActivity(intent);
            finish();
        } else {
            // The following onResume calls applyIntentExtras again; flags removed during this pass
            // keep their actions from running twice.
            applyIntentExtras();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including a return from another screen, so each one-shot flag must
        // be removed once it is handled. The feed sequence and any flag still present are applied
        // again on each pass.
        applyIntentExtras();
    }

    /** The first page of the file that the view object names. */
    private static Page firstPageOf(BinderFileVO fileVO) {
        // Builds a BinderFile that carries only the two ids and asks it for its first page. Both
        // callers test the result for null and select nothing in that case.
        BinderFile file = new BinderFile();
        file.setId(fileVO.getItemId());
        file.setObjectId(fileVO.getObjectId());
        return file.getFirstPage();
    }

    /**
     * Each block tests only its own key, so one intent can trigger several actions in this order:
     * feed sequence, refresh selection, whiteboard tray, annotation tray, signing, preparation,
     * signature-file view, web-doc selection. The method reads the fragment field set in onCreate,
     * so it is only reached from onResume and onNewIntent.
     */
    private void applyIntentExtras() {
        final Intent intent = super.getIntent();
        // The feed sequence is pushed on every call; when the key is missing the fragment gets -1,
        // the same value that createIntent and createSignIntentDefault pass.
        if (intent != null) {
            ((PageViewFragment) fragment).setFeedSequence(intent.getLongExtra("file_page_feed_sequence", -1));

            // Both checks must hold; a flag stored as false skips the whole block and stays in the
            // intent. A page view object becomes a BinderPage carrying its item id and object id,
            // and a file view object becomes that file's first page.
            if (intent.hasExtra("@pageview_refresh@") && intent.getBooleanExtra("@pageview_refresh@", false)) {
                Page page = null;
                // Any other object under "entity", or none, leaves page null, so nothing is
                // selected.
                final Object object = Parcels.unwrap(intent.getParcelableExtra("entity"));
                if (object instanceof BinderPageVO) {
                    page = new BinderPage();
                    page.setId(((BinderPageVO) object).getItemId());
                    page.setObjectId(((BinderPageVO) object).getObjectId());
                } else if (object instanceof BinderFileVO) {
                    page = firstPageOf((BinderFileVO) object);
                }
                if (page != null) {
                    ((PageViewFragment) fragment).setFeedSequence(intent.getLongExtra("file_page_feed_sequence", -1));
                    ((PageViewFragment) fragment).showPageSelected(page);
                }
                // Removed so that the next onResume, which runs this method again, does not jump
                // back to this page after the user has moved on.
                intent.removeExtra("@pageview_refresh@");
            }

            // The whiteboard flag is tested for presence only; its boolean value is not read.
            if (intent.hasExtra("createTempWhiteBoard")) {
                if (fragment != null) {
                    ((PageViewFragment) fragment).showWhiteboardAnnotationTray();
                }
            }

            if (intent.hasExtra("autoEnableAnno")) {
                final boolean autoEnable = intent.getBooleanExtra("autoEnableAnno", false);
                // The flag is read, then removed before the fragment call, so a later pass does
                // not switch to the annotation tray again. A false value is removed the same way.
                intent.removeExtra("autoEnableAnno");
                if (autoEnable) {
                    if (fragment != null) {
                        ((PageViewFragment) fragment).switchToAnnotationTray(true);
                    }
                }
            }

            // Signing starts only when the flag is true and the fragment exists. The target comes
            // from the keys createSignIntent writes: "entity_file" is checked first and converted
            // to a signature file for in-place signing; otherwise "entity_page" becomes a
            // BinderPage to sign. With neither key, nothing starts.
            if (intent.hasExtra("my_turn_to_sign")) {
                boolean autoSign = intent.getBooleanExtra("my_turn_to_sign", false);
                intent.removeExtra("my_turn_to_sign");
                if (autoSign) {
                    if (fragment != null) {
                        if (intent.hasExtra("entity_file")) {
                            // sign in place for signature file
                            BinderFileVO fileVO = (BinderFileVO) Parcels.unwrap(intent.getParcelableExtra("entity_file"));
                            ((PageViewFragment) fragment).startMySignInPlace(fileVO.toSignatureFile());
                        } else if (intent.hasExtra("entity_page")) {
                            // sign for page
                            BinderPageVO pageVO = (BinderPageVO) Parcels.unwrap(intent.getParcelableExtra("entity_page"));
                            ((PageViewFragment) fragment).startMySignFor(pageVO.toBinderPage());
                        }

                    }
                }
                intent.removeExtra("my_turn_to_sign");
            }

            // Preparation needs "entity_file", so an intent whose entity was stored under
            // "entity_page" starts nothing here. The flag is removed whether its value is true or
            // false.
            if (intent.hasExtra("continue_prep_sign")) {
                final boolean prepSign = intent.getBooleanExtra("continue_prep_sign", false);
                if (prepSign) {
                    if (fragment != null && intent.hasExtra("entity_file")) {
                        BinderFileVO fileVO = (BinderFileVO) Parcels.unwrap(intent.getParcelableExtra("entity_file"));
                        ((PageViewFragment) fragment).signAndStart(fileVO.toSignatureFile());
                    }
                }
                intent.removeExtra("continue_prep_sign");
            }

            // Same shape as the preparation block: when the flag is true and "entity_file" is
            // present, the file's signature-file form goes to showDocument, and the flag is
            // removed in every case.
            if (intent.hasExtra("view_sign_file")) {
                final boolean viewSign = intent.getBooleanExtra("view_sign_file", false);
                if (viewSign) {
                    if (fragment != null && intent.hasExtra("entity_file")) {
                        BinderFileVO fileVO = (BinderFileVO) Parcels.unwrap(intent.getParcelableExtra("entity_file"));
                        ((PageViewFragment) fragment).showDocument(fileVO.toSignatureFile());
                    }
                }
                intent.removeExtra("view_sign_file");
            }

            if (intent.hasExtra("autoEditWebDoc")) {
                // Removed before the page is resolved, so the selection happens on this pass only.
                intent.removeExtra("autoEditWebDoc");
                Page page = null;
                // As in the refresh branch, "entity" may hold either a page or a file view object.
                // createWebDocIntent stores a file view object there when it is given a file; for a
                // file, only its first page is selected.
                if (intent.hasExtra("entity")) {
                    final Object object = Parcels.unwrap(intent.getParcelableExtra("entity"));
                    if (object instanceof BinderPageVO) {
                        page = ((BinderPageVO) object).toBinderPage();
                    } else if (object instanceof BinderFileVO) {
                        page = firstPageOf((BinderFileVO) object);
                    }
                }
                // With no entity, an entity of another type, or a file whose first page resolves
                // to null, nothing is selected.
                if (page != null) {
                    ((PageViewFragment) fragment).showPageSelected(page);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first hides note input. If an overlay is showing, back only refreshes the view, and
        // in fullscreen mode it does nothing. Otherwise the activity closes unless the fragment keeps
        // the press (isStorageReady).
        if (fragment != null) {
            ((PageViewFragment) fragment).hideNoteInput();
            // The checks run in order. For example, with an overlay showing while in fullscreen
            // mode, the first back press refreshes the view and returns before the fullscreen test
            // is reached.
            if (((PageViewFragment) fragment).isOverlayVisible()) {
                ((PageViewFragment) fragment).refreshView();
                return;
            }
            if (fragment.isFullscreenMode()) {
                return;
            }
            if (!((PageViewFragment) fragment).isStorageReady()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Because registration lasts from onCreate to onDestroy, the receiver also finishes an
     * instance that is stopped in the background, not only the visible one.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_close_page_from_content_library".equals(intent.getAction())) {
                Log.i(TAG, "onReceive: ACTION_CLOSE_PAGE_FROM_CONTENT_LIBRARY");
                finish();
            }
        }
    };

    /**
     * Create the intent for opening a temporary whiteboard.
     * @param context the context
     * @param binder the binder
     * @param data a file data
     * @return the {@link android.content.Intent}.
     */
    public static Intent createWhiteboardIntent(Context context, Board binder, BinderEntity data) {
        // A null binder is rejected with an exception; a null data only leaves out the "entity"
        // extra.
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        // Every factory in this class gets its target class from Navigator.getActivityClass with
        // the same argument.
        final Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (data != null) {
            // BinderFile is tested before BinderPage, and any other BinderEntity subtype gets no
            // "entity" extra. Only the object id and item id are copied, so the receiving side
            // resolves the model again from those ids.
            if (data instanceof BinderFile) {
                BinderFileVO entity = new BinderFileVO();
                entity.setObjectId(data.getObjectId());
                entity.setItemId(data.getId());

                intent.putExtra("entity", Parcels.wrap(entity));
            } else if (data instanceof BinderPage) {
                BinderPageVO entity = new BinderPageVO();
                entity.setObjectId(data.getObjectId());
                entity.setItemId(data.getId());

                intent.putExtra("entity", Parcels.wrap(entity));
            }
        }
        // applyIntentExtras reacts to this key by showing the whiteboard annotation tray.
        intent.putExtra("createTempWhiteBoard", true);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context such as the Application. An activity context starts the screen in its own task
        // without the flag.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Create the intent for commenting on whole binder file.
     * @param context the context
     * @param binder the binder
     * @param folder the folder
     * @param data a file data
     * @param bundle bundle data
     * @return the {@link android.content.Intent}.
     */
    public static Intent createCommentIntent(Context context, Board binder, Folder folder,
                                             BinderEntity data, Bundle bundle) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        final Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
            intent.putExtra("folder", Parcels.wrap(folderVO));
        }
        // data is not null-checked here, but instanceof is false for null, so a null data still
        // just omits "entity".
        if (data instanceof BinderFile) {
            BinderFileVO entity = new BinderFileVO();
            entity.setObjectId(data.getObjectId());
            entity.setItemId(data.getId());

            intent.putExtra("entity", Parcels.wrap(entity));
        } else if (data instanceof BinderPage) {
            BinderPageVO entity = new BinderPageVO();
            entity.setObjectId(data.getObjectId());
            entity.setItemId(data.getId());

            intent.putExtra("entity", Parcels.wrap(entity));
        }
        // Like every extra, this flag reaches the fragment as an argument when the activity is
        // freshly created.
        intent.putExtra("autoEnableComment", true);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // The bundle is merged last, so any key it holds overrides the same key set above; for
        // example, a bundle containing "autoEnableComment" set to false turns that flag off.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }

    /**
     * Create the intent for showing binder clip on whole binder file.
     * @param context the context
     * @param binder the binder
     * @param folder the folder
     * @return the {@link android.content.Intent}.
     */
    public static Intent createBinderClipIntent(Context context, UserBinder binder, Folder folder) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        final Intent intent = new Intent(context, Navigator.getActivityClass(7));
        // The id comes from UserBinder.getBoardId, whereas the Board-based factories use
        // getObjectId. No entity is attached; only the clip flag and, if given, the folder are
        // added.
        intent.putExtra("binderId", binder.getBoardId());
        intent.putExtra("binder-clip", true);
        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            // The folder is copied into a BinderFolderVO and stored under "folder";
            // createFullIntent uses the key "BinderFolderVO" instead.
            folderVO.copyFrom(folder);
            intent.putExtra("folder", Parcels.wrap(folderVO));
        }
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Create the intent for recording the whole binder file.
     * @param context the context
     * @param binder the binder
     * @param data a file data
     * @return the {@link android.content.Intent}.
     */
    public static Intent createRecordingIntent(Context context, Board binder, BinderEntity data) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        final Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (data != null) {
            if (data instanceof BinderFile) {
                BinderFileVO entity = new BinderFileVO();
                entity.setObjectId(data.getObjectId());
                entity.setItemId(data.getId());

                intent.putExtra("entity", Parcels.wrap(entity));
            } else if (data instanceof BinderPage) {
                BinderPageVO entity = new BinderPageVO();
                entity.setObjectId(data.getObjectId());
                entity.setItemId(data.getId());

                intent.putExtra("entity", Parcels.wrap(entity));
            }
        }
        // Same layout as the whiteboard intent, with "startRecording" as the action flag.
        intent.putExtra("startRecording", true);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Create the intent for viewing the whole binder file.
     * @param context the context
     * @param binder the binder
     * @param data a file data
     * @return the {@link android.content.Intent}.
     */
    public static Intent createViewIntent(Context context, Board binder, BinderEntity data,
                                          boolean justShowThisFile, boolean isViewOnly, boolean canDoPositionComments) {
        // Unlike the whiteboard and comment factories, this one logs a warning and returns null
        // when binder or data is missing, so callers must check the result before starting it.
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }
        if (data == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }
        final Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        // data is non-null here, but a type other than BinderFile or BinderPage still yields an
        // intent with no "entity".
        if (data instanceof BinderFile) {
            BinderFileVO entity = new BinderFileVO();
            entity.setObjectId(data.getObjectId());
            entity.setItemId(data.getId());

            intent.putExtra("entity", Parcels.wrap(entity));
        } else if (data instanceof BinderPage) {
            BinderPageVO page = new BinderPageVO();
            page.setObjectId(data.getObjectId());
            page.setItemId(data.getId());

            intent.putExtra("entity", Parcels.wrap(page));
        }
        // These three booleans are written unconditionally, so their keys are always present, even
        // when the value is false.
        intent.putExtra("extra_just_show_this_file", justShowThisFile);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_can_do_position_comments", canDoPositionComments);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Create the intent for viewing the whole binder file.
     * @param context the context
     * @param binder the binder
     * @param data a file data
     * @return the {@link android.content.Intent}.
     */
    public static Intent createFullIntent(Context context, Board binder, BinderEntity data, long filePageFeedSequence,
                                          String binderIdOfContentLibrary, boolean justShowThisFile, BinderFolderVO folderVO, Bundle bundle) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        final Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        // Always written; -1 is what createIntent passes, and it is also the default that
        // applyIntentExtras uses when the key is absent.
        intent.putExtra("file_page_feed_sequence", filePageFeedSequence);
        // Only a non-empty content-library binder id is stored; otherwise the key is left out.
        if (!StringUtil.isEmpty(binderIdOfContentLibrary)) {
            intent.putExtra("extra_args_content_library_dst_binder_id", binderIdOfContentLibrary);
        }
        if (folderVO != null) {
            intent.putExtra("BinderFolderVO", Parcels.wrap(folderVO));
        }
        intent.putExtra("extra_just_show_this_file", justShowThisFile);
        if (data != null) {
            if (data instanceof BinderFile) {
                BinderFileVO entity = new BinderFileVO();
                entity.setObjectId(data.getObjectId());
                entity.setItemId(data.getId());

                intent.putExtra("entity", Parcels.wrap(entity));
            } else if (data instanceof Page) {
                BinderPageVO entity = new BinderPageVO();
                entity.setObjectId(data.getObjectId());
                entity.setItemId(data.getId());

                intent.putExtra("entity", Parcels.wrap(entity));
            }
        }
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // The caller's bundle goes in last and overrides any key set above, including "entity" or
        // "file_page_feed_sequence".
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }

    /**
     * Plain open with feed sequence -1, no content-library binder, justShowThisFile false, no
     * folder and no extra bundle.
     */
    public static Intent createIntent(Context context, Board binder, BinderEntity data) {
        return createIntentWithFeedSequence(context, binder, data, -1L, null);
    }

    /**
     * Delegates to createFullIntent with justShowThisFile false and with no folder or bundle.
     */
    public static Intent createIntentWithFeedSequence(Context context, Board binder, BinderEntity data,
                                                      long filePageFeedSequence, String binderIdOfContentLibrary) {
        return createFullIntent(context, binder, data, filePageFeedSequence, binderIdOfContentLibrary, false, null, null);
    }

    public static Intent createWebDocIntent(Context context, Board binder, BinderEntity data, boolean autoEdit) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        final Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (data != null) {
            if (data instanceof BinderFile) {
                BinderFileVO entity = new BinderFileVO();
                entity.setObjectId(data.getObjectId());
                entity.setItemId(data.getId());

                intent.putExtra("entity", Parcels.wrap(entity));
            } else if (data instanceof BinderPage) {
                BinderPageVO entity = new BinderPageVO();
                entity.setObjectId(data.getObjectId());
                entity.setItemId(data.getId());

                intent.putExtra("entity", Parcels.wrap(entity));
            }
        }
        // applyIntentExtras removes this flag and selects a page from "entity": the page itself,
        // or the first page when the entity is a file.
        intent.putExtra("autoEditWebDoc", true);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Create the intent for viewing a file of a signature file.
     * @param context the context
     * @param binder the binder
     * @param signatureFile the signature file
     * @param data a file data
     * @return the {@link android.content.Intent}.
     */
    public static Intent createSignatureFileIntent(Context context, Board binder, SignatureFile signatureFile, BinderEntity data,
                                                   boolean justShowThisFile, boolean isViewOnly, boolean isTransactionTc, boolean isFromTransactionOverview, boolean isShowMoreButton, boolean canDoPositionComments) {
        // binder, signatureFile and data are each required; if any is null, a warning is logged
        // and null is returned.
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }
        if (signatureFile == null) {
            Log.w(TAG, "getStartIntent: no signatureFile object!");
            return null;
        }
        if (data == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }
        final Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (data instanceof BinderFile) {
            BinderFileVO entity = new BinderFileVO();
            entity.setObjectId(data.getObjectId());
            entity.setItemId(data.getId());

            intent.putExtra("entity", Parcels.wrap(entity));
        } else if (data instanceof BinderPage) {
            BinderPageVO entity = new BinderPageVO();
            entity.setObjectId(data.getObjectId());
            entity.setItemId(data.getId());

            intent.putExtra("entity", Parcels.wrap(entity));
        }

        // The signature file is copied into a BinderFileVO and stored under "signatureFile",
        // separately from the "entity" being shown.
        final BinderFileVO signatureFileVO = new BinderFileVO();
        signatureFileVO.copyFrom(signatureFile);
        intent.putExtra("signatureFile", Parcels.wrap(signatureFileVO));
        intent.putExtra("extra_just_show_this_file", justShowThisFile);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_is_show_more_button", isShowMoreButton);
        intent.putExtra("extra_is_transaction_tc", isTransactionTc);
        intent.putExtra("extra_is_from_transaction_overview", isFromTransactionOverview);
        intent.putExtra("extra_can_do_position_comments", canDoPositionComments);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent createTodoIntent(Context context, Board binder, WorkflowTask task, BinderEntity data,
                                          boolean justShowThisFile, boolean isViewOnly, boolean isTransactionTc, boolean isFromTransactionOverview, boolean isShowMoreButton, boolean canDoPositionComments) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }
        if (task == null) {
            Log.w(TAG, "getStartIntent: no todo object!");
            return null;
        }
        if (data == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }
        final Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (data instanceof BinderFile) {
            BinderFileVO entity = new BinderFileVO();
            entity.setObjectId(data.getObjectId());
            entity.setItemId(data.getId());

            intent.putExtra("entity", Parcels.wrap(entity));
        } else if (data instanceof BinderPage) {
            BinderPageVO entity = new BinderPageVO();
            entity.setObjectId(data.getObjectId());
            entity.setItemId(data.getId());

            intent.putExtra("entity", Parcels.wrap(entity));
        }

        final BinderTodoVO flowVO = new BinderTodoVO();
        flowVO.copyFrom(task);
        intent.putExtra("todo", Parcels.wrap(flowVO));
        intent.putExtra("extra_just_show_this_file", justShowThisFile);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_is_show_more_button", isShowMoreButton);
        intent.putExtra("extra_is_transaction_tc", isTransactionTc);
        intent.putExtra("extra_is_from_transaction_overview", isFromTransactionOverview);
        intent.putExtra("extra_can_do_position_comments", canDoPositionComments);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Create to sign on binder file.
     * @param context the context
     * @param binder the binder
     * @param data a file data
     * @param isInAnnotationSdk if current caller is from AnnotationSdk or not
     * @return the {@link android.content.Intent}.
     */
    public static Intent createSignIntent(Context context, Board binder, BinderEntity data,
                                          SignMode signMode, boolean isInAnnotationSdk, boolean autoEnableComment, Bundle bundle, long filePageFeedSequence) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        final Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (data != null) {
            // Unlike the other factories, this one stores the entity under "entity_file" or
            // "entity_page", the keys read by the signing blocks in applyIntentExtras; "entity" is
            // not set.
            if (data instanceof BinderFile) {
                BinderFileVO entity = new BinderFileVO();
                entity.setObjectId(data.getObjectId());
                entity.setItemId(data.getId());

                intent.putExtra("entity_file", Parcels.wrap(entity));
            } else if (data instanceof BinderPage) {
                BinderPageVO entity = new BinderPageVO();
                entity.setObjectId(data.getObjectId());
                entity.setItemId(data.getId());

                intent.putExtra("entity_page", Parcels.wrap(entity));
            }
        }

        // Each SignMode sets one flag: PREPARING sets "continue_prep_sign", SIGN sets
        // "my_turn_to_sign" and VIEW sets "view_sign_file". A null signMode matches none, so no
        // signing action is flagged.
        if (signMode == SignMode.PREPARING) {
            intent.putExtra("continue_prep_sign", true);
        } else if (signMode == SignMode.SIGN) {
            intent.putExtra("my_turn_to_sign", true);
        } else if (signMode == SignMode.VIEW) {
            intent.putExtra("view_sign_file", true);
        }



        intent.putExtra("caller_annotation_sdk", isInAnnotationSdk);
        // Callers from the annotation SDK get FLAG_ACTIVITY_NO_ANIMATION, so the screen opens
        // without a transition; the boolean extra above is written in both cases.
        if (isInAnnotationSdk) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        intent.putExtra("file_page_feed_sequence", filePageFeedSequence);
        intent.putExtra("autoEnableComment", autoEnableComment);

        if(context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Merged after the sign flags, so the bundle can override them; for example,
        // "my_turn_to_sign" set to false in the bundle cancels the SIGN action.
        if(bundle != null) {
            intent.putExtras(bundle);
        }

        return intent;
    }

    /**
     * Create to sign on binder file.
     * @param context the context
     * @param binder the binder
     * @param data a file data
     * @param isInAnnotationSdk if current caller is from AnnotationSdk or not
     * @return the {@link android.content.Intent}.
     */
    public static Intent createSignIntentDefault(Context context, Board binder, BinderEntity data,
                                                 SignMode signMode, boolean isInAnnotationSdk, boolean autoEnableComment, Bundle bundle) {
        // Passes -1 as the feed sequence, the same value applyIntentExtras uses when none is
        // given.
        return createSignIntent(context, binder, data, signMode, isInAnnotationSdk, autoEnableComment, bundle, -1);
    }

    public static Intent createTransactionIntent(Context context, Board binder,
                                                 BinderTransaction signatureTransaction, BinderEntity data, MandatoryReadAttachment mandatoryReadAttachmentVO,
                                                 boolean justShowThisFile, boolean isViewOnly, boolean isTransactionTc,
                                                 boolean isFromTransactionOverview, boolean isShowMoreButton, boolean canDoPositionComments) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }
        if (signatureTransaction == null) {
            Log.w(TAG, "getStartIntent: no flow object!");
            return null;
        }
        if (data == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }
        final Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (data instanceof BinderFile) {
            BinderFileVO entity = new BinderFileVO();
            entity.setObjectId(data.getObjectId());
            entity.setItemId(data.getId());
            intent.putExtra("entity", Parcels.wrap(entity));
        } else if (data instanceof BinderPage) {
            BinderPageVO page = new BinderPageVO();
            page.setObjectId(data.getObjectId());
            page.setItemId(data.getId());

            intent.putExtra("entity", Parcels.wrap(page));
        }

        final BinderTransactionVO flowVO = new BinderTransactionVO();
        flowVO.copyFrom(signatureTransaction);
        intent.putExtra("transaction", Parcels.wrap(flowVO));
        intent.putExtra("extra_just_show_this_file", justShowThisFile);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_is_show_more_button", isShowMoreButton);
        intent.putExtra("extra_is_transaction_tc", isTransactionTc);
        intent.putExtra("extra_is_from_transaction_overview", isFromTransactionOverview);
        intent.putExtra("extra_can_do_position_comments", canDoPositionComments);

        // The attachment is stored as given, not wrapped with Parcels, under
        // "MandatoryReadAttachmentVO.KEY"; the key is left out when the attachment is null.
        if (mandatoryReadAttachmentVO != null) {
            intent.putExtra("MandatoryReadAttachmentVO.KEY",
                mandatoryReadAttachmentVO);
        }
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Create to annotate on binder file.
     * @param context a context
     * @param binder the binder
     * @param data the file data
     * @param isInAnnotationSdk if current caller is from AnnotationSdk or not
     * @return the {@link android.content.Intent}.
     */
    public static Intent createAnnotationIntent(Context context, Board binder,
                                                BinderEntity data, boolean isInAnnotationSdk) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        final Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (data != null) {
            if (data instanceof BinderFile) {
                BinderFileVO entity = new BinderFileVO();
                entity.setObjectId(data.getObjectId());
                entity.setItemId(data.getId());

                intent.putExtra("entity", Parcels.wrap(entity));
            } else if (data instanceof BinderPage) {
                BinderPageVO entity = new BinderPageVO();
                entity.setObjectId(data.getObjectId());
                entity.setItemId(data.getId());

                intent.putExtra("entity", Parcels.wrap(entity));
            }
        }
        // applyIntentExtras reads and removes this flag and, when it is true, switches the
        // fragment to the annotation tray.
        intent.putExtra("autoEnableAnno", true);
        intent.putExtra("caller_annotation_sdk", isInAnnotationSdk);
        if (isInAnnotationSdk) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected boolean shouldLockOrientation() {
        // Answers true to the base activity's shouldLockOrientation query for this screen.
        return true;
    }

}
