/*
 * Wraps one polyline so that RouteSegments.remove takes it off the map.
 */
package app.map

import com.norleren.gl.maps.RouteSegments
import com.google.android.gms.maps.model.Polyline

class LineOverlay(private val line: Polyline) : RouteSegments {
    override fun remove() = line.remove()
}
