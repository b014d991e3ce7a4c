/*
 * Turns a list of feed entries into RecyclerView rows, with an optional single header row at
 * position 0 that shifts every data position by headerCount. getItemViewType sends each entry's
 * feed through getViewType, which maps the feed type to a row view type, and onCreateViewHolder
 * inflates the layout for that view type and wraps it in a FeedRowViewHolder. Icon and name clicks
 * from the rows come back here and go to the AdapterListener as ItemAction values, together with
 * the adapter's payload. addAll, remove and update change or re-bind rows and notify RecyclerView
 * at header-shifted positions.
 */
package app.actionobject;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.chat.item.DecoratedFeed;
import app.model.Feed;
import app.model.MessageEntity;
import app.res.LayoutRes;
import app.util4.StatusMessages;

public class FeedAdapter extends RecyclerView.Adapter<BaseViewHolder> implements FeedRowViewHolder.ItemActionListener {

    protected static final String TAG = "o";
    /**
     * Set at construction and passed to each row holder built in onCreateViewHolder.
     */
    private final boolean compact;
    private AdapterListener listener;
    /**
     * Read only when a row holder is created, so changing it later does not affect holders that
     * already exist.
     */
    private boolean useHeaderOffset = true;
    private List<DecoratedFeed> items;
    private boolean hasHeader = false;
    /**
     * Either 0 or 1, kept in step with hasHeader and headerHolder by setHeader; every conversion
     * between item index and adapter position adds or subtracts it.
     */
    private int headerCount = 0;
    private BaseViewHolder headerHolder;
    private int textColor;
    private TextUtils.TruncateAt ellipsize;
    private Object payload;

    public FeedAdapter(AdapterListener listener) {
        this(listener, false);
    }

    public FeedAdapter(AdapterListener listener, boolean compact) {
        super();
        // Stable ids are off, so RecyclerView tracks rows only by the positions given in the
        // notify calls below.
        super.setHasStableIds(false);
        this.listener = listener;
        this.compact = compact;
    }


    /**
     * True only for a non-null entity that reports media; getViewType uses it to choose view type
     * 103 over 102.
     */
    private static boolean isSigned(MessageEntity comment) {
        return comment != null && comment.isHasMedia();
    }

    @Override
    public int getItemCount() {
        return getTotalCount();
    }

    protected int getTotalCount() {
        // The header row counts even with no items, e.g. a header and 4 items give 5, while a
        // header and a null list give 1.
        return items != null ? items.size() + headerCount : headerCount;
    }

    /**
     * Only replaces the list reference and sends no change notification; addAll, remove and update
     * then change this same list.
     */
    public void setItems(List<DecoratedFeed> items) {
        this.items = items;
    }

    /**
     * Controls whether new row holders get headerCount or 0 as their position offset.
     */
    public void setUseHeaderOffset(boolean use) {
        this.useHeaderOffset = use;
    }

    public static int getViewType(Feed feed) {
        int type = feed.getType();
        Log.i(TAG, "getDataViewType: feedType = " + type);
        switch (type) {
            case 102:
                return isSigned(feed.getPageComment()) ? 103 : 102;

            case 104:
            case 230:
            case 240:
            case 250:
            case 262:
                return 105;

            case 260:
                return isSigned(feed.getFormComment()) ? 103 : 102;

            case 1220:
            case 1222:
            case 1225:
            case 1227:
            case 1234:
                return 107;

            case 1302:
            case 1331:
            case 1400:
                return 110;

            case 270:
            case 271:
            case 272:
                return 105;

            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 607:
            case 608:
            case 609:
            case 610:
                return 108;

            case 605:
                return isSigned(feed.getTodoComment()) ? 103 : 102;

            case 606:
                return feed.isTodoAttachmentDeleted() ? 105 : 104;

            case 611:
                return 105;

            case 800:
            case 801:
            case 802:
            case 803:
            case 804:
            case 805:
            case 806:
                return 105;

            case 1200:
            case 1201:
            case 1202:
            case 1204:
            case 1205:
            case 1207:
            case 1208:
                return 109;

            case 1206:
                return feed.isSignatureAttachmentDeleted() ? 105 : 104;

            case 1229:
            case 1230:
            case 1232:
                return 107;

            case 1231:
                return feed.isTransactionAttachmentDeleted() ? 105 : 104;

            default:
                return 102;
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The same header holder instance is returned each time, and getItemViewType produces 101
        // only for position 0 while a header is set.
        if (viewType == 101) {
            return headerHolder;

        } else {
            View view = null;

            switch (viewType) {
                case 102:
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.a9, parent, false);
                    break;

                case 103:
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.X8, parent, false);
                    break;

                case 104:
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.W8, parent, false);
                    break;

                case 105:
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.Z8, parent, false);
                    break;

                case 106:
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.Y8, parent, false);
                    break;

                case 107:
                case 108:
                case 109:
                case 110:
                    // These four view types inflate the same layout, and the holder receives
                    // viewType to tell them apart.
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.b9, parent, false);
                    break;
            }

            // The adapter is passed in two argument slots, so row callbacks such as onIconClick
            // and onNameClick reach this class. The offset lets the holder map its adapter
            // position back to an item index.
            FeedRowViewHolder holder = new FeedRowViewHolder(view, this, this, viewType, useHeaderOffset ? headerCount : 0, compact);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The textColor value is passed as the holder's maximum line count; the default 0 leaves
        // the holder's own setting as it is.
        if (textColor != 0) {
            ((FeedRowViewHolder) holder).setMaxTextLines(textColor);
        }
        if (ellipsize != null) {
            ((FeedRowViewHolder) holder).setEllipsizeMode(ellipsize);
        }

        // The holder gets the raw adapter position, header included.
        holder.bindInfo(position);
    }

    /**
     * Passing null removes the header, which sets headerCount to 0 so positions are no longer
     * shifted.
     */
    public void setHeader(FeedItemViewHolder header) {
        hasHeader = header != null;
        int n = hasHeader ? 1 : 0;
        headerCount = n;
        headerHolder = header;
    }

    @Override
    public void onIconClick(View appView, DecoratedFeed item) {
        if (null != listener) {
            listener.onItemAction(FeedAdapter.ItemAction.AUDIO, item, appView, payload);
        }
    }

    @Override
    public void onNameClick(View appView, DecoratedFeed item) {
        if (null != listener) {
            listener.onItemAction(FeedAdapter.ItemAction.ATTACHMENT, item, appView, payload);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header check comes first, because getItem returns null at position 0 whenever there
        // is a header.
        if (hasHeader && position == 0) {
            return 101;

        } else if (getItem(position) != null) {
            return getViewType(getItem(position).getFeed());

        } else {
            // Positions with no item behind them get the default row type 102.
            return 102;
        }
    }

    /**
     * Removes only the first entry whose feed id equals the given feed's id, then notifies at
     * index plus headerCount. The loop stops right after the removal, so the index it notifies is
     * the one that was removed.
     */
    public void remove(Feed chatItem) {
        if (items == null) {
            items = new ArrayList<>();
        }
        if (chatItem != null) {
            for (int i = 0; i < items.size(); i++) {
                DecoratedFeed item = items.get(i);
                if (item.getFeed().getId().equals(chatItem.getId())) {
                    items.remove(item);
                    notifyItemRemoved(i + headerCount);
                    break;
                }
            }
        }
    }

    /**
     * Appends the feeds in order and notifies one insertion per feed at the end of the list. A
     * null list adds nothing, but the item list is still created if it was null.
     */
    public void addAll(List<Feed> feeds) {
        if (items == null) {
            items = new ArrayList<>();
        }
        if (feeds != null) {
            // The first feed of type 1200 in this batch, or null if none; it is then checked
            // against every feed in the same batch.
            Feed signatureCreate = null;
            for (Feed feed : feeds) {
                if (feed.getType() == 1200) {
                    signatureCreate = feed;
                    break;
                }
            }
            for (Feed feed : feeds) {
                // Feeds that StatusMessages does not report as notifiable are logged and left out.
                if (!StatusMessages.isNotifiable(feed)) {
                    Log.w(TAG, "addAll: not supported feed type: {}", feed.getType());
                    continue;
                }
                // Feeds that StatusMessages.isAcceptedBy matches against the batch's type-1200
                // feed are also left out, even when that feed is null.
                if (StatusMessages.isAcceptedBy(signatureCreate, feed)) {
                    Log.w(TAG, "addAll: signature created feed is not supported!");
                    continue;
                }
                // With a header and 3 items already present, the new item goes to index 3 and is
                // announced at adapter position 4.
                int index = items.size();
                items.add(index, DecoratedFeed.wrap(feed));
                notifyItemInserted(index + headerCount);
            }
        }
    }

    /**
     * Maps an adapter position to an item, e.g. with a header, position 3 gives items[2]; the
     * header position, positions past the end, and an empty or null list give null.
     */
    protected DecoratedFeed getItem(int position) {
        if (items != null && !items.isEmpty() && position >= headerCount && position < items.size() + headerCount) {
            return items.get(position - headerCount);
        }
        return null;
    }

    /**
     * Matches either the same instance or an equal feed id (TextUtils.equals treats two nulls as
     * equal). The result is an adapter position, including the header offset, or -1.
     */
    public int indexOf(DecoratedFeed item) {
        if (item != null && items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == item || TextUtils.equals(items.get(i).getFeed().getId(), item.getFeed().getId())) {
                    return i + headerCount;
                }
            }
        }
        return -1;
    }

    /**
     * Leaves the list unchanged and only asks RecyclerView to re-bind the first row whose feed id
     * matches, so the feed's data must already be changed in place.
     */
    public void update(Feed chatItem) {
        if (items == null) {
            items = new ArrayList<>();
        }
        if (chatItem != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getFeed().getId().equals(chatItem.getId())) {
                    notifyItemChanged(i + headerCount);
                    break;
                }
            }
        }
    }

    /**
     * Matches by instance only, unlike indexOf, and returns null when the item is not found or is
     * the last entry.
     */
    public DecoratedFeed getNextItem(DecoratedFeed item) {
        if (this.items != null && this.items.size() != 0 && item != null) {
            int size = this.items.size();

            for (int i = 0; i < size; ++i) {
                if (item == this.items.get(i)) {
                    if (i == size - 1) {
                        return null;
                    }

                    return this.items.get(i + this.headerCount);
                }
            }
        }

        return null;
    }

    /**
     * Receives every row action together with the adapter's payload object.
     */
    public interface AdapterListener {
        void onItemAction(ItemAction action, DecoratedFeed item, View view, Object payload);
    }

    /**
     * This adapter sends only AUDIO and ATTACHMENT; the other values are not used in this class.
     */
    public enum ItemAction {
        AUDIO,
        MXBUTTON,
        ATTACHMENT,
        DECLINE_SIGN,
        SIGN
    }
}
