/*
 * A list fragment base that acts as a presenter's view and handles alert dialog button callbacks.
 * Dialogs requested while the fragment is paused are held by tag and shown on the next onResume,
 * so no dialog is shown between onPause and onResume. Permission results go to a shared permission
 * helper, and the rationale dialog's positive button opens app settings. For retained instances, a
 * cached child fragment manager is written back into the fragment on attach.
 */
package app.ui.base;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;
import permission.PermissionRequester;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class BaseDialogFragment extends ListFragment implements BaseView,
        AlertDialogFragment.OnButtonClickListener,
        AlertDialogFragment.CustomViewProvider {
    private static final String TAG = BaseDialogFragment.class.getSimpleName();
    /**
     * Dialogs waiting for onResume, keyed by tag; a second request with the same tag replaces the
     * first.
     */
    private WeakHashMap<String, androidx.fragment.app.DialogFragment> pendingDialogs = new WeakHashMap<>();
    protected final PermissionRequester<BaseDialogFragment> permissionHelper = PermissionRequester.createForSupportFragment(this);
    public View contentView;
    /**
     * False until the first onPause, so dialogs requested before then are shown at once.
     */
    private boolean paused;
    private FragmentManager childFragmentManager;

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    /**
     * Fetches the child manager on the first call and returns that same instance afterwards;
     * onAttach also fills it for retained instances.
     */
    protected FragmentManager getChildFragmentManagerCached() {
        if (childFragmentManager == null) {
            childFragmentManager = getChildFragmentManager();
        }
        return childFragmentManager;
    }

    public void showDialogFragment(androidx.fragment.app.DialogFragment dialog, String tag) {
        Log.i(TAG, "showDialog(), tag={}, mPaused={}", tag, paused);
        if (paused) {
            pendingDialogs.put(tag, dialog);
        } else {
            dialog.show(super.getFragmentManager(), tag);
        }
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        // Only the permission rationale dialog is handled here; other tags are ignored unless a
        // subclass overrides this.
        if ("permission_rationale_dialog".equals(tag)) {
            permissionHelper.openAppSettings();
        }
    }

    @Override
    public void onNegativeButtonClick(AlertDialogFragment dialog) {

    }

    @Override
    public View onCreateCustomView(AlertDialogFragment dialog) {
        return null;
    }

    @Override
    public void onNeutralButtonClick(AlertDialogFragment dialog) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same reflective restore as in BaseViewFragment. Here the cache is never cleared in
        // onDestroyView.
        if (getRetainInstance()) {
            // When a manager is cached, it is put back into the framework's private child-manager
            // field by reflection; if the field is missing or inaccessible, the stack trace is
            // printed and the fragment keeps the manager it already has.
            if (childFragmentManager != null) {
                Field f;
                try {
                    f = Fragment.class.getDeclaredField("mChildFragmentManager");
                    f.setAccessible(true);
                    f.set(this, childFragmentManager);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                // On the first attach of a retained instance, its manager is remembered so a later
                // attach can restore it.
                childFragmentManager = getChildFragmentManager();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view's resources are released; the contentView reference itself stays set.
        AndroidUtils.releaseViewResources(contentView);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // Shows every queued dialog with its tag; WeakHashMap keeps no ordering, so dialogs need
        // not appear in the order they were requested.
        for (Map.Entry<String, androidx.fragment.app.DialogFragment> entry : pendingDialogs.entrySet()) {
            String tag = entry.getKey();
            androidx.fragment.app.DialogFragment dialog = entry.getValue();
            dialog.show(super.getFragmentManager(), tag);
        }
        // Emptied afterwards so no dialog is shown twice on a later resume.
        pendingDialogs.clear();
    }

    @Override
    public void showProgress() {
        ProgressDialogManager.showDefault(getActivity());
    }

    @Override
    public void hideProgress() {
        ProgressDialogManager.dismissDialog();
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }
}
