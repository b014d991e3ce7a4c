/*
 * Lets the user pick one of four meeting security types from a row of radio options, then hands
 * the choice back to the calling activity as a result. onCreate reads the starting type and flags
 * from the arguments. onViewCreated binds the views and paints the selection and enabled state. A
 * click on a row sets securityType and repaints the radio buttons, and the back or up action ends
 * the activity through finishWithResult. When the org config enables private meetings or meeting
 * passwords, the selection is forced and every row is greyed out. A dialog recommends the waiting
 * room for recurrent meetings, and whether it was shown goes in and out under the same extra key,
 * so a caller can pass it back.
 */
package app.meet.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.res.ColorRes
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.sync.SessionManager
import theme.ThemeUtils
import app.ui.base.BaseFragmentHostActivity
import app.ui.base.BaseViewFragment

// Security types: 1 = standard, 2 = waiting room, 3 = password, 4 = private
class SecuritySettingsFragment : BaseViewFragment(), View.OnClickListener, BaseFragmentHostActivity.BackInterceptor {
    /**
     * Set once the recommendation dialog has been shown. It is seeded from the arguments and
     * returned in the result, and it stops handleWaitingRoomToggle from showing the dialog again.
     */
    private var hasPoppedUpWaitingRoomRecommended: Boolean = false
    /**
     * Keeps 2 only when the fragment has no arguments at all; with arguments but no
     * "arg_security_type" key, onCreate sets 1.
     */
    private var initialSecurityType: Int = 2
    /**
     * The chosen type, 1 to 4 per the class comment, written by onClick and returned by
     * finishWithResult. Org config overrides change only the radio buttons, not this value.
     */
    private var securityType: Int = 2
    private lateinit var toolbar: Toolbar
    private lateinit var standardLayout: ConstraintLayout
    private lateinit var waitingRoomLayout: ConstraintLayout
    private lateinit var warningLayout: ConstraintLayout
    private lateinit var passwordLayout: ConstraintLayout
    private lateinit var privateLayout: ConstraintLayout
    private lateinit var standardTitle: AppCompatTextView
    private lateinit var waitingRoomTitle: TextView
    private lateinit var passwordTitle: AppCompatTextView
    private lateinit var privateTitle: AppCompatTextView
    private lateinit var standardSubtitle: AppCompatTextView
    private lateinit var waitingRoomSubtitle: TextView
    private lateinit var passwordSubtitle: AppCompatTextView
    private lateinit var privateSubtitle: AppCompatTextView
    private lateinit var standardRb: RadioButton
    private lateinit var waitingRoomRb: RadioButton
    private lateinit var passwordRb: RadioButton
    private lateinit var privateRb: RadioButton
    /**
     * Read from the "is_recurrent_meeting" argument; false when that key is absent.
     */
    private var isRecurrentMeeting: Boolean = false

    /**
     * Updates if the options layout is enabled or not
     */
    private fun updateOptionsEnabled() {
        // Either org flag locks the whole choice: updateRadioSelection shows the forced option,
        // and here every row is disabled and the warning layout is shown.
        if (SessionManager.getInstance().messageCache.orgConfig.isPrivateMeetEnabled ||
            SessionManager.getInstance().messageCache.orgConfig.isMeetPasswordEnabled
        ) {
            standardRb.isEnabled = false
            waitingRoomRb.isEnabled = false
            passwordRb.isEnabled = false
            privateRb.isEnabled = false

            // This must run after setOnClickListener in onViewCreated, because setting a click
            // listener makes a view clickable again. With clickable off, the rows stop delivering
            // taps to onClick.
            standardLayout.isClickable = false
            waitingRoomLayout.isClickable = false
            passwordLayout.isClickable = false
            privateLayout.isClickable = false

            standardTitle.setTextColor(ThemeUtils.resolveColor(standardTitle, ColorRes.disabledTextColor))
            waitingRoomTitle.setTextColor(ThemeUtils.resolveColor(waitingRoomTitle, ColorRes.disabledTextColor))
            passwordTitle.setTextColor(ThemeUtils.resolveColor(passwordTitle, ColorRes.disabledTextColor))
            privateTitle.setTextColor(ThemeUtils.resolveColor(privateTitle, ColorRes.disabledTextColor))

            standardSubtitle.setTextColor(ThemeUtils.resolveColor(standardSubtitle, ColorRes.disabledTextColor))
            waitingRoomSubtitle.setTextColor(ThemeUtils.resolveColor(waitingRoomSubtitle, ColorRes.disabledTextColor))
            passwordSubtitle.setTextColor(ThemeUtils.resolveColor(passwordSubtitle, ColorRes.disabledTextColor))
            privateSubtitle.setTextColor(ThemeUtils.resolveColor(privateSubtitle, ColorRes.disabledTextColor))

            warningLayout.visibility = View.VISIBLE
        } else {
            // With neither org flag set, rows are enabled again, text gets the normal theme colors
            // and the warning is hidden.
            standardRb.isEnabled = true
            waitingRoomRb.isEnabled = true
            passwordRb.isEnabled = true
            privateRb.isEnabled = true

            standardLayout.isClickable = true
            waitingRoomLayout.isClickable = true
            passwordLayout.isClickable = true
            privateLayout.isClickable = true

            standardTitle.setTextColor(ThemeUtils.resolveColor(standardTitle, ColorRes.titleTextColor))
            waitingRoomTitle.setTextColor(ThemeUtils.resolveColor(waitingRoomTitle, ColorRes.titleTextColor))
            passwordTitle.setTextColor(ThemeUtils.resolveColor(passwordTitle, ColorRes.titleTextColor))
            privateTitle.setTextColor(ThemeUtils.resolveColor(privateTitle, ColorRes.titleTextColor))

            standardSubtitle.setTextColor(ThemeUtils.resolveColor(standardSubtitle, ColorRes.subtitleTextColor))
            waitingRoomSubtitle.setTextColor(ThemeUtils.resolveColor(waitingRoomSubtitle, ColorRes.subtitleTextColor))
            passwordSubtitle.setTextColor(ThemeUtils.resolveColor(passwordSubtitle, ColorRes.subtitleTextColor))
            privateSubtitle.setTextColor(ThemeUtils.resolveColor(privateSubtitle, ColorRes.subtitleTextColor))

            warningLayout.visibility = View.GONE
        }

    }

    /**
     * Handles the toggle of the waiting room option
     */
    private fun handleWaitingRoomToggle(buttonView: CompoundButton, isChecked: Boolean) {
        // Warn once when a recurrent meeting switches away from the waiting room to standard
        if (isChecked.not() &&
            securityType == 1 &&
            isRecurrentMeeting &&
            hasPoppedUpWaitingRoomRecommended.not()
        ) {
            // This works because onClick sets securityType before updateRadioSelection unchecks
            // the waiting room button. Example: a recurrent meeting at type 2, and the user taps
            // the standard row. securityType becomes 1, waitingRoomRb goes from checked to
            // unchecked, the listener fires with isChecked false, and the dialog opens. A later
            // switch finds the flag set and stays quiet.
            showRecurrentWarningDialog(requireContext())
        }
    }

    /**
     * Updates the radio selection based on the current security type
     */
    private fun updateRadioSelection() {
            // Private meetings outrank passwords: with both org flags on, only the private button
            // is checked. securityType is ignored in both forced branches.
            when {
                SessionManager.getInstance().messageCache.orgConfig.isPrivateMeetEnabled -> {
                    standardRb.isChecked = false
                    waitingRoomRb.isChecked = false
                    passwordRb.isChecked = false
                    privateRb.isChecked = true
                }

                SessionManager.getInstance().messageCache.orgConfig.isMeetPasswordEnabled -> {
                    standardRb.isChecked = false
                    waitingRoomRb.isChecked = false
                    passwordRb.isChecked = true
                    privateRb.isChecked = false
                }
               else -> {
                // A securityType outside 1 to 4 matches no branch and leaves all four buttons as
                // they were.
                when (securityType) {
                    1 -> {
                        standardRb.isChecked = true
                        waitingRoomRb.isChecked = false
                        passwordRb.isChecked = false
                        privateRb.isChecked = false
                    }

                    2 -> {
                        standardRb.isChecked = false
                        waitingRoomRb.isChecked = true
                        passwordRb.isChecked = false
                        privateRb.isChecked = false

                    }

                    3 -> {
                        standardRb.isChecked = false
                        waitingRoomRb.isChecked = false
                        passwordRb.isChecked = true
                        privateRb.isChecked = false

                    }

                    4 -> {
                        standardRb.isChecked = false
                        waitingRoomRb.isChecked = false
                        passwordRb.isChecked = false
                        privateRb.isChecked = true
                    }


                }            }
            }

    }

    /**
     * Shows a dialog warning about the recommendation for using waiting room with recurrent meetings
     */
    private fun showRecurrentWarningDialog(context: Context) {
        val builder = MaterialAlertDialogBuilder(context)
        builder.setTitle(StringRes.waiting_room_recommended_title)
            .setMessage(StringRes.waiting_room_recommended_message)
            .setPositiveButton(StringRes.dialog_positive_button, null)
        builder.show()
        // Set right after show, so the result reports that the recommendation was displayed.
        hasPoppedUpWaitingRoomRecommended = true
    }

    /**
     * Finishes this activity with the selected securityType settings value
     */
    fun finishWithResult() {
        val resultIntent = Intent()
        // The keys match those read in onCreate, so the caller can feed these extras straight back
        // as arguments next time.
        resultIntent.putExtra("arg_security_type", securityType)
        resultIntent.putExtra(
            "has_popped_up_waiting_room_recommended",
            hasPoppedUpWaitingRoomRecommended
        )
        // Always RESULT_OK, whether or not the type changed; both the back press and the up button
        // end here.
        requireActivity().setResult(Activity.RESULT_OK, resultIntent)
        requireActivity().finish()
    }

    override fun onClick(v: View?) {
        // Row ids map to types 1 to 4. A null view or any other id leaves securityType unchanged.
        when (v?.id) {
            IdRes.security_standard -> {
                // securityType must be set before updateRadioSelection, since the waiting room
                // listener reads it during the repaint.
                this.securityType = 1
                updateRadioSelection()
            }

            IdRes.security_waiting_room -> {
                this.securityType = 2
                updateRadioSelection()
            }

            IdRes.security_password -> {
                this.securityType = 3
                updateRadioSelection()
            }

            IdRes.security_private -> {
                this.securityType = 4
                updateRadioSelection()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing type defaults to 1 here, unlike the field default of 2 used when there are
            // no arguments.
            initialSecurityType = it.getInt("arg_security_type", 1)
            isRecurrentMeeting = it.getBoolean("is_recurrent_meeting")
            hasPoppedUpWaitingRoomRecommended = it.getBoolean("has_popped_up_waiting_room_recommended")
        }
        // The selection starts from the passed-in type.
        securityType = initialSecurityType
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up navigation finishes with the current choice, and the call still falls through
                // to super.
                finishWithResult()
            }

            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(IdRes.toolbar)
        (getHostActivity() as AppCompatActivity?)?.let {
            it.setSupportActionBar(toolbar)
            it.supportActionBar?.let { actionBar ->
                actionBar.setDisplayHomeAsUpEnabled(true)
                setHasOptionsMenu(true)
            }
        }
        // Every lateinit view must be bound before the calls to updateRadioSelection and
        // updateOptionsEnabled at the end, which touch all of them.
        standardLayout = view.findViewById(IdRes.security_standard)
        standardLayout.setOnClickListener(this)
        waitingRoomLayout = view.findViewById(IdRes.security_waiting_room)
        waitingRoomLayout.setOnClickListener(this)
        passwordLayout = view.findViewById(IdRes.security_password)
        passwordLayout.setOnClickListener(this)
        privateLayout = view.findViewById(IdRes.security_private)
        privateLayout.setOnClickListener(this)


        standardTitle = view.findViewById(IdRes.security_standard_title)
        waitingRoomTitle = view.findViewById(IdRes.security_waiting_room_title)
        passwordTitle = view.findViewById(IdRes.security_password_title)
        privateTitle = view.findViewById(IdRes.security_private_title)


        standardSubtitle = view.findViewById(IdRes.security_standard_subtitle)
        waitingRoomSubtitle = view.findViewById(IdRes.security_waiting_room_subtitle)
        passwordSubtitle = view.findViewById(IdRes.security_password_subtitle)
        privateSubtitle = view.findViewById(IdRes.security_private_subtitle)


        standardRb = view.findViewById(IdRes.security_standard_rb)
        waitingRoomRb = view.findViewById(IdRes.rb_security_waiting_room)
        passwordRb = view.findViewById(IdRes.security_password_rb)
        privateRb = view.findViewById(IdRes.security_private_rb)
        // The listener is attached before the first updateRadioSelection, so that repaint can
        // already open the recommendation dialog if it unchecks the waiting room button.
        waitingRoomRb.setOnCheckedChangeListener { buttonView, isChecked ->
            handleWaitingRoomToggle(
                buttonView,
                isChecked
            )
        }


        warningLayout = view.findViewById(IdRes.warning_layout)
        // Selection is painted first, then the enabled state, which also turns off clickability
        // that the click listeners above switched on.
        updateRadioSelection()
        updateOptionsEnabled()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated view is stored in contentView as well as returned.
        contentView = inflater.inflate(LayoutRes.fragment_security_settings, container, false)
        return contentView
    }

    override fun handleBackPressed(): Boolean {
        // Back behaves like up: the activity finishes with the current choice as its result.
        finishWithResult()
        return true
    }


}
