/*
 * Draws a span's text as a badge: a backgroundColor fill, a rounded rectangle when radius is given
 * or a circle otherwise, with an optional icon at the left and the text in textColor shortened
 * with "..." to fit. getSize loads the icon bitmap into the icon field and reports the badge
 * width, capped at maxWidth. draw reads that field, so the icon and its width only count once
 * getSize has run. When realText is set, it replaces the span's own characters for both measuring
 * and drawing.
 */
package app.span

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.style.LineHeightSpan
import android.text.style.ReplacementSpan
import app.annotation.AnnotationState
import app.sync.IconResources

class BadgeSpan(private val backgroundColor: Int, private val textColor: Int, private val padding: Int, private val radius: Float?,
                private val maxWidth: Float, private val maxHeight: Float, private val realText: String?) : ReplacementSpan(), LineHeightSpan {
    private var icon: Bitmap? = null

    /**
     * Renders the badge drawable into a new ARGB_8888 bitmap at its intrinsic size; the !! throws
     * if the resource yields no drawable.
     */
    private fun loadIcon(): Bitmap {
        val res: Resources = AnnotationState.getInstance().resources
        val d: Drawable? = res.getDrawable(IconResources.BADGE_ICON)
        val bitmap = Bitmap.createBitmap(d!!.intrinsicWidth, d.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        d.setBounds(0, 0, canvas.width, canvas.height)
        d!!.draw(canvas)
        return bitmap
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, baseline: Int, bottom: Int, paint: Paint) {
        paint.color = backgroundColor
        // Width is the text width plus padding on both sides plus the zoomed icon width, e.g. 50 +
        // 4*2 + 16 = 74, and is then capped at maxWidth, the same as in getSize.
        var width = (if (null != realText) paint.measureText(realText, 0, realText.length) else paint.measureText(text, start, end)) + padding * 2 + iconWidth()
        if (width >= maxWidth) {
            width = maxWidth
        }
        // Height runs from the font's ascent to its descent plus padding above and below; it is
        // the circle's diameter and the base for the icon's height.
        val height = paint.fontMetrics.descent - paint.fontMetrics.ascent + padding * 2
        if (radius != null) {
            canvas.drawRoundRect(RectF(x, top.toFloat(), x + width, bottom.toFloat()), radius,
                    radius, paint)
        } else {
            // The circle's centre y is the middle of the line, measured from top.
            canvas.drawCircle(x + width / 2, ((top + bottom) / 2).toFloat(), height / 2, paint)
        }
        paint.color = textColor
        if (text != null) {
            if (null != icon) {
                val sourceRect = Rect(0, 0, icon!!.width, icon!!.height)
                // Scale is the icon's height-to-width ratio as a fraction.
                val scale = icon!!.height.toFloat() / icon!!.width
                val destRect = RectF((padding + x), (top + padding).toFloat(), x + (height - padding * 2) * scale + padding, bottom - padding.toFloat())
                canvas.drawBitmap(icon!!, sourceRect, destRect, Paint())
            }
            // realText is drawn when present; otherwise the span's own text is drawn.
            var t = realText ?: text.subSequence(start, end).toString()
            var len = t.length
            var count = paint.measureText(t)
           // Each pass drops one character of the original text and appends "...", so "Hello"
           // becomes "Hell...", then "Hel...", ending at "..." when len reaches 0.
           while (count > width - iconWidth() && len > 0) {
                len--
                t = (t.substring(0, len) + "...")
                count = paint.measureText(t)
            }
            val ellipsisWidth = paint.measureText("...")
            // The text is skipped entirely when even the ellipsis plus the icon cannot fit in the
            // badge width.
            if ((ellipsisWidth + iconWidth()) <= width) {
                canvas.drawText(t, 0, t.length, x + padding + iconWidth(), baseline.toFloat(), paint)
            }
        }
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // A fresh bitmap is loaded on every measurement and kept for the following draw.
        icon = loadIcon()
        val width = (if (realText != null) padding + paint.measureText(realText, 0, realText.length) + padding + iconWidth()
        else padding + paint.measureText(text, start, end) + padding + iconWidth())
        return if (width >= maxWidth) maxWidth.toInt() else width.toInt()
    }

    private fun iconWidth(): Int {
        // The icon width is multiplied by zoom before truncating to an integer.
        return if (icon != null) (icon!!.width * AnnotationState.getInstance().zoom).toInt() else 0
    }

    override fun chooseHeight(text: CharSequence?, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt?) {

    }
}
