/*
 * Passes position and visibility changes straight to one Google Maps marker, which holds all
 * pointer state.
 */
package app.map

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

class PointerOverlay(private val pointer: Marker) : PointerControl {
    override fun setPosition(value: LatLng) = pointer.setPosition(value)
    override fun setVisible(visible: Boolean) = pointer.setVisible(visible)
}
