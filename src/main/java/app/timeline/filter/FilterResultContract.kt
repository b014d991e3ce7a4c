/*
 * Launches a filter editing screen with the current FilterData and reads the edited FilterData
 * back from its result. createIntent targets MXStackActivity and passes TimelineFilterFragment's
 * class name plus a bundle holding the data under the key filter_data. parseResult reads that same
 * key from the result intent.
 */
package app.timeline.filter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import androidx.core.os.bundleOf
import com.belrazo.binder.ui.common.MXStackActivity
import androidx.activity.result.contract.ActivityResultContract

class FilterResultContract : ActivityResultContract<FilterData, FilterData?>() {
    override fun createIntent(context: Context, data: FilterData): Intent {
        return Intent(context, MXStackActivity::class.java).apply {
            putExtra(
                "primary_fragment_clazz",
                TimelineFilterFragment::class.java.name
            )
            putExtra(
                "primary_fragment_args",
                bundleOf("filter_data" to data)
            )
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): FilterData? {
        // Any result code other than OK, or a missing intent, yields null.
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null
        }
        // API 33 and later use the typed lookup. Older versions use the untyped lookup with a safe
        // cast, so a value of another type gives null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                "filter_data",
                FilterData::class.java
            )
        } else {
            intent.getParcelableExtra<Parcelable>(
                "filter_data"
            ) as? FilterData
        }
    }
}
