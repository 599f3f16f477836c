/*
 * Redraws a bitmap into a rectangle whose four corners have independent radii. computeSize picks
 * the output dimensions from the requested size. transform then scales and centers the input
 * through a BitmapShader and fills a rounded-rect path with it, leaving pixels outside the path
 * transparent. key, equals and hashCode all derive from the four radii, so instances with equal
 * radii match.
 */
package app.imagetransform

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import androidx.core.graphics.createBitmap
import j2.b_2
import j2.c_2
import j2.h_2
import j2.i_2
import kotlin.math.roundToInt
import imagepipeline.config.a_2
import z1.f_2

class RoundedCornersTransformation(
    private val topLeft: Float = 0f,
    private val topRight: Float = 0f,
    private val bottomLeft: Float = 0f,
    private val bottomRight: Float = 0f
) : Transformation {

    init {
        // Any negative radius throws IllegalArgumentException at construction.
        require(topLeft >= 0f && topRight >= 0f && bottomLeft >= 0f && bottomRight >= 0f) {
            "All radii must be >= 0."
        }
    }

    override val key: String = "${RoundedCornersTransformation::class.java.name}-$topLeft,$topRight,$bottomLeft,$bottomRight"

    /**
     * Three cases, in order: when b_2.b(size) holds, the input dimensions are kept. When size.a()
     * and size.b() are both c_2.a_2, their a values are used. Otherwise both input dimensions are
     * multiplied by the factor f_2.c returns and rounded, with Int.MIN_VALUE passed for a side of
     * size.d() or size.c() that is not c_2.a_2.
     */
    private fun computeSize(input: Bitmap, size: i_2): Pair<Int, Int> {
        if (b_2.b(size)) {
            return input.width to input.height
        }
        val width = size.a()
        val height = size.b()
        if (width is c_2.a_2 && height is c_2.a_2) {
            return width.a to height.a
        }
        val outWidth: Int
        val outHeight: Int
        val dstWidth = size.d()
        val dstHeight = size.c()
        val scale = f_2.c(input.width, input.height, if (dstWidth is c_2.a_2) dstWidth.a else Int.MIN_VALUE, if (dstHeight is c_2.a_2) dstHeight.a else Int.MIN_VALUE, h_2.FILL)
        outWidth = (input.width * scale).roundToInt()
        outHeight = (input.height * scale).roundToInt()
        return outWidth to outHeight
    }

    override suspend fun transform(input: Bitmap, size: i_2): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val (outWidth, outHeight) = computeSize(input, size)
        val output = createBitmap(outWidth, outHeight, a_2.c(input))
        val canvas = Canvas(output).apply {
            drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        }

        // Points are scaled first, then shifted to the center. For example, with scale 2 a 100 x
        // 50 input into 150 x 100 gives dx = (150 - 200) / 2 = -25 and dy = 0, trimming both sides
        // equally.
        val matrix = Matrix().apply {
            val scale = f_2.c(input.width, input.height, outWidth, outHeight, h_2.FILL).toFloat()
            val dx = (outWidth - input.width * scale) / 2f
            val dy = (outHeight - input.height * scale) / 2f
            setTranslate(dx, dy)
            preScale(scale, scale)
        }
        // CLAMP repeats edge pixels wherever the scaled image does not reach the output.
        paint.shader = BitmapShader(input, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(matrix)
        }

        // Corner radii as x/y pairs, clockwise from the top-left corner.
        val radii = floatArrayOf(
            topLeft, topLeft,
            topRight, topRight,
            bottomRight, bottomRight,
            bottomLeft, bottomLeft
        )
        val rect = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        val path = Path().apply {
            addRoundRect(rect, radii, Path.Direction.CW)
        }
        canvas.drawPath(path, paint)

        return output
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is RoundedCornersTransformation) {
            return topLeft == other.topLeft &&
                    topRight == other.topRight &&
                    bottomLeft == other.bottomLeft &&
                    bottomRight == other.bottomRight
        }
        return false
    }

    override fun hashCode(): Int {
        var result = topLeft.hashCode()
        result = 31 * result + topRight.hashCode()
        result = 31 * result + bottomLeft.hashCode()
        result = 31 * result + bottomRight.hashCode()
        return result
    }
}
