package app.support

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.View
import androidx.core.view.ViewCompat

/** An 0xRRGGBB colour with full alpha, e.g. 0x009688.opaque == 0xFF009688. */
val Int.opaque: Int get() = this or 0xFF000000.toInt()

/** This many dp in pixels, by the display density. */
val Int.dp: Int get() = Math.round(this * Resources.getSystem().displayMetrics.density)

/** Tints the view's background with [color]. */
fun View.tint(color: Int) {
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
}

/** A copy with corners rounded to [radius] pixels. */
fun Bitmap.roundCorners(radius: Int): Bitmap {
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius.toFloat(), radius.toFloat(), paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(this, 0f, 0f, paint)
    return output
}
