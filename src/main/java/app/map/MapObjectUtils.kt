/*
 * Removes a Yandex map object from its parent, ignoring exceptions, and converts between Yandex
 * Point and LatLng.
 */
package app.map

import com.google.android.gms.maps.model.LatLng
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.MapObject

fun MapObject.removeMapObject() {
    try {
        parent.remove(this)
    } catch (e: Exception) {

    }
}

fun Point.toLatLng() = LatLng(latitude, longitude)

fun LatLng.toPoint() = Point(latitude, longitude)
