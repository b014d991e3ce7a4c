/*
 * Edits the title and body of one out-of-office message and hands the trimmed text to a
 * PresenceMessagePresenter when save is tapped. newInstance packs an existing message into the
 * arguments, and onCreate reads it back and builds the presenter. onViewCreated then wires the
 * toolbar, fills the fields and attaches the presenter as its view, so it relies on onCreate
 * having run first. Two text watchers keep the save item enabled only while both fields hold
 * non-blank text and the message is not custom. Closing is forwarded to an OooEditListener, and
 * the presenter is detached with the view and destroyed with the fragment.
 */
package com.belrazo.mepsdk.profile.presence;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import app.ui.base.BaseViewFragment;
import app.contacts.mvp.CloseableView;
import app.contacts.mvp.ContactActionView;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

public class OooEditFragment extends BaseViewFragment implements CloseableView {
    /**
     * Null when no message was passed in, which makes the screen a new-message form; otherwise its
     * isCustom flag locks the inputs and the save item.
     */
    private PresenceMessage presenceInfo;
    private EditText titleEdit;
    private EditText messageEdit;
    private LinearLayout titleLayout;
    private LinearLayout messageLayout;
    /**
     * Set by the host; close does nothing while it is null.
     */
    private OooEditListener listener;
    private ContactActionView presenter;

    public interface OooEditListener {
        void onClose();
    }

    /**
     * Pads the app bar top and the content bottom from the combined system-bar and keyboard
     * insets, then returns CONSUMED so the insets count as handled at this view.
     */
    private static WindowInsetsCompat applyInsets(AppBarLayout appBarLayout, ViewGroup viewGroup, View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
        appBarLayout.setPadding(appBarLayout.getPaddingLeft(), insets.top, appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());
        viewGroup.setPadding(viewGroup.getPaddingLeft(), viewGroup.getPaddingTop(), viewGroup.getPaddingRight(), insets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Only a non-null message is packed into the arguments; onCreate restores it from there, so
     * the message is kept when the fragment is recreated.
     */
    static OooEditFragment newInstance(PresenceMessage message) {
        OooEditFragment oooEditFragment = new OooEditFragment();
        if (message != null) {
            Bundle bundle = message.toBundle();
            oooEditFragment.setArguments(bundle);
        }
        return oooEditFragment;
    }

    public void setListener(OooEditListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only for the save item, marking the click handled; the trimmed title and body
     * go to the presenter together with the code 400.
     */
    private boolean onSaveClick(MenuItem menuItem) {
        int i = menuItem.getItemId();
        if (i == IdRes.menu_save) {
            this.presenter.onActionDone(400, this.titleEdit.getText().toString().trim(), this.messageEdit.getText().toString().trim());
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        OooEditListener oooEditListener = this.listener;
        if (oooEditListener != null)
            oooEditListener.onClose();
    }

    /**
     * Blank-only text counts as empty: "  " trims to length 0 and returns false, and null returns
     * false as well.
     */
    private boolean isValidText(CharSequence text) {
        return (text != null && text.toString().trim().length() > 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_ooo_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar materialToolbar = (MaterialToolbar)view.findViewById(IdRes.toolbar_ooo_message);
        // The toolbar title shows edit for a passed-in message and new otherwise.
        materialToolbar.setTitle((this.presenceInfo != null) ? StringRes.edit_ooo_message : StringRes.new_ooo_message);
        materialToolbar.setNavigationOnClickListener(arg -> onNavigationClick(arg));
        materialToolbar.setOnMenuItemClickListener(arg -> onSaveClick(arg));
        MenuItem menuItem = materialToolbar.getMenu().findItem(IdRes.menu_save);
        // Save starts disabled; only the two watchers below can turn it on.
        menuItem.setEnabled(false);
        this.titleEdit = (EditText)view.findViewById(IdRes.et_ooo_title);
        this.messageEdit = (EditText)view.findViewById(IdRes.et_ooo_message);
        this.titleLayout = (LinearLayout)view.findViewById(IdRes.layout_ooo_title);
        this.messageLayout = (LinearLayout)view.findViewById(IdRes.layout_ooo_message_input);
        // Each watcher rechecks both fields, because save needs title and body non-blank together;
        // for example, typing "Away" into the title while the body is empty keeps save off.
        this.titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                String str = OooEditFragment.this.messageEdit.getText().toString();
                if (OooEditFragment.this.isValidText(text) && OooEditFragment.this.isValidText(str)) {
                    // Even with valid text, a custom message keeps save disabled.
                    menuItem.setEnabled((OooEditFragment.this.presenceInfo == null || !OooEditFragment.this.presenceInfo.isCustom()));
                } else {
                    menuItem.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        this.messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                String str = OooEditFragment.this.titleEdit.getText().toString();
                if (OooEditFragment.this.isValidText(text) && OooEditFragment.this.isValidText(str)) {
                    menuItem.setEnabled((OooEditFragment.this.presenceInfo == null || !OooEditFragment.this.presenceInfo.isCustom()));
                } else {
                    menuItem.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // The watchers are added before this, so setting the initial text runs them; an existing
        // non-custom message with both fields filled therefore opens with save already enabled.
        this.titleEdit.setText((this.presenceInfo != null) ? this.presenceInfo.title : "");
        this.messageEdit.setText((this.presenceInfo != null) ? this.presenceInfo.content : "");
        if (this.presenceInfo != null) {
            // Custom messages are shown read-only: both inputs and their containers are disabled.
            this.titleEdit.setEnabled(!this.presenceInfo.isCustom());
            this.messageEdit.setEnabled(!this.presenceInfo.isCustom());
            this.titleLayout.setEnabled(!this.presenceInfo.isCustom());
            this.messageLayout.setEnabled(!this.presenceInfo.isCustom());
        }
        ViewGroup viewGroup = (ViewGroup)view.findViewById(IdRes.layout_root_content);
        AppBarLayout appBarLayout = (AppBarLayout)view.findViewById(IdRes.app_bar_layout);
        ViewCompat.setOnApplyWindowInsetsListener(viewGroup, (v, windowInsets) -> applyInsets(appBarLayout, viewGroup, v, windowInsets));
        // Attached last, once every view exists; detachView in onDestroyView undoes this.
        this.presenter.attachView(this);
    }

    private void onNavigationClick(View view) {
        close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.presenceInfo = PresenceMessage.fromBundle(getArguments());
        // Built from the restored message before any view exists; it lives across view recreation
        // until onDestroy destroys it.
        this.presenter = new PresenceMessagePresenter(this.presenceInfo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.presenter.destroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.presenter.detachView();
    }
}
