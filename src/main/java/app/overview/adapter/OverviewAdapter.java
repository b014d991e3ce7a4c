/*
 * Turns a list of search-result board items into RecyclerView rows for an overview screen, and
 * opens the item a user taps. setItems copies the items and total count, and rebuildRows turns
 * them into PageItem rows according to mode: 1 lists files, and 2 lists signature requests, to-dos
 * and transactions under a header with a count footer. Each row's getPosition value picks the
 * holder that onCreateViewHolder inflates. Taps on file and action rows go through a request
 * method that keeps at most one ConversationBinderLoader in pendingRequest behind a cancelable
 * progress dialog, and navigates to a detail screen once the entity loads. Failures end in dialogs
 * whose refresh button repeats the same request.
 */
package app.overview.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.Task;
import app.model.Board;
import app.model.BinderItem;
import app.model.WorkflowTask;
import app.model.SignDocument;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.Page;
import app.model.SignatureRequest;
import app.model.UserProfile;

import app.util4.ActorNameUtils;
import app.util4.ChatFileUtils;
import app.util4.DateTimeUtils;
import app.util4.PageDrawUtils;
import app.util4.BinderActionUtil;

import app.util6.FileHelper;

import com.talmelor.pestdaily.R;

import app.kit.ApplicationDelegate;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.ItemSearchService;
import app.meet3.ResultListener;

import app.feed.message.ActivityTextFactory;
import app.feed.message.IconKind;

import app.util2.StringUtil;
import org.parceler.Parcels;
import todo2.TodoDetailsFragment;
import analytics.EventTrackManager;

public class OverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Chooses what rebuildRows builds: 1 builds file rows and 2 builds action rows; any other
     * value leaves the list empty.
     */
    private int mode;
    private Context context;
    /**
     * Total count passed to setItems. rebuildRows reads it only in mode 2 when the item list is
     * empty, to choose between the empty text and the view-all plus count rows.
     */
    private int totalCount;

    /**
     * Adapter-owned copy of the items from setItems. takeTopItems and the sorts in rebuildRows
     * reorder it and remove from it, which is why setItems refills it before every rebuild.
     */
    private List<ItemSearchService.BoardItem> items = new ArrayList<>();
    /**
     * Rows actually shown: its size is the item count, and each row's getPosition value is its
     * view type.
     */
    private List<PageItem> rows = new ArrayList<>();
    /**
     * Item of the last long-pressed file row, returned by getSelectedItem.
     */
    private ItemSearchService.BoardItem selectedItem;
    /**
     * Loader of the request in flight, or null. cancelRequest cleans it up before a new one is
     * stored, when a result arrives and when the progress dialog is cancelled.
     */
    private ConversationBinderLoader pendingRequest;

    public OverviewAdapter(int mode, Context context) {
        this.mode = mode;
        this.context = context;
    }

    /**
     * A null list clears the items but the count is still stored, so in mode 2 a null list with a
     * positive count shows the view-all and count rows.
     */
    public void setItems(List<ItemSearchService.BoardItem> boardItems, int count) {
        this.items.clear();
        if (boardItems != null) {
            this.items.addAll(boardItems);
        }
        this.totalCount = count;
        // Rows must be rebuilt before notifying, since getItemCount and getItemViewType both read
        // rows.
        rebuildRows();
        // The row count can differ from the last one, so the whole list is notified.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // These six values are the ones rebuildRows passes as the first PageItem argument: 3
        // section text, 1 header with a view-all button, 5 HTML text, 11 file, 10 action card and
        // 9 empty text.
        if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mepsdk_board_overview_section, parent, false);
            return new TextHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mepsdk_board_overview_view_all, parent, false);
            return new ViewAllHolder(v);
        } else if (viewType == 5) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mepsdk_board_overview_html, parent, false);
            return new HtmlHolder(v);
        } else if (viewType == 11) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mepsdk_board_overview_file, parent, false);
            return new FileHolder(v);
        } else if (viewType == 10) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mepsdk_card_item, parent, false);
            return new ItemHolder(v);
        } else if (viewType == 9) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mepsdk_board_overview_empty, parent, false);
            return new EmptyHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class rather than by view type. HTML rows parse their stored
        // string with Html.fromHtml, while empty and section rows show it as plain text.
        PageItem item = rows.get(position);
        if (holder instanceof ViewAllHolder) {
            bindViewAll((ViewAllHolder) holder, item);
        } else if (holder instanceof HtmlHolder) {
            ((HtmlHolder) holder).text.setText(Html.fromHtml(item.getName()));
        } else if (holder instanceof FileHolder) {
            bindFile((FileHolder) holder, item);
        } else if (holder instanceof ItemHolder) {
            bindItem((ItemHolder) holder, item);
        } else if (holder instanceof EmptyHolder) {
            ((EmptyHolder) holder).text.setText(item.getName());
        } else if (holder instanceof TextHolder) {
            ((TextHolder) holder).text.setText(item.getName());
        }
    }

    /**
     * Header row of mode 2. The button's listener reads mode when it is clicked, not when it is
     * bound.
     */
    private void bindViewAll(ViewAllHolder holder, PageItem item) {
        holder.title.setText(item.getName());
        holder.viewAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The test passes only when mode is 2, so in mode 1 the button does nothing; in
                // mode 2 it opens the files screen from OverviewActivity and logs the click.
                if (mode != 1 && mode == 2) {
                    context.startActivity(OverviewActivity.newFilesIntent(context));
                    EventTrackManager.getInstance().trackClick("overview", "esign_view_all");
                }
            }
        });
    }

    /**
     * The row's entity is cast to BinderItem, so every item given to the adapter in mode 1 must
     * hold a BinderItem.
     */
    private void bindFile(FileHolder holder, PageItem item) {
        BinderItem file = (BinderItem) item.getEntry().toEntity();
        holder.name.setText(file.getName());
        // Both image views are tagged with the file id so that work finishing later, such as the
        // thumbnail callback and loadThumbnail, can tell whether the holder has since been rebound
        // to another file.
        holder.icon.setTag(file.getId());
        if (file.getId().equals(holder.icon.getTag())) {
            Glide.with(ApplicationDelegate.getContext())
                    .load(FileHelper.getFileIconType(file))
                    .transform(new RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(R.dimen.margin_xs)))
                    .into(holder.icon);
        }
        holder.thumbnail.setTag(file.getId());
        // Thumbnails come from the file's first page; the branches below differ by whether that
        // page exists and already has a local thumbnail path.
        Page page = file.getFirstPage();
        if (page != null) {
            if (StringUtil.isEmpty(page.getThumbnailPath())) {
                // thumbnail not local yet, download it first
                file.getFirstPage().ensureThumbnailPath(new BinderEntity.AssigneeListener() {
                    @Override
                    public void onStringProperty(String requestId, String path) {
                        // The callback may arrive after the holder was recycled, so the tag is
                        // checked again, and the path is read from the page once it is local.
                        if (file.getId().equals(holder.thumbnail.getTag())) {
                            loadThumbnail(holder.thumbnail, page.getThumbnailPath(), file);
                        }
                    }

                    @Override
                    public void onLongProperty(String requestId, long current, long total) {
                    }

                    @Override
                    public void onIntProperty(String requestId, int errorCode, String errorMsg) {
                        // On failure, a null path makes loadThumbnail show its fallback image;
                        // loadThumbnail still checks the tag itself.
                        loadThumbnail(holder.thumbnail, null, file);
                    }
                });
            } else if (file.getId().equals(holder.thumbnail.getTag())) {
                loadThumbnail(holder.thumbnail, page.getThumbnailPath(), file);
            }
        } else if (file.getId().equals(holder.thumbnail.getTag())) {
            // A file without a first page gets an empty path, which loadThumbnail turns into a
            // file-type icon.
            loadThumbnail(holder.thumbnail, "", file);
        }
        // A long click records the selection; a plain click starts loading the file's conversation
        // before opening it.
        holder.itemView.setOnLongClickListener(v -> onFileLongClicked(item, holder, v));
        holder.itemView.setOnClickListener(v -> onFileClicked(item, file, v));
    }

    /**
     * Fills an action card from whichever of three entity types the row holds. Each branch sets
     * the title, type label, dates, creator, assignees, thumbnail, click handler and the overdue
     * flag. That flag comes from isHost of the pending signee or the assignee, or from
     * isSequenceBlocked, rather than from the due date.
     */
    private void bindItem(ItemHolder holder, PageItem item) {
        ItemSearchService.BoardItem entry = item.getEntry();
        // A row without an entry returns at once and keeps whatever the recycled holder showed
        // before.
        if (entry == null) {
            return;
        }
        String name = "";
        String type = "";
        boolean overdue = false;
        long createdTime = 0;
        long dueDate = 0;
        GroupMembership creator = null;
        List<UserProfile> users = new ArrayList<>();
        // The workflow indicator shows only when the Board built from the entity's binder id
        // reports isUserType.
        Board b = new Board(item.getEntry().toEntity().getBinderId());
        holder.workflowIndicator.setVisibility(b.isUserType() ? View.VISIBLE : View.GONE);
        if (entry.toEntity() instanceof SignDocument) {
            SignDocument d = (SignDocument) entry.toEntity();
            name = d.getName();
            type = ApplicationDelegate.getStringResource(R.string.MEP_SIGNATURE_REQUEST);
            createdTime = d.getCreatedTime();
            creator = d.getCreator();
            dueDate = d.getDueDate();
            // Every signee with an actor goes into the cover list, not only the pending one.
            for (SignatureRequest s : d.getSignees()) {
                if (s.getActor() != null) {
                    users.add(s.getActor());
                }
            }
            // Only the pending signee's actor decides the flag; a missing signee or actor leaves
            // it false.
            if (d.getPendingSignee() != null && d.getPendingSignee().getActor() != null) {
                overdue = d.getPendingSignee().getActor().isHost();
            }
            holder.thumbnail.setImageResource(R.drawable.ic_signature_request);
            holder.itemView.setOnClickListener(v -> onSignNowClicked(item, d, v));
        } else if (entry.toEntity() instanceof WorkflowTask) {
            WorkflowTask d = (WorkflowTask) entry.toEntity();
            name = d.getName();
            type = ApplicationDelegate.getStringResource(R.string.MEP_TO_DO);
            createdTime = d.getCreatedTime();
            creator = d.getCreator();
            dueDate = d.getDueDate();
            // Without an assignee the flag stays false and the cover list stays empty, so the
            // cover is hidden.
            if (d.getAssignee() != null) {
                overdue = d.getAssignee().isHost();
                users.add(d.getAssignee());
            }
            holder.thumbnail.setImageResource(R.drawable.ic_todo);
            holder.itemView.setOnClickListener(v -> onTodoClicked(item, d, v));
        } else if (entry.toEntity() instanceof BinderTransaction) {
            BinderTransaction d = (BinderTransaction) entry.toEntity();
            // For transactions, the due date is the expiration date and the type label comes from
            // BinderActionUtil.
            overdue = d.isSequenceBlocked();
            name = d.getTitle();
            type = BinderActionUtil.getTransactionDisplayName(d, true);
            // Integration transactions get a logo loaded into the thumbnail by
            // ActivityTextFactory; others use a fixed icon resource.
            if (ActivityTextFactory.isIntegration(d)) {
                ActivityTextFactory.loadLogo(context, d, holder.thumbnail, IconKind.ACTION_ICON);
            } else {
                holder.thumbnail.setImageResource(BinderActionUtil.getTransactionTypeIconRes(d));
            }
            createdTime = d.getCreatedTime();
            creator = d.getCreator();
            dueDate = d.getExpirationDate();
            // Each step with an assignee adds one user, so a user assigned to two steps is added
            // twice.
            for (BinderTransaction.Step s : d.fetchSteps()) {
                if (s.getAssignee() != null) {
                    users.add(s.getAssignee());
                }
            }
            holder.itemView.setOnClickListener(v -> onTransactionClicked(item, d, v));
        }
        holder.title.setText(name);
        holder.typeLabel.setText(type);
        // Shows the creation time and the creator name joined by a bullet. Entities of none of the
        // three types reach this line with time 0 and a null creator.
        holder.dateLabel.setText(String.format("%1$s • %2$s", DateTimeUtils.formatDateTime(createdTime),
                ActorNameUtils.getUserDisplayName(creator)));

        // A due date of 0 means none. A past due date shows due-today or overdue: with now at
        // 15:00, a date due at 09:00 today shows due today, and one due yesterday shows overdue.
        // Future dates hide the label.
        if (dueDate != 0 && dueDate < System.currentTimeMillis()) {
            if (DateTimeUtils.isToday(dueDate)) {
                holder.overdueLabel.setText(context.getResources().getString(R.string.MEP_OVERVIEW_ACTION_DUE_TODAY));
            } else {
                holder.overdueLabel.setText(context.getResources().getString(R.string.MEP_OVERVIEW_ACTION_OVERDUE));
            }
            // The hint view is hidden in both branches.
            holder.overdueHint.setVisibility(View.GONE);
            holder.overdueLabel.setVisibility(View.VISIBLE);
        } else {
            holder.overdueLabel.setVisibility(View.GONE);
            holder.overdueHint.setVisibility(View.GONE);
        }

        // The badge style follows the flag set above, not the due date check, so a card can read
        // in progress while its label says overdue.
        if (overdue) {
            holder.badge.setBackgroundResource(R.drawable.bg_overdue_badge);
            holder.badge.setPadding(ApplicationDelegate.getDimensionPixelSize2(R.dimen.margin_s), 0,
                    ApplicationDelegate.getDimensionPixelSize2(R.dimen.margin_s), 0);
            holder.badge.setTextColor(ApplicationDelegate.getColor2(R.color.color_overdue_text));
            holder.badge.setText(R.string.MEP_OVERVIEW_OVERDUE);
        } else {
            holder.badge.setBackgroundResource(R.drawable.bg_in_progress_badge);
            holder.badge.setPadding(ApplicationDelegate.getDimensionPixelSize2(R.dimen.margin_s), 0,
                    ApplicationDelegate.getDimensionPixelSize2(R.dimen.margin_s), 0);
            holder.badge.setTextColor(MaterialColors.getColor(holder.badge, R.attr.primary_text_color));
            holder.badge.setText(R.string.FU_IN_PROGRESS);
        }
        // setTwoMemberCover gets the whole list; with no users the cover is hidden instead.
        if (users.isEmpty()) {
            holder.cover.setVisibility(View.GONE);
        } else {
            holder.cover.setVisibility(View.VISIBLE);
            CoverImageHelper.setTwoMemberCover(holder.cover, users);
        }
        // Posted so it runs after layout, when headerLabel has a measured width; run during
        // binding, it could read 0 on a fresh view.
        holder.headerLabel.post(() -> updateTitleVisibility(holder, item));
    }

    /**
     * Decides once per bound entity whether the type label fits in the header. typeLabel's tag
     * records the entity id last measured, so repeated posts for the same entity do nothing. A
     * header narrower than board_overview_header_width hides the label. A wider header shows a
     * hidden label only if the width left after its text and two margin_s paddings still exceeds
     * that threshold.
     */
    private void updateTitleVisibility(ItemHolder holder, PageItem item) {
        int headerWidth = holder.headerLabel.getMeasuredWidth();
        int width = (int) (context.getResources().getDimension(R.dimen.board_overview_header_width));
        if (!item.getEntry().toEntity().getId().equals(holder.typeLabel.getTag())) {
            holder.typeLabel.setTag(item.getEntry().toEntity().getId());
            if (headerWidth < width) {
                holder.typeLabel.setVisibility(View.GONE);
            } else if (holder.typeLabel.getVisibility() == View.GONE) {
                float textWidth = holder.typeLabel.getPaint().measureText(holder.typeLabel.getText().toString());
                int padding = ApplicationDelegate.getDimensionPixelSize2(R.dimen.margin_s) * 2;
                // Example: a 600px header, a 300px threshold, 180px of text and an 8px margin_s
                // give 600 - (180 + 16) = 404, which is above 300, so the label is shown.
                float leftWidth = headerWidth - (textWidth + padding);
                if (leftWidth > width) {
                    holder.typeLabel.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row's getPosition value serves as the view type, so it must be one of the values
        // onCreateViewHolder handles.
        return rows.get(position).getPosition();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Holder for the mode 2 header: a section title and the view-all button.
     */
    class ViewAllHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView title;
        private Button viewAllButton;

        public ViewAllHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.section_title);
            viewAllButton = itemView.findViewById(R.id.view_all_btn);
        }
    }

    /**
     * Holder for HTML rows, which rebuildRows uses for the line counting the remaining to-dos.
     */
    class HtmlHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView text;


        public HtmlHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.html_text);
        }
    }

    /**
     * Holder for view type 3, the empty-state text in both modes.
     */
    class TextHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView text;


        public TextHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
        }
    }

    /**
     * Holder for an action card. bindItem sets every view, and updateTitleVisibility uses
     * headerLabel's width and typeLabel's tag.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private AppCompatTextView title;
        private AppCompatTextView badge;
        private AppCompatTextView dateLabel;
        private AppCompatTextView typeLabel;
        private AppCompatTextView overdueLabel;
        private AppCompatTextView overdueHint;
        private MXCoverView cover;
        private AppCompatTextView headerLabel;
        private WorkFlowIndicator workflowIndicator;

        public ItemHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.title);
            dateLabel = itemView.findViewById(R.id.time);
            typeLabel = itemView.findViewById(R.id.label);
            badge = itemView.findViewById(R.id.badge);
            overdueLabel = itemView.findViewById(R.id.overdue);
            overdueHint = itemView.findViewById(R.id.hint);
            cover = itemView.findViewById(R.id.cover);
            headerLabel = itemView.findViewById(R.id.header_label);
            workflowIndicator = itemView.findViewById(R.id.serial_indicator);
        }
    }

    /**
     * Holder for a file row; icon and thumbnail carry the file id as their tag while bound.
     */
    class FileHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView icon;
        private AppCompatTextView name;
        private AppCompatImageView thumbnail;

        public FileHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.file_thumbnail);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            // Long-clickable so that onFileLongClicked can record the selection.
            itemView.setLongClickable(true);
        }
    }

    /**
     * Holder for view type 9, which mode 2 uses for the view-all string when no items were loaded
     * but the total is nonzero.
     */
    class EmptyHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView text;


        public EmptyHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.empty_text);
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Adapter position of the last long-pressed file row, written through setSelectedPosition.
     */
    private int selectedPosition;

    /**
     * Stores the row's item and its adapter position for a later getSelectedItem call.
     */
    private boolean onFileLongClicked(PageItem entry, FileHolder holder, View view) {
        selectedItem = entry.getEntry();
        setSelectedPosition(holder.getAdapterPosition());
        // Returning false leaves the long click unconsumed, so the view's own long-press handling,
        // such as showing a context menu, still runs.
        return false;
    }

    /**
     * The click is logged right after the request starts, whatever its outcome.
     */
    private void onFileClicked(PageItem entry, BinderItem file, View view) {
        requestFile(entry, file);
        EventTrackManager.getInstance().trackClick("overview", "file_item");
    }

    private void onSignNowClicked(PageItem entry, SignDocument file, View view) {
        requestSignature(entry, file);
        EventTrackManager.getInstance().trackClick("overview", "sign_now");
    }

    /**
     * To-do and transaction taps are not logged.
     */
    private void onTodoClicked(PageItem entry, WorkflowTask todo, View v) {
        requestTodo(entry, todo);
    }

    private void onTransactionClicked(PageItem entry, BinderTransaction transaction, View v) {
        requestTransaction(entry, transaction);
    }

    /**
     * Loads the signature document's conversation by board id, kind and sequence, then opens the
     * document. Order matters: the cancelable progress dialog is shown, any earlier loader is
     * cleaned up so only one is alive, and then the new loader is stored and started.
     */
    private void requestSignature(PageItem entry, SignDocument file) {
        // Cancelling this dialog calls cancelRequest through onSignatureCancelled.
        ProgressDialogManager.showCancelableWithListener(context, true, this::onSignatureCancelled);
        cancelRequest();

        pendingRequest = new ConversationBinderLoader(entry.getEntry().getBoardId(), "signature", file.getSequence(), new ResultListener<BinderEntity>() {
            @Override
            public void onSuccess(BinderEntity data) {
                // cancelRequest here cleans up the finished loader and clears pendingRequest
                // before anything opens.
                cancelRequest();
                ProgressDialogManager.dismissDialog();
                // Success with null data counts as a failure and shows the generic error dialog.
                if (data != null) {
                    // Opens the document from the list's entity, not from the loaded data.
                    openSignedDocument(entry, file);
                } else {
                    // nothing loaded, notify error
                    showErrorDialog();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                cancelRequest();
                ProgressDialogManager.dismissDialog();
                // Error 3000 with a live network shows the unable-to-connect dialog, and without a
                // network it shows the no-network dialog. Any other code also shows
                // unable-to-connect. The network state is read when the error arrives, not when
                // the request starts.
                if (errorCode == 3000) {
                    if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                        showConfirmDialog(this::retryFromAlert);
                    } else {
                        showRetryDialog(this::retryFromOther);
                    }
                    return;
                }
                showConfirmDialog(this::retryFromSettings);
            }

            // All three retry handlers repeat the same request with the same entry, which shows a
            // fresh progress dialog and replaces the loader.
            private void retryFromSettings(DialogInterface dialog, int which) {
                requestSignature(entry, file);
            }

            private void retryFromAlert(DialogInterface dialog, int which) {
                requestSignature(entry, file);
            }

            private void retryFromOther(DialogInterface dialog, int which) {
                requestSignature(entry, file);
            }
        });
        // The loader starts only after it is stored, so a cancel during loading finds it in
        // pendingRequest.
        pendingRequest.load();
    }

    /**
     * Same flow as requestSignature with the file kind; success opens the file's page view.
     */
    private void requestFile(PageItem entry, BinderItem file) {
        ProgressDialogManager.showCancelableWithListener(context, true, this::onFileCancelled);
        cancelRequest();

        pendingRequest = new ConversationBinderLoader(entry.getEntry().getBoardId(), "file", file.getSequence(), new ResultListener<BinderEntity>() {
            @Override
            public void onSuccess(BinderEntity data) {
                cancelRequest();
                ProgressDialogManager.dismissDialog();
                if (data != null) {
                    openFileFolder(entry, file);
                } else {
                    // nothing loaded, notify error
                    showErrorDialog();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                cancelRequest();
                ProgressDialogManager.dismissDialog();
                if (errorCode == 3000) {
                    if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                        showConfirmDialog(this::retryFromAlert);
                    } else {
                        showRetryDialog(this::retryFromOther);
                    }
                    return;
                }
                showConfirmDialog(this::retryFromSettings);
            }

            private void retryFromSettings(DialogInterface dialog, int which) {
                requestFile(entry, file);
            }

            private void retryFromAlert(DialogInterface dialog, int which) {
                requestFile(entry, file);
            }

            private void retryFromOther(DialogInterface dialog, int which) {
                requestFile(entry, file);
            }
        });
        pendingRequest.load();
    }

    private void requestTodo(PageItem entry, WorkflowTask todo) {
        ProgressDialogManager.showCancelableWithListener(context, true, this::onTodoCancelled);
        cancelRequest();

        pendingRequest = new ConversationBinderLoader(entry.getEntry().getBoardId(), "todo", todo.getSequence(), new ResultListener<BinderEntity>() {
            @Override
            public void onSuccess(BinderEntity data) {
                cancelRequest();
                ProgressDialogManager.dismissDialog();
                if (data != null) {
                    openTodoDetails(todo, entry);
                } else {
                    // nothing loaded, notify error
                    showErrorDialog();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                cancelRequest();
                ProgressDialogManager.dismissDialog();
                if (errorCode == 3000) {
                    if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                        showConfirmDialog(this::retryFromAlert);
                    } else {
                        showRetryDialog(this::retryFromOther);
                    }
                    return;
                }
                showConfirmDialog(this::retryFromSettings);
            }

            private void retryFromSettings(DialogInterface dialog, int which) {
                requestTodo(entry, todo);
            }

            private void retryFromAlert(DialogInterface dialog, int which) {
                requestTodo(entry, todo);
            }

            private void retryFromOther(DialogInterface dialog, int which) {
                requestTodo(entry, todo);
            }
        });
        pendingRequest.load();
    }

    /**
     * Checks the network first, unlike the other requests. When offline it only shows the
     * no-network dialog, whose refresh calls this method again, and it creates no progress dialog
     * or loader.
     */
    private void requestTransaction(PageItem entry, BinderTransaction transaction) {
        if (!AndroidUtils.isNetworkConnected(context)) {
            showRetryDialog((dialog, which) -> retryTransaction(entry, transaction, dialog, which));
            return;
        }
        ProgressDialogManager.showCancelableWithListener(context, true, this::onTransactionCancelled);
        cancelRequest();

        pendingRequest = new ConversationBinderLoader(entry.getEntry().getBoardId(), "transaction", transaction.getSequence(), new ResultListener<BinderEntity>() {
            @Override
            public void onSuccess(BinderEntity data) {
                cancelRequest();
                ProgressDialogManager.dismissDialog();
                if (data != null) {
                    // Unlike the other kinds, the loaded entity is what opens here; it is cast to
                    // BinderTransaction, so the loader for this kind must deliver one.
                    openTransactionDetails(entry, (BinderTransaction) data);
                } else {
                    // nothing loaded, notify error
                    showErrorDialog();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                cancelRequest();
                ProgressDialogManager.dismissDialog();
                if (errorCode == 3000) {
                    if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                        showConfirmDialog(this::retryFromAlert);
                    } else {
                        showRetryDialog(this::retryFromOther);
                    }
                    return;
                }
                showConfirmDialog(this::retryFromSettings);
            }

            private void retryFromSettings(DialogInterface dialog, int which) {
                requestTransaction(entry, transaction);
            }

            private void retryFromAlert(DialogInterface dialog, int which) {
                requestTransaction(entry, transaction);
            }

            private void retryFromOther(DialogInterface dialog, int which) {
                requestTransaction(entry, transaction);
            }
        });
        pendingRequest.load();
    }

    private void openTodoDetails(WorkflowTask todo, PageItem entry) {
        Bundle bundle = new Bundle();
        BinderTodoVO vo = new BinderTodoVO();
        vo.copyFrom(todo);
        bundle.putParcelable("BinderTodoVO", Parcels.wrap(vo));
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        bundle.putInt("arg_start_from_tag", 4);
        bundle.putLong("feed_sequence", entry.getEntry().getFeedSequence());
        UiUtils.startStackActivityWithName(context, Navigator.getActivityClass(8),
                TodoDetailsFragment.class.getName(), bundle, "TodoDetailsFragment");
    }

    /**
     * Fetches the transaction again through a new BinderActionsFactory session and navigates to
     * its flow once a Task arrives, with start tag 5 and the feed sequence in the bundle.
     */
    private void openTransactionDetails(PageItem entry, BinderTransaction transaction) {
        ApiClient session = new BinderActionsFactory();
        session.setEventListener(null);
        session.fetchDetails(transaction.getBinderId(), null);
        session.fetchPage(transaction, new ResultListener<Task>() {
            @Override
            public void onSuccess(Task basicTransaction) {
                // A null Task on success opens nothing and shows nothing.
                if (basicTransaction != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("arg_start_from_tag", 5);
                    bundle.putLong("feed_sequence", entry.getEntry().getFeedSequence());
                    Navigator.navigateToFlowWithBundle(context, basicTransaction, bundle);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                // On error the session is disconnected and no dialog is shown.
                session.disconnect();
            }
        });
    }

    /**
     * Links the no-network dialog's click listener back to requestTransaction; dialog and which
     * are not used.
     */
    private void retryTransaction(PageItem entry, BinderTransaction transaction, DialogInterface dialog, int which) {
        requestTransaction(entry, transaction);
    }

    /**
     * The four cancel handlers are attached to the progress dialogs and only call cancelRequest.
     */
    private void onTransactionCancelled(DialogInterface dialog) {
        cancelRequest();
    }

    private void onTodoCancelled(DialogInterface dialog) {
        cancelRequest();
    }

    private void onFileCancelled(DialogInterface dialog) {
        cancelRequest();
    }

    private void onSignatureCancelled(DialogInterface dialog) {
        cancelRequest();
    }

    public ItemSearchService.BoardItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * Safe to repeat: after cleanup pendingRequest is null, so later calls do nothing until a new
     * loader is stored.
     */
    private void cancelRequest() {
        if (this.pendingRequest != null) {
            this.pendingRequest.cleanup();
            this.pendingRequest = null;
        }
    }

    /**
     * Copies the board id onto the document before navigating, along with the row's feed sequence;
     * 6 is passed through unchanged.
     */
    private void openSignedDocument(PageItem entry, SignDocument signature) {
        signature.setBoardId(entry.getEntry().getBoardId());
        Navigator.navigateToFileDetailsWithFeed(context, entry.getEntry().getBoardId(), signature,
                6, entry.getEntry().getFeedSequence());
    }

    /**
     * Gives the file its board id. When the row's BinderItem has a parent folder, that folder also
     * gets the board id and is copied into a BinderFolderVO; without a parent, the VO passed on is
     * null.
     */
    private void openFileFolder(PageItem entry, BinderItem file) {
        Board b = new Board(entry.getEntry().getBoardId());
        file.setBoardId(entry.getEntry().getBoardId());
        BinderFolderVO vo = null;

        // The parent is read from the row's own entity, which bindFile's click passes as the same
        // BinderItem as file.
        Folder parent = ((BinderItem) entry.getEntry().toEntity()).getParent();
        if (parent != null) {
            parent.setBoardId(entry.getEntry().getBoardId());
            vo = new BinderFolderVO();
            vo.copyFrom(parent);
        }
        Navigator.navigateToPageView4(context, b, file, false, entry.getEntry().getFeedSequence(), vo);
    }

    /**
     * Unable-to-connect dialog: Cancel just dismisses it, and Refresh runs the given listener.
     */
    private void showConfirmDialog(DialogInterface.OnClickListener listener) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.MEP_UNABLE_TO_CONNECT_TITLE)
                .setMessage(R.string.MEP_BOARD_FILE_ERROR_MSG)
                .setNegativeButton(R.string.CANCEL, null)
                .setPositiveButton(R.string.MEP_REFRESH, listener);
        builder.show();
    }

    /**
     * No-network dialog with the same two buttons.
     */
    private void showRetryDialog(DialogInterface.OnClickListener listener) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.MEP_NO_NETWORK_CONNECTION_AVAILABLE_ERROR_TITLE)
                .setMessage(R.string.MEP_NO_NETWORK_CONNECTION_AVAILABLE_ERROR_MSG)
                .setNegativeButton(R.string.CANCEL, null)
                .setPositiveButton(R.string.MEP_REFRESH, listener);
        builder.show();
    }

    /**
     * Shows only a cancel-labelled button, so it offers no retry; returns without a dialog when
     * context is null.
     */
    private void showErrorDialog() {
        if (context == null) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.MEP_ERROR).setMessage(R.string.MEP_TODO_ERROR_DESCRIPTION)
                .setPositiveButton(R.string.CANCEL, null);
        builder.show();
    }

    /**
     * Rebuilds rows from items, totalCount and mode. Mode 1 lists files, at most six. Mode 2
     * always starts with the view-all header, followed either by empty-state rows or by up to four
     * action cards and an HTML line counting the rest. Any other mode leaves rows empty.
     */
    private void rebuildRows() {
        rows.clear();
        if (mode == 1) {
            if (items.isEmpty()) {
                rows.add(new PageItem(3, null, ApplicationDelegate.getStringResource(R.string.MEP_OVERVIEW_BOARD_FILES_EMPTY)));
            } else {
                for (int i = 0; i < items.size(); i++) {
                    // Caps file rows at six: with ten items, only the first six in list order
                    // appear.
                    if (i == 6) {
                        break;
                    }
                    rows.add(new PageItem(11, items.get(i), ""));
                }
            }
        } else if (mode == 2) {
            // The header row carries the plural to-do title and holds the view-all button.
            rows.add(new PageItem(1, null, ApplicationDelegate.getStringResource(R.string.MEP_TO_DO_TITLE_PLURAL)));
            if (items.isEmpty()) {
                // No loaded items but a nonzero total means items exist beyond this list, so an
                // empty-text row with the view-all string and an HTML count row follow. A total
                // above 50 reads 50+; otherwise the plural string gets the total, for example 12.
                if (totalCount == 0) {
                    rows.add(new PageItem(3, null, ApplicationDelegate.getStringResource(R.string.MEP_OVERVIEW_ACTION_EMPTY)));
                } else {
                    rows.add(new PageItem(9, null, ApplicationDelegate.getStringResource(R.string.MEP_OVERVIEW_ACTION_VIEW_ALL)));
                    if (totalCount > 50) {
                        rows.add(new PageItem(5, null, ApplicationDelegate.getFormattedString(R.string.MEP_OVERVIEW_OTHER_TODOS_HTML, "50+")));
                    } else {
                        rows.add(new PageItem(5, null,
                                ApplicationDelegate.getQuantityString2(R.plurals.MEP_OVERVIEW_OTHER_TODOS_HTML, totalCount, totalCount)));
                    }
                }
            } else {
                // top is how many items do not fit in four cards: 7 items give 3, and 55 give 51,
                // so the line reads 50+. Four or fewer items give 0 or less, and every item
                // becomes a card.
                int top = items.size() - 4;
                if (top > 0) {
                    // takeTopItems removes flagged items from items as it picks them, and here
                    // always returns four, since more than four items exist.
                    List<ItemSearchService.BoardItem> topItems = takeTopItems();
                    for (int i = 0; i < 4; i++) {
                        rows.add(new PageItem(10, topItems.get(i), "", true));
                    }
                    if (top > 50) {
                        rows.add(new PageItem(5, null, ApplicationDelegate.getFormattedString(R.string.MEP_OVERVIEW_OTHER_TODOS_HTML2, "50+")));
                    } else {
                        Collections.sort(items, itemComparator);
                        rows.add(new PageItem(5, null,
                                ApplicationDelegate.getQuantityString2(R.plurals.MEP_OVERVIEW_OTHER_TODOS_HTML2, top, top)));
                    }
                } else {
                    // Flagged items move ahead of the rest; Collections.sort is stable, so order
                    // within each group is kept.
                    Collections.sort(items, itemComparator);
                    for (int i = 0; i < items.size(); i++) {
                        // Every card except the last gets true as the last PageItem argument; in
                        // the branch above, all four cards get true.
                        rows.add(new PageItem(10, items.get(i), "", i != items.size() - 1));
                    }
                }
            }
        }
    }


    // flagged items are taken out of the list first, the rest fills up to four
    private List<ItemSearchService.BoardItem> takeTopItems() {
        // Walks items in order, moving each flagged entry (pending signee host, host assignee or
        // blocked transaction) into the result and out of items, and stops at four. Unflagged
        // items stay in items and fill any remaining slots from its head. Example: A flagged, B, C
        // flagged, D, E gives A, C, B, D, and items is left as B, D, E.
        List<ItemSearchService.BoardItem> prioritized = new ArrayList<>();
        Iterator<ItemSearchService.BoardItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            ItemSearchService.BoardItem entry = iterator.next();
            if (entry.toEntity() instanceof SignDocument) {
                SignDocument d = (SignDocument) entry.toEntity();
                if (d.getPendingSignee() != null && d.getPendingSignee().getActor() != null) {
                    if (d.getPendingSignee().getActor().isHost()) {
                        prioritized.add(entry);
                        iterator.remove();
                    }
                }
            } else if (entry.toEntity() instanceof WorkflowTask) {
                WorkflowTask d = (WorkflowTask) entry.toEntity();
                if (d.getAssignee() != null && d.getAssignee().isHost()) {
                    prioritized.add(entry);
                    iterator.remove();
                }
            } else if (entry.toEntity() instanceof BinderTransaction) {
                if (((BinderTransaction) entry.toEntity()).isSequenceBlocked()) {
                    prioritized.add(entry);
                    iterator.remove();
                }
            }
            // Stopping at four flagged entries leaves any later flagged items in items.
            if (prioritized.size() == 4) {
                break;
            }
        }

        if (prioritized.size() < 4) {
            for (ItemSearchService.BoardItem i: items) {
                prioritized.add(i);
                if (prioritized.size() == 4) {
                    break;
                }
            }
        }

        return prioritized;
    }

    /**
     * Orders flagged items before unflagged ones, using the same three tests as takeTopItems. Two
     * items with the same flag compare equal, which under Collections.sort keeps their original
     * order.
     */
    private static int compareItems(ItemSearchService.BoardItem o1, ItemSearchService.BoardItem o2) {
        boolean overdue1 = false;
        boolean overdue2 = false;
        if (o1.toEntity() instanceof SignDocument) {
            SignDocument d = (SignDocument) o1.toEntity();
            if (d.getPendingSignee() != null && d.getPendingSignee().getActor() != null) {
                if (d.getPendingSignee().getActor().isHost()) {
                    overdue1 = true;
                }
            }
        } else if (o1.toEntity() instanceof WorkflowTask) {
            WorkflowTask d = (WorkflowTask) o1.toEntity();
            if (d.getAssignee() != null && d.getAssignee().isHost()) {
                overdue1 = true;
            }
        } else if (o1.toEntity() instanceof BinderTransaction) {
            if (((BinderTransaction) o1.toEntity()).isSequenceBlocked()) {
                overdue1 = true;
            }
        }

        if (o2.toEntity() instanceof SignDocument) {
            SignDocument d = (SignDocument) o2.toEntity();
            if (d.getPendingSignee() != null && d.getPendingSignee().getActor() != null) {
                if (d.getPendingSignee().getActor().isHost()) {
                    overdue2 = true;
                }
            }
        } else if (o2.toEntity() instanceof WorkflowTask) {
            WorkflowTask d = (WorkflowTask) o2.toEntity();
            if (d.getAssignee() != null && d.getAssignee().isHost()) {
                overdue2 = true;
            }
        } else if (o2.toEntity() instanceof BinderTransaction) {
            if (((BinderTransaction) o2.toEntity()).isSequenceBlocked()) {
                overdue2 = true;
            }
        }
        // Example: o1 flagged and o2 not gives -1, so o1 sorts first; both flagged or both
        // unflagged gives 0.
        if (overdue1 != overdue2) {
            return overdue1 ? -1 : 1;
        } else {
            return 0;
        }
    }

    /**
     * Comparator used by both sorts in rebuildRows.
     */
    private Comparator<ItemSearchService.BoardItem> itemComparator = (o1, o2) -> compareItems(o1, o2);

    /**
     * Loads the file thumbnail with center crop and rounded corners, or a fallback image when path
     * is null or empty. Returns early if the view's tag no longer matches this file, as happens
     * when the holder is rebound while a thumbnail download runs.
     */
    private void loadThumbnail(AppCompatImageView imageView, String path, BinderItem finalFile) {
        if (!finalFile.getId().equals(imageView.getTag())) {
            return;
        }
        BaseRequestOptions<RequestOptions> requestOptions = new RequestOptions();
        requestOptions.transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                new RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(R.dimen.margin_xs)));
        final Page page = finalFile.getFirstPage();
        // True when the file has no first page or its page type is not 0. That branch falls back
        // to a file-type icon chosen from the display name and turns off force dark on Android 10
        // and later. Page type 0 falls back to a placeholder drawn from the first page and allows
        // force dark.
        if (page != null && page.getPageType() != 0 || page == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                imageView.setForceDarkAllowed(false);
            }
            Glide.with(ApplicationDelegate.getContext())
                    .load(StringUtil.isEmpty(path) ? Integer.valueOf(ChatFileUtils.getFileTypeIcon(FileHelper.getDisplayName(finalFile))) : path)
                    .apply(requestOptions)
                    .into(imageView);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                imageView.setForceDarkAllowed(true);
            }
            Glide.with(ApplicationDelegate.getContext())
                    .load(StringUtil.isEmpty(path) ? PageDrawUtils.createPlaceholderDrawable(finalFile.getFirstPage()) : path)
                    .apply(requestOptions)
                    .into(imageView);
        }
    }

}
