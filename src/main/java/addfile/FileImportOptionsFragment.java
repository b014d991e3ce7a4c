/*
 * Shows the add-file entries as a horizontal RecyclerView, themed with the org branding, either
 * inline or as a dialog anchored to the bottom. A FileImportPresenterImpl, built from REQUEST_FROM
 * and the binder id, delivers FeedKey entries. setListItems sorts them, turns them into
 * AddFileEntry rows and merges them with entries from the binder's chat or meet controller, which
 * are looked up in KeyValueCache. preloadEntries can create the presenter before any view exists.
 * Entries it delivers then still drive the add-file button but fill no list. A tap on an entry
 * stores the current folder in the arguments, posts a BusEvent and hands the action to the
 * FileImportListener.
 */
package addfile;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Space;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.branding.OrgBranding;
import app.chat.item.FeedKey;
import app.chat3.ChatController;
import app.chatconfig.ChatConfig;
import app.core.KeyValueCache;
import app.kit.ApplicationDelegate;
import app.meet.impl.MeetUiCallbacks;
import app.model.Board;
import app.model.Folder;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import app.meetings.model.BusEvent;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StyleResources;

/**
 * It is the fragment to show the options to import files
 */
public class FileImportOptionsFragment extends DialogFragment implements ImportEntriesView, FileImportPresenter.PreloadListener {

    private static final String TAG = "FileImportFragment";

    /**
     * The folder of files
     */
    private Folder binderFolder = null;
    /**
     * Looked up from KeyValueCache each time entries are loaded, keyed by binder id or by the meet
     * session key. It is null when nothing is cached under that key.
     */
    private ChatController chatController = null;
    private MeetUiCallbacks meetController = null;

    /**
     * Each isFrom check compares REQUEST_FROM with one fixed, case-sensitive tag. It returns false
     * when there are no arguments or the key is absent.
     */
    private boolean isFromFlow() {
        if (getArguments() == null) {
            return false;
        }
        String requestFrom = getArguments().getString("REQUEST_FROM");
        if ("FLOW".equals(requestFrom)) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the other tags, this one is lowercase: "actions".
     */
    private boolean isFromActions() {
        if (getArguments() == null) {
            return false;
        }
        String requestFrom = getArguments().getString("REQUEST_FROM");
        if ("actions".equals(requestFrom)) {
            return true;
        }
        return false;
    }
    private boolean isFromChat() {
        if (getArguments() == null) {
            return false;
        }
        String requestFrom = getArguments().getString("REQUEST_FROM");
        if ("CHAT".equals(requestFrom)) {
            return true;
        }
        return false;
    }

    private boolean isFromFiles() {
        if (getArguments() == null) {
            return false;
        }
        String requestFrom = getArguments().getString("REQUEST_FROM");
        if ("FILES".equals(requestFrom)) {
            return true;
        }
        return false;
    }

    private boolean isFromMeet() {
        if (getArguments() == null) {
            return false;
        }
        String requestFrom = getArguments().getString("REQUEST_FROM");
        if ("MEET".equals(requestFrom)) {
            return true;
        }
        return false;
    }

    /**
     * Creates the instance of <code>FileImportOptionsFragment</code>
     *
     * @return the instance
     */
    public static FileImportOptionsFragment newInstance(FileImportListener l, String binderId, boolean asDialog, Bundle arguments) {
        FileImportOptionsFragment fragment = new FileImportOptionsFragment();
        fragment.setListener(l);
        Bundle args;
        // A bundle from the caller is used as is and gets the dialog flag and binder id added, so
        // the caller's bundle holds those keys too.
        if (arguments == null) {
            args = new Bundle();
        } else {
            args = arguments;
        }
        args.putBoolean("show_as_dialog", asDialog);
        // An empty or null binder id leaves current_binder_id unset, so getBinderId returns null
        // and entries from a chat controller are skipped.
        if (!TextUtils.isEmpty(binderId)) {
            args.putString("current_binder_id", binderId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Anchors the dialog to the bottom, centred horizontally; its width, height and dim are set
     * later, in onStart.
     */
    private void setupDialogWindow() {
        Window window = getDialog().getWindow();

        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setAttributes(lp);
    }

    /**
     * Each entry's click listener carries the key's code as its action, and onClick dispatches on
     * that code.
     */
    private List<AddFileEntry> toFileEntries(List<FeedKey> keys) {
        List<AddFileEntry> addFileEntries = new ArrayList<>(keys.size());
        for (FeedKey key : keys) {
            addFileEntries.add(AddFileUtils.toAddFileEntry(key, new EntryClickListener(key.getCode())));
        }
        return addFileEntries;
    }

    /**
     * Decides, through the listener, which caller's add-file button is shown. When the only entry
     * has id 500, the button is hidden for the caller named by REQUEST_FROM, checked in this
     * order: chat, flow, meet, then a new-item type. Otherwise a files caller hides it when
     * AddFileUtils says the folder entry should go. An actions caller shows it under its own tag.
     * Every other case shows it with a null tag. Every branch needs a listener; without one,
     * nothing is changed.
     */
    private void updateAddButton(List<AddFileEntry> addFileEntries) {
        Log.d(TAG, "checkShowAddButton: addFileEntries={}", addFileEntries);
        if (addFileEntries != null && addFileEntries.size() == 1) {
            AddFileEntry entry = addFileEntries.get(0);
            if (entry.getId() == 500) {
                if (listener != null) {
                    if (isFromChat()) {
                        Log.d(TAG, "checkShowAddButton: hide add file button on chat");
                        listener.setAddFileButtonVisible("CHAT", false);
                        return;
                    }
                    if (isFromFlow()) {
                        Log.d(TAG, "checkShowAddButton: hide add file button on action details");
                        listener.setAddFileButtonVisible("FLOW", false);
                        return;
                    }
                    if (isFromMeet()) {
                        Log.d(TAG, "checkShowAddButton: hide add file button on action details");
                        listener.setAddFileButtonVisible("MEET", false);
                        return;
                    }
                    if (AddFileUtils.isNewItemType(getRequestFrom())) {
                        Log.d(TAG, "checkShowAddButton: hide add file button on new action");
                        listener.setAddFileButtonVisible(getRequestFrom(), false);
                        return;
                    }
                }
            }
        }
        if (isFromFiles()) {
            if (AddFileUtils.shouldHideFolderEntry(addFileEntries)) {
                if (listener != null) {
                    listener.setAddFileButtonVisible("FILES", false);
                    return;
                }
            }
        }
        if (isFromActions()) {
            if (listener != null) {
                listener.setAddFileButtonVisible("actions", true);
                return;
            }
        }
        if (listener != null) {
            listener.setAddFileButtonVisible(null, true);
        }
    }

    /**
     * Built once and kept across view recreation. Whichever of preloadEntries and onCreate runs
     * first builds it. The arguments must already be set, as newInstance does, because
     * REQUEST_FROM is read from them.
     */
    private void createPresenter(Context context) {
        if (presenter == null) {
            String fromType = getArguments().getString("REQUEST_FROM");
            presenter = new FileImportPresenterImpl(context, getBinderId(), fromType);
            presenter.bindModel(fromType);
        } else {
            Log.d(TAG, "createPresenter: already created!");
        }
    }

    private String getBinderId() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("current_binder_id");
    }

    /**
     * For a meet caller, the actor styles come from the meet session's controller, cached under
     * the current session key. For any other caller with a binder id, they come from the handler
     * of the binder's ChatController. Null styles are skipped. Each entry keeps the style's own
     * click listener, not wrapped in an EntryClickListener.
     */
    private List<AddFileEntry> loadMeetOrChatEntries(){
        List<AddFileEntry> list = new ArrayList<>();
        List<ChatConfig.ChatActorStyle> items = null;
        if (isFromMeet()) {
            meetController = (MeetUiCallbacks) KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
            if (meetController != null) {
                items = meetController.getDialog().getActorStyles();
            }
        }else if (!TextUtils.isEmpty(getBinderId())) {
            chatController = (ChatController) KeyValueCache.getInstance().get(getBinderId(), "ChatController");
            if (chatController != null && chatController.getHandler() != null && chatController.getHandler().getChatActorStyles() != null) {
                items = chatController.getHandler().getChatActorStyles();
            }
        }
        if (items != null) {
            for (ChatConfig.ChatActorStyle style : items) {
                if (style != null) {
                    AddFileEntry entry = new AddFileEntry(ApplicationDelegate.getStringResource(style.getLabelRes()),
                            style.getIcon(),
                            style.getClickListener());
                    list.add(entry);
                }
            }
        }
        return list;
    }

    /**
     * These entries are placed at the front of the list by setListItems. They are skipped for
     * actions callers, when there is no binder id, and for binders where isAcd or isUserType is
     * true. Each one gets id 24 and an EntryClickListener with action 24, whose delegate is the
     * style's click listener.
     */
    private List<AddFileEntry> loadAcdEntries(){
        List<AddFileEntry> list = new ArrayList<>();
        List<ChatConfig.ChatActorStyle> items = null;
        if (!TextUtils.isEmpty(getBinderId()) && !isFromActions()) {
            Board vo = new Board(getBinderId());
            if (vo.isAcd() || vo.isUserType()) {
                Log.i(TAG, "acd binder don't show");
                return list;
            }
            chatController = (ChatController) KeyValueCache.getInstance().get(getBinderId(), "ChatController");
            if (chatController != null && chatController.getItems() != null) { //get acd items
                items = chatController.getItems();
            }
        }
        if (items != null) {
            for (ChatConfig.ChatActorStyle style : items) {
                if (style != null) {
                    AddFileEntry entry = new AddFileEntry(24,
                            style.getName(),
                            0, style.getImage(), new EntryClickListener(style.getClickListener(), 24) );
                    list.add(entry);
                }
            }
        }
        return list;
    }

    private FileImportPresenter presenter;
    /**
     * <code>RecyclerView</code> instance to show the actions
     */
    private RecyclerView recyclerView;
    /**
     * The entry adapter for <code>RecyclerView</code>
     */
    private EntryAdapter adapter;
    /**
     * The dismiss area outside the content area.
     */
    private Space dismissArea;
    /**
     * The context theme wrapper for cloned inflater
     */
    private ContextThemeWrapper themeWrapper;

    /**
     * Once onCreateView has made the theme wrapper, getContext and requireContext return it. So
     * popup menus and colors resolved in onClick use the branded theme.
     */
    @Override
    public Context getContext() {
        if (themeWrapper != null) {
            return themeWrapper;
        }
        return super.getContext();
    }

    private String getRequestFrom() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("REQUEST_FROM");
    }

    /**
     * Lets the host build the presenter and register this fragment as its preload listener before
     * the fragment is shown; preloaded entries then arrive through onEntriesPreloaded.
     */
    public void preloadEntries(Context context) {
        Log.d(TAG, "preloadEntries: ");
        createPresenter(context);
        presenter.addPreloadListener(this);
    }

    @Override
    public void onEntriesPreloaded(List<FeedKey> list) {
        Log.d(TAG, "onEntriesPreloaded: ");
        setListItems(list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle is called here because a DialogFragment's style must be set before its dialog
        // is created.
        super.onCreate(savedInstanceState);
        if (isShownAsDialog()) {
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        }
        createPresenter(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //create themeWrapper with the brand's theme
        themeWrapper = new ContextThemeWrapper(requireContext(), OrgBranding.getInstance().getThemeRes(requireContext()));
        // The cloned inflater makes the inflated layout resolve attributes from the branded theme,
        // not from the host's theme.
        LayoutInflater clonedInflater = inflater.cloneInContext(themeWrapper);
        View view = clonedInflater.inflate(LayoutRes.fileImportFragment, container, false);
        if (isShownAsDialog()) {
            setupDialogWindow();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // The presenter lives until onDestroy, while onDestroyView only detaches it. A recreated
        // view therefore reattaches to the same presenter in onViewCreated.
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Does not call super, so no state is saved.
    }

    @Override
    public void onStart() {
        super.onStart();
        // Full width, content height, dim and a transparent background are applied here, once the
        // dialog window exists, so the sheet spans the screen and sizes to its entries.
        if (isShownAsDialog()) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.6f; // change the dim amount to 0.6
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setWindowAnimations(StyleResources.dialogAnimation);
        }
        scrollToTop();
    }

    /**
     * Called on start and after each list update; it does nothing before the view exists.
     */
    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(IdRes.entryList);
        if (isShownAsDialog()) {
            // Show the dismiss area which faces the bottom sheet view
            dismissArea = view.findViewById(IdRes.dismissArea);
            dismissArea.setVisibility(View.VISIBLE);
            dismissArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }

            });
        }

        // The layout manager and adapter use the theme wrapper made in onCreateView. The presenter
        // is attached last, so entries it sends after attaching find the adapter in place.
        LinearLayoutManager manager = new LinearLayoutManager(themeWrapper);
        manager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        adapter = new EntryAdapter(themeWrapper);
        recyclerView.setAdapter(adapter);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Progress and toast requests from the presenter are ignored by this view.
     */
    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showToast(String text) {

    }

    /**
     * The passed list is sorted in place. The final list is built in this order: chat-controller
     * item entries, then the presenter's keys in comparator order, then the meet or chat
     * actor-style entries. For example, two keys k1 and k2, one item X and one style Y give [X,
     * k1, k2, Y] before the adapter's own sortEntries.
     */
    @Override
    public void setListItems(List<FeedKey> keys) {
        Log.d(TAG, "setListItems: ");
        Collections.sort(keys, AddFileUtils.entryComparator);
        List<AddFileEntry> entries = toFileEntries(keys);

        List<AddFileEntry> acdEntries = loadAcdEntries();
        entries.addAll(0, acdEntries);
        List<AddFileEntry> chatEntries = loadMeetOrChatEntries();
        entries.addAll(chatEntries);

        // The add button is adjusted only for these callers; for any other REQUEST_FROM the
        // listener is not told at all.
        if (isFromFiles() || isFromChat() || isFromActions() || isFromFlow() || isFromMeet() || AddFileUtils.isNewItemType(getRequestFrom())) {
            updateAddButton(entries);
        }
        if (adapter != null) {
            adapter.setEntries(entries.toArray(new AddFileEntry[]{}));
            adapter.sortEntries();
            adapter.notifyDataSetChanged();
            scrollToTop();
        } else {
            Log.d(TAG, "setListItems: in preloading mode.");
        }
    }


    /**
     * @return true if current fragment shown as dialog
     */
    private boolean isShownAsDialog() {
        // False when no arguments were set.
        return getArguments() != null && getArguments().getBoolean("show_as_dialog");
    }

    /**
     * Sets the folder of binder
     *
     * @param folder The folder of binder
     */
    public void setBinderFolder(Folder folder) {
        // The folder is copied into the arguments as a BinderFolderVO only at tap time, so setting
        // it later still affects the next tap.
        this.binderFolder = folder;
    }

    /**
     * Sets the listener to handle the event that an action entry in this fragment is selected
     *
     * @param l The listener instance
     */
    public void setListener(FileImportListener l) {
        // The listener is a plain field, not part of the arguments. A fragment built again by the
        // system has none until this is called, and every listener call is then skipped.
        this.listener = l;
    }

    /**
     * A listener to handle the event that an action entry in this fragment is selected
     */
    private FileImportListener listener;

    /**
     * The on-click listener for action entries
     */
    private class EntryClickListener implements View.OnClickListener {

        /**
         * The action to perform
         */
        private final int action;
        /**
         * The click listener passed on to the listener
         */
        private final View.OnClickListener delegate;

        /**
         * Creates an instance of <code>EntryClickListener</code>
         *
         * @param action The action to perform
         */
        EntryClickListener(int action) {
            this(null, action);
        }

        /**
         * Creates an instance of <code>EntryClickListener</code>
         *
         * @param delegate The click listener passed on to the listener
         * @param action   The action to perform
         */
        EntryClickListener(View.OnClickListener delegate, int action) {
            this.delegate = delegate;
            this.action = action;
        }

        @Override
        public void onClick(final View view) {

            // Needs the arguments. The old BinderFolderVO is removed first, so a folder from an
            // earlier tap does not linger when binderFolder is now null.
            final Bundle args = getArguments();
            if (args.containsKey("BinderFolderVO")) {
                args.remove("BinderFolderVO");
            }
            if (binderFolder != null) {
                //try to put binder folder to args as BinderFolderVO format
                BinderFolderVO folderVO = new BinderFolderVO();
                folderVO.copyFrom(binderFolder);
                args.putParcelable("BinderFolderVO", Parcels.wrap(folderVO));
            }
            // Actions 20 and 30 open a popup menu anchored at the tapped view, and the chosen item
            // decides the action passed on. The bus event is posted only when an item is picked.
            if (action == 20) {
                androidx.appcompat.widget.PopupMenu fileMenu = new androidx.appcompat.widget.PopupMenu(requireContext(), view);
                fileMenu.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // broadcast the event that an action entry on add file menu is selected
                        BusEvent event = new BusEvent(120);
                        event.setArguments(getArguments());
                        org.greenrobot.eventbus.EventBus.getDefault().post(event);

                        if (listener != null) {
                            int pageAction = 0;
                            // Whiteboard gives 300 and notes gives 310; any other item passes 0.
                            if (item.getItemId() == IdRes.whiteboard) {
                                pageAction = 300;
                            } else if (item.getItemId() == IdRes.notes) {
                                pageAction = 310;
                            }
                            listener.onEntryActionSelected(delegate, pageAction, view, getArguments());
                        }
                        return false;
                    }
                });
                fileMenu.inflate(MenuRes.newPageMenu);
                fileMenu.show();
            } else if (action == 30) {
                androidx.appcompat.widget.PopupMenu room = new androidx.appcompat.widget.PopupMenu(requireContext(), view);
                room.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // broadcast the event that an action entry on add file menu is selected
                        BusEvent event = new BusEvent(120);
                        event.setArguments(getArguments());
                        org.greenrobot.eventbus.EventBus.getDefault().post(event);

                        if (listener != null) {
                            int room = 0;
                            // Meet now gives 320 and conference gives 330; any other item passes
                            // 0.
                            if (item.getItemId() == IdRes.meetNow) {
                                room = 320;
                            } else if (item.getItemId() == IdRes.conference) {
                                room = 330;
                            }
                            listener.onEntryActionSelected(delegate, room, view, getArguments());
                        }
                        return false;
                    }
                });
                room.inflate(MenuRes.newMeetingMenu);

                Menu menu = room.getMenu();
                MenuItem meneItem = menu.findItem(IdRes.conference);
                // While a meeting is in progress, the conference item stays visible but is
                // disabled. Its whole title is recolored with the theme's disabled text color,
                // falling back to 0 when the attribute is not in the theme.
                if (MeetManager.isMeetInProgress()) {
                    meneItem.setEnabled(false);
                    SpannableString s = new SpannableString(meneItem.getTitle());
                    s.setSpan(new ForegroundColorSpan(com.google.android.material.color.MaterialColors.getColor(requireContext(), ColorRes.disabledText, 0)), 0, s.length(), 0);

                    meneItem.setTitle(s);
                }

                room.show();
            } else {
                // Entry 500 posts no bus event. Instead, the presenter's entries are serialized
                // into the arguments under available-entries before the listener gets them.
                if (action != 500) {
                    // broadcast the event that an action entry on add file menu is selected
                    BusEvent event = new BusEvent(120);
                    event.setArguments(args);
                    org.greenrobot.eventbus.EventBus.getDefault().post(event);
                } else {
                    args.putString("available-entries", FileImportFragment.serializeEntries(presenter.getEntries()));
                }

                // For action 24 the view is tagged with the current folder, which may be null.
                if (this.action == 24) {
                    view.setTag(IdRes.binderFolderTag, binderFolder);
                }
                // The delegate is null for entries built from FeedKeys and is the style's listener
                // for chat-controller item entries.
                if (listener != null) {
                    listener.onEntryActionSelected(delegate, action, view, args);
                }
            }
        }
    }


    /**
     * <code>FileImportListener</code> defines a set of interfaces that the listener provide to handle the user action
     * performed on this fragment
     */
    public interface FileImportListener {

        /**
         * Called to handle the event that an action entry is selected
         *
         * @param delegate The click listener that is specific for current action
         * @param action   The action to perform
         * @param view The clicked view.
         * @param args The fragment arguments
         */
        void onEntryActionSelected(View.OnClickListener delegate, int action, View view, Bundle args);

        /**
         * requestFrom names the caller whose button changes; updateAddButton passes null only in
         * its default case, where the button is shown.
         */
        void setAddFileButtonVisible(String requestFrom, boolean visible);
    }

}
