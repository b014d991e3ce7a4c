/*
 * Keeps the current user's transactions, read from transaction boards, in the inherited list cache
 * and answers queries over them. Each board id in a listing or an update is wrapped in a
 * UserBinder whose transactions are read. Drafts last updated more than 30 days before this object
 * was built are dropped on load and are not added by later updates. getValues ranks the values of
 * a named filter key by how often they occur, and getMatches returns transactions with a value
 * matching a query; both can be limited to drafts (open) or non-drafts.
 */
package app.sync;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.model.Transaction;
import app.model.UserBinder;
import app.sdk.BinderSdkApi;
import api.json.JsonData;
import androidx.collection.ArraySet;
import util.StringUtils;

public final class TransactionBoardSync extends ListCache<Transaction> {

    private static final String TAG = "c0";
    private final ArraySet<Listener> listeners = new ArraySet<>();
    // Drafts last updated before this point (30 days ago) are skipped
    private final long cutoffTime = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;

    private interface Filter {
        boolean accept(Transaction t);
    }

    /**
     * Pairs a value with its occurrence count; the constructor counts the first occurrence, so a
     * new counter starts at 1.
     */
    private static class Counter<T> {
        int count = 0;
        T value;

        Counter(T v) {
            value = v;
            increment();
        }

        void increment() {
            count++;
        }
    }

    /**
     * Counts each distinct value under the key among the transactions that pass f, then returns
     * the values from most to least frequent. Counters are found by linear search, and
     * Collections.sort is stable, so ties keep first-seen order. Example: values A, B, A give A
     * with 2 and B with 1, returning [A, B].
     */
    private List<String> collectValues(Filter f, String name) {
        List<Counter<String>> list = new ArrayList<>(items.size());
        for (Transaction tran : items) {
            // A null filter accepts every transaction.
            if (f != null && !f.accept(tran)) {
                continue;
            }
            Map<String, String> a = tran.getFilters();
            // Transactions with no filter map, or without this key, are not counted.
            if (a != null && a.containsKey(name)) {
                String v = a.get(name);
                Counter<String> r = null;
                for (Counter<String> c : list) {
                    if (c.value.equals(v)) {
                        r = c;
                        break;
                    }
                }
                if (r == null) {
                    list.add(new Counter<>(v));
                } else {
                    r.increment();
                }
            }
        }
        Collections.sort(list, countDescending);
        List<String> result = new ArrayList<>(list.size());
        for (Counter<String> c : list) {
            result.add(c.value);
        }
        return result;
    }

    private List<Transaction> collectMatches(Filter f, String query) {
        List<Transaction> list = new ArrayList<>(items.size());
        for (Transaction tran : items) {
            if (f != null && !f.accept(tran)) {
                continue;
            }
            String title = tran.getDescription();
            // Transactions without a description are never matched, whatever their values.
            if (TextUtils.isEmpty(title)) {
                continue;
            }
            for (String v : tran.getValues()) {
                if (StringUtils.matches(v, query)) {
                    list.add(tran);
                    // Stopping at the first matching value adds a transaction at most once.
                    break;
                }
            }
        }
        return list;
    }

    public interface Listener {
        void onChanged();
    }

    @Override
    protected void clear() {
        // Each listener gets onChanged before the set is emptied, so all hear the change once and
        // none stays registered.
        for (Listener l : listeners) {
            l.onChanged();
        }
        listeners.clear();
    }

    @Override
    protected Collection<Transaction> parseItems(Collection<JsonData> itemList) {
        Collection<Transaction> list = new ArrayList<>();
        for (JsonData item : itemList) {
            String boardId = item.getString("id");
            UserBinder board = new UserBinder(userId, boardId);
            Collection<Transaction> transactions = board.retrieveTransactions();
            // Each board is expected to hold one transaction; other counts are logged, and every
            // transaction that has not expired is still kept.
            if (transactions.size() != 1) {
                Log.w(TAG, "Unexpected transaction count={}", transactions.size());
            }
            for (Transaction tran : transactions) {
                if (isExpired(tran)) {
                    continue;
                }
                list.add(tran);
            }
        }
        return list;
    }

    @Override
    protected void applyUpdates(Collection<JsonData> itemList,
                                Collection<Transaction> added,
                                Collection<Transaction> updated,
                                Collection<Transaction> deleted) {
        for (JsonData item : itemList) {
            String boardId = item.getString("id");
            UserBinder board = new UserBinder(userId, boardId);

            String op = item.getString("operation");
            if ("ADD".equals(op) || "UPDATE".equals(op)) {
                Collection<Transaction> transactions = board.retrieveTransactions();
                for (Transaction tran : transactions) {
                    // A transaction already cached is reported as updated even if it is an expired
                    // draft; only new transactions go through the expiry check before being added.
                    if (items.contains(tran)) {
                        updated.add(tran);
                        continue;
                    }

                    if (isExpired(tran)) {
                        continue;
                    }
                    items.add(tran);
                    added.add(tran);
                }
            } else if ("DELETE".equals(op)) {
                // Removes every cached transaction whose board equals a UserBinder built from the
                // id, which relies on UserBinder equality.
                Iterator<Transaction> it = items.iterator();
                while (it.hasNext()) {
                    Transaction tran = it.next();
                    if (board.equals(tran.getBoard())) {
                        it.remove();
                        deleted.add(tran);
                    }
                }
            }
        }
    }

    TransactionBoardSync(BinderSdkApi client) {
        super(client, client.getUserId(), "transaction_boards");
    }

    public List<String> getValues(Boolean open, String key) {
        // A null open applies no filter; true selects drafts and false selects non-drafts.
        return open == null ? collectValues(null, key)
                : collectValues(open ? openFilter : closedFilter, key);
    }

    public List<Transaction> getMatches(Boolean open, String key) {
        return open == null ? collectMatches(null, key)
                : collectMatches(open ? openFilter : closedFilter, key);
    }

    private boolean isExpired(Transaction tran) {
        // Only drafts can expire. The cutoff is fixed when the object is built, and 30L keeps the
        // 2,592,000,000 ms window in long range. A draft updated exactly at the cutoff is kept.
        return tran.isDraft() && cutoffTime > tran.getUpdatedTime();
    }

    public app.model.Member getCurrentUser() {
        return app.meet3.MyProfileInteractorImpl.getInstance().getConfig();
    }

    public app.model.Member getMyself() {
        return getCurrentUser();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Orders counters by count, highest first; Integer.compare avoids the overflow that
     * subtracting the counts could cause.
     */
    private final Comparator<Counter> countDescending = new Comparator<Counter>() {
        @Override
        public int compare(Counter o1, Counter o2) {
            return Integer.compare(o2.count, o1.count);
        }
    };

    /**
     * Open here means draft, and closedFilter accepts the rest.
     */
    private final Filter openFilter = new Filter() {
        @Override
        public boolean accept(Transaction t) {
            return t.isDraft();
        }
    };

    private final Filter closedFilter = new Filter() {
        @Override
        public boolean accept(Transaction t) {
            return !t.isDraft();
        }
    };
}
