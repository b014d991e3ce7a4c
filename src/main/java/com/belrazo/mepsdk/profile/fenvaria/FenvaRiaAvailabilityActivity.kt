/*
 * Hosts the availability screens in one fragment container and keeps the toolbar matched to
 * whichever fragment is showing. onCreate lays the window out edge to edge, sets up the toolbar,
 * adds FenvaRiaAvailabilityFragment only on first creation and registers for back-stack changes.
 * Each change reruns updateToolbarForFragment, which picks the title, navigation icon and title
 * auto-sizing from the current fragment's type. A window-insets listener pads the app bar at the
 * top and the root at the sides and bottom.
 */
package com.belrazo.mepsdk.profile.fenvaria

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import app.availability.AddCalendarFragment
import app.availability.AvailabilityFragment
import app.availability.DisconnectCalendarFragment
import app.availability.FenvaRiaAvailabilityFragment
import app.availability.FenvaRiaAvailabilityViewModel
import app.availability.WeekScheduleFragment
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.ui.base.BaseFragmentHostActivity

class FenvaRiaAvailabilityActivity : BaseFragmentHostActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var viewModel: FenvaRiaAvailabilityViewModel
    private lateinit var mToolbar: androidx.appcompat.widget.Toolbar
    private lateinit var mToolbarTitle: AppCompatTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars; the insets listener below adds the padding that
        // keeps it clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(LayoutRes.activity_meet_request_availability)
        // Scoped to this activity, so its state outlives configuration changes.
        viewModel = ViewModelProvider(this).get(FenvaRiaAvailabilityViewModel::class.java)
        mToolbar = findViewById(IdRes.toolbar)

        mToolbarTitle = mToolbar.findViewById(IdRes.toolbar_title)

        super.setSupportActionBar(mToolbar)
        getSupportActionBar()?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(true)
        }
        // The close or back icon goes through onBackPressed, so it acts the same as system back.
        mToolbar.setNavigationOnClickListener { onBackPressed() }
        supportFragmentManager.run {
            // On recreation the fragment manager restores the existing fragment, so adding one
            // again would stack a duplicate.
            if (savedInstanceState == null) {
                beginTransaction()
                    .add(IdRes.fragment_container, FenvaRiaAvailabilityFragment.newInstance())
                    .commit()
                // Runs the add now, so updateToolbarForFragment below finds the fragment in the
                // container instead of null.
                executePendingTransactions()
            }
            // Called directly as well, because the listener fires only on later back-stack changes
            // and not for the current state.
            updateToolbarForFragment()
            addOnBackStackChangedListener(this@FenvaRiaAvailabilityActivity)
        }
        val root = findViewById<View>(IdRes.root_layout)
        val appBar = findViewById<com.google.android.material.appbar.AppBarLayout>(IdRes.app_bar_layout)
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insetsCompat: WindowInsetsCompat ->
            val typeMask: Int = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            val types: Insets = insetsCompat.getInsets(typeMask)
            // Only the top inset goes to the app bar, so its background extends under the status
            // bar while its content sits below it.
            appBar.setPadding(
                appBar.getPaddingLeft(),
                types.top,
                appBar.getPaddingRight(),
                appBar.getPaddingBottom()
            )
            // The root keeps its own top padding, since the app bar already takes the top inset.
            root.setPadding(
                types.left,
                root.getPaddingTop(),
                types.right,
                types.bottom
            )
            // Consumed so that child views do not apply the same insets a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Update toolbar title, navigation icon when the back stack changes
     */
    override fun onBackStackChanged() {
        updateToolbarForFragment()
    }

    private fun updateToolbarForFragment() {
        supportFragmentManager.getBackStackEntryCount()
        // The close icon is the default; only the week schedule and availability screens switch to
        // a back arrow. If the fragment matches none of the types below, the title is left
        // unchanged.
        mToolbar.setNavigationIcon(DrawableResources.ic_btn_close)
        val curFragment = supportFragmentManager.findFragmentById(IdRes.fragment_container)
        if (curFragment is FenvaRiaAvailabilityFragment) {
            setToolbarTitleStyle(true)
            mToolbarTitle.text = getString(StringRes.meet_request_availability)
        } else if (curFragment is WeekScheduleFragment) {
            setToolbarTitleStyle(true)
            mToolbarTitle.text = getString(StringRes.week_schedule)
            mToolbar.setNavigationIcon(DrawableResources.ic_btn_back)
        } else if (curFragment is AvailabilityFragment) {
            setToolbarTitleStyle(true)
            mToolbarTitle.text = getString(StringRes.availability)
            mToolbar.setNavigationIcon(DrawableResources.ic_btn_back)
        } else if (curFragment is AddCalendarFragment) {
            setToolbarTitleStyle(true)
            mToolbarTitle.text = getString(StringRes.add_calendar)
        } else if (curFragment is DisconnectCalendarFragment) {
            // For this fragment the auto-size setting is left as it was, and the title depends on
            // an exact string match of the calendar type.
            if (curFragment.calendarType() == "calendar_type_google") {
                mToolbarTitle.text = getString(StringRes.disconnect_google_calendar)
            } else {
                mToolbarTitle.text = getString(StringRes.disconnect_calendar)
            }
        }
    }

    /**
     * Enables or disables auto-size text on the toolbar title.
     *
     * <p>When enabled, the title auto-sizes uniformly between 12sp and 20sp in steps of 1sp.
     *
     * <p>When disabled, it sets the auto-size text type to none.
     *
     * @param enabled `true` to enable auto-size text, `false` to disable it.
     */
    private fun setToolbarTitleStyle(enabled: Boolean) {
        if (enabled) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                mToolbarTitle,
                12,
                20,
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
        } else {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(mToolbarTitle, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        }
    }
}
