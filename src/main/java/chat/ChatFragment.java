/*
 * Hosts the meeting chat: a message list backed by ChatAdapter, a text input with a send button,
 * and an attachment panel driven by FlowShareFileHelper. onCreate builds the file helper and a
 * MeetChatPresenter bound to the binder id from the arguments. onViewCreated wires the views and
 * attaches the presenter, which then pushes list changes through the ChatView callbacks. Picked
 * photos, videos and local files become FileInfo objects handed to the presenter, and a file row
 * action requests a permission before DownloadHelper opens the item. Teardown detaches the view in
 * onDestroyView, then destroys and releases in onDestroy.
 */
package chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import app.binder.file.Lifecycle;

import java.util.List;

import app.actionobject.FlowShareFileHelper;

import app.util4.DownloadHelper;
import app.util4.PostActivityUtil;
import app.util4.ToastUtils;

import app.ui.base.BaseDialogFragment;

import app.model.BinderItem;
import app.model.Comment;
import app.model.Folder;
import app.model.NestedEntity;
import app.model.Page;
import app.model.Resource;
import app.model.StubItem;

import app.media.ImageProcessor;

import app.res.ColorResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.sync.SessionManager;
import app.meet.config.MeetFeatureConfig;

import permission.PermissionRequester;

import app.files.FileInfo;

/**
 * Meeting chat screen: message list, message input and file attachments.
 */

public class ChatFragment extends BaseDialogFragment implements ChatView, View.OnClickListener, View.OnLongClickListener, FlowShareFileHelper.FileImportListener, FlowShareFileHelper.FileSelectorListener, ChatAdapter.ItemActionListener {
    /**
     * Log tag for the photo and video pick callbacks.
     */
    final static String TAG35 = ChatFragment.class.getSimpleName();

    private ChatCallback listener;

    private ChatAdapter adapter;
    /**
     * Created in onCreate and set to null after release in onDestroy, hence the null checks around
     * most of its uses.
     */
    protected FlowShareFileHelper chatManager;

    public interface ChatCallback {
    }

    private ImageView iconView;
    private Button toggleButton;
    private EditText messageInput;
    private Button sendButton;
    private LinearLayout panelLayout;


    /**
     * Created and bound in onCreate, attached to this view in onViewCreated, detached in
     * onDestroyView, and destroyed and nulled in onDestroy.
     */
    private ChatPresenter presenter;

    private String getBinderId() {
        // Returns an empty string when the fragment has no arguments. With arguments but no
        // binder_id key, Bundle.getString returns null.
        String binderId = "";

        if (getArguments() != null) {
            binderId = getArguments().getString("binder_id");
        }

        return binderId;
    }

    private void toggleExpansion() {
        // The selected state is flipped first because updatePanel reads it to decide whether to
        // open or close the panel.
        toggleAttachButton();
        updatePanel();
    }

    private void updatePanel() {
        // Returns early for calls made before onViewCreated has found the views.
        if (panelLayout == null || toggleButton == null) {
            return;
        }

        // The keyboard is hidden in both branches. On opening, focus moves to the input and the
        // file selector is shown in the child fragment manager.
        UiUtils.hideKeyboardForView(messageInput.getContext(), messageInput);

        if (toggleButton.isSelected()) {
            messageInput.requestFocus();
            panelLayout.setVisibility(View.VISIBLE);
            syncState();
        } else {
            panelLayout.setVisibility(View.GONE);
            if (chatManager != null)
                chatManager.hideFileSelector();
        }
    }

    private void sendMessage(View v) {
        AndroidUtils.hideSoftKeyboard2(v.getContext(), v);
        Editable messageText = messageInput.getText();
        // Only empty input returns early here; the trimmed check that disables the send button
        // lives in the text watcher.
        if (messageText == null || messageText.length() == 0) {
            return;
        }

        if (presenter != null) {
            presenter.sendText(messageText.toString());
        }

        // The input is cleared even when there is no presenter to send to.
        messageInput.setText("");
    }

    private void syncState() {
        if (chatManager != null) {
            chatManager.showFileSelector(getChildFragmentManagerCached());
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.btn_send) {
            sendMessage(v);
        } else if (id == IdRes.btn_attach) {
            toggleExpansion();
        }
    }

    @Override
    public boolean onLongClick(View view) {

        // Returning true marks the long click as handled, so nothing further reacts to it.
        return true;
    }

    /**
     * Offers a copy entry only for type 1 comments, the plain text messages; other rows get no
     * entries from this listener.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            ChatFragment.super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            Comment chat = (Comment) ChatFragment.this.getListView().getItemAtPosition(info.position);
            if (chat != null && chat.getType() == 1) {
                // The entry is group 0, id 1, order 0. onContextItemSelected matches on the order,
                // so order 0 is what identifies this entry there.
                menu.add(0, 1, 0, StringRes.copy);
                FragmentActivity activity = ChatFragment.this.getHostActivity();
                UiUtils.hideKeyboardForView(activity, messageInput);
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Comment chat = null;
        // The lookup is wrapped so that a failure leaves chat null, and the method then returns
        // false.
        try {
            chat = (Comment) super.getListView().getItemAtPosition(info.position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (chat == null) return false;

        // Order 0 is the copy entry; it shows the message text in a toast, followed by the copied
        // notice.
        switch (item.getOrder()) {
            case 0:
                ToastUtils.showToast(getContext(), chat.getText());
                UiUtils.showShortToastRes(getContext(), StringRes.copied);
                break;
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper gets this fragment as host and as both import and selector listener, plus the
        // shared permissionHelper, the MEET_CHAT key and the binder id.
        chatManager = new FlowShareFileHelper(this, permissionHelper, this, this, "MEET_CHAT", getBinderId());
        // The presenter is bound before any view exists; onViewCreated attaches the view once the
        // adapter is ready.
        presenter = new MeetChatPresenter();
        presenter.bindModel(getBinderId());
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard before the base teardown runs.
        AndroidUtils.hideSoftKeyboard2(getHostActivity(), getView());

        if (presenter != null) {
            presenter.destroy();
            // Nulling the field makes the null-checked callbacks below skip the presenter after
            // teardown.
            presenter = null;
        }

        if (chatManager != null) {
            chatManager.release();
            chatManager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // Only detaches; the presenter lives until onDestroy, so a recreated view can attach
            // to it again.
            presenter.detachView();
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View viewRoot, Bundle savedInstanceState) {
        super.onViewCreated(viewRoot, savedInstanceState);
        super.getListView().setDivider(null);
        // The adapter must exist before attachView below, because setListItems uses it without a
        // null check.
        adapter = new ChatAdapter(getContext(), this);

        // list
        super.getListView().setAdapter(adapter);
        super.getListView().setOnCreateContextMenuListener(contextMenuListener);

        // bottom panel
        panelLayout = viewRoot.findViewById(IdRes.attach_panel);

        toggleButton = viewRoot.findViewById(IdRes.btn_attach);
        // The attach button appears only when the organization config allows meeting file sharing
        // and the platform allows adding files.
        boolean showToggle = SessionManager.getInstance().getMessageCache().getOrgConfig().isMeetingFileSharingAllowed();
        boolean platformCanAddFile = MeetFeatureConfig.canAddFile();
        toggleButton.setVisibility(showToggle && platformCanAddFile ? View.VISIBLE : View.GONE);
        toggleButton.setOnClickListener(this);
        { // send
            sendButton = viewRoot.findViewById(IdRes.btn_send);
            sendButton.setOnClickListener(this);
        }
        // message edit
        messageInput = viewRoot.findViewById(IdRes.et_message);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (sendButton != null) {
                    // Example: three spaces trim to an empty string, so the button stays disabled.
                    // Real text still needs presenter.canSend() to enable it.
                    boolean hasText = s != null && s.toString().trim().length() > 0;
                    sendButton.setEnabled(hasText && presenter.canSend());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A soft keyboard sends the action with a null event, and a hardware key sends
                // down then up. Accepting only null or ACTION_UP sends once per press.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_UP)
                        sendMessage(sendButton);
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });

        // The import options fragment is created in the child fragment manager before the panel
        // can be opened.
        chatManager.createFileImportOptionsFragment(getChildFragmentManagerCached());
        if (presenter != null) {
            presenter.attachView(this);
        }

        iconView = (ImageView) viewRoot.findViewById(IdRes.iv_chat_icon);
        // Set color filter icon under night mode
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                && getContext() != null && AndroidUtils.isDarkMode(getContext())) {
            iconView.setForceDarkAllowed(false);
            iconView.setColorFilter(getResources().getColor(ColorResources.chat_icon_dark));
        }
        // Runs last because it reads presenter.canSend() and sets the input, send and attach
        // buttons assigned above.
        updateEnabledState();
    }

    @Override
    public void onElementsUpdated(List<Participant> list) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    // Live Chat
    @Override
    public void setListItems(List<Participant> items) {
        // A null or empty list returns early and leaves the current items in place.
        if (items == null || items.isEmpty()) {
            return;
        }

        // Per-item change notification is turned off so the list refreshes once, after the loop.
        adapter.setNotifyOnChange(false);
        for (Participant item : items) {
            // Each participant must be a Comment; any other type fails this cast.
            adapter.add2((Comment) item);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onElementsAdded(List<Participant> list) {
        if (adapter != null && list != null) {
            for (Participant participant : list) {
                adapter.add2((Comment) participant);
            }
        }
    }

    @Override
    public void setSharingEnabled(boolean b) {
        // The flag is not read. The refresh makes bindItem re-check the host roster for each file
        // row's action button.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onElementsRemoved(List<Participant> list) {
        if (adapter != null && list != null) {
            for (Participant participant : list) {
                adapter.remove((Comment) participant);
            }
        }
    }

    @Override
    public void showError(int i, String s) {

    }

    /**
     * Closes the open attachment panel once sending is no longer allowed; toggleExpansion flips
     * selected to false and hides the panel.
     */
    public void collapseIfDisabled() {
        boolean enabled = presenter.canSend();
        if (toggleButton.isSelected() && !enabled) {
            toggleExpansion();
        }
    }

    public void toggleAttachButton() {
        if (toggleButton != null) {
            toggleButton.setSelected(!toggleButton.isSelected());
        }
    }

    public void updateEnabledState() {
        // The input and attach button follow canSend alone, while the send button also needs text.
        // Example: with canSend true and an empty input, the input is enabled but send is
        // disabled.
        boolean enabled = presenter.canSend();
        messageInput.setEnabled(enabled);
        sendButton.setEnabled(enabled && !TextUtils.isEmpty(messageInput.getText()));
        toggleButton.setEnabled(enabled);
    }

    @Override
    public void setAddButtonVisible(String s, boolean b) {

    }

    @Override
    public void onLocalFilesPicked(Folder folder, List<Uri> attachmentIds, boolean b) {
        // Each picked URI becomes a FileInfo and is attached separately; the folder and the flag
        // are not used.
        for (int i = 0; i < attachmentIds.size(); i++) {
            Uri id = attachmentIds.get(i);
            FileInfo fileInfo;
            fileInfo = FileInfo.fromUri(getHostActivity(), id);
            if (presenter != null) {
                presenter.attachFile(fileInfo);
            }
        }
    }

    @Override
    public void onEntityPicked(StubItem stubItem, NestedEntity nestedEntity) {

    }

    @Override
    public void onScannedFiles(Folder folder, List<String> list, boolean b) {

    }

    @Override
    public void onPhotosPicked(List<ImageProcessor.ImageInfo> images) {
        Log.i(TAG35, "createImageFiles");
        // Handled the same way as local files: each image's URI becomes a FileInfo attached on its
        // own.
        for (int i = 0; i < images.size(); i++) {
            ImageProcessor.ImageInfo imageInfo = images.get(i);
            FileInfo fileInfo;
            Uri id = imageInfo.uri;
            fileInfo = FileInfo.fromUri(getHostActivity(), id);

            if (presenter != null) {
                presenter.attachFile(fileInfo);
            }
        }
    }

    @Override
    public void onVideoPicked(ImageProcessor.VideoInfo video) {
        Log.i(TAG35, "createVideoFile");
        FileInfo fileInfo;
        Uri id = video.uri;
        fileInfo = FileInfo.fromUri(getHostActivity(), id);

        if (presenter != null) {
            presenter.attachFile(fileInfo);
        }
    }

    @Override
    public void onBinderPagesImported(String s, List<BinderItem> list) {

    }

    @Override
    public void onFilesSelected(Folder folder, List<String> list) {

    }

    @Override
    public void onLocationPicked(ImageProcessor.ImageInfo imageInfo, String s) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the file helper, which started the picker requests; the base
        // implementation is not called.
        if (chatManager != null) {
            chatManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSelectorShown() {
        // Keeps the toggle's selected state in step with the selector when the helper shows or
        // hides it, so the next toggleExpansion flips from the real state.
        toggleButton.setSelected(true);
    }

    @Override
    public void onSelectorHidden() {
        toggleButton.setSelected(false);
    }

    @Override
    public void onWebNoteCreated(String s, String s1) {

    }

    @Override
    public void onWebClipped(String s, String s1) {

    }

    @Override
    public void onMoreClicked() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the inherited contentView field as well as returning the view.
        contentView = inflater.inflate(LayoutRes.fragment_meet_chat, container, false);
        return contentView;
    }

    public void setListener(ChatCallback listener) {
        this.listener = listener;
    }

    @Override
    public void showShareLink(String path, String fileName, BinderItem item) {
        // The path is parsed as a URI and downloaded under fileName, and the download is logged
        // against the item.
        DownloadHelper.downloadFile(getHostActivity(), Uri.parse(path.toString()), fileName);
        PostActivityUtil.logFileDownloaded(item);
    }

    @Override
    public void onItemAction(final BinderItem item) {
        if (item == null)
            return;

        final FragmentActivity currentActivity = getHostActivity();
        if (currentActivity == null)
            return;

        // The file is opened only from the permission result callback, not directly from the
        // click.
        permissionHelper.requestForCode(currentActivity, 20160, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                // The presenter is cast to Lifecycle here, so whatever presenter this fragment
                // holds must also implement that type.
                DownloadHelper.openFile(getHostActivity(), (Lifecycle) presenter, item, new DownloadHelper.DownloadCallback() {
                    @Override
                    public void onBinderLink(String name, Resource link) {
                        // The presenter is checked again because this callback can arrive after
                        // onDestroy has nulled it.
                        if (presenter != null) {
                            presenter.onFileSent(name, link, item);
                        }
                    }

                    @Override
                    public void onPagesLink(String name, List<Page> link, boolean add2Binder) {
                        if (presenter != null) {
                            presenter.onItemsLoaded(name, link, add2Binder);
                        }
                    }
                });
            }
        });
    }
}
