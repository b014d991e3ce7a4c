package app.result.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

/**
 * Launches the given Intent as is and wraps the outcome in an ActivityResult.
 */
class ContactPickerContract : ActivityResultContract<Intent, ActivityResult>() {

    companion object {}

    override fun createIntent(context: Context, input: Intent): Intent {
        return input // The input is already the intent to launch
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        // The result code is kept as is, so the caller must check it for cancellation.
        return ActivityResult(resultCode, intent)
    }
}
