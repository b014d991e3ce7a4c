/*
 * Shows the country list in a dialog and reports the tapped region code to a listener. The caller
 * must call setup before the dialog is shown. setup records the listener and the row index of the
 * current region, and onCreateView passes that listener to the adapter when the view is built.
 * Rows come from the shared CountryCodes array, each showing its name resource and its "+" calling
 * code. A layout listener caps the window height at 468 dp and scrolls to the selected row once
 * the content grows past that cap.
 */
package com.belrazo.mepsdk.widget.country;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.UiUtils;

import java.util.Arrays;
import java.util.List;

import app.res.IdRes;
import app.res.LayoutRes;

public class CountryPickerDialog extends DialogFragment {
    /**
     * Fixed-size view over CountryCodes.countries, shared by every dialog; row positions equal
     * array indexes.
     */
    private static final List<CountryInfo> COUNTRIES = Arrays.asList(CountryCodes.countries);

    private RecyclerView recyclerView;
    private OnCountrySelectedListener countrySelectedListener;
    /**
     * Stays 0, the first entry, when setup gets an empty code or one that is not in the list.
     */
    private int selectedIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Window window = getDialog().getWindow();
        if (window != null) {
            // Transparent window background so only the inflated layout's own background shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        final View root = inflater.inflate(LayoutRes.country_picker_dialog, container, false);
        recyclerView = root.findViewById(IdRes.country_list);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The listener is read only here, so setup must run before the view is created; a listener
        // set later never reaches this adapter.
        final CountryAdapter countryAdapter = new CountryAdapter(countrySelectedListener);
        recyclerView.setAdapter(countryAdapter);

        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int newHeight = v.getHeight();
                // Layout changes can arrive after the dialog or its window is gone, so both are
                // checked before use.
                if (getDialog() == null) {
                    return;
                }
                Window window = getDialog().getWindow();
                if (window == null) {
                    return;
                }
                // Only content taller than 468 dp (converted by UiUtils.dpToPx) changes anything.
                // The window height is then pinned to that cap and the list scrolls to
                // selectedIndex, keeping the current region in view. Shorter content leaves both
                // the window and the scroll untouched.
                if (newHeight > UiUtils.dpToPx(getContext(), 468.0F)) {
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.height = UiUtils.dpToPx(getContext(), 468.0F);
                    window.setAttributes(attributes);
                    recyclerView.scrollToPosition(selectedIndex);
                }
            }
        });

        return root;
    }

    void setup(String countryCode, OnCountrySelectedListener listener) {
        if (!TextUtils.isEmpty(countryCode)) {
            for (int i = 0, szCountry = COUNTRIES.size(); i < szCountry; i++) {
                final CountryInfo country = COUNTRIES.get(i);
                // Exact, case-sensitive match, unlike CountryCodes.isSupportedCountry; the first
                // hit wins.
                if (country.code.equals(countryCode)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        countrySelectedListener = listener;
    }

    static class CountryViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView codeText;

        CountryViewHolder(final View v) {
            super(v);
            nameText = v.findViewById(IdRes.country_name);
            codeText = v.findViewById(IdRes.country_code);
        }
    }

    static final class CountryAdapter extends RecyclerView.Adapter<CountryViewHolder> {
        private final OnCountrySelectedListener listener;

        CountryAdapter(final OnCountrySelectedListener l) {
            listener = l;
        }

        @Override
        public CountryViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View root = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.country_item, parent, false);
            return new CountryViewHolder(root);
        }

        @Override
        public void onBindViewHolder(final CountryViewHolder holder, final int position) {
            final CountryInfo info = COUNTRIES.get(position);

            // The entry's int is a StringRes id, so setText(int) shows the country's name
            // resource.
            holder.nameText.setText(info.dialingCode);
            holder.codeText.setText(CountryCodes.getCallingCode(info.code));

            // With no listener, rows get no click handler and taps do nothing. The handler
            // captures the entry for this position and is replaced on each bind, so a recycled
            // holder reports its current row.
            if (listener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCountrySelected(info.code);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return COUNTRIES.size();
        }
    }

    public interface OnCountrySelectedListener {
        void onCountrySelected(String countryCode);
    }
}
