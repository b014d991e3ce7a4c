package app.util4

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.core.content.ContextCompat

/**
 * The drawer toggle's arrow with a badge drawn at its top right corner while the count of unread
 * items is above 0.
 */
class BadgeNavigationDrawable(context: Context, @DrawableRes badgeRes: Int) : DrawerArrowDrawable(context) {
    private val badge: Drawable? = ContextCompat.getDrawable(context, badgeRes)
    private var count = 0

    fun setCount(count: Int) {
        if (this.count != count) {
            this.count = count
            invalidateSelf()
        }
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val badge = this.badge ?: return
        if (count <= 0) {
            return
        }
        val b = bounds
        // The badge keeps its own size, or a third of the arrow's width when it has none.
        val w = if (badge.intrinsicWidth > 0) badge.intrinsicWidth else b.width() / 3
        val h = if (badge.intrinsicHeight > 0) badge.intrinsicHeight else b.width() / 3
        badge.setBounds(b.right - w, b.top, b.right, b.top + h)
        badge.draw(canvas)
    }
}
