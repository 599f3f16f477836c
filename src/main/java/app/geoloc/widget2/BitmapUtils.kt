package app.geoloc.widget2

import android.graphics.Bitmap

object BitmapUtils {
    /**
     * True while nothing has been drawn beyond a plain fill: every pixel has the colour of the
     * first one (a fresh bitmap is all transparent, the map view's background all one colour).
     */
    fun isEmpty(bitmap: Bitmap): Boolean {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val first = pixels.firstOrNull() ?: return true
        return pixels.all { it == first }
    }
}
