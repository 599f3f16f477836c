package app.map

import com.norleren.gl.maps.RouteSegments
import mapobjects.PolylineObject

/**
 * Removal is the only RouteSegments operation on the wrapped polyline.
 */
class LineOverlay(private val line: PolylineObject) : RouteSegments {
    override fun remove() = line.remove()
}
