/*
 * Crops a bitmap to its largest centered circle: a filled circle is drawn on a square of the
 * shorter side, then SRC_IN keeps input pixels only where that circle was painted.
 */
package app.imagetransform

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.core.graphics.createBitmap
import j2.i_2
import imagepipeline.config.a_2

class CircleCropTransformation : Transformation {

    override val key: String = CircleCropTransformation::class.java.name

    override suspend fun transform(input: Bitmap, size: i_2): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val minSize = minOf(input.width, input.height)
        val r = minSize / 2f
        val output = createBitmap(minSize, minSize, a_2.c(input))
        val canvas = Canvas(output).apply {
            drawCircle(r, r, r, paint)
        }
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // Offsets center the input, e.g. 200 x 100 gives r = 50, left = -50 and top = 0, so the
        // middle 100 columns are kept.
        val left = r - input.width / 2f
        val top = r - input.height / 2f
        canvas.drawBitmap(input, left, top, paint)
        return output
    }

    override fun equals(other: Any?) = other is CircleCropTransformation

    override fun hashCode() = CircleCropTransformation::class.java.hashCode()
}
