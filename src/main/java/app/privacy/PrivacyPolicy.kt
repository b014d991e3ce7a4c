package app.privacy

import android.content.Context
import android.graphics.Paint
import android.os.Process
import android.text.Html
import android.text.Spannable
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import app.res.MepClientInternal
import com.talmelor.pestdaily.R
import com.belrazo.util.Log
import app.util4.SharedPrefsUtil as PreferenceUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder as DialogBuilder

/**
 * Whether should show the Terms of Service and Privacy Policy dialog.
 *
 * @param context The Context.
 * @return true If need to display the Terms of Service and Privacy Policy dialog, false otherwise.
 */
fun shouldShowPolicies(context: Context): Boolean {
    val alreadyAgreed = isAlreadyAgreed(context)
    Log.d(
        "PrivacyDialog",
        "canShowPolicies: alreadyAgreed={}", alreadyAgreed
    )
    // The dialog needs both a missing agreement and non-empty links for both policies. Otherwise
    // it is skipped even if the user never agreed.
    return !alreadyAgreed && hasPolicyLinks(context)
}

/**
 * Check if there are valid Terms of Service link and Privacy Policy link or not.
 *
 * @param context The Context.
 * @return true If there are valid Terms of Service link and Privacy Policy link, false otherwise.
 */
fun hasPolicyLinks(context: Context): Boolean {
    return !TextUtils.isEmpty(context.applicationContext
        .getString(R.string.terms_service_link))
            && !TextUtils.isEmpty(context.applicationContext
        .getString(R.string.privacy_policy_link))
}

/**
 * Show the Terms of Service and Privacy Policy dialog.
 *
 * @param context The Context.
 * @param agreedClickListener The click listener for agree button.
 */
fun show(context: Context, agreedClickListener: View.OnClickListener) {
    val builder = DialogBuilder(ContextThemeWrapper(context, R.style.M3_AlertDialog))
    builder.setView(R.layout.dialog_privacy_policy)
    // Not cancelable, so the only ways out are the agree and decline buttons.
    builder.setCancelable(false)

    val fragment = builder.create()
    // The dialog is shown before the findViewById calls because its content view is only inflated
    // once it is shown.
    fragment.show()

    val agreeButton = fragment.findViewById<View>(R.id.button1) as Button?
    agreeButton?.setOnClickListener {
        onAgreeClicked(context, agreedClickListener, fragment, it)
    }

    val declineButton = fragment.findViewById<View>(R.id.button2) as Button?
    declineButton?.setOnClickListener {
        onDeclineClicked(fragment, it)
    }

    val content = fragment.findViewById<View>(R.id.tv_content) as TextView?
    content?.apply {
        // Clears any paint-level underline. The spans below clear the per-link underline as well.
        paintFlags = paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        val text = context.getString(R.string.privacy_policies,
            context.applicationContext.getString(R.string.terms_service_link),
            context.applicationContext.getString(R.string.privacy_policy_link))
        val spanned = Html.fromHtml(text)
        // This cast relies on Html.fromHtml returning a mutable spannable, which setSpan needs.
        val spannableStringBuilder = spanned as Spannable
        val urlSpans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length,
            URLSpan::class.java)
        // Each link gets an UnderlineSpan over the same range that turns underlining off, so links
        // stay clickable but not underlined.
        urlSpans.forEach {
            spannableStringBuilder.setSpan(
                object : UnderlineSpan() {
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                    }
                },
                spannableStringBuilder.getSpanStart(it),
                spannableStringBuilder.getSpanEnd(it),
                0
            )
        }
        setText(spannableStringBuilder)
        // Without LinkMovementMethod the URL spans would show but not respond to taps.
        movementMethod = LinkMovementMethod.getInstance()
    }
}

private fun onAgreeClicked(context: Context, agreedClickListener: View.OnClickListener,
                           fragment: AlertDialog, view: View) {
    // Stored before the callback runs, so isAlreadyAgreed already returns true inside
    // agreedClickListener.
    PreferenceUtils.putValue(context, "already_agreed_policy", true)

    MepClientInternal.getMeetManager()?.onResume()
    agreedClickListener.onClick(view)
    fragment.dismiss()
}

private fun onDeclineClicked(fragment: AlertDialog, view: View) {
    // Declining ends the whole app process, so the dismiss call after it may never run.
    Process.killProcess(Process.myPid())
    fragment.dismiss()
}

/**
 * Check already agreed the Terms of Service and Privacy Policy or not.
 *
 * @param context The Context.
 * @return true If already agreed the Terms of Service and Privacy Policy, false otherwise.
 */
fun isAlreadyAgreed(context: Context): Boolean {
    // A missing key defaults to false, so a fresh install counts as not agreed.
    return PreferenceUtils.getValue(
        context, "already_agreed_policy",
        false
    ) as Boolean
}
