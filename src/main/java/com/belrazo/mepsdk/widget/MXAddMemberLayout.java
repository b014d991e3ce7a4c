/*
 * Shows chosen contacts as closable chips, one chip per contact, with the ContactInfo kept as each
 * chip's tag. The contact list adds and removes chips through addContact and updateContact.
 * Closing a chip unselects the contact and gives it to the ContactsView controller through its
 * addContact. Every change to the chips ends with onContactsChanged on the listener, if one is
 * set. The listener and controller are held until release clears them.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.Objects;

import app.chat.item.ContactInfo;
import app.contact.select.ContactsView;

/**
 * The chosen contacts as chips. Closing a chip unselects the contact and hands it back to the
 * contact list.
 */
public class MXAddMemberLayout extends ChipGroup {
    private OnContactsListener listener;
    private ContactsView controller;

    public interface OnContactsListener {
        void onContactsChanged();

        default void onDone() {
        }
    }

    public MXAddMemberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnContactsListener(OnContactsListener listener) {
        this.listener = listener;
    }

    public void setContactListController(ContactsView controller) {
        this.controller = controller;
    }

    /**
     * The count equals the number of chips, since chips are the only children this class adds.
     */
    public int getItemCount() {
        return getChildCount();
    }

    /**
     * A contact that already has a chip is ignored, so calling this again for the same contact
     * does not duplicate it or notify the listener.
     */
    public void addContact(ContactInfo contact) {
        if (findChip(contact) != null) {
            return;
        }
        Chip chip = new Chip(getContext());
        chip.setTag(contact);
        chip.setText(contact.getDisplayName());
        chip.setCloseIconVisible(true);
        // Steps run in this order: unselect, remove the chip, return the contact to the
        // controller, then notify. The listener therefore sees a child count that has already
        // dropped.
        chip.setOnCloseIconClickListener(v -> {
            contact.setSelected(false);
            removeView(v);
            if (controller != null) {
                controller.addContact(contact);
            }
            notifyChanged();
        });
        addView(chip);
        notifyChanged();
    }

    /** A selected contact gets its chip, an unselected one loses it. */
    public void updateContact(ContactInfo contact) {
        if (contact.isSelected()) {
            addContact(contact);
            return;
        }
        // An unselected contact with no chip changes nothing and sends no notification.
        View chip = findChip(contact);
        if (chip != null) {
            removeView(chip);
            notifyChanged();
        }
    }

    /**
     * Removes the chips without notifying the listener, then drops both references. After this,
     * closing a chip cannot reach the old controller.
     */
    public void release() {
        removeAllViews();
        listener = null;
        controller = null;
    }

    private View findChip(ContactInfo contact) {
        for (int i = 0; i < getChildCount(); i++) {
            ContactInfo shown = (ContactInfo) getChildAt(i).getTag();
            // A contact matches by identity or by equal getValue. Two contacts whose values are
            // both null also count as the same contact.
            if (shown == contact || Objects.equals(shown.getValue(), contact.getValue())) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private void notifyChanged() {
        if (listener != null) {
            listener.onContactsChanged();
        }
    }
}
