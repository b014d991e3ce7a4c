/*
 * Drives the auto-record section of a meeting form: a switch, a radio group for local or cloud
 * recording, and a label naming the recording vendor, all found in the container passed in.
 * updateRecordUI sets these views from a recording-settings object, and getRecordType later reads
 * them back as "none", "local" or "cloud". When both vendors are enabled, the radio group decides.
 * When only one is enabled, the switch's tag holds that vendor and the group is not shown. The
 * container must hold all four views, because they are looked up when the object is built.
 */
package app.zoom.view

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.TextView
import app.model.docs.BaseObject
import app.res.IdRes
import app.res.StringRes
import com.google.android.material.materialswitch.MaterialSwitch
import com.belrazo.util.Log

/**
 * Provide support for switch ui.
 */
class RecordViewHelper(private val context: Context, container: View) {

    // recording related views.
    private val recordGroup: RadioGroup = container.findViewById(IdRes.auto_record_group)
    /**
     * Its tag holds the single enabled vendor, and getRecordType reads the tag whenever the radio
     * group is hidden.
     */
    private val autoRecordSwitch: MaterialSwitch = container.findViewById(IdRes.switch_auto_record_vendor)
    private val recordVendorLayout: View = container.findViewById(IdRes.layout_record_vendor)
    private val recordVendorText: TextView = container.findViewById(IdRes.tv_auto_record_vendor)

    /**
     * A null or empty value stores "none", so after this call the tag is always a non-null String.
     */
    private fun updateRecordTag(value: String?) {
        Log.d("ZMEditMeetFragment", "setRecordOnViewTag: newValue=$value")
        if (!TextUtils.isEmpty(value)) {
            autoRecordSwitch.tag = value
        } else {
            autoRecordSwitch.tag = "none"
        }
    }

    /**
     * Attached only when both vendors are enabled. Turning the switch on shows the group and
     * selects local, replacing any earlier choice; turning it off hides the group.
     */
    private fun onAutoRecordChecked(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            // default to local recording when the switch is turned on.
            recordGroup.visibility = View.VISIBLE
            recordGroup.check(IdRes.rb_record_local)
        } else {
            recordGroup.visibility = View.GONE
        }
    }

    private fun logRecordGroupChecked(group: RadioGroup, checkedId: Int) {
        Log.d("ZMEditMeetFragment", "updateRecordUI: checkedId=$checkedId")
    }

    /**
     * Resolves in this order: switch off gives "none"; a visible group gives the checked button,
     * with "local" when nothing or an unknown button is checked; a hidden group gives the switch
     * tag. For example, with only cloud enabled and the switch on, the tag gives "cloud".
     */
    fun getRecordType(): String {
        return if (autoRecordSwitch.isChecked) {
            if (recordGroup.visibility == View.VISIBLE) {
                when (recordGroup.checkedRadioButtonId) {
                    IdRes.rb_record_local -> {
                        Log.d("ZoomScheduler", "performSchedule: select local")
                        "local"
                    }
                    IdRes.rb_record_cloud -> {
                        Log.d("ZoomScheduler", "performSchedule: select cloud")
                        "cloud"
                    }
                    else -> {
                        "local"
                    }
                }
            } else {
                // Depends on a single-vendor branch of updateRecordUI having set the tag; the cast
                // needs the tag to be a String.
                autoRecordSwitch.tag as String
            }
        } else {
            "none"
        }
    }

    /**
     * For record part UI.
     */
    fun updateRecordUI(recording: BaseObject?) {
        Log.d("ZoomScheduler", "updateRecordUI: ")
        // Null settings leave every view unchanged. Otherwise there are four cases: both vendors
        // enabled, only local, only cloud, or neither.
        recording?.let { info ->
            if (info.isLocalEnabled && info.isCloudEnabled) {
                recordVendorLayout.visibility = View.VISIBLE
                recordVendorText.text = context.getString(StringRes.record_vendor_local_and_cloud)
                // This listener only logs the checked id; getRecordType reads the checked button
                // directly.
                recordGroup.setOnCheckedChangeListener(this::logRecordGroupChecked)
                // populate types.
                when (info.type) {
                    "cloud" -> {
                        // On the first call the switch listener is attached only after this block,
                        // so these programmatic changes do not fire onAutoRecordChecked, which
                        // would otherwise reset the group to local.
                        autoRecordSwitch.isChecked = true
                        recordGroup.visibility = View.VISIBLE
                        recordGroup.check(IdRes.rb_record_cloud)
                    }
                    "local" -> {
                        autoRecordSwitch.isChecked = true
                        recordGroup.visibility = View.VISIBLE
                        recordGroup.check(IdRes.rb_record_local)
                    }
                    else -> {
                        autoRecordSwitch.isChecked = false
                        recordGroup.visibility = View.GONE
                    }
                }

                autoRecordSwitch.setOnCheckedChangeListener(this::onAutoRecordChecked)
            } else if (info.isLocalEnabled) {
                recordVendorLayout.visibility = View.VISIBLE
                recordVendorText.text = context.getString(StringRes.record_vendor_local)

                // The switch is only ever turned on here, never off, so an already checked switch
                // stays checked when the type is different.
                if (info.type == "local") {
                    autoRecordSwitch.isChecked = true
                }
                updateRecordTag("local")
            } else if (info.isCloudEnabled) {
                recordVendorLayout.visibility = View.VISIBLE
                recordVendorText.text = context.getString(StringRes.record_vendor_cloud)

                if (info.type == "cloud") {
                    autoRecordSwitch.isChecked = true
                }
                updateRecordTag("cloud")
            } else {
                // With neither vendor enabled, only the vendor row is hidden; the switch and its
                // tag are left as they are.
                recordVendorLayout.visibility = View.GONE
            }
        }
    }

}
