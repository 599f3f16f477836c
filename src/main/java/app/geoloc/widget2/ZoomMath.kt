package app.geoloc.widget2

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log2

/** Web-Mercator zoom levels for the OSM snapshot (256 px tiles, as OpenStreetMapMapnik serves). */
object ZoomMath {
    /** Map zoom levels OpenStreetMapMapnik serves. */
    private const val MIN_ZOOM = 0
    private const val MAX_ZOOM = 18

    /** Metres per pixel at zoom 0 on the equator: the earth's circumference over 256 px. */
    private const val EQUATOR_METERS_PER_PIXEL = 2 * PI * 6378137.0 / 256

    /**
     * The deepest zoom level whose ground resolution at [latitude] still shows [metersPerPixel]
     * metres in one pixel, e.g. 2 m/px at the equator gives 16.
     */
    fun zoomLevelFor(latitude: Double, metersPerPixel: Float): Byte {
        val resolutionAtZoom0 = EQUATOR_METERS_PER_PIXEL * cos(latitude * PI / 180)
        val zoom = floor(log2(resolutionAtZoom0 / metersPerPixel)).toInt()
        return zoom.coerceIn(MIN_ZOOM, MAX_ZOOM).toByte()
    }

    /** Throws IllegalArgumentException for a level outside the served range. */
    fun checkZoomLevel(zoomLevel: Byte) {
        require(zoomLevel in MIN_ZOOM..MAX_ZOOM) { "zoom level out of range: $zoomLevel" }
    }
}
