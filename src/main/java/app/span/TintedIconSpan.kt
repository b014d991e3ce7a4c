/*
 * Draws a span's text in textColor inside a fixed maxWidth area, with a drop-down icon tinted
 * dropDownColor at the area's right edge and the text shortened with "..." to leave room for it.
 * getSize loads the tinted icon into the icon field and reports a width, while draw always lays
 * out against maxWidth. Padding is scaled by the current zoom through paddingPx.
 */
package app.span

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.style.LineHeightSpan
import android.text.style.ReplacementSpan
import app.annotation.AnnotationState
import app.sync.IconResources

class TintedIconSpan(private val textColor: Int, private val padding: Int, private val maxWidth: Float,
                     private val maxHeight: Float, private val dropDownColor: Int) : ReplacementSpan(), LineHeightSpan {
    private var icon: Bitmap? = null

    private fun loadIcon(): Bitmap {
        val res: Resources = AnnotationState.getInstance().resources
        val d: Drawable? = res.getDrawable(IconResources.DROP_DOWN_ICON)
        // Tinting needs API 21; on older versions the icon keeps its own colours.
        if (Build.VERSION.SDK_INT >= 21) {
            d?.setTint(dropDownColor)
        }
        val bitmap = Bitmap.createBitmap(d!!.intrinsicWidth, d.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        d.setBounds(0, 0, canvas.width, canvas.height)
        d!!.draw(canvas)
        return bitmap
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, baseline: Int, bottom: Int, paint: Paint) {
        paint.color = textColor
        val width = maxWidth
        if (text != null) {
            if (null != icon) {
                val sourceRect = Rect(0, 0, icon!!.width, icon!!.height)
                // The icon ends paddingPx short of maxWidth and starts iconWidth before that,
                // running from top plus paddingPx down to top plus maxHeight; its horizontal
                // position is measured from the canvas origin, not from x.
                val destRect = RectF(width.toFloat() - iconWidth() - paddingPx(), (top + paddingPx()).toFloat(), width.toFloat() - paddingPx(), (top + maxHeight))
                canvas.drawBitmap(icon!!, sourceRect, destRect, Paint())
            }
            var t = text.subSequence(start, end).toString()
            var len = t.length
            var count = paint.measureText(t)
            // The text must fit in maxWidth less the icon and the padding on both sides, e.g. 200
            // - 32 - 2*8 = 152.
            while (count > width - iconWidth() - 2 * paddingPx() && len > 0) {
                len--
                t = (t.substring(0, len) + "...")
                count = paint.measureText(t)
            }
            val ellipsisWidth = paint.measureText("...")
            if ((ellipsisWidth + iconWidth() + 2 * paddingPx()) <= width) {
                canvas.drawText(t, 0, t.length, x + paddingPx(), baseline.toFloat(), paint)
            }
        }
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        icon = loadIcon()
        // The width counts one paddingPx and the text only, and is truncated to Int before the
        // cap, e.g. 8 + 100.7 gives 108, or 90 if maxWidth is 90.
        val width = paddingPx() + paint.measureText(text, start, end)
        return if (width.toInt() >= maxWidth) maxWidth.toInt() else width.toInt()
    }

    // Icon width scaled to maxHeight, keeping the icon's aspect ratio
    private fun iconWidth(): Int {
        // Before getSize loads the icon this is 0 * maxHeight / 1, so 0; a 24 by 24 icon with
        // maxHeight 32 gives 32.
        return ((icon?.width?:0) * maxHeight / (icon?.height ?:1)).toInt()
    }

    private fun paddingPx(): Int {
        // The padding is multiplied by zoom before truncating to an integer.
        return (padding * AnnotationState.getInstance().zoom).toInt()
    }

    override fun chooseHeight(text: CharSequence?, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt?) {

    }
}
