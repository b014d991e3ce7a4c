/*
 * Activity that hosts a single primary fragment named in its launching intent and shows it inside
 * its stack layout. onCreate picks a full-screen dialog theme on tablets when the intent asks for
 * it, inflates the layout, finds the dialog stub and creates the fragment on a fresh start. Touch
 * events go to every registered TouchListener first and may then hide the soft keyboard, depending
 * on an intent flag. The back key is offered to the primary fragment before the back stack is
 * popped or the activity finishes.
 */
package com.belrazo.binder.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import app.res.IdRes;
import app.res.LayoutRes;
import res.StyleRes;
import app.ui.base.BaseFragmentHostActivity;
import app.util4.FragmentUtil;

import com.belrazo.binder.ui.util.AndroidUtils;

public class MXStackActivity extends BaseFragmentHostActivity
{

    public interface TouchListener {
        boolean onDispatchTouch(MotionEvent event);
    }

    private ArrayList<TouchListener> touchListeners = new ArrayList<>();

    /**
     * Reads extra_need_clear_focus_for_edittext from the primary fragment's argument bundle, not
     * from the intent extras; the result is false when the intent or the bundle is missing.
     */
    private boolean needClearFocusForEditText() {
        boolean bNeedClear = false;
        Intent i = super.getIntent();
        Bundle args = null;
        if(i != null) {
            args = i.getBundleExtra("primary_fragment_args");
            if (args != null)
                bNeedClear = args.getBoolean("extra_need_clear_focus_for_edittext", false);
        }
        return bNeedClear;
    }

    /**
     * On a fresh start, creates the class named by primary_fragment_clazz with the argument bundle
     * and shows it under the primary tag; after recreation the fragment manager restores the
     * fragment, so only a lookup by that tag happens.
     */
    protected void setupPrimaryFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Intent i = super.getIntent();
            if (i != null) {
                String fragment = i.getStringExtra("primary_fragment_clazz");
                Bundle args = i.getBundleExtra("primary_fragment_args");
                if (!TextUtils.isEmpty(fragment)) {
                    Fragment f = Fragment.instantiate(this, fragment, args);
                    showFragment(f, "fragment_tag_primary");
                }
            }
        } else {
            FragmentUtil.findFragmentByTag(getSupportFragmentManager(), "fragment_tag_primary");
        }
    }

    protected boolean isForceFullscreen() {
        Intent i = super.getIntent();
        return (i != null) && i.getBooleanExtra("force_fullscreen", false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every listener sees each event first, and their return values are ignored.
        for(TouchListener it: touchListeners)
        {
            it.onDispatchTouch(ev);
        }
        // With the flag set, ACTION_DOWN may hide the keyboard and then takes normal dispatch;
        // other actions go to the window first and reach onTouchEvent only when no view consumed
        // them. shouldClearFocus returns false here, so the keyboard hides only in subclasses that
        // override it.
        if(needClearFocusForEditText()) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                View view = this.getCurrentFocus();
                if (shouldClearFocus(view, ev)) {
                    AndroidUtils.hideSoftKeyboard(this, view);
                }
                return super.dispatchTouchEvent(ev);
            }
            if (getWindow().superDispatchTouchEvent(ev)) {
                return true;
            }
            return onTouchEvent(ev);

        }
        else {
            return super.dispatchTouchEvent(ev);
        }
    }

    protected Fragment getPrimaryFragment() {
        return findFragmentById(IdRes.fragment_container);
    }

    /**
     * The fragment gets the first chance; otherwise a back stack with more than one entry is
     * popped, and with one entry or none the activity finishes, with no exit animation on tablet
     * layouts.
     */
    @Override
    public void onBackPressed() {
        boolean handled = false;
        Fragment i = getPrimaryFragment();
        if(i instanceof BackInterceptor) {
            handled = ((BackInterceptor)i).handleBackPressed();
        }
        if(!handled) {
            FragmentManager fm = super.getSupportFragmentManager();

            if(fm != null) {
                int count = fm.getBackStackEntryCount();
                if(count > 1) {
                    fm.popBackStack();
                }
                else
                {
                    super.finish();
                    if(AndroidUtils.isTabletLayout(this)) {
                        super.overridePendingTransition(0,0);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the window is built with it.
        if(isForceFullscreen() && AndroidUtils.isTabletLayout(this)) {
            super.setTheme(StyleRes.dialog_full);
        }
        super.onCreate(savedInstanceState);
        super.setFinishOnTouchOutside(false);
        this.rootView = super.getLayoutInflater().inflate(LayoutRes.activity_stack, null);
        super.setContentView(this.rootView);
        this.stub = (ViewStub) super.findViewById(IdRes.dialog_stub);
        // Runs after the content view is set, so the layout exists when the fragment is shown.
        setupPrimaryFragment(savedInstanceState);
    }

    /**
     * Hook for subclasses: returning true for an ACTION_DOWN hides the soft keyboard for the
     * focused view.
     */
    public boolean shouldClearFocus(View v, MotionEvent event){
        return false;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each back stack change notifies the fragment now in the container if it implements
     * ActivityCallback.
     */
    @Override
    protected void onBackStackChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
        if(fragment instanceof ActivityCallback) {
            ((ActivityCallback)fragment).onCallback();
        }
    }
}
