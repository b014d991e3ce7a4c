/*
 * Makes a Material text input field that rejects long-press, text selection, the selection action
 * menu and suggestions. The constructor turns selection off once. The insertion controller is
 * switched off by reflection on every touch-down, before the superclass handles that touch.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.lang.reflect.Field;

public class NoMenuTextInputEditText extends TextInputEditText {

    public NoMenuTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableSelectionMenu();
    }

    private void disableSelectionMenu() {
        // Disable long clicks for the EditText
        setLongClickable(false);

        // Disable any text selection
        setTextIsSelectable(false);

        // Disable selection action mode
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false from creation cancels the action mode, so no selection menu is
                // shown.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    /**
     * Uses reflection to reach the TextView's private editor object and set its
     * insertion-controller flag to false. Any exception, for example a field missing on some
     * platform version, is swallowed, and the controller is then left as it was.
     */
    private void disableInsertionController() {
        try {
            // Disable Insertion Controller
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(this);

            Field InsertDisabledField = Class.forName("android.widget.Editor").getDeclaredField("mInsertionControllerEnabled");
            InsertDisabledField.setAccessible(true);
            InsertDisabledField.set(editor, false);
        } catch (Exception ignore) {
            // ignore exception here
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs on each touch-down, so the flag is set again before the superclass processes the
        // touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Disable insertion controller on ACTION_DOWN
            disableInsertionController();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean isSuggestionsEnabled() {
        // return false to disable the suggestions
        return false;
    }
}
