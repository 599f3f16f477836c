/*
 * Moves, shows or hides one MapKit placemark, converting each LatLng to a MapKit point before
 * setting its geometry.
 */
package app.map

import com.google.android.gms.maps.model.LatLng
import com.yandex.mapkit.map.PlacemarkMapObject

class YandexPointerOverlay(private val pointer: PlacemarkMapObject) : PointerControl {
    override fun setPosition(value: LatLng) = pointer.setGeometry(value.toPoint())
    override fun setVisible(visible: Boolean) { pointer.isVisible = visible }
}
