/*
 * Requests a set of permissions. getSynchronousResult answers without launching when every one is
 * already granted; otherwise createIntent packs the names into a request Intent, and parseResult
 * maps each returned name to whether its grant result is PERMISSION_GRANTED.
 */
package app.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {

    companion object {
        fun buildRequestPermissionsIntent(input: Array<String>): Intent =
            Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
    }

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        // An empty request yields an empty map at once.
        if (input.isEmpty()) return SynchronousResult(emptyMap())

        for (permission in input) {
            val granted = ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED
            // A single missing grant returns null, so no synchronous result is offered.
            if (!granted) return null
        }

        return SynchronousResult(input.associate { it to true })
    }

    override fun createIntent(context: Context, input: Array<String>): Intent =
        buildRequestPermissionsIntent(input)

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()

        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        // Missing extras yield an empty map instead of failing.
        if (grantResults == null || permissions == null) return emptyMap()

        // zip stops at the shorter array; for names [A, B] and results [GRANTED, DENIED], the map
        // is {A=true, B=false}.
        return permissions.toList().zip(
            grantResults.map { it == PackageManager.PERMISSION_GRANTED }
        ).toMap()
    }
}
