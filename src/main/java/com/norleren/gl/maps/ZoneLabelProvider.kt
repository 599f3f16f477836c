/*
 * Turns a zone name into a bitmap. It builds an off-screen TextView on a flag background, measures
 * it at its natural size, lays it out and draws it onto a canvas of exactly that size.
 * GoogleMapAdapter uses the result as a zone marker icon and anchors it by its pixel size.
 */
package com.norleren.gl.maps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.geoloc.R
import app.map.MapItem
import com.norleren.gl.KGL
import org.jetbrains.anko.textColor

interface ZoneLabelProvider: MapItem {
    fun setVisible(visible: Boolean)

    companion object {
        fun renderLabel(name: String): Bitmap {
            // Throws if the app instance is unset or already cleared.
            val app = KGL.instanceRef!!.get()!!
            val textView = TextView(app).apply {
                setBackgroundResource(R.drawable.blue_flag)
                text = name
                textColor = Color.WHITE
                gravity = Gravity.CENTER
            }

            // UNSPECIFIED with size 0 lets the view take its natural width and height; the same
            // spec serves both axes.
            val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            textView.measure(widthSpec, widthSpec)

            val bitmap = Bitmap.createBitmap(textView.measuredWidth, textView.measuredHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // Layout must come before draw; otherwise the view has empty bounds and nothing
            // reaches the bitmap.
            textView.layout(0, 0, textView.measuredWidth, textView.measuredHeight)
            textView.draw(canvas)

            return bitmap
        }
    }
}
