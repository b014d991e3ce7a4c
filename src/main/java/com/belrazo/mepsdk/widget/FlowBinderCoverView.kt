/*
 * Draws the image drawable clipped to a regular pointy-top hexagon with rounded corners, with a
 * border and an optional hexagonal progress track and indicator. Settings live in a Session, and
 * every change runs updatePaints, updatePaths, then updateImageShader, then invalidate.
 * updatePaths nests the track, border and image hexagons inside the padded area and stores the
 * image rectangle in bounds, which updateImageShader needs to size and place the bitmap shader.
 * onDraw fills the image path with the shader and strokes the other paths over it.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.util.AttributeSet
import android.view.View.MeasureSpec
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.ceil
import kotlin.math.sqrt

class FlowBinderCoverView : AppCompatImageView {
    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Like the other lateinit paths, this is assigned only by updatePaths once the view has a
     * positive size.
     */
    private lateinit var imagePath: Path
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.style = Paint.Style.STROKE
    }
    private lateinit var borderPath: Path
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.style = Paint.Style.STROKE
    }
    private lateinit var progressTrackPath: Path
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Assigned only while the indicator is visible, and that is also the only case in which onDraw
     * strokes it.
     */
    private lateinit var progressIndicatorPath: Path
    private val style = Session()

    // Dimension
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Image hexagon rectangle from updatePaths; the shader is cropped to its size and moved to its
     * top-left corner.
     */
    private var bounds = RectF(0f, 0f, 0f, 0f)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    /**
     * A null bitmap, from no drawable or a failed rasterization, leaves the previous shader on the
     * paint.
     */
    private fun updateImageShader() {
        if (viewHeight <= 0 || viewWidth <= 0) {
            return
        }
        val bitmap = toBitmap(this.drawable)
        if (bitmap != null) {
            val matrix = Matrix()
            matrix.setTranslate(bounds.left, bounds.top)
            // extractThumbnail scales and center-crops the bitmap to the bounds size, and the
            // matrix shifts it from the origin to the bounds corner so it lines up with imagePath.
            val shader = BitmapShader(
                ThumbnailUtils.extractThumbnail(
                    bitmap, bounds.width().toInt(), bounds.height().toInt()
                ), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP
            )
            shader.setLocalMatrix(matrix)
            imagePaint.shader = shader
        }
    }

    private fun updatePaths() {
        if (viewHeight <= 0 || viewWidth <= 0) {
            return
        }
        // Converts a horizontal inset into the vertical inset that keeps width to height at
        // sqrt(3):2, so each inset below leaves a regular hexagon; a 10px horizontal inset pairs
        // with about 11.55px.
        val ratio = 2.0f / sqrt(3.0).toFloat()
        val rect = RectF()
        rect[paddingLeft.toFloat(), paddingTop.toFloat(), (viewWidth - paddingRight).toFloat()] =
            (viewHeight - paddingBottom).toFloat()
        // r is the circumradius that fits the width, capped at half the height. For a 300x400 area
        // r ≈ 173.2, and the inset trims 26.8px from the top and bottom, leaving a 300x346.4 box.
        val r = (rect.width().toDouble() / sqrt(3.0)).toFloat()
        val height = r.coerceAtMost(rect.height() / 2)
        rect.inset((rect.width() - sqrt(3.0).toFloat() * height) / 2, (rect.height() - 2 * height) / 2)
        if (style.isProgressEnabled()) {
            // The track stroke is centered on a rect inset by half its width, so on the vertical
            // sides its outer edge touches the box.
            val w = style.getProgressStrokeWidth() / 2
            val h = ratio * w
            rect.inset(w, h)
            progressTrackPath = createHexagonPath(rect)
            if (style.isIndicatorVisible()) {
                // A full progress is drawn as the closed hexagon
                progressIndicatorPath =
                    if (style.getProgress() == 1.0f) createHexagonPath(rect) else createProgressPath(
                        rect, style.getProgress(), 1.5f * style.getCornerRadius()
                    )
            }
            // With the next line this moves two stroke widths in from the box, leaving a
            // one-stroke gap between the track's inner edge and the border on the vertical sides.
            rect.inset(style.getProgressStrokeWidth(), ratio * style.getProgressStrokeWidth())
            rect.inset(w, h)
        }
        // The border is centered half a border width inside, then the rect is restored, so the
        // image reaches the border's outer edge and the border stroke covers the image rim.
        rect.inset(style.getBorderWidth() / 2, ratio * style.getBorderWidth() / 2)
        borderPath = createHexagonPath(rect)
        rect.inset(-style.getBorderWidth() / 2, -ratio * style.getBorderWidth() / 2)
        bounds = rect
        imagePath = createHexagonPath(rect)
    }

    /**
     * With progress on, the image and border use two thirds of the corner radius (15px becomes
     * 10px), while the track and indicator always use the full radius.
     */
    private fun updatePaints() {
        imagePaint.pathEffect = if (style.isProgressEnabled()) CornerPathEffect(style.getCornerRadius() * 4 / 6) else CornerPathEffect(
            style.getCornerRadius()
        )
        borderPaint.pathEffect = if (style.isProgressEnabled()) CornerPathEffect(style.getCornerRadius() * 4 / 6) else CornerPathEffect(
            style.getCornerRadius()
        )
        borderPaint.strokeWidth = style.getBorderWidth()
        borderPaint.color = style.getBorderColor()
        trackPaint.pathEffect = CornerPathEffect(style.getCornerRadius())
        trackPaint.strokeWidth = style.getProgressStrokeWidth()
        trackPaint.color = style.getTrackColor()
        indicatorPaint.pathEffect = CornerPathEffect(style.getCornerRadius())
        indicatorPaint.strokeWidth = style.getProgressStrokeWidth()
        indicatorPaint.color = style.getIndicatorColor()
    }

    /**
     * Turns progress off; the old progress paths stay but are no longer stroked.
     */
    fun setBorder(borderWidth: Float) {
        style.setBorderWidth(borderWidth)
        style.setProgressEnabled(false)
        updatePaints()
        updatePaths()
        updateImageShader()
        invalidate()
    }

    /**
     * progress is a share of the whole perimeter; exactly 1.0 gives the closed hexagon, and any
     * other value goes through createProgressPath.
     */
    fun setProgress(
        borderWidth: Float,
        progressStrokeWidth: Float,
        progressColor: Int,
        showIndicator: Boolean,
        progressIndicatorColor: Int,
        progress: Float
    ) {
        style.setBorderWidth(borderWidth)
        style.setProgressStrokeWidth(progressStrokeWidth)
        style.setProgressEnabled(true)
        style.setIndicatorVisible(showIndicator)
        style.setTrackColor(progressColor)
        style.setIndicatorColor(progressIndicatorColor)
        style.setProgress(progress)
        updatePaints()
        updatePaths()
        updateImageShader()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // With no drawable, or a zero intrinsic width or height, nothing is drawn, not even the
        // border or progress.
        if (drawable == null || drawable.intrinsicWidth == 0 || drawable.intrinsicHeight == 0) {
            return
        }
        canvas.drawPath(imagePath, imagePaint)
        canvas.drawPath(borderPath, borderPaint)
        if (style.isProgressEnabled()) {
            canvas.drawPath(progressTrackPath, trackPaint)
            if (style.isIndicatorVisible()) {
                canvas.drawPath(progressIndicatorPath, indicatorPaint)
            }
        }
    }

    /**
     * Match width or height according requestedWidth and aspect ratio then to determine width and
     * height.
     */
    override fun onMeasure(requestedWidth: Int, requestedHeight: Int) {
        // Only an exact width with an at-most height, or the reverse, is derived from the hexagon
        // ratio: width 300 gives height ceil(346.41) = 347, and height 200 gives width 174. Any
        // other combination uses ImageView's own measuring.
        val widthSpecMode = MeasureSpec.getMode(requestedWidth)
        val heightSpecMode = MeasureSpec.getMode(requestedHeight)
        if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.AT_MOST) {
            val width = MeasureSpec.getSize(requestedWidth)
            val height = ceil(width.toDouble() * 2 / sqrt(3.0)).toInt()
            setMeasuredDimension(width, height)
        } else if (widthSpecMode == MeasureSpec.AT_MOST && heightSpecMode == MeasureSpec.EXACTLY) {
            val height = MeasureSpec.getSize(requestedHeight)
            val width = ceil(height.toDouble() * sqrt(3.0) / 2).toInt()
            setMeasuredDimension(width, height)
        } else {
            super.onMeasure(requestedWidth, requestedHeight)
        }
    }

    /**
     * Recompute the corner radius, paints and paths for the new size
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
        // The corner radius is 5% of the smaller side (15px for a 300x347 view), and it must be
        // set before updatePaints and updatePaths, which both read it.
        style.setCornerRadius(0.05f * viewWidth.coerceAtMost(viewHeight))
        updatePaints()
        updatePaths()
        updateImageShader()
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        super.setImageBitmap(bitmap)
        updateImageShader()
        invalidate()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateImageShader()
        invalidate()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        updateImageShader()
        invalidate()
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        // Padding changes the usable area, so the paths and the shader's bounds are rebuilt.
        updatePaths()
        updateImageShader()
        invalidate()
    }

    override fun setPaddingRelative(start: Int, top: Int, end: Int, bottom: Int) {
        super.setPaddingRelative(start, top, end, bottom)
        updatePaths()
        updateImageShader()
        invalidate()
    }

    companion object {
        /**
         * Create hexagon path which is inset of hexagon
         *
         * @param bound bounds of the hexagon
         */
        private fun createHexagonPath(bound: RectF): Path {
            // Walks corners 0 to 5 clockwise from the top and closes the path; the rounding comes
            // from the paint's CornerPathEffect.
            val path = Path()
            path.reset()
            for (i in 0..5) {
                val hexPoint = getHexCorner(bound, i)
                if (i == 0) {
                    path.moveTo(hexPoint.x, hexPoint.y)
                } else {
                    path.lineTo(hexPoint.x, hexPoint.y)
                    if (i == 5) {
                        path.close()
                    }
                }
            }
            return path
        }

        private fun createProgressPath(
            bound: RectF,
            progressPercentage: Float,
            progressIndicatorWidth: Float
        ): Path {
            val path = Path()
            path.reset()
            // For an arc of the given radius between edges meeting at 120 degrees, rarc is the
            // distance from the corner to each tangent point, and fe is that distance as a share
            // of an edge, whose length equals the circumradius bound.height()/2.
            val rarc = progressIndicatorWidth / sqrt(3.0).toFloat()
            val fe = rarc / (bound.height() / 2)
            // Each edge's sixth of the perimeter splits into half an arc (ae), a straight part
            // (ab) and half of the next arc (ae). Radius 22.5 and circumradius 150 give fe ≈
            // 0.0866, ae ≈ 0.0144 and ab ≈ 0.1378.
            val ae = fe / 6
            val ab = 1f / 6 - 2 * ae
            var progress = progressPercentage
            var pointer = 0
            var pre: PointF
            var cur = getHexCorner(bound, 0)
            var arcRect: RectF = getCornerBounds(cur, progressIndicatorWidth, 0)
            if (progressPercentage != 0f) {
                // Each pass covers one edge clockwise from the top and stops inside whichever
                // piece the remaining progress ends in. With the numbers above, 0.1 spends 0.0144
                // on the arc, and the line stops at 0.0856/0.1378 ≈ 62% of the straight part.
                while (pointer < 6) {
                    if (progress < ae) {
                        // Corner k's arc spans -120+60k to -60+60k degrees, measured clockwise
                        // from the positive x axis; each pass starts with that arc's second half.
                        path.addArc(arcRect, -90f + 60 * pointer, 30f * progress / ae)
                        break
                    } else {
                        path.addArc(arcRect, -90f + 60 * pointer, 30f)
                        progress -= ae
                        pre = cur
                        // Pointer 5 asks for corner 6, which getHexCorner and getCornerBounds both
                        // map back to the top corner, closing the loop.
                        cur = getHexCorner(bound, pointer + 1)
                        // The two tangent points come back as the RectF's left/top and
                        // right/bottom, so left can exceed right.
                        val line = getEdgeBounds(pre, cur, fe)
                        path.lineTo(line.left, line.top)
                        if (progress < ab) {
                            val linePercentage = progress / ab
                            path.lineTo(
                                line.left + line.width() * linePercentage,
                                line.top + linePercentage * line.height()
                            )
                            break
                        } else {
                            path.lineTo(line.right, line.bottom)
                            progress -= ab
                            arcRect = getCornerBounds(cur, progressIndicatorWidth, pointer + 1)
                            if (progress < ae) {
                                path.addArc(arcRect, -60f + 60 * pointer, 30f * progress / ae)
                                break
                            } else {
                                path.addArc(arcRect, -60f + 60 * pointer, 30f)
                                progress -= ae
                            }
                        }
                    }
                    pointer++
                }
            } else {
                // Zero progress leaves only a zero-length segment at the arc's top point, which
                // the indicator's round cap can draw as a dot.
                path.moveTo(arcRect.centerX(), arcRect.top)
                path.rLineTo(0f, 0f)
            }
            return path
        }

        /**
         * Create bitmap by the drawable
         *
         * @param drawable source
         * @return bitmap
         */
        private fun toBitmap(drawable: Drawable?): Bitmap? {
            // A BitmapDrawable hands over its bitmap. Any other drawable is drawn into a new
            // ARGB_8888 bitmap, and running out of memory returns null.
            if (drawable == null) {
                return null
            } else if (drawable is BitmapDrawable) {
                return drawable.bitmap
            }
            // Fall back to 1px when the drawable has no intrinsic size
            val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
            val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1

            val bitmap: Bitmap
            bitmap = try {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            } catch (e: OutOfMemoryError) {
                return null
            }
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }

        /**
         * Corners 1 and 2 sit on the right edge at a quarter and at three quarters of the height,
         * 3 is the bottom middle, and 4 and 5 mirror them on the left; any other index gives the
         * top.
         */
        private fun getHexCorner(bound: RectF, corner: Int): PointF {
            when (corner) {
                0 -> return PointF((bound.left + bound.right) / 2, bound.top)
                1 -> return PointF(bound.right, bound.top + (bound.bottom - bound.top) * 1 / 4)
                2 -> return PointF(bound.right, bound.top + (bound.bottom - bound.top) * 3 / 4)
                3 -> return PointF((bound.left + bound.right) / 2, bound.bottom)
                4 -> return PointF(bound.left, bound.top + (bound.bottom - bound.top) * 3 / 4)
                5 -> return PointF(bound.left, bound.top + (bound.bottom - bound.top) * 1 / 4)
            }
            return PointF((bound.left + bound.right) / 2, bound.top)
        }

        private fun getCornerBounds(
            corner: PointF,
            progressIndicatorWidth: Float,
            position: Int
        ): RectF {
            // The center lies on the corner's bisector at 2w/sqrt(3), where a circle of radius w
            // touches both edges; w = 22.5 puts the top corner's center 25.98px below it. The
            // result is that circle's bounding square.
            val arcOrigin = PointF(corner.x, corner.y)
            val ratio = sqrt(3.0).toFloat()
            when (position) {
                0 -> arcOrigin.offset(0f, 2 * progressIndicatorWidth / ratio)
                1 -> arcOrigin.offset(-progressIndicatorWidth, progressIndicatorWidth / ratio)
                2 -> arcOrigin.offset(-progressIndicatorWidth, -progressIndicatorWidth / ratio)
                3 -> arcOrigin.offset(0f, -2 * progressIndicatorWidth / ratio)
                4 -> arcOrigin.offset(progressIndicatorWidth, -progressIndicatorWidth / ratio)
                5 -> arcOrigin.offset(progressIndicatorWidth, progressIndicatorWidth / ratio)
                else -> arcOrigin.offset(0f, 2 * progressIndicatorWidth / ratio)
            }
            val x = arcOrigin.x
            val y = arcOrigin.y
            return RectF(
                x - progressIndicatorWidth, y - progressIndicatorWidth, x + progressIndicatorWidth,
                y + progressIndicatorWidth
            )
        }

        private fun getEdgeBounds(fromCorner: PointF, toCorner: PointF, halfArcEdgeRatio: Float): RectF {
            val dx = (toCorner.x - fromCorner.x) * halfArcEdgeRatio
            val dy = (toCorner.y - fromCorner.y) * halfArcEdgeRatio
            return RectF(fromCorner.x + dx, fromCorner.y + dy, toCorner.x - dx, toCorner.y - dy)
        }
    }
}
