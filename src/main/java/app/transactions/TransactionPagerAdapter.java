/*
 * Feeds the transaction pager one detail fragment per transaction, ordered newest first by updated
 * time.
 */
package app.transactions;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.model.Transaction;

import app.process.TransactionDetailFragment;

/**
 * Adapter class to feed the ViewPager
 */
public class TransactionPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Starts empty so getCount is 0 before setTransactions; after that it is the caller's own list
     * object.
     */
    private List<Transaction> transactions = new ArrayList<>();

    public TransactionPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public Transaction getTransaction(int position) {
        // Returns null rather than throwing for a position outside the list; onPageSelected passes
        // that null on to updateTitle.
        if (position >= 0 && position < this.transactions.size()) {
            return this.transactions.get(position);
        }
        return null;
    }

    public void setTransactions(List<Transaction> transactions) {
        // Keeps the caller's list without copying and sorts it in place, so the caller sees the
        // new order too; the list must be modifiable.
        this.transactions = transactions;
        Collections.sort(this.transactions, newestFirst);
    }

    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public Fragment getItem(int position) {
        // A fresh detail fragment for each position, built only when the state adapter asks for
        // that page.
        return TransactionDetailFragment.newInstance(transactions.get(position), false);
    }

    private final Comparator<Transaction> newestFirst = new Comparator<Transaction>() {

        @Override
        public int compare(Transaction o1, Transaction o2) {
            // Descending by updated time, using comparisons rather than subtraction so large longs
            // cannot overflow: times 200 and 100 give -1, placing 200 first. Equal times keep
            // their relative order because Collections.sort is stable.
            final long a = o1.getUpdatedTime();
            final long b = o2.getUpdatedTime();
            if (a > b) {
                return -1;
            } else if (a == b) {
                return 0;
            } else {
                return 1;
            }
        }
    };

}
