/*
 * Shows one chat comment in detail: the comment itself as an AudioMessageView header, a toolbar
 * whose title and subtitle give the author's name and posting time, and an options menu whose
 * items depend on ownership, pin state, deadlines and link preview. Menu choices are handled here
 * or passed to CommentPresenter, which reports back through the CommentView callbacks. Editing
 * opens EditCommentFragment with this fragment as its target. The edited text comes back through
 * submitComment, which attaches link preview JSON before calling the presenter. The feed read in
 * onCreate is shared with the presenter so both act on the same item.
 */
package chat.audio;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import app.actionobject.AbsFlowDetailsFragment;
import app.boardlist.SelectBinderFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import feature.FeatureToggles;
import app.kit.ApplicationDelegate;
import app.model.BinderEntity;
import app.model.Feed;
import app.model.MessageEntity;
import app.model.Task;
import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.sync.SessionManager;
import theme.ThemeUtils;
import app.util4.ActorNameUtils;
import app.util4.BinderUtil;
import app.util4.BoardMeetUtil;
import app.util4.DateTimeUtils;
import app.util4.LinkPreviewUtil;
import app.util4.SnackbarUtils;
import app.util4.ToastUtils;

public class CommentFragment extends
        AbsFlowDetailsFragment<CommentPresenter, MessageEntity, AudioMessageView>
        implements CommentView, AudioMessageView.ContentClickListener {

    public static final String TAG = CommentFragment.class.getSimpleName();
    /**
     * Null until onViewCreated runs in an AppCompatActivity host; clearList does nothing while it
     * is null.
     */
    private ActionBar actionBar;
    /**
     * Feed of this comment, read once in onCreate; bot button clicks and submitted edits use it,
     * and onContentClick ignores clicks while it is null.
     */
    private Feed item;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        item = getBinderFeed();
        // The presenter gets the same feed so its document-change callbacks can match incoming
        // feeds against it by id.
        if (presenter != null && item != null) {
            presenter.setItem(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // item ids: 1001 edit, 1002 delete, 1003 copy, 1004 forward, 1025 remove preview, 1026 pin
        if (!BinderUtil.isPinned(binderItem)) {
            if (canForwardMessage()) {
                menu.add(20, 1004, 0,
                        getString(StringRes.forward));
            }
            if (isChatEnabled()) {
                menu.add(20, 1003, 0,
                        getString(StringRes.copy));
            }
        }
        // Edit and delete each have their own deadline from the chat settings, each checked
        // against this comment with BinderUtil.isWithinTime.
        long editDeadline = BoardMeetUtil.getEarliestDeadlineIfEnabled(chatSettings);
        boolean noUpdateTimeOut = BinderUtil.isWithinTime(binderItem, editDeadline);

        long deleteDeadline = BoardMeetUtil.getEarliestDeadline(chatSettings);
        boolean canDelete = BinderUtil.isWithinTime(binderItem, deleteDeadline);
        // Edit needs all four: posting rights, authorship by the current user, an unpinned comment
        // and time still within the edit deadline.
        if (canPostMessages() && isEditable(binderItem) && !BinderUtil.isPinned(binderItem) && noUpdateTimeOut) {
            menu.add(20, 1001, 0, getString(StringRes.edit));
        }
        if (BinderUtil.canPinBinder(binder)) {
            // An empty pin marks an unpinned comment, so the item reads Pin, otherwise Unpin;
            // handleMenuItem passes the same emptiness test to the presenter.
            String pinTitle = getString(TextUtils.isEmpty(binderItem.getPin()) ?
                    StringRes.pin : StringRes.unpin);
            menu.add(20, 1026, 0, pinTitle);
        }
        if (BinderUtil.canReplyTo(binderItem) && !TextUtils.isEmpty(binderItem.getUrlPreview())) {
            menu.add(20, 1025, 0, getString(StringRes.removePreview));
        }
        // Binder managers may also delete other people's comments, but only within the delete
        // deadline and with posting rights.
        if (canPostMessages() && (isEditable(binderItem) || canManageBinder()) && canDelete) {
            menu.add(20, 1002, 0, getString(StringRes.delete));
        }
        // With nothing to show, the menu is closed rather than opened empty.
        if (menu.size() == 0) {
            getHostActivity().closeOptionsMenu();
        }
    }

    /**
     * False for null; true only when the comment's author is the signed-in user.
     */
    private boolean isEditable(MessageEntity item) {
        return item != null && item.getActor().isCurrentUser();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only items this fragment added, all in group 20, are handled here; super still runs for
        // every item and its result is returned.
        if (item.getGroupId() == 20) {
            handleMenuItem(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case 1002: // delete
                // With the deleteConfirmation flag off the comment is deleted at once; with it on,
                // a dialog asks first.
                if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.deleteConfirmation)) {
                    onDeleteBaseObject();
                } else {
                    showDeleteConfirm();
                }
                break;
            case 1001: // edit
                if (binderItem != null) {
                    MessageEntity comment = binderItem;
                    // This fragment becomes the target, so the editor can read its mention adapter
                    // and call submitComment; edit type 2 falls to the chat comment branch there.
                    Fragment frag = new EditCommentFragment();
                    frag.setTargetFragment(this, 0);

                    Bundle args = new Bundle();
                    args.putString("flow_text_message", BinderUtil.getTitle(comment));
                    args.putInt("flow_edit_type", 2);
                    UiUtils.showFragment(this.getHostActivity(),
                            frag, args, true, EditCommentFragment.TAG);
                }
                break;
            case 1004: // forward
                MessageEntity forwardItem = binderItem;
                if (forwardItem == null) {
                    break;
                }
                // Rich text wins over plain text when present.
                String data = TextUtils.isEmpty(forwardItem.getRichText()) ?
                        forwardItem.getText() : forwardItem.getRichText();
                Bundle bundle = new Bundle();
                // These keys and action id 179 match what CommentPresenter.onSubscribeEvent reads
                // when forwarding: data, url_preview and old_custom_info.
                bundle.putBoolean("show_create_binder",
                        FeatureToggles.getInstance().isEnabled(FeatureFlags.createBinder));
                bundle.putBoolean("show_current_binder", false);
                bundle.putString("data", data);
                // The preview is forwarded only while link previews are shown; otherwise
                // url_preview is absent and the presenter's getString returns null for it.
                if (SessionManager.getInstance().getMessageCache().getSettings().isLinkPreviewShown()) {
                    bundle.putString("url_preview", forwardItem.getUrlPreview());
                }
                bundle.putInt("action_id", 179);
                bundle.putString("old_custom_info", forwardItem.getCustomInfo());
                UiUtils.startStackActivityWithName(getHostActivity(),
                        Navigator.getActivityClass(8),
                        SelectBinderFragment.class.getName(), bundle,
                        "forward_binder_fragment");
                break;
            case 1003: // copy
                MessageEntity copyItem = binderItem;
                if (copyItem == null) {
                    break;
                }
                String message = BinderUtil.getName(copyItem);
                ToastUtils.showToast(getHostActivity(), message);
                break;
            case 1026: // pin or unpin
                // The last argument is true when the comment has no pin, so the call pins an
                // unpinned comment and unpins a pinned one, matching the menu title.
                presenter.updatePin("comment", binderItem.getId(),
                        TextUtils.isEmpty(binderItem.getPin()));
                break;
            case 1025: // remove URL preview
                // The outcome arrives later through onUrlPreviewDeleted or
                // showDeleteUrlPreviewError.
                presenter.deleteUrlPreview();
                break;
        }
    }

    private void showDeleteConfirm() {
        if (binderItem == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());

        String title = ApplicationDelegate.getStringResource(StringRes.deleteConfirmTitle);
        String message = ApplicationDelegate.getStringResource(StringRes.deleteConfirmMessage);
        builder.setTitle(title);
        builder.setMessage(message);
        // This fragment listens to both buttons, and the comment's object and item ids travel with
        // the dialog in its arguments.
        builder.setPositiveButton(StringRes.delete, this);
        builder.setNegativeButton(StringRes.cancel, this);

        Bundle args = new Bundle();
        args.putString("objectId", binderItem.getObjectId());
        args.putString("itemId", binderItem.getId());
        builder.setArguments(args);
        super.showDialogFragment(builder.build(), "delete_base_obj_dlg");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (inputBar != null) {
            inputBar.setHint(StringRes.commentHint);
        }
        MaterialToolbar toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setVisibility(View.VISIBLE);

        // Only an AppCompatActivity host gets the toolbar as its action bar and an options menu;
        // other hosts keep the toolbar with no menu items.
        if (getHostActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getHostActivity();
            activity.setSupportActionBar(toolbar);
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // Blank placeholders until clearList, at the end of this method, puts in the
                // author name and time.
                actionBar.setTitle(" ");
                actionBar.setSubtitle(" ");
            }
            setHasOptionsMenu(true);
        }
        toolbar.setNavigationIcon(DrawableResources.navigationIcon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation arrow closes the screen through dismissDialog.
                dismissDialog();
            }
        });
        // title on click
        toolbar.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Title and subtitle both open the author's profile; clicks before the comment is
                // loaded do nothing.
                if (binderItem != null) {
                    openUserProfile(binderItem.getActor());
                }
            }
        });
        // subtitle on click
        toolbar.getChildAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (binderItem != null) {
                    openUserProfile(binderItem.getActor());
                }
            }
        });

        // The same themed color is used for title and subtitle.
        @ColorInt int textColor = ThemeUtils.resolveColor(toolbar, ColorRes.toolbarText);
        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);

        // Runs last because it needs the actionBar assigned above; it does nothing when actionBar
        // stayed null.
        clearList();
    }

    @Override
    protected AudioMessageView createDetailsView() {
        // The header is a view of its own: contentView is the page, where the input bar is looked up.
        View headerLayout = LayoutInflater.from(getHostActivity()).inflate(LayoutRes.commentDetailsHeader, null, false);
        // This fragment is passed as both listeners of the header view.
        AudioMessageView headerView = new AudioMessageView(getContext(), headerLayout, this,
                this, null, null);
        return headerView;
    }

    @Override
    public void showBinderInfo(Task item) {
        super.showBinderInfo(item);
        // Feed subscription starts only once binder info is shown; subscribeFeeds just logs a
        // warning if the presenter has no interactor.
        if (presenter != null) {
            presenter.subscribeFeeds();
        }
    }

    @Override
    protected CommentPresenter createBinderPresenter() {
        return new CommentPresenter();
    }

    @Override
    public void clearList() {
        // Fills the toolbar: the title is the author's name for the binder's mode, the subtitle
        // the formatted creation time; nothing happens until both the comment and actionBar exist.
        if (binderItem != null && actionBar != null) {
            String title = ActorNameUtils.getFallbackNameForMode(
                    binderItem.getActor(), binder);
            actionBar.setTitle(title);
            String time = DateTimeUtils.formatTimeOrDate(binderItem.getCreatedTime());
            actionBar.setSubtitle(time);
        }
    }

    @Override
    protected void onDeleteBaseObject() {
        if (presenter != null) {
            // Reached directly from the delete menu item when no confirmation is required.
            presenter.deleteComment();
        }
    }

    @Override
    public void onContentClick(View view) {
        if (item == null) {
            return;
        }
        Log.e(TAG, "MxButton:" + view.getTag(IdRes.tagAction)
                + " -- " + view.getTag(IdRes.tagPayload));

        // Buttons carry their action, payload, postback and id as view tags; a missing tag reads
        // as null, and a tag that is not a String would throw on the cast.
        String action = (String) view.getTag(IdRes.tagAction);
        String payload = (String) view.getTag(IdRes.tagPayload);
        String postback = (String) view.getTag(IdRes.tagPostback);
        String do_id = (String) view.getTag(IdRes.tagDoId);
        // Account linking and postbacks both go to the presenter together with this comment's
        // feed.
        if ("bot_account_link".equals(action)) {
            if (presenter != null) {
                presenter.linkBotAccount(item);
            }
        } else if ("bot_postback".equals(action)) {
            if (presenter != null) {
                // The server URL is read at click time and passed along to the postback task.
                String serverUrl = ApplicationDelegate.getInstance().getServerUrl();
                presenter.sendPostback(item, postback, payload, do_id, serverUrl);
            }
        } else if ("callback".equals(action)) {
        }
    }

    public void submitComment(String data) {
        // The edited text gets link preview JSON, reused from the previous comment when its URL is
        // unchanged, and then both go to the presenter.
        String urlJson = buildPreviewJson(data, item.getBoardComment());
        if (presenter != null) {
            presenter.updateComment2(item, data, urlJson, null);
        }
    }

    /**
     * Returns an empty string when link previews are hidden or the text contains no URL; otherwise
     * it returns either the old comment's stored preview or a freshly built one.
     */
    private String buildPreviewJson(String data, MessageEntity oldComment) {
        String json = "";
        if (SessionManager.getInstance().getMessageCache().getSettings().isLinkPreviewShown()) {
            String firstUrl = LinkPreviewUtil.findFirstUrl(data);
            if (!TextUtils.isEmpty(firstUrl)) {
                // Any failure while parsing the stored preview, including a null parse result
                // reaching getUrl, is caught and logged, and a fresh preview is built instead.
                if (oldComment != null && !TextUtils.isEmpty(oldComment.getUrlPreview())) {
                    try {
                        Gson gson = new Gson();
                        LinkPreviewUtil.Preview preview = gson.fromJson(
                                oldComment.getUrlPreview(), LinkPreviewUtil.Preview.class);
                        // Compares the stored URL with toHttps of the new first URL; on a match
                        // the stored JSON, with its original timestamp, is returned unchanged.
                        if (TextUtils.equals(preview.getUrl(), LinkPreviewUtil.toHttps(firstUrl))) {
                            return oldComment.getUrlPreview();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "to json error");
                    }
                }
                // Built by hand: with first URL u and a clock reading of 42 ms the result is {
                // "url": "u", "timestamp": 42}.
                StringBuilder builder = new StringBuilder();
                builder.append("{ \"url\": \"");
                builder.append(firstUrl);
                builder.append("\", \"timestamp\": ");
                builder.append(System.currentTimeMillis()).append("}");
                json = builder.toString();
            }
        }
        return json;
    }

    @Override
    public void onUrlPreviewDeleted() {
        // Rebuilding the menu re-runs onCreateOptionsMenu, which adds Remove preview only while
        // the comment still has a preview.
        getHostActivity().invalidateOptionsMenu();
        SnackbarUtils.showStringResAtBottom(contentView, StringRes.previewRemoved, 0);
    }

    @Override
    public void showDeleteUrlPreviewError() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getHostActivity());
        builder.setTitle(StringRes.errorTitle).
                setMessage(StringRes.errorMessage);
        // Retry calls deleteUrlPreview again, and another failure shows this dialog again, so the
        // user can keep retrying or dismiss.
        builder.setNegativeButton(StringRes.dismiss, null).
                setPositiveButton(StringRes.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.deleteUrlPreview();
                    }
                }).show();
    }

    @Override
    public void invalidateMenu() {
        // The presenter calls this when the shown comment is removed from the feeds, so the menu
        // is rebuilt for the new state.
        getHostActivity().invalidateOptionsMenu();
    }

    @Override
    protected void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    /** A chat comment has no flow to collapse into, so, as on the page comment screen, this does nothing. */
    @Override
    public void onCollapse() {
    }

    /** A chat comment lists no items to open. */
    @Override
    public void onOpenItem(BinderEntity entity) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRecordCancel() {
        Log.i(TAG, "onDiscardRecording");
        if (presenter != null) {
            // Cancelling a recording clears the presenter's selected comment.
            presenter.selectComment(null);
        }
    }

    @Override
    protected void updateInputLayout() {
        // Without the chatInput flag, the base layout step is skipped and the action layout is
        // hidden.
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.chatInput)) {
            super.updateInputLayout();
        } else {
            if (actionLayout != null) {
                actionLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void resetMessageActions() {
        super.resetMessageActions();
        // Only the holder at adapter position 0 is checked; if it is an AudioMessageView, its
        // playback stops, and it is null when that row is not laid out.
        RecyclerView.ViewHolder t = recyclerView.findViewHolderForAdapterPosition(0);
        if (t != null && (t instanceof AudioMessageView)) {
            ((AudioMessageView) t).stopPlayback();
        }
    }
}
