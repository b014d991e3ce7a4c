/*
 * Handles the back key for a full-screen, orientation-locked web note editor. It locks
 * orientation, then asks the primary editor fragment to save synchronously. If changes remain, it
 * asks the user whether to discard them. Orientation is unlocked on each way out of the flow:
 * directly, or from either dialog button.
 */
package com.belrazo.binder.ui.webnote;

import app.res.StringRes;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class WebNoteActivity extends MXStackActivity {

    private static final String TAG = WebNoteActivity.class.getSimpleName();

    @Override
    public void onBackPressed() {
        // Orientation stays locked while the save runs and the dialog is up, so rotation cannot
        // recreate the activity mid-flow.
        AndroidUtils.lockOrientation(true, this);
        WEditorFragment fragment = (WEditorFragment) findFragmentByTag("fragment_tag_primary");
        // Notify the web editor to save
        if (fragment != null) {
            fragment.saveHtmlSync();

            // Confirm to discard the change?
            if (fragment.dirty) {
                // The dirty flag is read only after the synchronous save, so only changes still
                // unsaved at that point trigger the prompt.
                Log.d(TAG, "The editor is dirty.");
                // Alert: abort changes?
                new MaterialAlertDialogBuilder(this).setMessage(StringRes.unsaved_changes_message)
                        .setPositiveButton(StringRes.discard, (dInterface, which) -> {
                            AndroidUtils.lockOrientation(false, this);
                            // The user chose to drop the changes, so the editor is closed without
                            // saving again.
                            fragment.cancel();
                        })
                        .setNegativeButton(StringRes.cancel, (dInterface, which) -> {
                            // Only the lock is released; the editor stays open with its changes.
                            AndroidUtils.lockOrientation(false, this);
                        })
                        .show();
            } else {
                fragment.cancel();
                AndroidUtils.lockOrientation(false, this);
            }
        } else {
            // With no editor fragment, the default back behaviour applies.
            AndroidUtils.lockOrientation(false, this);
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isForceFullscreen() {
        return true;
    }

    @Override
    protected boolean shouldLockOrientation() {
        return true;
    }
}
