package app.ui.base;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A fragment for pager tabs that builds its view lazily: onCreateViewLazy runs when the view is
 * created while visible to the user, else when setUserVisibleHint(true) comes later. Until then the
 * view is an empty frame that the lazy content is put into. onResumeLazy runs on resume once the
 * lazy view exists.
 */
public class BaseListFragment extends BaseViewFragment {
    public static final String TAG = "BaseListFragment";

    private Bundle savedState;
    private FrameLayout lazyRoot;
    private boolean lazyCreated;

    @Override
    protected void onInitViews(Bundle inState) {
        savedState = inState;
        if (getUserVisibleHint()) {
            createLazy();
        } else {
            lazyRoot = new FrameLayout(requireContext());
            super.setContentView2(lazyRoot);
        }
    }

    @Override
    protected void setContentView2(View view) {
        if (lazyRoot != null) {
            lazyRoot.removeAllViews();
            lazyRoot.addView(view);
        } else {
            super.setContentView2(view);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && lazyRoot != null && !lazyCreated) {
            createLazy();
            if (isResumed()) {
                onResumeLazy();
            }
        }
    }

    private void createLazy() {
        lazyCreated = true;
        onCreateViewLazy(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lazyCreated) {
            onResumeLazy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lazyRoot = null;
        lazyCreated = false;
    }

    protected void onCreateViewLazy(Bundle savedInstanceState) {
    }

    protected void onResumeLazy() {
    }
}
