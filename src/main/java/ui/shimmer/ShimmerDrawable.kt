package ui.shimmer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * A light rounded panel with a brighter band sweeping across it, the background shown while the
 * list's images load. The band takes 1.5 s per sweep and keeps moving while the drawable is drawn.
 */
class ShimmerDrawable(private val cornerRadius: Int = 0) : Drawable() {

    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFEEEEEE.toInt() }
    private val bandPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val matrix = Matrix()

    override fun onBoundsChange(bounds: android.graphics.Rect) {
        super.onBoundsChange(bounds)
        rect.set(bounds)
        bandPaint.shader = LinearGradient(0f, 0f, bounds.width() / 2f, 0f,
                intArrayOf(Color.TRANSPARENT, 0x80FFFFFF.toInt(), Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
    }

    override fun draw(canvas: Canvas) {
        val r = cornerRadius.toFloat()
        canvas.drawRoundRect(rect, r, r, basePaint)
        val width = bounds.width().toFloat()
        val progress = (SystemClock.uptimeMillis() % 1500L) / 1500f
        matrix.setTranslate(-width / 2 + progress * width * 1.5f, 0f)
        bandPaint.shader?.setLocalMatrix(matrix)
        canvas.drawRoundRect(rect, r, r, bandPaint)
        invalidateSelf()
    }

    override fun setAlpha(alpha: Int) {
        basePaint.alpha = alpha
        bandPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        basePaint.colorFilter = colorFilter
        bandPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
