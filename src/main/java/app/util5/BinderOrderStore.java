/*
 * Keeps per-binder sort preferences, mapped by Gson under "orders". Each binder holds up to three
 * SortOrder slots: one for files, one for to-dos and one for actions. addOrder finds or creates
 * the BinderOrders entry for a binder id and passes the order to setOrder, which picks the slot
 * from the order's orderBy key. getOrdersFor reads an entry back, and the SortOrder setters return
 * this so they can be chained.
 */
package app.util5;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class BinderOrderStore {
    @SerializedName("orders")
    private Map<String, BinderOrders> ordersByBinder;

    /**
     * The map is created even when the id is empty, but nothing is stored in that case. A second
     * order for the same id and slot replaces the first.
     */
    void addOrder(String id, SortOrder order) {
        Log.d("UserOrder", "add: binderId={}, order={}", id, order);
        if (ordersByBinder == null) {
            ordersByBinder = new HashMap<>();
        }
        if (!TextUtils.isEmpty(id)) {
            BinderOrders orders = ordersByBinder.get(id);
            if (orders == null) {
                orders = new BinderOrders();
                ordersByBinder.put(id, orders);
            }
            orders.setOrder(order);
        } else {
            Log.w("UserOrder", "add: empty user id!");
        }
    }

    public BinderOrders getOrdersFor(final String binderId) {
        if (ordersByBinder == null) {
            return null;
        }
        return ordersByBinder.get(binderId);
    }

    public static final class SortOrder {
        @SerializedName("order_by")
        private String orderBy;
        @SerializedName("asc")
        private boolean ascending;

        public SortOrder() {
        }

        public SortOrder setAscending() {
            ascending = true;
            return this;
        }

        public SortOrder setOrderBy(String orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public SortOrder setDescending() {
            ascending = false;
            return this;
        }

        public String getOrderBy() {
            return orderBy;
        }

        public boolean isAscending() {
            return ascending;
        }

        @Override
        public String toString() {
            return "Order by " + orderBy + " " + (ascending ? "asc" : "desc");
        }
    }

    public static final class BinderOrders {
        @SerializedName("file")
        private SortOrder fileOrder;
        @SerializedName("todo")
        private SortOrder todoOrder;
        @SerializedName("actions")
        private SortOrder actionsOrder;

        void setOrder(SortOrder order) {
            Log.d("UserOrder", "setOrder: order={}", order);
            switch (order.orderBy) {
                case "actions_alphabet":
                case "actions_due_date":
                case "creation_time":
                    actionsOrder = order;
                    break;
                case "assignee":
                case "importance":
                case "alphabet":
                case "due_date":
                    todoOrder = order;
                    break;
                case "name":
                case "date":
                case "type":
                    fileOrder = order;
                    break;
            }
        }

        public SortOrder getActionsOrder() {
            return actionsOrder;
        }

        public SortOrder getFileOrder() {
            return fileOrder;
        }
    }
}
