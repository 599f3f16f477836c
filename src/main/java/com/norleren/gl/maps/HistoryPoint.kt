/*
 * Declares a map item with a time and position, and draws the history-point icon: a blue disc
 * covered by a white disc of 7/12 its radius, leaving a blue ring.
 */
package com.norleren.gl.maps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import app.map.MapItem
import com.google.android.gms.maps.model.LatLng
import org.jetbrains.anko.opaque

interface HistoryPoint: MapItem {
    val time: Long
    val position: LatLng

    companion object {

        fun createCircleBitmap(diameter: Int): Bitmap {
            val bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val radius = diameter / 2f
            val paint = Paint()

            paint.color = 0x005EF7.opaque
            canvas.drawCircle(radius, radius, radius, paint)

            // With diameter 24 the radius is 12 and the inner radius 7, so the ring is 5 px wide.
            val innerRadius = 7 * radius / 12
            paint.color = 0xffffffff.toInt()
            canvas.drawCircle(radius, radius, innerRadius, paint)

            return bitmap
        }
    }
}
