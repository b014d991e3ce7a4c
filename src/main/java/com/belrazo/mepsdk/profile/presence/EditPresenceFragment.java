/*
 * Builds the screen for creating or editing a presence entry. onCreate rebuilds a PresenceMessage
 * from the fragment arguments and gives it to a PresenceMessagePresenter. onViewCreated fills the
 * toolbar title, name field, status spinner and message field from that status and then attaches
 * the presenter as its view. The save item stays disabled until the name holds non-blank text;
 * pressing it sends the selected code from STATUS_CODES with the trimmed name and message to the
 * presenter. The presenter is detached in onDestroyView and destroyed in onDestroy, and close() is
 * forwarded to a CloseListener set by the host.
 */
package com.belrazo.mepsdk.profile.presence;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.mepsdk.widget.MXPresenceImageView;

import app.contacts.mvp.CloseableView;
import app.contacts.mvp.ContactActionView;
import app.res.ColorRes;
import app.res.ColorResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.ui.base.BaseViewFragment;
import app.util5.TimeFormatUtils;
import theme.ThemeUtils;

/**
 * Fragment to allow creating/editing new presence.
 */
public class EditPresenceFragment extends BaseViewFragment implements CloseableView {
    /**
     * Codes offered by the spinner, in display order; a spinner position is used directly as an
     * index into this array both when saving and when rendering rows.
     */
    private static final int[] STATUS_CODES = new int[]
            {100,
                    200,
                    300
            };

    private PresenceMessage status;
    private ContactActionView presenter;
    private EditText nameEdit;
    private EditText messageEdit;
    private Spinner statusSpinner;
    private CloseListener closeListener;

    /**
     * Maps a status code to its spinner position by a linear search starting at index 1; a code
     * that is not found falls back to 0, which is also the position of the first code. For
     * example, 300 gives 2 and an unlisted 150 gives 0.
     */
    private static int indexOfStatus(int status) {
        for (int index = 1; index < STATUS_CODES.length; ++index) {
            if (STATUS_CODES[index] == status) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Returns true only for the save item, so other menu items stay unhandled. Name and message
     * are trimmed, so " Lunch " is sent as "Lunch".
     */
    private boolean onSaveClicked(MenuItem item) {
        if (item.getItemId() == IdRes.menu_save) {
            presenter.onActionDone(STATUS_CODES[statusSpinner.getSelectedItemPosition()],
                    nameEdit.getText().toString().trim(),
                    messageEdit.getText().toString().trim());
            return true;
        }
        return false;
    }

    /**
     * Pads the app bar top by the system-bar and cutout top inset and the main container bottom by
     * the bottom inset, keeping the other existing paddings. It then reports the insets as
     * consumed, so child views do not apply them again.
     */
    private static WindowInsetsCompat applyWindowInsets(AppBarLayout actionBar, ViewGroup main, View view, WindowInsetsCompat windowInsets) {
        final Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        // Apply the insets paddings
        actionBar.setPadding(actionBar.getPaddingLeft(), insets.top, actionBar.getPaddingRight(), actionBar.getPaddingBottom());
        main.setPadding(main.getPaddingLeft(), main.getPaddingTop(), main.getPaddingRight(), insets.bottom);
        // Return insets
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * With a null status no arguments bundle is set on the fragment.
     */
    static EditPresenceFragment newInstance(PresenceMessage status) {
        EditPresenceFragment fragment = new EditPresenceFragment();
        if (status != null) {
            Bundle args = status.toBundle();
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void close() {
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onViewCreated, which reads status to choose the title, the initial
        // spinner position and the field contents.
        status = PresenceMessage.fromBundle(getArguments());
        presenter = new PresenceMessagePresenter(status);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is released only here, while onDestroyView only detaches it, so one
        // presenter outlives a recreated view.
        presenter.destroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialToolbar actionBar = (MaterialToolbar) view.findViewById(IdRes.edit_presence_toolbar);
        actionBar.setTitle(status != null ? StringRes.edit_presence_title : StringRes.new_presence_title);
        actionBar.setNavigationOnClickListener(this::onNavigationClick);
        actionBar.setOnMenuItemClickListener(this::onSaveClicked);
        final MenuItem saveItem = actionBar.getMenu().findItem(IdRes.menu_save);
        // Save starts disabled. The watcher added below is registered before the setText calls, so
        // a prefilled title fires it and enables save at once.
        saveItem.setEnabled(false);
        nameEdit = view.findViewById(IdRes.presence_name_edit);
        statusSpinner = (Spinner) view.findViewById(IdRes.presence_status_spinner);
        messageEdit = view.findViewById(IdRes.presence_message_edit);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only names count as empty, which matches the trim applied on save.
                if (s != null && s.toString().trim().length() > 0) {
                    saveItem.setEnabled(true);
                } else {
                    saveItem.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        statusSpinner.setAdapter(new StatusSpinnerAdapter());
        // An existing status selects the position of its code; a new entry starts at position 0.
        statusSpinner.setSelection(status != null ? indexOfStatus(status.status) : 0);
        nameEdit.setText(status != null ? status.title : "");
        messageEdit.setText(status != null ? status.content : "");
        // Name, spinner and message are disabled when the existing status reports isCustom(); with
        // no status all three stay editable.
        boolean enableEdit = !(status != null && status.isCustom());
        nameEdit.setEnabled(enableEdit);

        // Notify focus change
        final AppCompatTextView statusLabel = (AppCompatTextView) view.findViewById(IdRes.presence_status_label);
        // The focused color is resolved from a theme attribute, with 0 as the fallback; the
        // unfocused color comes from a color resource.
        final int focusColor = ThemeUtils.resolveAttrColor(requireContext(), ColorRes.status_label_focused_color, 0);
        final int blurColor = getResources().getColor(ColorResources.status_label_color);
        statusSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Guarded so the dropdown is only opened once the spinner is attached to a
                    // window.
                    if (statusSpinner.getWindowToken() != null) {
                        statusSpinner.performClick();
                    }
                    // While focused, the label uses a state list: blurColor when the window itself
                    // lacks focus (a negated attribute matches that state being false) and
                    // focusColor otherwise, because the empty state set matches every state.
                    statusLabel.setTextColor(new ColorStateList(
                            new int[][]{
                                    new int[]{
                                            -android.R.attr.state_window_focused,
                                    },
                                    new int[0]
                            },
                            new int[]{
                                    blurColor, focusColor,
                            })
                    );
                } else {
                    // On losing focus, a single fixed color replaces the state list.
                    statusLabel.setTextColor(blurColor);
                }
            }
        });
        statusSpinner.setEnabled(false);
        statusSpinner.setEnabled(enableEdit);
        messageEdit.setEnabled(enableEdit);

        ViewGroup mainGroup = (ViewGroup) view.findViewById(IdRes.main_container);
        AppBarLayout appBar = (AppBarLayout) view.findViewById(IdRes.app_bar);
        ViewCompat.setOnApplyWindowInsetsListener(mainGroup, (v, insets) -> applyWindowInsets(appBar, mainGroup, v, insets));

        // Attached last, so the presenter sees fully initialized fields and listeners.
        presenter.attachView(this);
    }

    private void onNavigationClick(View v) {
        close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_edit_presence, container, false);
    }

    public void setCloseListener(CloseListener listener) {
        this.closeListener = listener;
    }

    public interface CloseListener {
        void onClose();
    }

    /**
     * Adapter over STATUS_CODES whose item id is the position. BaseAdapter's dropdown view
     * defaults to getView, so the closed spinner and its popup use the same row layout.
     */
    private class StatusSpinnerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return STATUS_CODES.length;
        }

        @Override
        public Object getItem(int position) {
            return STATUS_CODES[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Rows are inflated once and then reused through a ViewHolder stored as the view
                // tag, which avoids repeated findViewById calls on recycled views.
                convertView = LayoutInflater.from(getContext()).inflate(LayoutRes.item_presence_status, null);
                holder = new ViewHolder();
                holder.icon = (MXPresenceImageView) convertView.findViewById(IdRes.presence_icon);
                holder.label = (TextView) convertView.findViewById(IdRes.presence_label);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int status = STATUS_CODES[position];
            holder.icon.setStatus(status);
            // Code 300 uses a fixed string resource; every other code takes its text from
            // TimeFormatUtils.getStatusText with a null second argument.
            holder.label.setText(status == 300 ? StringRes.presence_status_300 :
                    TimeFormatUtils.getStatusText(status, null));
            return convertView;
        }

        class ViewHolder {
            MXPresenceImageView icon;
            TextView label;
        }
    }
}
