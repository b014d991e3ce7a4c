/*
 * Shows a binder's feed items in a bottom-anchored list, with an input bar for posting text, an
 * attach button, in-place editing, context-menu edit and delete, and a toolbar action that
 * switches between two states. onCreate unwraps the UserBinderVO argument into binder and reads
 * the starting mode, then builds the presenter, the ShareFileHelper and the ChatController.
 * onViewCreated builds the toolbar and adapter, runs initViews and only then attaches the
 * presenter. The presenter reports back through the show* callbacks, which feed the adapter or
 * change the UI. The shared mode field decides the overlay in updateState, which items the context
 * menu offers, and the label and visibility of the toolbar action.
 */
package app.attach;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.UiConstants;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.MenuButton;

import java.util.List;

import app.ui.base.PresenterFragment;
import app.chat3.Chat;
import app.chat3.ChatController;
import app.chatconfig.ChatConfig;
import app.meet.config.MeetFeatureConfig;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.kit.ApplicationDelegate;
import app.media.ImageProcessor;
import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.BinderFile;
import app.model.Feed;
import app.model.Folder;
import app.model.MessageEntity;
import app.model.Page;
import app.model.PositionComment;
import app.model.UserBinder;
import org.parceler.Parcels;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.sync.SessionManager;
import app.util4.BinderUtil;
import app.util4.ChatPermissions;
import app.util4.BoardMeetUtil;
import app.util4.SnackbarUtils;
import app.util4.StatusMessages;

/**
 * Acts as the presenter's view, as the input field's text watcher, as the click listener for the
 * send, attach, cancel and save buttons, and as the ShareFileHelper callback that passes picked
 * media to the presenter.
 */
public class CommentFragment extends PresenterFragment<SRAttachmentView> implements
        SRCreateView, TextWatcher, View.OnClickListener, ShareFileHelper.ShareFileCallback, ShareFileHelper.ShareFileDialogListener, BinderItemAdapter.ItemClickListener {

    /**
     * Holds the inflated layout at first; initViews then replaces it with the root_container
     * child, and showNoChannels uses it as the snackbar anchor.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private ChatController chatController;
    private UserBinder binder;

    public static final String TAG = CommentFragment.class.getSimpleName();
    private LinearLayout inputLayout;
    private LinearLayout replyLayout;
    private LinearLayout loadingLayout;
    private TextView statusText;
    private View emptyView;
    private View inputContainer;
    private MaterialButton sendButton;
    private MaterialButton moreButton;
    private EmojiconAutoMentionedTextView inputField;
    private EmojiconAutoMentionedTextView editField;
    private AppCompatTextView cancelView;
    private AppCompatTextView saveView;
    private BinderItemAdapter adapter;
    /**
     * Set by startEdit and read by the save button. cancelEdit does not clear it.
     */
    private Feed editingItem;
    private ShareFileHelper attachmentHelper;
    private RelativeLayout placeholderLayout;
    /**
     * Starts as binder.getAcdSrStatus() in onCreate and is replaced by showAttachmentCount. It is
     * compared against 10, 20, 30 and 40 in updateState and in both menus.
     */
    private long mode;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(LayoutRes.fragment_comment, container, false);
        return rootView;
    }


    /**
     * Runs from onViewCreated after the adapter exists. It ends with updateState so the overlay
     * matches the mode read in onCreate.
     */
    private void initViews(View rootView) {
        // From here on snackbars are anchored to this container instead of the whole layout
        this.rootView = rootView.findViewById(IdRes.root_container);
        View hiddenView = rootView.findViewById(IdRes.hidden_view);
        hiddenView.setVisibility(View.GONE);

        loadingLayout = rootView.findViewById(IdRes.loading_layout);

        inputLayout = rootView.findViewById(IdRes.input_layout);
        inputField = rootView.findViewById(IdRes.input_text);
        // When commenting is not allowed only the field is hidden; the watcher and the send button
        // are still wired below.
        if (!SessionManager.getInstance().getMessageManager().canComment()) {
            inputField.setVisibility(View.GONE);
        }
        inputField.addTextChangedListener(this);
        sendButton = rootView.findViewById(IdRes.send_button);
        sendButton.setOnClickListener(this);
        inputContainer = rootView.findViewById(IdRes.input_container);

        moreButton = rootView.findViewById(IdRes.attach_button);
        // The attach button appears only when MeetFeatureConfig.canAddFile() is true. Its clicks
        // open the file selector in onClick.
        moreButton.setVisibility(MeetFeatureConfig.canAddFile() ? View.VISIBLE : View.GONE);
        moreButton.setOnClickListener(this);

        replyLayout = rootView.findViewById(IdRes.edit_layout);
        editField = rootView.findViewById(IdRes.edit_text);
        // The edit field has its own watcher, separate from the fragment's, so typing there never
        // toggles the send button.
        editField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // saveView is looked up only after this listener is registered, so the null check
                // covers any callback before that assignment. Save is enabled only for non-blank
                // text, so "   " disables it.
                if (saveView != null)
                    saveView.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
            }
        });
        cancelView = rootView.findViewById(IdRes.cancel_button);
        saveView = rootView.findViewById(IdRes.save_button);
        saveView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        statusText = rootView.findViewById(IdRes.status_text);
        placeholderLayout = rootView.findViewById(IdRes.bottom_layout);
        emptyView = rootView.findViewById(IdRes.status_overlay);

        updateState();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolBar = view.findViewById(IdRes.toolbar);
        // setHasOptionsMenu is called only when a support action bar results. Without one,
        // onCreateOptionsMenu and the mode action never appear.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolBar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        recyclerView = view.findViewById(IdRes.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // With stackFromEnd the items fill from the bottom of the list, which matches
        // scrollToBottom after each update.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter gets binder, which is set in onCreate, the badge colour argument, and the
        // channel-sequence argument as its user id.
        adapter = new BinderItemAdapter();
        adapter.setBinder(binder);
        adapter.setColor(getBadgeColor());
        adapter.setUserId(getChannelSequence());
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
        // Long presses on rows build the menu in onCreateContextMenu, which reads
        // adapter.getSelectedItem().
        recyclerView.setOnCreateContextMenuListener(this);
        // initViews runs before attachView, so the views exist by the time the presenter starts
        // calling the show* methods.
        initViews(view);
        presenter.attachView(this);
        // attachmentHelper is created in onCreate, so it already exists here and is given the
        // child fragment manager to restore its selector.
        if (attachmentHelper != null) {
            attachmentHelper.restoreSelector(getChildFragmentManager());
        }
    }

    /**
     * Only Page and BinderFile targets open the page viewer; a null argument or any other entity
     * type does nothing.
     */
    private void openItem(Feed item, BinderEntity binderEntity) {
        if (item == null || binderEntity == null) {
            return;
        }

        if (binderEntity instanceof Page || binderEntity instanceof BinderFile) {
            Navigator.navigateToPageViewDefault(getActivity(), item.getRoom(), binderEntity);
        }
    }

    /**
     * Picks the target in this order: the page of a page comment, the page of a PositionComment
     * flow object, the file when there is no first page, and otherwise a page from fetchPages().
     * For example, with pages [deleted A, B] the loop stops at B; with [deleted A, deleted B] it
     * ends holding B.
     */
    @Override
    public void onItemClick(Feed item) {
        if (item == null) {
            return;
        }

        if (item.getPageComment() != null) {
            Page page = item.getPageComment().getPage();
            if (page != null) {
                openItem(item, page);
                return;
            }
        }

        if (item.getFlow() != null && item.getFlow().getBaseObject() != null) {
            if (item.getFlow().getBaseObject() instanceof PositionComment) {
                Page page = ((PositionComment) item.getFlow().getBaseObject()).getPage();
                if (page != null) {
                    openItem(item, page);
                    return;
                }
            }
        }

        // openItem returns quietly if getFile() is null as well.
        if (item.getFirstPage() == null) {
            openItem(item, item.getFile());
            return;
        }

        // Falls back to the last page of the list when none is usable
        Page targetPage = null;
        List<Page> pageList = item.fetchPages();
        if (pageList != null) {
            for (int i = 0; i < pageList.size(); i++) {
                Page page = pageList.get(i);
                targetPage = page;
                if (page != null && !page.isDeleted()) {
                    break;
                }
            }
        }
        openItem(item, targetPage);
    }

    @Override
    public void showProgress() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The 20 ms delay lets the adapter change be laid out before scrolling. The Handler binds to
     * the calling thread's looper, and nothing scrolls with fewer than two items.
     */
    private void scrollToBottom() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && adapter.getItemCount() > 1 && recyclerView != null) {
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                }
            }
        }, 20L);
    }

    /**
     * The dialog arguments are unused. It hides the keyboard, resets the attachment helper and
     * asks the presenter for state 40.
     */
    private void clearAfterConfirm(DialogInterface dialogInterface, int i) {
        UiUtils.hideKeyboard(getActivity());
        attachmentHelper.reset();
        presenter.showAttachmentCount(40);
    }

    /**
     * Called only from the delete dialog's positive button, so a deletion always follows a
     * confirmation.
     */
    private void deleteItem(Feed item, DialogInterface dialogInterface, int i) {
        if (presenter != null) {
            presenter.onChannelRemoved(item);
        }
    }

    /**
     * A null inputField means the views are not built yet. A null comment still records
     * editingItem but leaves the UI unchanged.
     */
    private void startEdit(Feed item, MessageEntity comment) {
        if (item == null || inputField == null) {
            return;
        }
        editingItem = item;
        if (comment != null) {
            String title = BinderUtil.getTitle(comment);
            if (inputLayout != null)
                inputLayout.setVisibility(View.GONE);
            // Swaps the input bar for the edit bar. cancelEdit reverses this swap.
            replyLayout.setVisibility(View.VISIBLE);
            editField.setText(title);
            // Puts the cursor after the last character of the old title.
            editField.setSelection(title.length());
            // The 200 ms delay lets the edit bar become visible before focus and the keyboard are
            // requested.
            editField.postDelayed(new Runnable() {
                public void run() {
                    editField.requestFocus();
                    UiUtils.showKeyboard(editField.getContext(), editField);
                }
            }, 200);
        }
    }


    /**
     * Gives the controller created in onCreate a fresh ChatConfig as its handler.
     */
    private void initController() {
        ChatConfig config = new ChatConfig();
        if (chatController != null) {
            chatController.setHandler(config);
        }
    }

    private void confirmDelete(Feed item) {
        if (item == null) {
            return;
        }
        // Cancel has no listener, so it only closes the dialog.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(StringRes.delete_title)
                .setMessage(StringRes.delete_message)
                .setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.delete, (dlg, which) -> deleteItem(item, dlg, which));

        builder.show();
    }

    /**
     * Restores the input bar and hides the keyboard using the edit field's window token. It
     * expects the fragment to be attached to an activity.
     */
    private void cancelEdit() {
        if (replyLayout != null)
            replyLayout.setVisibility(View.GONE);
        if (inputLayout != null)
            inputLayout.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editField.getWindowToken(), 0);
    }

    /**
     * Stores the new mode and invalidates the options menu, so onCreateOptionsMenu runs again with
     * the new label and visibility, then refreshes the overlay.
     */
    @Override
    public void showAttachmentCount(int count) {
        mode = count;
        getActivity().invalidateOptionsMenu();
        updateState();
    }

    /**
     * Modes 30 and 40 dim the list to half opacity, hide the bottom layout and show the overlay
     * and status text. Mode 40 uses request_closed_message and mode 30 request_pending_message;
     * for example, mode 10 restores full opacity and hides the overlay.
     */
    private void updateState() {
        if (mode == 30 || mode == 40) {
            if (recyclerView != null) {
                recyclerView.setAlpha(0.5f);
            }
            if (placeholderLayout != null) {
                placeholderLayout.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (statusText != null) {
                statusText.setVisibility(View.VISIBLE);
                if (mode == 40) {
                    statusText.setText(StringRes.request_closed_message);
                } else {
                    statusText.setText(StringRes.request_pending_message);
                }
            }
        } else {
            if (recyclerView != null) {
                recyclerView.setAlpha(1.0f);
            }
            if (placeholderLayout != null) {
                placeholderLayout.setVisibility(View.VISIBLE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (statusText != null) {
                statusText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showNoChannels() {
        // This sets mode to 40 through showAttachmentCount, which rebuilds the menu and calls
        // updateState, and shows a snackbar on the container chosen in initViews.
        showAttachmentCount(40);
        if (rootView != null) {
            SnackbarUtils.showStringResAtBottom(rootView, StringRes.request_closed_toast, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Replaces every adapter item, refreshes the whole list and scrolls to the end.
     */
    @Override
    public void showChannels(List<Feed> channels) {
        if (adapter != null) {
            adapter.setItems(channels);
            adapter.notifyDataSetChanged();
        }
        scrollToBottom();
    }

    /**
     * Appends the given feeds to the adapter's existing items instead of replacing them.
     */
    @Override
    public void showSelectedChannels(List<Feed> members) {
        if (adapter != null) {
            adapter.addItems(members);
            adapter.notifyDataSetChanged();
        }
        scrollToBottom();
    }

    /**
     * Removes the given feeds and refreshes without scrolling.
     */
    @Override
    public void showMembers(List<Feed> channels) {
        if (adapter != null) {
            adapter.removeItems(channels);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes only the list size to the adapter, with 0 for null, and does not refresh the list.
     */
    @Override
    public void showFiles(List<BinderItem> files) {
        if (adapter != null) {
            adapter.setCount(files == null ? 0 : files.size());
        }
    }

    /**
     * The folder list itself is ignored; the method only redraws the adapter.
     */
    @Override
    public void showFolders(List<Feed> folders) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showError(int errCode, String errMsg) {
        AndroidUtils.handleErrorCode(getContext(), errCode, errMsg);
    }

    @Override
    public void showUnsupported() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        builder.setMessage(StringRes.unsupported_file_message)
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    @Override
    public void showNotAllowed() {
        // The size limit comes from MeetFeatureConfig's state holder and is formatted into the
        // message shown to the user.
        String size = com.belrazo.binder.ui.util.FileSizeUtils.formatFileSize(MeetFeatureConfig.getStateHolder().getMaxFileSize());
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        builder.setMessage(getString(StringRes.file_too_large_message, size))
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    @Override
    public void showTooLarge() {
    }

    @Override
    public void hideProgress7() {
    }

    /**
     * Closes the host activity, so the screen disappears instead of showing an empty list.
     */
    @Override
    public void showEmpty() {
        getActivity().finish();
    }

    /**
     * Nothing can be posted, so the screen closes as it does when empty.
     */
    @Override
    public void showChatDisabled() {
        getActivity().finish();
    }

    /**
     * Handled like showEmpty: the host activity is finished.
     */
    @Override
    public void showChatNotAccessible() {
        getActivity().finish();
    }

    /**
     * The send button shows only while the field has text. When empty, the container gets a 44 dp
     * right margin; with text the margin is 0. The params are rebuilt on every call, so any
     * earlier layout rules are dropped.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (sendButton != null) {
            sendButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
        }
        if (inputContainer != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (!TextUtils.isEmpty(s)) {
                params.setMargins(0, 0, 0, 0);
            } else {
                params.setMargins(0, 0, UiUtils.dpToPx(getActivity(), 44f), 0);
            }
            inputContainer.setLayoutParams(params);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Cancelled or failed results stop here; only RESULT_OK results reach the attachment helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (attachmentHelper != null) {
            attachmentHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Exactly one image goes to onPickedItem. Any other count, including an empty list, goes to
     * onPickedItems.
     */
    @Override
    public void onImagesProcessed(List<ImageProcessor.ImageInfo> imageInfoList) {
        if (imageInfoList.size() == 1) {
            ImageProcessor.ImageInfo imageInfo = imageInfoList.get(0);
            if (presenter != null) {
                presenter.onPickedItem(imageInfo, null);
            }
        } else {
            if (presenter != null) {
                presenter.onPickedItems(imageInfoList, null);
            }
        }
    }

    @Override
    public void onFilesSelected(Folder folder, List<String> imageInfoList) {
        if (presenter != null) {
            presenter.attachFilePaths(folder, imageInfoList);
        }
    }

    /**
     * asMeetNote is not passed on; only the folder and the URIs reach the presenter.
     */
    @Override
    public void onUrisChosen(Folder folder, List<Uri> imageInfoList, boolean asMeetNote) {
        if (presenter != null) {
            presenter.attachUris(folder, imageInfoList);
        }
    }

    @Override
    public void onVideoPicked(ImageProcessor.VideoInfo videoInfo) {
        if (presenter != null) {
            presenter.onPickedBinder(videoInfo, null);
        }
    }

    /**
     * Sends its paths the same way as onFilesSelected, and asMeetNote is not used.
     */
    @Override
    public void onPathsChosen(Folder folder, List<String> imageInfoList, boolean asMeetNote) {
        if (presenter != null) {
            presenter.attachFilePaths(folder, imageInfoList);
        }
    }

    /**
     * Dispatches on the clicked view's id to the send, attach, cancel and save actions.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.send_button) {
            String text = inputField.getText().toString();
            // Blank input is rejected after trimming, but the text is sent untrimmed, so "  hi "
            // goes out as typed.
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }
            presenter.onTextEntered(text);
            if (inputField != null) {
                inputField.setText("");
            }
        } else if (v.getId() == IdRes.attach_button) {
            UiUtils.hideKeyboard(getActivity());
            // Uses the binder's board id and the "SR" tag as arguments for the selector.
            attachmentHelper.showFileSelector(getChildFragmentManager(), binder.getBoardId(), "SR");
        } else if (v.getId() == IdRes.cancel_button) {
            cancelEdit();
        } else if (v.getId() == IdRes.save_button) {
            // A rename is sent only when the trimmed text differs from the old title, and the
            // untrimmed text is what gets sent. For example, "Draft" edited to "Draft " trims back
            // to the same title, so nothing is sent, though the edit bar still closes.
            if (editingItem != null) {
                String oldName = BinderUtil.getTitle(editingItem.getBoardComment());
                String newName = editField.getText().toString().trim();
                if (!(oldName.equals(newName))) {
                    presenter.onChannelRenamed(editingItem, editField.getText().toString());
                }
                cancelEdit();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row is taken from the adapter's selection, not from menuInfo. With no selection the
        // call goes to super.
        final Feed topicItem = adapter.getSelectedItem();
        if (topicItem == null) {
            return super.onContextItemSelected(item);
        }

        // Ids of the items added in onCreateContextMenu
        switch (item.getItemId()) {
            case 101:
                startEdit(topicItem, topicItem.getBoardComment());
                return true;
            case 102:
                confirmDelete(topicItem);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must contain a wrapped UserBinderVO. binder has to resolve here, because
        // mode, the presenter, the helper and the controller all read it right away.
        Parcelable parcelable = getArguments().getParcelable("UserBinderVO");
        UserBinderVO binderVO = (UserBinderVO) Parcels.unwrap(parcelable);
        if (binderVO != null) {
            binder = binderVO.toUserBinder();
        }
        mode = binder.getAcdSrStatus();
        presenter = new FeedPresenter();
        presenter.bindModel(binder);

        // The fragment is passed as the host, as the callback and as the dialog listener, together
        // with the inherited permissionHelper.
        attachmentHelper = new ShareFileHelper(this, permissionHelper, this, this);
        // Sets the same board id that is later given to the file selector.
        attachmentHelper.setCurrentBinderId(binder.getBoardId());

        chatController = new ChatController(new Chat(binder));
        initController();
    }

    private String getBadgeColor() {
        // Falls back to the first palette colour when the argument is absent.
        return super.getArguments().getString("type_badge_color", UiConstants.paletteHexColors[0]);
    }

    private long getChannelSequence() {
        // Defaults to 0 when absent. The value becomes the adapter's user id.
        return super.getArguments().getLong("type_channel_sequence", 0L);
    }

    /**
     * Adds nothing without comment permission, outside modes 10 and 20, or with no selected row.
     * Edit (101) needs the item within the editable deadline, isLocked and canOpen; delete (102)
     * needs it within the deadline, shouldShowPrompt and canPost.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (!SessionManager.getInstance().getMessageManager().canComment()) {
            return;
        }
        if (mode == 20 || mode == 10) {
            Feed topicItem = adapter.getSelectedItem();
            if (topicItem == null) {
                return;
            }
            ChatPermissions permissions = new ChatPermissions(topicItem.getRoom(), false);
            boolean withinEarliestEditableBoardComment = StatusMessages.isWithin(topicItem, BoardMeetUtil.getEarliestDeadlineIfEnabled(null));
            boolean withinEarliestBoardComment = StatusMessages.isWithin(topicItem, BoardMeetUtil.getEarliestDeadline(null));
            if (withinEarliestEditableBoardComment && StatusMessages.isLocked(topicItem) && permissions.canOpen()) {
                menu.add(1, 101, 0, getString(StringRes.edit));
            }
            if (withinEarliestBoardComment && StatusMessages.shouldShowPrompt(topicItem) && permissions.canPost()) {
                menu.add(1, 102, 0, getString(StringRes.delete));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(MenuRes.menu_comment, menu);
        MenuItem item = menu.findItem(IdRes.menu_action);
        MenuButton menuButton = new MenuButton(requireContext());
        // Modes 10 and 20 label the action close; every other mode labels it reopen, and mode 40
        // also hides it.
        if (mode == 20 || mode == 10) {
            menuButton.setText(getString(StringRes.close));
        } else {
            menuButton.setText(getString(StringRes.reopen));
        }
        // The custom action view receives the click itself, so the listener passes it on to
        // onOptionsItemSelected.
        menuButton.setOnClickListener(v -> onMenuItemClick(item, v));
        item.setActionView(menuButton);
        item.setVisible(mode != 40);
    }

    private void onMenuItemClick(MenuItem item, View view) {
        onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Up navigation closes the host activity instead of popping a back stack.
        if (i == android.R.id.home) {
            getActivity().finish();
        } else if (i == IdRes.menu_action) {
            if (presenter != null) {
                // From mode 30 the presenter is asked for 10 directly. In any other mode a
                // confirmation dialog comes first, and its positive button runs clearAfterConfirm,
                // which asks for 40.
                if (mode == 30) {
                    presenter.showAttachmentCount(10);
                } else {
                    new MaterialAlertDialogBuilder(getContext())
                            .setTitle(ApplicationDelegate.getStringResource(StringRes.close_confirm_title))
                            .setMessage((ApplicationDelegate.getStringResource(StringRes.close_confirm_message)))
                            .setNegativeButton(ApplicationDelegate.getStringResource(StringRes.cancel), null)
                            .setPositiveButton(ApplicationDelegate.getStringResource(StringRes.close), (dlg, which) -> clearAfterConfirm(dlg, which)).show();
                }
            }
        }
        // Reached for every item, including those handled above, so handled clicks still return
        // the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The controller is completed and cleared, then the presenter is destroyed and the helper
        // unregistered, all before the superclass teardown.
        if (chatController != null) {
            chatController.onComplete();
            chatController = null;
        }

        if (presenter != null) {
            presenter.destroy();
        }

        if (attachmentHelper != null) {
            attachmentHelper.unregister();
        }

        super.onDestroy();
    }
}
