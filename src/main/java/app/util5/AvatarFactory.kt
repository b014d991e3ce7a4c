package app.util5

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import app.model.OrgConfig
import java.util.Locale

/**
 * Builds the fallback logo of an org that has none: a circle in the org's branding colour, and the
 * first letter of its brand name drawn on top.
 */
class AvatarFactory {

    fun createCircleDrawable(context: Context, orgConfig: OrgConfig): Drawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.OVAL
        drawable.setColor(orgConfig.brandingColor)
        return drawable
    }

    fun createInitialsDrawable(context: Context, orgConfig: OrgConfig): Drawable {
        var initials = ""
        if (!TextUtils.isEmpty(orgConfig.brandName)) {
            val name = orgConfig.brandName.trim { it <= ' ' }
            if (name.isNotEmpty()) {
                initials = name.substring(0, 1).uppercase(Locale.getDefault())
            }
        }
        return TextDrawable(context.resources, Color.WHITE, 20, 40f, initials)
    }

    companion object {
        @JvmField
        val DEFAULT = AvatarFactory()
    }
}
