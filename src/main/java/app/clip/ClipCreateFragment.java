/*
 * Adds posting to the abstract clip preview screen. The post button asks the presenter to create
 * the clip in the chosen folder, and a progress dialog tied to the host activity is shown while
 * that runs and dismissed when the fragment is destroyed.
 */
package app.clip;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.ui.common.ProgressDialogManager;

import com.talmelor.pestdaily.R;

public class ClipCreateFragment extends ClipPreviewFragment {
    /**
     * The presenter exists only when the arguments carried a board, so without one the post button
     * does nothing.
     */
    private void requestClipCreation() {
        if (presenter != null) {
            presenter.createClip(clipInfo, folder);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_post_clip) {
            requestClipCreation();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ProgressDialogManager.dismissForContext(getBaseActivity());
    }

    @Override
    public void showProgress() {
        ProgressDialogManager.showCancelable(getBaseActivity(), false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
