/*
 * Lets a Yandex polyline serve as RouteSegments, removed via removeMapObject.
 */
package app.map

import com.norleren.gl.maps.RouteSegments
import com.yandex.mapkit.map.PolylineMapObject

class PolylineWrapper(private val line: PolylineMapObject) : RouteSegments {
    override fun remove() {
        line.removeMapObject()
    }
}
