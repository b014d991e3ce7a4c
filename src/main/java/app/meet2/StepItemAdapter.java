package app.meet2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import attachment.MandatoryReadAttachment;
import app.util6.FileHelper;
import app.kit.ApplicationDelegate;
import app.model.BinderItem;
import app.model.ReferenceEntry;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.Board;
import app.model.Page;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.util4.ChatFileUtils;
import app.util4.ImageLoadUtil;
import app.util4.PageDrawUtils;

/**
 * Lists the mandatory-read attachments of one transaction step. Each row shows the first reference
 * file of its attachment and a read or unread state.
 */
public class StepItemAdapter extends RecyclerView.Adapter<StepItemAdapter.ItemViewHolder> {

    private static final String TAG = "a";

    /**
     * Holds its own copy of the list. setData replaces the contents, so later changes to the
     * caller's list do not reach the rows.
     */
    private List<BinderTransaction.ReadAttachment> items = new ArrayList<>();

    private final BinderTransaction transaction;
    private Context context;

    class ItemViewHolder extends BaseViewHolder {
        private BinderEntity currentObject;
        private final ImageView thumbnailView;
        private final TextView titleView;
        private MaterialTextView statusText;
        private ViewGroup container;
        private ImageView statusIcon;


        public ItemViewHolder(View itemView) {
            super(itemView, true);

            thumbnailView = itemView.findViewById(IdRes.page_thumbnail_view);
            titleView = itemView.findViewById(IdRes.title_view);
            statusText = itemView.findViewById(IdRes.status_text);
            container  = itemView.findViewById(IdRes.container);
            statusIcon = itemView.findViewById(IdRes.status_icon);
        }

        /**
         * Shows the title and thumbnail of a BinderItem or Page. A null object leaves the row's
         * previous contents in place, so a recycled view can keep stale text.
         */
        private void bindPreview(BinderEntity object) {
            currentObject = object;
            if (object != null) {
                Page currentPage = null;
                if (object instanceof BinderItem) {
                    BinderItem binderInfo = (BinderItem) object;
                    currentPage = binderInfo.getFirstPage();
                } else if (object instanceof Page) {
                    Page page = (Page) object;
                    currentPage = page;
                }
                String title = null;
                if (object instanceof BinderItem) {
                    title = ((BinderItem) object).getName();
                } else if (object instanceof Page) {
                    title = ((Page) object).getName();
                }
                // An empty name falls back to the type label of the page. The text is always set,
                // even to "", so a recycled row never keeps an old title.
                if (TextUtils.isEmpty(title)) {
                    title = PageDrawUtils.getTypeLabel(currentPage);
                }
                if (!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                } else {
                    titleView.setText("");
                }
                if (currentPage != null) {
                    ImageLoadUtil.loadPageThumbnailPlaceholder(currentPage, thumbnailView, DrawableResources.page_thumbnail_placeholder);
                } else {
                    String fileName = FileHelper.getDisplayName((BinderItem) object);
                    thumbnailView.setImageResource(ChatFileUtils.getIconResource(fileName));
                }
            }
        }

        /**
         * Binds only the first reference file. A null chat or an empty list leaves the row
         * unbound.
         */
        private void bindFirstObject(ReferenceEntry chatInfo) {
            if (chatInfo != null) {
                List<BinderEntity> chatObjects = chatInfo.fetchReferenceFiles();
                if (chatObjects != null && !chatObjects.isEmpty()) {
                    BinderEntity bo = chatObjects.get(0);
                    bindPreview(bo);
                }
            }
        }

        /**
         * An id in the attendee set marks the row as read. The set lives in ApplicationDelegate,
         * not in this adapter, so other screens can change a row's state.
         */
        @Override public void bind(int position) {
            // getItem returns null for an out-of-range position, and readAttachment.reference
            // would then throw.
            BinderTransaction.ReadAttachment readAttachment = getItem(position);
            bindFirstObject(readAttachment.reference);

            if (ApplicationDelegate.getInstance().getAttendeeIds().contains(readAttachment.reference.getId())) {
                container.setBackground(ApplicationDelegate.getContext().getResources().getDrawable(DrawableResources.read_item_background));
                statusText.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
            } else {
                container.setBackground(ApplicationDelegate.getContext().getResources().getDrawable(DrawableResources.unread_item_background));
                statusText.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
            }
        }

        /**
         * isUnRead is read before navigating, so the page view gets the state from the moment of
         * the click.
         */
        @Override public void onItemClick(View view, int position) {
            Log.i(TAG, "onItemClick: mFileOrPage={}, mBaseObject={}", currentObject, transaction);
            BinderTransaction.ReadAttachment readAttachment = getItem(position);
            boolean isUnRead = !ApplicationDelegate.getInstance().getAttendeeIds().contains(readAttachment.reference.getId());

            // Does nothing until a row has been bound to an object, or when the adapter was built
            // without a transaction.
            if (currentObject != null && transaction != null) {
                // Only the id of this Board is set, from the transaction's board id.
                Board b = new Board();
                b.setId(transaction.getObjectId());
                openItem(ApplicationDelegate.getContext(), b, currentObject, readAttachment, isUnRead);
            }
        }
    }

    private Boolean fromTransactionOverview = false;

    /**
     * Opens only Page or BinderItem objects. Every other kind is ignored without any message.
     */
    private void openItem(Context context, Board b, BinderEntity bo, BinderTransaction.ReadAttachment readAttachment, boolean isUnRead) {
        if (b != null && transaction != null && readAttachment != null) {
            if (bo instanceof Page || bo instanceof BinderItem) {
                MandatoryReadAttachment contentInfo = new MandatoryReadAttachment();
                contentInfo.setItem(readAttachment);
                Navigator.navigateToAttachmentsPageView4(context, b, transaction, bo, contentInfo, true, true, isUnRead, fromTransactionOverview, false, true);
            }
        }
    }

    public StepItemAdapter(Context context, BinderTransaction data) {
        super();
        super.setHasStableIds(false);
        this.context = context;
        this.transaction = data;
    }

    public void setFromTransactionOverview(Boolean fromTransactionOverview) {
        this.fromTransactionOverview = fromTransactionOverview;
    }

    /**
     * Returns null, not an exception, for a position outside 0..size-1.
     */
    public BinderTransaction.ReadAttachment getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_step_read_attachment, parent, false);
        return new ItemViewHolder(root);
    }

    /**
     * A null list is ignored, and the current rows stay. An empty list clears every row.
     */
    public void setData(List<BinderTransaction.ReadAttachment> data) {
        Log.i(TAG, "setData: data={}", data);
        if (data != null) {
            items.clear();
            items.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return getDataCount();
    }

    protected int getDataCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.bind(position);
    }
}
