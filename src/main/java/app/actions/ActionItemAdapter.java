package app.actions;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.domain.OpenChat;

import analytics.EventTrackManager;
import app.util2.StringUtil;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import theme.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import app.util4.AbstractNameSource;
import app.util4.DateFormatter;
import app.util4.PendingActionQueue;
import app.util4.SharedPrefsUtil;
import app.util4.BinderActionUtil;
import app.util4.BoardMeetUtil;

import app.model.BinderTransaction;
import app.model.SignDocument;
import app.model.UserBinder;
import app.model.WorkflowTask;

import app.res.MepClient;
import app.res.MepError;
import com.talmelor.pestdaily.R;

import app.meet3.MyProfileInteractorImpl;

import app.feed.message.ActionFactories;
import app.feed.message.ActivityTextFactory;
import app.feed.message.IconKind;

import app.chat3.ChatController;
import app.core.KeyValueCache;
import app.ui.listener.ResultCallback;

/**
 * View type 1 is the guide banner and view type 2 is an action row; getItemViewType and
 * onCreateViewHolder must agree on these two values.
 */
class ActionItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Public and changed in place, both by setItems and by the banner's click handler, which
     * removes index 0 from it.
     */
    public List<UserBinder> items = new ArrayList<>();
    /**
     * Can be null; it is checked only when the delayed transaction runnable fires, so clearing it
     * before then drops the notification.
     */
    OnTransactionOpenedListener listener;

    interface OnTransactionOpenedListener {
        void onTransactionOpened(BinderTransaction transaction);
    }

    class GuideViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;

        public GuideViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.guide_banner);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private ImageView typeIcon;
        private TextView title;
        private TextView subtitle;
        private TextView dateText;
        private TextView statusText;
        private View divider;
        private ImageView avatar;
        private WorkFlowIndicator indicator;

        /**
         * Looks up every row view once per holder, so binding only sets values and never searches
         * the layout again.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_action_thumbnail);
            typeIcon = (ImageView) itemView.findViewById(R.id.action_icon);
            title = (TextView) itemView.findViewById(R.id.tv_action_item_title);
            subtitle = (TextView) itemView.findViewById(R.id.tv_action_item_subtitle);
            dateText = (TextView) itemView.findViewById(R.id.tv_action_item_time);
            statusText = (TextView) itemView.findViewById(R.id.tv_action_meet_title);
            divider = itemView.findViewById(R.id.view_divider);
            avatar = itemView.findViewById(R.id.iv_avatar);
            // The avatar is tinted with the theme's primary color here, once for each holder,
            // rather than on every bind.
            avatar.setColorFilter(ThemeUtils.resolveColor(avatar, R.attr.PrimaryColor));
            indicator = (WorkFlowIndicator) itemView.findViewById(R.id.wfi_indicator);
        }
    }

    public ActionItemAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // the guide banner is a placeholder item without an id
        if (StringUtil.isEmpty(items.get(position).getId())) {
            // Any item whose id is empty gets the banner layout, not only the placeholder that
            // setItems inserts.
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than 1 inflates the action row layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.content_guide_banner, parent, false);
            return new GuideViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.content_action_item, parent, false);
            return new ItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof GuideViewHolder) {
            // Dark mode is checked only on Android Q and above; older versions always get the
            // untinted banner. Passing null clears a tint left over from an earlier bind.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(context)) {
                ((GuideViewHolder) holder).icon.setColorFilter(Color.WHITE);
            } else {
                ((GuideViewHolder) holder).icon.setColorFilter(null);
            }
            ((GuideViewHolder) holder).icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Storing true here stops setItems from inserting the banner again. remove(0)
                    // relies on setItems having put the banner at index 0.
                    SharedPrefsUtil.putValue(context, "show_guide_message", true);
                    items.remove(0);
                    notifyDataSetChanged();
                }
            });
        } else if (holder instanceof ItemViewHolder) {
            UserBinder item = items.get(position);
            String status = context.getString(R.string.Status_format, BoardMeetUtil.buildMeetTitle(item));
            ((ItemViewHolder) holder).statusText.setText("・" + status);
            // The thumbnail marks items enabled at or after the configured action-items read time.
            // INVISIBLE keeps its space, so rows line up whether or not it shows.
            if (item.getEnabledTime() >= MyProfileInteractorImpl.getInstance().getConfig().getActionItemsReadTime()) {
                ((ItemViewHolder) holder).thumbnail.setVisibility(View.VISIBLE);
            } else {
                ((ItemViewHolder) holder).thumbnail.setVisibility(View.INVISIBLE);
            }

            ((ItemViewHolder) holder).indicator.setVisibility(item.isBoardType100() ? View.VISIBLE : View.GONE);

            if (item.getItemType().equals("signature")) {
                ((ItemViewHolder) holder).typeIcon.setImageResource(R.drawable.ic_action_items_request_sign);
                // A new SignDocument is keyed by the item's inner board id and item id, then
                // queried for its due date and name.
                SignDocument document2 = new SignDocument();
                document2.setBoardId(item.getInnerBoardId());
                document2.setItemId(item.getItemId());
                // A due date of 0 means none is set and gives "Requested". A positive due date
                // before the end of today gives "Initiated".
                if (document2.getDueDate() > 0 && DateFormatter.isBeforeEndOfToday(document2.getDueDate())) {
                    ((ItemViewHolder) holder).title.setText(R.string.Initiated_Signature);
                } else {
                    ((ItemViewHolder) holder).title.setText(R.string.Requested_Signature);
                }
                ((ItemViewHolder) holder).subtitle.setText(document2.getName());
                ((ItemViewHolder) holder).dateText.setText(DateFormatter.formatTimeAgo(item.getEnabledTime()));
                // The lambda captures this row's item, so the click opens that item's own
                // signature.
                holder.itemView.setOnClickListener(view -> openSignature(item, view));
            } else if (item.getItemType().equals("transaction")) {
                // The transaction is keyed the same way as the signature, by inner board id and
                // item id, before its type, dates and steps are read.
                BinderTransaction transaction = new BinderTransaction();
                transaction.setBoardId(item.getInnerBoardId());
                transaction.setItemId(item.getItemId());

                // Integration transactions get a logo loaded into the type icon. All other
                // transactions get a fixed icon resource chosen by transaction type.
                if (ActivityTextFactory.isIntegration(transaction)) {
                    ActivityTextFactory.loadLogo(this.context, transaction, ((ItemViewHolder) holder).typeIcon, IconKind.ACTION_ICON);
                } else {
                    ((ItemViewHolder) holder).typeIcon.setImageResource(BinderActionUtil.getTransactionTypeIconRes(transaction));
                }


                // A transaction counts as expired only when its expiration date is set (above 0)
                // and falls before the end of today. Each numbered case below picks one of two
                // strings by this flag.
                boolean expired = transaction.getExpirationDate() > 0 && DateFormatter.isBeforeEndOfToday(transaction.getExpirationDate());
                String title;
                // Types 10, 20, 30, 50, 75 and 77 are titled here. Any other type takes its text
                // from the ActionFactories entry for that type.
                switch (transaction.getType()) {
                    case 10:
                        if (expired) {
                            title = context.getResources().getString(R.string.Initiated_Signature_Request2);
                        } else {
                            title = context.getResources().getString(R.string.Requested_Signature2);
                        }
                        break;
                    case 20:
                        if (expired) {
                            title = context.getResources().getString(R.string.Request_Review);
                        } else {
                            title = context.getResources().getString(R.string.Requested_Review);
                        }
                        break;
                    case 30:
                        // For a type 30 transaction that is not expired: if any step has status
                        // 50, the title is the rejection text. Otherwise, the text depends on the
                        // number of steps.
                        if (!expired) {
                            List<BinderTransaction.Step> steps = transaction.fetchSteps();
                            boolean reject = false;
                            for (BinderTransaction.Step step : transaction.fetchSteps()) {
                                if (step.getStatus() == 50) {
                                    reject = true;
                                    break;
                                }
                            }
                            if (reject) {
                                title = context.getResources().getString(R.string.You_Rejected_The_Approval);
                            } else if (steps != null && steps.size() == 2) {
                                if (steps.get(0).isComplete() && steps.get(1).getAssignee().isHost()) {
                                    title = context.getResources().getString(R.string.Approved_By_You);
                                } else {
                                    title = context.getResources().getString(R.string.Initiated_Approval);
                                }
                            } else {
                                // A null step list, or a list without exactly two steps, leaves
                                // the title blank.
                                title = "";
                            }
                        } else {
                            title = context.getResources().getString(R.string.Approve_It);
                        }
                        break;
                    case 50:
                        if (expired) {
                            title = context.getResources().getString(R.string.Initiated_Notarization);
                        } else {
                            title = context.getResources().getString(R.string.Requested_Notarization);
                        }
                        break;
                    // When it is not expired, type 75 uses the same "Requested_Signature" string
                    // as the plain signature row.
                    case 75:
                        if (expired) {
                            title = context.getResources().getString(R.string.Request_Acknowledge);
                        } else {
                            title = context.getResources().getString(R.string.Requested_Signature);
                        }
                        break;
                    case 77:
                        if (expired) {
                            title = context.getResources().getString(R.string.Initiated_Request);
                        } else {
                            title = context.getResources().getString(R.string.Pending_Request);
                        }
                        break;
                    default:
                        title = ActionFactories.INSTANCE.forType(transaction.getType())
                                .forTransaction(context, transaction)
                                .getText();
                        break;
                }

                ((ItemViewHolder) holder).title.setText(title);
                ((ItemViewHolder) holder).subtitle.setText(transaction.getTitle());
                ((ItemViewHolder) holder).dateText.setText(DateFormatter.formatTimeAgo(item.getEnabledTime()));
                // Transaction rows open through openTransaction, which ends by notifying the
                // listener instead of calling ChatController.
                holder.itemView.setOnClickListener(view -> openTransaction(item, view));

            } else {
                ((ItemViewHolder) holder).typeIcon.setImageResource(R.drawable.ic_action_items_todo);

                WorkflowTask task = new WorkflowTask();
                task.setObjectId(item.getInnerBoardId());
                task.setItemId(item.getItemId());
                if (task.getDueDate() > 0 && DateFormatter.isBeforeEndOfToday(task.getDueDate())) {
                    ((ItemViewHolder) holder).title.setText(R.string.Overdue_Todo2);
                } else {
                    ((ItemViewHolder) holder).title.setText(R.string.Assigned_Todo2);
                }
                ((ItemViewHolder) holder).subtitle.setText(task.getName());
                ((ItemViewHolder) holder).dateText.setText(DateFormatter.formatTimeAgo(item.getEnabledTime()));
                // The listener keeps the task, so the later openTodo call can use its id.
                holder.itemView.setOnClickListener(new TaskClickListener(item, task));
            }

            // Only the last row hides its divider. For example, with 5 items, the row at position
            // 4 has none.
            if (position == (getItemCount() - 1)) {
                ((ItemViewHolder) holder).divider.setVisibility(View.GONE);
            } else {
                ((ItemViewHolder) holder).divider.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the contents of items rather than keeping the caller's list. If the
     * "show_guide_message" flag is unset, 3 given items become 4 rows, with the banner at index 0.
     */
    public void setItems(List<UserBinder> items) {
        this.items.clear();
        this.items.addAll(items);
        // A stored value of true means the banner was dismissed earlier; false is also the default
        // when nothing is stored.
        if (!(boolean) SharedPrefsUtil.getValue(this.context, "show_guide_message", false)) {
            this.items.add(0, new UserBinder());
        }
        notifyDataSetChanged();
    }

    public void setListener(OnTransactionOpenedListener listener) {
        this.listener = listener;
    }

    /**
     * Board type 100 opens the chat at feed sequence 0; every other board opens at the item's own
     * feed sequence.
     */
    private void openTransaction(UserBinder item, View view) {
        MepClient.openChat(item.getBoardId(), (item.isBoardType100() ? 0 : item.getFeedSequence()),
                new OpenTransactionCallback(this, item));
    }

    /**
     * Queued after the chat opens successfully. It runs only for a chat activity and then hands
     * the transaction to the adapter's listener.
     */
    class ChatActivityOpener extends AbstractNameSource {

        OpenTransactionCallback callback;

        ChatActivityOpener(OpenTransactionCallback cb) {
            callback = cb;
        }

        @Override
        public boolean shouldRun(Activity activity) {
            return activity instanceof OpenChat.ChatActivity;
        }

        @Override
        public void run(Activity activity) {
            // The no-argument Handler posts to the calling thread's looper. The listener is
            // notified 500 ms after the chat activity is matched.
            Handler handler = new Handler();
            handler.postDelayed(new OpenTransactionRunnable(ChatActivityOpener.this), 500);
        }

        class OpenTransactionRunnable implements Runnable {

            ChatActivityOpener opener;

            public OpenTransactionRunnable(ChatActivityOpener opener) {
                this.opener = opener;
            }

            @Override
            public void run() {
                if (opener.callback.adapter.listener != null) {
                    // The transaction is keyed by the item's outer board id, not by the inner
                    // board id used when the row was bound.
                    BinderTransaction transaction = new BinderTransaction();
                    transaction.setBoardId(callback.item.getBoardId());
                    transaction.setItemId(callback.item.getItemId());
                    opener.callback.adapter.listener.onTransactionOpened(transaction);
                }
            }
        }

    }


    /**
     * Only MEPObjectNotFoundError produces the error dialog; every other error code is ignored.
     */
    class OpenTransactionCallback implements ResultCallback<Void> {

        final ActionItemAdapter adapter;
        final UserBinder item;

        OpenTransactionCallback(ActionItemAdapter adapter, UserBinder item) {
            this.adapter = adapter;
            this.item = item;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            if (errorCode == MepError.MEPObjectNotFoundError.getCode()) {
                adapter.showErrorDialog();
            }
        }

        @Override
        public void onSuccess(Void result) {
            // The follow-up step is deferred to PendingActionQueue, not run here, and its hook
            // waits for a chat activity.
            PendingActionQueue.getInstance().enqueue(new ActionItemAdapter.ChatActivityOpener(this));
        }
    }


    private void openSignature(UserBinder item, View view) {
        MepClient.openChat(item.getBoardId(), (item.isBoardType100() ? 0 : item.getFeedSequence()),
                new OpenSignatureCallback(this, item));
        // The click is recorded after the chat open has been requested; whether the open succeeds
        // does not matter.
        EventTrackManager.getInstance().trackClick("action_items", "action_item");
    }

    /**
     * Package-private so the callback classes can call it. The OK button has no listener, so it
     * only dismisses the dialog.
     */
    final void showErrorDialog() {
        new MaterialAlertDialogBuilder(context)
            .setTitle(R.string.tb_error)
            .setMessage(R.string.item_error_prompt)
            .setPositiveButton(R.string.OK, null)
            .show();
    }

    /**
     * Static, so it holds its adapter through the explicit adapter field.
     */
    static class OpenSignatureCallback implements ResultCallback<Void> {

        final ActionItemAdapter adapter;
        final UserBinder item;

        OpenSignatureCallback(ActionItemAdapter adapter, UserBinder item) {
            this.adapter = adapter;
            this.item = item;
        }

        @Override
        public void onSuccess(Void result) {
            PendingActionQueue.getInstance().enqueue(new ChatActivityHook(this));
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            if (errorCode == MepError.MEPObjectNotFoundError.getCode()) {
                adapter.showErrorDialog();
            }
        }

        static class ChatActivityHook extends AbstractNameSource {

            OpenSignatureCallback callback;

            ChatActivityHook(OpenSignatureCallback cb) {
                callback = cb;
            }

            @Override
            public boolean shouldRun(Activity activity) {
                return activity instanceof OpenChat.ChatActivity;
            }

            @Override
            public void run(Activity activity) {
                Handler handler = new Handler();
                handler.postDelayed(() -> updateChatTitle(callback.item), 1000);
            }

            /**
             * Opens the signature through the ChatController cached under the item's board id,
             * using the document's sequence as a string. Nothing happens when no controller is
             * cached.
             */
            private static void updateChatTitle(UserBinder item) {
                SignDocument document2 = new SignDocument();
                document2.setBoardId(item.getBoardId());
                document2.setItemId(item.getItemId());
                ChatController chatController = (ChatController) KeyValueCache.getInstance().get(item.getBoardId(), "ChatController");
                if (chatController != null) {
                    chatController.openSignature(document2.getSequence() + "");
                }
            }
        }
    }

    static class OpenChatCallback implements ResultCallback<Void> {

        final TaskClickListener clickListener;

        OpenChatCallback(TaskClickListener listener) {
            clickListener = listener;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            if (errorCode == MepError.MEPObjectNotFoundError.getCode()) {
                clickListener.adapter.showErrorDialog();
            }
        }

        @Override
        public void onSuccess(Void result) {
            PendingActionQueue.getInstance().enqueue(new TaskChatActivityHook(OpenChatCallback.this));
        }


        static class TaskChatActivityHook extends AbstractNameSource {

            OpenChatCallback callback;

            TaskChatActivityHook(OpenChatCallback cb) {
                callback = cb;
            }

            @Override
            public boolean shouldRun(Activity activity) {
                return activity instanceof OpenChat.ChatActivity;
            }

            @Override
            public void run(Activity activity) {
                Handler handler = new Handler();
                handler.postDelayed(new TaskTitleRunnable(TaskChatActivityHook.this), 500);
            }

            static class TaskTitleRunnable implements Runnable {

                TaskChatActivityHook hook;

                TaskTitleRunnable(TaskChatActivityHook hook) {
                    this.hook = hook;
                }

                @Override
                public void run() {
                    // Looks up the board's ChatController by board id under the key
                    // "ChatController" and opens the task by its id. If nothing is cached, nothing
                    // happens.
                    ChatController chatController = (ChatController) KeyValueCache.getInstance().get(hook.callback.clickListener.item.getBoardId(), "ChatController");
                    if (chatController != null) {
                        chatController.openTodo(hook.callback.clickListener.task.getId() + "");
                    }
                }
            }
        }
    }

    /**
     * An inner class, so its constructor can capture the enclosing adapter for the error dialog.
     */
    class TaskClickListener implements View.OnClickListener {

        final ActionItemAdapter adapter;
        final UserBinder item;
        final WorkflowTask task;

        TaskClickListener(UserBinder item, WorkflowTask task) {
            this.adapter = ActionItemAdapter.this;
            this.item = item;
            this.task = task;
        }

        @Override
        public void onClick(View view) {
            // Uses the same feed-sequence rule as openTransaction and openSignature.
            MepClient.openChat(item.getBoardId(),
                    (item.isBoardType100() ? 0 : item.getFeedSequence()),
                    new OpenChatCallback(TaskClickListener.this));
            EventTrackManager.getInstance().trackClick("action_items", "action_item");
        }

    }

}
