/*
 * Gives screens a base fragment that builds its view in onCreateView, queues dialogs while paused
 * and wires in permission, keyboard, progress and toast helpers. onCreateView stores the inflater
 * and container, then calls onInitViews, where subclasses call setContentLayout or
 * setContentView2; that view is returned, or Fragment's own when none was set. Dialogs asked for
 * between onPause and onResume are kept by tag and shown on resume. onDestroyView drops the view,
 * inflater, container and cached child manager, and dismisses progress dialogs for the context.
 */
package app.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

import app.kit.ApplicationDelegate;
import app.util4.SoftKeyboardListener;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;
import permission.PermissionRequester;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class BaseViewFragment extends Fragment implements BaseView,
        AlertDialogFragment.OnButtonClickListener,
        AlertDialogFragment.CustomViewProvider,
        AlertDialogFragment.OnDismissListener,
        SoftKeyboardListener.KeyboardEventListener {
    private static final String TAG = BaseViewFragment.class.getSimpleName();
    /**
     * Dialogs asked for while paused, keyed by tag; a second request with the same tag replaces
     * the first before onResume shows them.
     */
    private WeakHashMap<String, androidx.fragment.app.DialogFragment> pendingDialogs = new WeakHashMap<>();
    protected final PermissionRequester<BaseViewFragment> permissionHelper = PermissionRequester.createForFragmentHost(this);
    public View contentView;
    private SoftKeyboardListener stateManager;
    private View inflatedView;
    protected LayoutInflater viewInflater;
    private ViewGroup container;
    private boolean paused;
    /**
     * Cached by getChildFragmentManagerCached and by onAttach when the instance is retained;
     * onDestroyView clears it.
     */
    private FragmentManager childFragmentManager;
    private boolean blocked = false;

    /** The activity hosting this fragment; null while detached. */
    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public FragmentActivity getBaseActivity() {
        return getActivity();
    }

    public View findViewById2(int resId) {
        // Null before a content view is set and again after onDestroyView, so lookups then give
        // null.
        return inflatedView != null ? inflatedView.findViewById(resId) : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int resId) {
        return (T) findViewById2(resId);
    }

    public <T extends View> T findViewById(int resId) {
        return findView(resId);
    }

    public Context getHostContext() {
        return getContext();
    }

    protected FragmentManager getChildFragmentManagerCached() {
        if (childFragmentManager == null) {
            childFragmentManager = getChildFragmentManager();
        }
        return childFragmentManager;
    }

    public void showDialogFragment(androidx.fragment.app.DialogFragment dialog, String tag) {
        Log.i(TAG, "showDialog(), tag={}, mPaused={}", tag, paused);
        // Paused is true from onPause until onResume, so the dialog waits in pendingDialogs
        // instead of being shown now.
        if (paused) {
            pendingDialogs.put(tag, dialog);
        } else {
            dialog.show(super.getChildFragmentManager(), tag);
        }
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        // Only the rationale dialog's positive button leads anywhere, to the app settings screen;
        // subclasses override this for their own tags.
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
    public void onDialogDismissed(AlertDialogFragment dialog) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // For a retained instance, a cached child manager is written back into Fragment's private
        // mChildFragmentManager field through reflection; with none cached, the current one is
        // cached instead. Reflection failures only print a stack trace and leave the fragment
        // attached.
        if (getRetainInstance()) {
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
                childFragmentManager = getChildFragmentManager();
            }
        }
    }

    protected void onInitViews(Bundle inState) {
    }

    protected void setContentView2(View view) {
        inflatedView = view;
        contentView = view;
    }

    protected View getInflatedView() {
        return inflatedView;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is finished when ApplicationDelegate reports it is not initialized,
        // unless it is already finishing; getActivity() is assumed non-null here.
        if (!ApplicationDelegate.isInitialized() && !getActivity().isFinishing()) {
            Log.w(TAG, "onCreate: finishing by user not logged in!");
            getActivity().finish();
        }
    }

    protected boolean shouldAttachStateManager() {
        return false;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.viewInflater = inflater;
        this.container = container;

        // The inflater and container must be stored before this call, because setContentLayout,
        // called from onInitViews, inflates with them.
        onInitViews(savedInstanceState);
        if (shouldAttachStateManager()) {
            stateManager = SoftKeyboardListener.attach(getActivity(), this);
        }

        // No view set by onInitViews, so Fragment's own onCreateView decides the view.
        if (inflatedView == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return inflatedView;
    }

    /**
     * Valid only inside onCreateView. Outside it, viewInflater is null.
     */
    protected void setContentLayout(@LayoutRes int layoutId) {
        // attachToRoot is false: the container only supplies layout params, and the fragment adds
        // the returned view itself.
        setContentView2(viewInflater.inflate(layoutId, container, false));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AndroidUtils.releaseViewResources(contentView);
        viewInflater = null;
        container = null;
        inflatedView = null;
        childFragmentManager = null;
        // Only set when shouldAttachStateManager returned true in onCreateView.
        if (stateManager != null) {
            stateManager.detach();
        }

        // Closes progress dialogs opened for this fragment's context, so none outlive its view.
        ProgressDialogManager.dismissForContext(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;

        // The activity's content root is handed to the keyboard helper; it is skipped while
        // detached.
        if (getActivity() != null) {
            View view = getActivity().findViewById(android.R.id.content);

            AndroidUtils.hideSoftKeyboard2(getActivity(), view);
        }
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

        // Each queued dialog is shown through the child fragment manager, then the queue is
        // emptied so none is shown twice.
        for (Map.Entry<String, androidx.fragment.app.DialogFragment> entry : pendingDialogs.entrySet()) {
            String tag = entry.getKey();
            androidx.fragment.app.DialogFragment dialog = entry.getValue();
            dialog.show(super.getChildFragmentManager(), tag);
        }
        pendingDialogs.clear();
    }

    @Override
    public void showProgress() {
        // Uses the host activity; hideProgress dismisses without needing a context.
        ProgressDialogManager.showDefault(getActivity());
    }

    @Override
    public void hideProgress() {
        ProgressDialogManager.dismissDialog();
    }

    protected void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    @Override
    public void onKeyboardShow2(int keyboardHeight) {
        // Keyboard events arrive only when the listener was attached; showing the keyboard sets
        // blocked and hiding it clears it.
        setBlocked(true);
    }

    @Override
    public void onKeyboardHide2(int keyboardHeight) {
        setBlocked(false);
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }
}
