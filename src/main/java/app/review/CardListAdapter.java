/*
 * Shows transactions as cards in a RecyclerView, newest update first. setCards sorts the given
 * list in place and refreshes. Each bind parses the transaction's JSON content into components,
 * builds a card view from them and wires a click that opens the transaction's detail unless the
 * adapter is read-only.
 */
package app.review;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.cards.entity.ComponentEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.model.Transaction;

import app.res.IdRes;
import app.res.LayoutRes;

import app.util5.BinderTransactionUtils;

import app.util2.StringUtil;

import app.cards.view.CardViewFactory;

public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.CardViewHolder>{
    private List<Transaction> cards;
    private boolean readOnly = false;
    private Context context;

    public CardListAdapter(Context context) {
        super();
        this.context = context;
    }

    class CardViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private View readIndicator;

        public CardViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(IdRes.card_container);
            readIndicator = itemView.findViewById(IdRes.card_indicator);
        }
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder,final int position) {
        Transaction transaction = cards.get(position);
        String content = transaction.getContent();
        // An empty card clears the holder's card, tag and click listener, then returns early.
        if (StringUtil.isEmpty(content)) {
            holder.container.removeAllViews();
            holder.itemView.setTag(null);
            holder.itemView.setOnClickListener(null);
            return;
        }

        JsonParser parser = new JsonParser();
        // Content must be a JSON array; each element is mapped to a component entity in order.
        JsonArray array = parser.parse(content).getAsJsonArray();
        Gson gson = new Gson();
        ArrayList<ComponentEntity> componentList = new ArrayList<>();
        for (JsonElement e : array) {
            ComponentEntity component = gson.fromJson(e,ComponentEntity.class);
            componentList.add(component);
        }

        if (!componentList.isEmpty()) {
            // When the first component has this particular id, its label is replaced by the
            // board's unread count, so an unread count of 4 becomes the text "4".
            ComponentEntity pendingComponent = componentList.get(0);
            if (pendingComponent.getId().equals("BE4")) {
                pendingComponent.setLabel(String.valueOf(transaction.getBoardUnreadCount()));
            }
        }

        // Read-only mode turns off links inside the card; the flag is read at bind time, so rows
        // bound earlier keep their links until they are rebound.
        boolean enableLink = !readOnly;
        View card = CardViewFactory.createFeedFromList(context,componentList,enableLink,null);
        // Holders are recycled, so the previous card is removed before the new one is added.
        holder.container.removeAllViews();
        holder.container.addView(card);

        // The indicator view is optional in the layout; when present it is shown only for
        // transactions accessed before creation.
        if (holder.readIndicator != null)
            holder.readIndicator.setVisibility(transaction.isAccessedBeforeCreated() ? View.VISIBLE : View.GONE);

        // The position is stored in the tag and read back on click to find the transaction in the
        // current list.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at click time, so switching to read-only also stops clicks on rows that
                // are already bound.
                if (readOnly) {
                    return;
                }
                int pos = (Integer) v.getTag();
                Transaction transaction = cards.get(pos);
                BinderTransactionUtils.openTransactionDetail(context,transaction);

            }
        });
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_card,parent,false);
        return new CardViewHolder(itemView);
    }

    public void setCards(List<Transaction> cards) {
        this.cards = cards;
        sortCards();
        notifyDataSetChanged();
    }

    private void sortCards() {
        // 按更新时间降序
        Collections.sort(cards,dateComparator);
    }

    /**
     * Orders by updated time, descending: times 200 and 100 give -1, so 200 comes first; equal
     * times keep their relative order because the sort is stable.
     */
    private final Comparator<Transaction> dateComparator = new Comparator<Transaction>() {
        @Override
        public int compare(Transaction t1, Transaction t2) {
            long date1 = t1.getUpdatedTime();
            long date2 = t2.getUpdatedTime();
            if (date1 > date2) {
                return -1;
            }
            if (date1 == date2) {
                return 0;
            }
            return 1;
        }
    };

    @Override
    public int getItemCount() {
        // Zero until setCards supplies a list.
        return cards != null ? cards.size() : 0;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
