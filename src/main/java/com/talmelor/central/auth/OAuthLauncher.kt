/*
 * Registers a fragment-scoped launcher for OAuthActivity and routes its result to the caller's
 * callbacks. RESULT_OK with an Intent passes the AuthResult extra, possibly null, to onSuccess.
 * RESULT_OK without an Intent calls onFailure with code 2083 and a message. Any other result code
 * is only logged, so neither callback runs on cancellation.
 */
package com.talmelor.central.auth

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Parcelable

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

import com.belrazo.util.Log

/**
 * Like any registerForActivityResult call, this must run before the fragment reaches STARTED, for
 * example from onCreate or a property initializer.
 */
fun Fragment.registerAuthLauncher(
    onSuccess: ((AuthResult?) -> Unit)?, onFailure: ((Int, String) -> Unit)?
): ActivityResultLauncher<Intent> {
    return registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onAuthResult(onFailure, onSuccess, result) }
}

private fun onAuthResult(
    onFailure: ((Int, String) -> Unit)?,
    onSuccess: ((AuthResult?) -> Unit)?,
    result: ActivityResult
) {
    Log.d(
        "OAuthViewModel",
        "getCentralAuthResult: result=$result"
    )
    if (result.resultCode == Activity.RESULT_OK) {
        val intent = result.data
        if (intent != null) {
            // API 33 added the typed getParcelableExtra. Older versions use the untyped call with
            // a safe cast, so a missing or mismatched extra yields null instead of throwing.
            onSuccess?.invoke(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(
                    "auth_result",
                    AuthResult::class.java
                ) else intent.getParcelableExtra<Parcelable>(
                    "auth_result"
                ) as? AuthResult
            )
        } else {
            onFailure?.invoke(
                2083,
                "Authentication failed"
            )
        }
    } else {
        Log.w("OAuthViewModel", "getCentralAuthResult: canceled")
    }
}

/** Registers the OAuth result launcher on a fragment, for callers outside a fragment's own scope. */
object OAuthLauncher {
    fun registerAuthLauncher(
        fragment: Fragment,
        onSuccess: ((AuthResult?) -> Unit)?, onFailure: ((Int, String) -> Unit)?
    ): ActivityResultLauncher<Intent> {
        return fragment.registerAuthLauncher(onSuccess, onFailure)
    }
}
