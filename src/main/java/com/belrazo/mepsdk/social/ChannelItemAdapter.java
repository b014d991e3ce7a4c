/*
 * Shows the invitation channels in a RecyclerView with multi-select and deselect turned on, and
 * collects an email and a phone number for the channel kinds that need them. The adapter owns a
 * list of ChannelItem objects. Each view holder keeps the item it is bound to, writes checked
 * input straight back into that item as the user types, and then reports the change through
 * ItemInputListener. Row clicks go through the shared ItemSelection first and then to
 * ItemClickListener. The hasEmail and hasPhone flags, fixed at construction, hide the matching
 * input row when true. updateItem and setAllSelected change list state and refresh the rows.
 */
package com.belrazo.mepsdk.social;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;

import com.google.i18n.phonenumbers.Phonenumber;

import app.binder.file.BaseViewHolder;
import app.binder.file.ItemSelection;

import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;

import app.kit.ApplicationDelegate;
import branding.BrandingConfig;
import app.model.BinderEntity;
import app.meet3.MyProfileInteractorImpl;
import app.placeholder.PlaceholderColor;
import imagerequest.ImageRequestOptions;
import theme.ThemeUtils;

import app.util4.ActorNameUtils;
import app.util4.TextValidator;

import java.util.ArrayList;
import java.util.List;

class ChannelItemAdapter extends RecyclerView.Adapter<ChannelItemAdapter.ItemViewHolder> {
    /**
     * Filled and emptied only by setItems and never replaced, so view holders and callers can keep
     * references to the items it holds.
     */
    private List<ChannelItem> items = new ArrayList<>(3);
    /**
     * One selection state shared by every view holder. The constructor sets it to multi-select
     * with deselect allowed.
     */
    private ItemSelection selectionState = new ItemSelection();
    /**
     * Copied into each view holder in onCreateViewHolder. A true value hides the phone input for
     * the chat row.
     */
    private boolean hasPhone = false;
    private boolean hasEmail = false;
    /**
     * Set by setAllSelected(false) to the last item that was already unselected, and never
     * cleared. setAllSelected(true) uses it to keep that item's type unselected.
     */
    private ChannelItem selectedItem;
    private FragmentManager fragmentManager;

    /**
     * Captured by each view holder in onCreateViewHolder, so a listener set after holders exist
     * does not reach them.
     */
    private ItemClickListener fragment;

    // notify item has input change
    public interface ItemInputListener {
        /**
         * valid is the phone view's own isValidNumber result for the number just entered.
         */
        void onPhoneChanged(ChannelItem item, Phonenumber.PhoneNumber phoneNumber, boolean valid);

        /**
         * text is the trimmed field content, and valid is the TextValidator.isEmail result for it.
         */
        void onTextChanged2(ChannelItem item, String text, boolean valid);
    }

    public interface ItemClickListener {
        void onItemClicked(ChannelItem item);
    }

    /**
     * Read through the adapter instance each time an input event fires, so it can be set or
     * replaced at any time, unlike the click listener.
     */
    private ItemInputListener itemListener;

    void setItemListener(ItemInputListener itemListener) {
        this.itemListener = itemListener;
    }

    void setClickListener(ItemClickListener listener) {
        this.fragment = listener;
    }

    /**
     * An inner class, so its watchers can reach the adapter's itemListener.
     */
    class ItemViewHolder extends BaseViewHolder {
        private ImageView iconView;
        private TextView labelView;
        private TextInputLayout inputLayout;
        private ImageView checkView;
        private TextInputEditText inputEdit;
        private EditPhoneNumberView phoneView;
        private final ItemClickListener clickListener;

        /**
         * Set by bind. The watchers always write into whichever item is bound when the event
         * fires.
         */
        private ChannelItem item;
        /**
         * Copies of the adapter flags taken at creation. These copies, not the adapter fields,
         * drive visibility in refreshState and bind.
         */
        private boolean hasPhone = false;
        private boolean hasEmail = false;

        public ItemViewHolder(View itemView, ItemSelection selection,
            FragmentManager fragmentManager, ItemClickListener clickListener, boolean hasEmail,
            boolean hasPhone) {
            super(itemView, selection);
            iconView = itemView.findViewById(IdRes.channel_icon);
            labelView = itemView.findViewById(IdRes.channel_label);
            checkView = itemView.findViewById(IdRes.channel_check);
            inputLayout = itemView.findViewById(IdRes.input_layout);
            inputEdit = itemView.findViewById(IdRes.input_edit);
            phoneView = itemView.findViewById(IdRes.phone_view);

            // Starting tint only. refreshState replaces it according to the bound item's selected
            // flag.
            checkView.setColorFilter(
                ThemeUtils.resolveColor(checkView, ColorRes.check_color_enabled));

            this.clickListener = clickListener;
            this.hasPhone = hasPhone;
            this.hasEmail = hasEmail;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selects only a row that is not already selected. Clicking a selected row
                    // neither deselects it nor calls the listener again.
                    if (!selection.isItemSelected(getAdapterPosition(), getItemId())) {
                        selection.select(ItemViewHolder.this);

                        if (ItemViewHolder.this.clickListener != null) {
                            ItemViewHolder.this.clickListener.onItemClicked(item);
                        }
                    }
                }
            });

            // The phone view receives the manager before its watcher is attached.
            phoneView.setFragmentManager(fragmentManager);
            phoneView.setPhoneNumberWatcher(new EditPhoneNumberView.OnPhoneNumberChangedListener() {
                @Override
                public void onPhoneNumberChanged(Phonenumber.PhoneNumber phoneNumberInfo) {
                    // Any edit clears a shown error. A valid number is stored in E.164 form and
                    // marks the item pendingConfirm, which makes the fragment's submit step check
                    // the phone first. An invalid number clears both.
                    item.setErrorShown(false);
                    phoneView.setErrorEnabled(false);

                    if (phoneView.isValidNumber()) {
                        item.setPhoneText(phoneView.getE164Number());
                        item.setPendingConfirm(true);
                    } else {
                        item.setPhoneText(null);
                        item.setPendingConfirm(false);
                    }
                    if (itemListener != null) {
                        itemListener.onPhoneChanged(item, phoneNumberInfo,
                            phoneView.isValidNumber());
                    }
                }
            });

            inputEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs for user typing and also for bind's setText. That is why bind saves and
                    // restores errorShown around setText.
                    item.setErrorShown(false);
                    inputLayout.setErrorEnabled(false);

                    String email = s.toString().trim();
                    // A valid email is stored and marks the item busy, which the fragment's submit
                    // step treats as "check this email first". Anything else clears both.
                    boolean valid = TextValidator.isEmail(email);
                    if (valid) {
                        item.setInputText(email);
                        item.setBusy(true);
                    } else {
                        item.setInputText(null);
                        item.setBusy(false);
                    }
                    if (itemListener != null) {
                        itemListener.onTextChanged2(item, email, valid);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        /**
         * With no URL, the initials of the current account name become the avatar title. With a
         * URL, the title stays empty. The selected flag is passed to the transformation, and the
         * result bypasses Glide's memory cache.
         */
        private void loadAvatar(ImageView view, String url, boolean isSelected) {
            String title = "";
            if (TextUtils.isEmpty(url)) {
                title = ActorNameUtils.buildInitials(
                    MyProfileInteractorImpl.getInstance().getConfig().getAccount(), "");
            }
            Glide.with(ApplicationDelegate.getContext()).load(url)
                .apply(ImageRequestOptions.bitmapTransform(
                    new AvatarTransformation(isSelected, title, view.getContext())))
                .placeholder(PlaceholderColor.DEFAULT).skipMemoryCache(true).into(view);
        }

        @Override
        public void refreshState(boolean isSelected) {
            // The check icon shows only in selection mode. Its tint follows item.selected, not the
            // isSelected argument.
            super.refreshState(isSelected);
            checkView.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
            if (item != null) {
                // check
                if (!item.selected) {
                    checkView.setColorFilter(
                        ThemeUtils.resolveColor(checkView, ColorRes.check_color_disabled));
                } else {
                    checkView.setColorFilter(
                        ThemeUtils.resolveColor(checkView, ColorRes.check_color_enabled));
                }
                // show input text if item selected
                if (item.type == ChannelItem.TYPE_BINDER) {
                    inputLayout.setVisibility(isSelected && !hasEmail ? View.VISIBLE : View.GONE);
                } else if (item.type == ChannelItem.TYPE_CHAT) {
                    phoneView.setVisibility(isSelected && !hasPhone ? View.VISIBLE : View.GONE);
                    inputLayout.setVisibility(isSelected && !hasEmail ? View.VISIBLE : View.GONE);
                }
            }
        }

        /**
         * Applies the item's selected flag as the enabled state of every view in the row, then
         * fills the row by type, then applies the error state last. This order lets the error
         * survive the text restoration.
         */
        public void bind(ChannelItem item) {
            this.item = item;
            itemView.setEnabled(item.selected);
            iconView.setEnabled(item.selected);
            labelView.setEnabled(item.selected);
            phoneView.setEnabled(item.selected);
            inputLayout.setEnabled(item.selected);
            inputEdit.setEnabled(item.selected);
            if (item.type == ChannelItem.TYPE_BELRAZO) {
                String logoUrl = BrandingConfig.getInstance().getLogoPath();
                // If the branding logo is not available yet, it is loaded asynchronously. On
                // failure, an empty URL is passed so the initials avatar is drawn. The callback
                // reads this.item at the time it fires, so a rebind in between applies the newer
                // item's state, and a rebind to another type skips the load.
                if (TextUtils.isEmpty(logoUrl)) {
                    BrandingConfig.getInstance().fetchLogoUrl(new BinderEntity.AssigneeListener() {
                        @Override
                        public void onStringProperty(String path, String url) {
                            if (ItemViewHolder.this.item.type != ChannelItem.TYPE_BELRAZO) {
                                return;
                            }
                            loadAvatar(iconView, url, ItemViewHolder.this.item.selected);
                        }

                        @Override
                        public void onLongProperty(String path, long uploadId, long progress) {

                        }

                        @Override
                        public void onIntProperty(String path, int errorCode, String errorMsg) {
                            if (ItemViewHolder.this.item.type != ChannelItem.TYPE_BELRAZO) {
                                return;
                            }
                            loadAvatar(iconView, "", ItemViewHolder.this.item.selected);
                        }
                    });
                } else {
                    loadAvatar(iconView, logoUrl, ItemViewHolder.this.item.selected);
                }
                labelView.setText(
                    MyProfileInteractorImpl.getInstance().getConfig().getAccount());
            } else if (item.type == ChannelItem.TYPE_BINDER) {
                // Restores a previously entered email only in selection mode. setText re-runs the
                // text watcher, which re-validates the email and sets busy to true again.
                if (isSelectionMode() && !hasEmail && !TextUtils.isEmpty(item.getInputText())) {
                    boolean isErrorShown = this.item.isErrorShown();
                    inputEdit.setText(item.getInputText());
                    this.item.setErrorShown(isErrorShown);
                }
                iconView.setImageResource(item.iconRes);
                labelView.setText(item.labelRes);
            } else if (item.type == ChannelItem.TYPE_CHAT) {
                if (isSelectionMode() && !hasEmail && !TextUtils.isEmpty(item.getInputText())) {
                    boolean isErrorShown = this.item.isErrorShown();
                    inputEdit.setText(item.getInputText());
                    this.item.setErrorShown(isErrorShown);
                }
                // The phone view's watcher also clears errorShown, so the flag is saved and
                // restored here as well.
                if (isSelectionMode() && !hasPhone && !TextUtils.isEmpty(item.getPhoneText())) {
                    boolean isErrorShown = this.item.isErrorShown();
                    phoneView.setE164PhoneNumber(item.getPhoneText());
                    this.item.setErrorShown(isErrorShown);
                }
                iconView.setImageResource(item.iconRes);
                labelView.setText(item.labelRes);
            } else {
                iconView.setImageResource(item.iconRes);
                labelView.setText(item.labelRes);
            }

            // The error text is set only when shown. Otherwise the error is just disabled, and the
            // old text stays in the views.
            if (this.item.isErrorShown()) {
                inputLayout.setError(this.item.getErrorText());
                phoneView.setError(this.item.getErrorText());
            }
            inputLayout.setErrorEnabled(this.item.isErrorShown());
            phoneView.setErrorEnabled(this.item.isErrorShown());
            // show check if selectable
            checkView.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Multi-select with deselect allowed, so several rows can be selected at once and a selected
     * row can be turned off through the selection state.
     */
    ChannelItemAdapter(FragmentManager fm, boolean hasEmail, boolean hasPhone) {
        selectionState.setSingleSelect(false);
        selectionState.setAllowDeselect(true);
        fragmentManager = fm;
        this.hasEmail = hasEmail;
        this.hasPhone = hasPhone;
    }

    /**
     * Passing false disables every item and remembers the last one that was already unselected.
     * Passing true re-enables every item except those whose type matches that remembered item,
     * which take its current flag. Example: rows A on, B off, C on. After false, selectedItem is B
     * and all rows are off. After true, A and C are on and B stays off. When nothing was off,
     * selectedItem stays as before (null on first use) and all rows turn on.
     */
    void setAllSelected(boolean selected) {
        if (items != null) {
            for (ChannelItem item : items) {
                if (selected) {
                    if (selectedItem != null && selectedItem.type == item.type) {
                        item.selected = selectedItem.selected;
                    } else {
                        item.selected = selected;
                    }
                } else {
                    if (!item.selected) {
                        selectedItem = item;
                    }
                    item.selected = selected;
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(LayoutRes.item_select_channel, parent, false);
        // Each new holder receives the click listener and flags as they are at this moment.
        return new ItemViewHolder(view, selectionState, fragmentManager, fragment, hasEmail,
            hasPhone);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        ChannelItem item = items.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Copies the references into the adapter's own list. A null list leaves the adapter empty.
     */
    void setItems(List<ChannelItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Matches by type and updates only the first match, copying the fields into the existing
     * object so bound holders keep the same reference, then refreshes that one row. If no type
     * matches, nothing changes.
     */
    public void updateItem(ChannelItemAdapter.ChannelItem item) {
        for (int i = 0; i < items.size(); i++) {
            ChannelItem it = items.get(i);
            if (item.type == it.type) {
                it.copyFrom(item);
                super.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * One row's data. type selects the rendering path in bind and refreshState, and the constants
     * have the values 0, 10, 20 and 30.
     */
    static class ChannelItem {
        public static final int TYPE_BELRAZO = 0;
        public static final int TYPE_BINDER = 10;
        public static final int TYPE_LIVE = 20;
        public static final int TYPE_CHAT = 30;

        public int iconRes;
        public int labelRes;
        public int type;
        /**
         * Read directly by the adapter and view holder. It drives the enabled state, the check
         * tint and setAllSelected.
         */
        private boolean selected;
        private boolean errorShown = false;
        /**
         * Set while a valid email is held in inputText.
         */
        private boolean busy = false;
        /**
         * Set while a valid E.164 phone number is held in phoneText.
         */
        private boolean pendingConfirm = false;
        private String inputText;
        private String phoneText;
        private String errorText;

        ChannelItem(int iconRes, int labelRes, int type, boolean selected, String inputText,
            String phoneText) {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.type = type;
            this.selected = selected;
            this.inputText = inputText;
            this.phoneText = phoneText;
        }

        /**
         * A binder row needs an email. A chat row needs both a phone number and an email. Every
         * other type counts as valid.
         */
        public boolean isValid() {
            boolean valid = true;
            if (type == ChannelItem.TYPE_BINDER) {
                valid = !TextUtils.isEmpty(inputText);
            } else if (type == ChannelItem.TYPE_CHAT) {
                valid = !TextUtils.isEmpty(phoneText) && !TextUtils.isEmpty(inputText);
            }
            return valid;
        }

        /**
         * A null source is ignored. busy and pendingConfirm are not copied, so the target keeps
         * its own values.
         */
        public void copyFrom(ChannelItemAdapter.ChannelItem item) {
            if (item != null) {
                this.iconRes = item.iconRes;
                this.labelRes = item.labelRes;
                this.type = item.type;
                this.selected = item.selected;
                this.inputText = item.getInputText();
                this.phoneText = item.getPhoneText();
                this.errorShown = item.isErrorShown();
                this.errorText = item.getErrorText();
            }
        }

        public String getInputText() {
            return inputText;
        }

        public String getErrorText() {
            return errorText;
        }

        public String getPhoneText() {
            return phoneText;
        }

        public boolean isBusy() {
            return busy;
        }

        public boolean isPendingConfirm() {
            return pendingConfirm;
        }

        public boolean isErrorShown() {
            return errorShown;
        }

        public void setInputText(String text) {
            this.inputText = text;
        }

        public void setBusy(boolean busy) {
            this.busy = busy;
        }

        public void setErrorText(String text) {
            this.errorText = text;
        }

        public void setPhoneText(String text) {
            this.phoneText = text;
        }

        public void setPendingConfirm(boolean pendingConfirm) {
            this.pendingConfirm = pendingConfirm;
        }

        public void setErrorShown(boolean errorShown) {
            this.errorShown = errorShown;
        }
    }
}
