/*
 * Groups the filters by type in the constructor; matches then checks each group in turn and
 * returns false at the first group where no filter passes. Each filter is tested by a switch on
 * its numeric type, which reads a string attribute, parses it when needed and compares it with the
 * filter's label or range.
 */
package app.transaction.filter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.model.Transaction;

/**
 * Matches a transaction against a list of filters: filters of the same type are alternatives (any
 * one may match), filters of different types must all match. Values come from the transaction's
 * filter attributes; a transaction lacking the attribute a filter reads does not match it.
 */
public class FilterChain {

    /**
     * A LinkedHashMap keeps types in first-seen order, which is the order matches checks them;
     * with no filters the map is empty and every transaction matches.
     */
    private final Map<Integer, List<TransactionFilter>> filtersByType = new LinkedHashMap<>();

    /**
     * For filters [100 "A", 100 "B", 105 "USD"] this yields two groups, so a transaction passes if
     * its sub_category is A or B and its currency is USD.
     */
    public FilterChain(List<TransactionFilter> filters) {
        for (TransactionFilter filter : filters) {
            List<TransactionFilter> sameType = filtersByType.get(filter.getType());
            if (sameType == null) {
                sameType = new ArrayList<>();
                filtersByType.put(filter.getType(), sameType);
            }
            sameType.add(filter);
        }
    }

    public boolean matches(Transaction transaction) {
        Map<String, String> attributes = transaction.getFilters();
        for (List<TransactionFilter> sameType : filtersByType.values()) {
            boolean any = false;
            for (TransactionFilter filter : sameType) {
                if (matches(filter, transaction, attributes)) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(TransactionFilter filter, Transaction transaction, Map<String, String> attributes) {
        switch (filter.getType()) {
            case 100:
                // The label must be non-null; a missing attribute gives null, and
                // label.equals(null) is false.
                return filter.getLabel().equals(attribute(attributes, "sub_category"));
            case 101:
                return filter.getLabel().equals(attribute(attributes, "beneficiary"));
            case 102: {
                String date = attribute(attributes, "transaction_date");
                if (TextUtils.isEmpty(date)) {
                    return false;
                }
                try {
                    // An empty or non-numeric date fails the filter instead of throwing.
                    return inRange(Long.parseLong(date), filter);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            case 103:
                return inRange(transaction.getCreatedTime(), filter);
            case 104: {
                String amount = attribute(attributes, "amount");
                if (TextUtils.isEmpty(amount)) {
                    return false;
                }
                try {
                    // Commas are stripped first, so "1,234.50" becomes 1234.5, which passes a 1000
                    // to 2000 range because both bounds are inclusive.
                    double value = Double.parseDouble(amount.replaceAll(",", ""));
                    return value >= filter.getMinAmount() && value <= filter.getMaxAmount();
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            case 105:
                return filter.getLabel().equals(attribute(attributes, "currency"));
            default:
                // An unknown type passes, so a group made only of such filters never rejects a
                // transaction.
                return true;
        }
    }

    private static boolean inRange(long time, TransactionFilter filter) {
        return time >= filter.getStartTime() && time <= filter.getEndTime();
    }

    private static String attribute(Map<String, String> attributes, String name) {
        return attributes == null ? null : attributes.get(name);
    }
}
