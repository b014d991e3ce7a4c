/*
 * Turns the view_illustration TextView inside a given root into a themed, underlined link that
 * opens FlowIllustrationActivity; all wiring happens in the constructor, so creating the object is
 * the only call needed.
 */
package app.util4

import android.content.Context
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.flowlibrary.FlowIllustrationActivity
import theme.ThemeUtils

class FlowIllustrationLink(private val context: Context, root: View) {

    init {
        root.findViewById<TextView>(R.id.view_illustration).also { view ->
            view.setTextColor(ThemeUtils.getColor(view, R.color.flow_illustration_link))
            view.setOnClickListener {
                openFlowIllustration(it)
            }
            val content = SpannableString(context.getString(R.string.Learn_more_flow_illustration))
            // Underlines the whole string, from 0 to its length, with no span flags.
            content.setSpan(UnderlineSpan(), 0, content.length, 0)
            view.text = content
        }
    }

    private fun openFlowIllustration(view: View) {
        // Starts the activity from the constructor's context rather than from the clicked view's
        // context.
        val intent = FlowIllustrationActivity.getStartIntent(context)
        context.startActivity(intent)
    }
}
