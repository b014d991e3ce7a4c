/*
 * Holds one serializable filter criterion: an int type plus a label, a start and end time, or min
 * and max amount texts, depending on which constructor built it. getLabel derives the shown text
 * from those fields by type, and the two amount getters parse the texts into numeric bounds.
 */
package app.transaction.filter;

import android.text.TextUtils;

import java.io.Serializable;

import app.kit.ApplicationDelegate;
import app.res.StringRes;
import app.util5.DateFormatter;

public class TransactionFilter implements Serializable {

    /**
     * The currency is used only in the type 104 label, and it is set only through setCurrency.
     */
    private String currency;
    private String minText;
    private String maxText;
    private long startTime;
    private long endTime;
    private String label;
    private int type;

    public TransactionFilter(int type, String label) {
        this.label = label;
        this.type = type;
    }

    /**
     * Types 100, 101 and 105 return the label given at construction. Types 102 and 103 rebuild it
     * from the two times on each call, and 104 rebuilds it from the amount texts; both overwrite
     * the stored label.
     */
    public String getLabel() {
        if (type == 100 || type == 101 || type == 105) {

        } else if (type == 102) {
            label = ApplicationDelegate.getFormattedString(StringRes.transaction_date_filter_label, DateFormatter.formatDateTime(startTime) + " - " + DateFormatter.formatDateTime(endTime));
        } else if (type == 103) {
            label = ApplicationDelegate.getFormattedString(StringRes.created_date_filter_label, DateFormatter.formatDateTime(startTime) + " - " + DateFormatter.formatDateTime(endTime));
        } else if (type == 104) {
            // Example with currency "USD": min "5" and max "" give "> 5 USD"; min "5" and max "20"
            // give "5 USD - 20 USD"; both empty give "".
            if (TextUtils.isEmpty(minText) && TextUtils.isEmpty(maxText)) {
                label = "";
            } else if (TextUtils.isEmpty(minText)) {
                label = "< " + maxText + " " + currency;
            } else if (TextUtils.isEmpty(maxText)) {
                label = "> " + minText + " " + currency;
            } else label = minText + " " + currency + " - " + maxText + " " + currency;
        }
        return label;
    }

    /**
     * Commas are dropped before parsing, so "1,250.5" gives 1250.5. Empty text gives
     * Double.MAX_VALUE here and 0 in getMinAmount.
     */
    public double getMaxAmount() {
        if (!TextUtils.isEmpty(maxText)) {
            return Double.valueOf(this.maxText.replaceAll(",", ""));
        } else return Double.MAX_VALUE;
    }

    public double getMinAmount() {
        if (!TextUtils.isEmpty(minText)) {
            return Double.valueOf(this.minText.replaceAll(",", ""));
        } else return 0;
    }

    public TransactionFilter(int type, long startTime, long endTime) {
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public TransactionFilter(int type, String minText, String maxText){
        this.type = type;
        this.minText = minText;
        this.maxText = maxText;
    }

    public int getType() {
        return type;
    }

    public String getMaxText() {
        return maxText;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getMinText() {
        return minText;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
