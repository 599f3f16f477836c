/*
 * Exposes a MapKit placemark as a HistoryPoint, reading time and position from the placemark on
 * every access instead of caching them.
 */
package app.map

import com.google.android.gms.maps.model.LatLng
import com.norleren.gl.maps.HistoryPoint
import com.yandex.mapkit.map.PlacemarkMapObject

class PlacemarkMarker(private val point: PlacemarkMapObject) : HistoryPoint {
    override val time: Long get() = point.userData as Long
    override val position: LatLng get() = point.geometry.toLatLng()
    override fun remove() = point.removeMapObject()
}
