/*
 * Lists contacts that match a name query, filtering through an android.widget.Filter. setQuery
 * stores the query and whether the search is active, then runs the filter. performFiltering builds
 * the matching list from allContacts, and publishResults swaps it in, refreshes the list, and
 * reports the count to the result listener. An empty query shows either every contact or none,
 * depending on the searching flag given to setQuery. A tap on a row's action button sends the
 * contact to the result listener.
 */
package app.search;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.kit.ApplicationDelegate;
import app.model.UserRelation;
import resourceids.DimenIds;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.util4.DateFormatter;

public class ContactSearchAdapter extends RecyclerView.Adapter<ContactSearchAdapter.ContactHolder> {
    private List<UserRelation> allContacts = new ArrayList<>();
    /**
     * Only this list is shown, and publishResults replaces it after each filter pass.
     */
    private List<UserRelation> filteredContacts = new ArrayList<>();
    private ContactSearchFragment.ContactResultListener resultListener;
    private String query;
    protected final Object lock = new Object();
    protected Filter contactFilter;
    /**
     * When true, an empty query produces an empty result instead of the full list.
     */
    private boolean clearOnEmpty;
    private ContactActionListener actionListener;

    @Override
    public ContactHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_contact, viewGroup, false);
        return new ContactHolder(v);
    }

    @Override
    public void onBindViewHolder(ContactHolder holder, int position) {
        final UserRelation contact = filteredContacts.get(position);

        holder.nameView.setText(ApplicationDelegate.formatString(StringRes.contact_name_format, contact.getName()));
        holder.infoView.setText(ApplicationDelegate.formatString(StringRes.contact_date_format, DateFormatter.formatDate(contact.getCreatedTime())));

        // The listener captures this row's contact, so a recycled view always reports its current
        // contact.
        holder.actionButton.setOnClickListener(view -> onContactAction(contact, view));

        // Extra bottom margin goes to the last row only. It is reset at other positions, so a
        // recycled view does not keep it.
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        if (position == getItemCount() - 1) {
            lp.bottomMargin = holder.itemView.getResources().getDimensionPixelSize(DimenIds.list_bottom_margin);
        } else {
            lp.bottomMargin = 0;
        }
        holder.itemView.setLayoutParams(lp);
    }

    /**
     * Only the contact is passed on; the view argument is not used.
     */
    private void onContactAction(UserRelation contact, View view) {
        if (resultListener != null) {
            resultListener.onContactClicked(contact);
        }
    }

    /**
     * Made on the first call and then reused, so every query goes through the same Filter.
     */
    public Filter getFilter() {
        if (contactFilter == null) {
            contactFilter = new ContactFilter();
        }
        return contactFilter;
    }

    /**
     * Compares against the stored query field, not the filter's constraint; setQuery passes that
     * same field to filter, so the two agree. Lower-casing with Locale.ENGLISH keeps results
     * independent of the device language. Contacts with no name match only an empty query.
     */
    protected boolean matchesQuery(UserRelation contact) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }

        String contactName = contact.getName();
        if (TextUtils.isEmpty(contactName)) {
            return false;
        }

        return contactName.toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH));
    }

    public void setQuery(String query, boolean searching) {
        this.query = query;
        this.clearOnEmpty = searching;
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(this.query);
        }
    }

    /**
     * The given list is stored as-is, not copied. Refiltering with searching set to false also
     * resets clearOnEmpty, so an empty query shows every contact again.
     */
    public void setContacts(List<UserRelation> contacts) {
        this.allContacts = contacts;
        setQuery(query, false);
    }

    @Override
    public int getItemCount() {
        return filteredContacts != null ? filteredContacts.size() : 0;
    }

    public List<UserRelation> getFilteredContacts() {
        return filteredContacts;
    }

    public void setResultListener(ContactSearchFragment.ContactResultListener listener) {
        this.resultListener = listener;
    }

    public void setActionListener(ContactActionListener listener) {
        this.actionListener = listener;
    }

    interface ContactActionListener {
    }

    class ContactHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView infoView;
        private MaterialButton actionButton;

        public ContactHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(IdRes.tv_contact_name);
            infoView = (TextView) itemView.findViewById(IdRes.tv_contact_info);
            actionButton = (MaterialButton) itemView.findViewById(IdRes.btn_contact_action);
        }
    }

    class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<UserRelation> filtered = new ArrayList<>();

            // The empty case returns either every contact or none, so "no query yet" while
            // searching shows a blank list.
            if (constraint == null || constraint.length() == 0) {
                synchronized (lock) {
                    if (!clearOnEmpty) {
                        filtered.addAll(allContacts);
                    }
                }
            } else {
                // Runs for any non-empty constraint and keeps contacts whose name contains the
                // query.
                for (int i = 0; i < allContacts.size(); i++) {
                    UserRelation contact = allContacts.get(i);
                    if (matchesQuery(contact)) {
                        filtered.add(contact);
                    }
                }
            }

            results.values = filtered;
            results.count = filtered.size();
            return results;
        }


        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list is replaced, not merged, so rows shown earlier disappear unless they
            // matched again.
            filteredContacts = (List<UserRelation>) results.values;
            notifyDataSetChanged();

            if (resultListener != null) {
                // The second argument is true only when a non-empty query found nothing; an empty
                // list with no query reports false.
                resultListener.onResultsChanged(results.count, results.count == 0 && !TextUtils.isEmpty(query));
            }
        }
    }
}
