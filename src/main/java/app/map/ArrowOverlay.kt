package app.map

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

/**
 * Each ArrowControl call goes straight to the wrapped Marker, which keeps all state.
 */
class ArrowOverlay(private val arrow: Marker) : ArrowControl {
    override fun setPosition(value: LatLng) = arrow.setPosition(value)
    override fun setBearing(bearing: Float) = arrow.setRotation(bearing)
    override fun remove() = arrow.remove()
    override fun setVisible(visible: Boolean) = arrow.setVisible(visible)
}
