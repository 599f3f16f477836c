/*
 * Draws a compact timeline of history points: a band across the middle of the bounds with one
 * vertical line per point, placed horizontally by its time. The list must be non-empty. Its first
 * element is taken as the latest time and its last as the earliest.
 */
package app.family.sync

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import com.norleren.gl.maps.HistoryPoint
import org.jetbrains.anko.opaque

class PointsChartDrawable(private val points: List<HistoryPoint>): Drawable() {
    private val paint = Paint()
    private val maxTime = points.first().time
    private val minTime = points.last().time

    init {
        // Lines are 2 dp wide, scaled by the system display density.
        paint.strokeWidth = 2 * Resources.getSystem().displayMetrics.density
    }

    override fun draw(canvas: Canvas) {
        // The band spans the middle two thirds of the height. For a 120 px canvas, top is about 20
        // and bottom about 100.
        val top = canvas.height * 0.167f
        val bottom = canvas.height - top

        paint.color = 0x333A4A.opaque
        canvas.drawRect(0f, top, canvas.width.toFloat(), bottom, paint)
        // Pixels per time unit: with width 300, minTime 1000 and maxTime 1600, mult is 0.5. A
        // point at 1300 lands at x = 150, and minTime lands at x = 0.
        val mult = canvas.width / (maxTime - minTime).toFloat()

        paint.color = 0x00C7A0.opaque
        // one vertical line per point, placed by its time between minTime and maxTime
        points.forEach {
            with((it.time - minTime) * mult) {
                canvas.drawLine(this,top, this, bottom, paint)
            }
        }
    }

    /**
     * Alpha and color filters are ignored, so the paint always uses the colors set in draw.
     */
    override fun setAlpha(alpha: Int) {

    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }


}
