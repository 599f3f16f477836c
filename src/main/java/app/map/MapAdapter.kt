/*
 * Defines a map-engine-neutral surface where callers work in Google LatLng coordinates and each
 * subclass translates calls to its own SDK. The add methods return control objects (history
 * points, markers, arrows, zone labels, route segments) that callers keep so they can move or
 * remove them later. Map events are offered through nullable lambda properties, which stay null
 * until a caller assigns one.
 */
package app.map

import android.content.Context
import android.graphics.Point
import com.google.android.gms.maps.model.LatLng
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.Containers.Member
import com.norleren.gl.maps.HistoryPoint
import com.norleren.gl.maps.RouteSegments
import com.norleren.gl.maps.ZoneLabelProvider

abstract class MapAdapter {

    abstract val provider: MapProvider

    abstract var center: LatLng

    open fun centerOn(center: LatLng) {
        // Default centring reuses moveCamera at a fixed zoom of about 15.44, so a subclass that
        // only implements moveCamera still supports centring.
        moveCamera(center, 15.439258f)
    }

    abstract fun toLatLng(point: Point): LatLng

    abstract fun setMaxZoom(zoom: Float)

    abstract val zoom: Float

    abstract fun moveCamera(position: LatLng, zoom: Float)

    /** Both adapters zoom the camera to this level (ZoneEdit caps the zoom at 16.5 with it). */
    abstract fun zoomTo(zoom: Float)

    abstract fun addMarker(position: LatLng, time: Long, size: Int): HistoryPoint

    abstract fun addPlaceholder(position: LatLng): PointerControl

    abstract fun addMemberMarker(member: Member): AnimatedMarkerControl

    abstract fun addArrow(geoPoint: LatLng, bearing: Float): ArrowControl

    /**
     * The returned provider is what MapMarkerController keeps per zone key and later removes
     * through it.
     */
    abstract fun addCircleZone(key: String, zone: Geozone): ZoneLabelProvider

    abstract fun addPolyline(first: HistoryPoint, second: HistoryPoint): RouteSegments

    abstract fun fitCamera(points: List<LatLng>)

    abstract fun toggleTilt()

    open var onZoneClick: ((String) -> Unit)? = null

    open var onLongClick: ((String, LatLng) -> Unit)? = null

    /** Called with a zone key when a zone flag is dragged, and with null on a long press. */
    open var onInfoWindowClick: ((String?) -> Unit)? = null

    open var onMarkerClick: ((HistoryPoint) -> Unit)? = null

    open var onCameraMove: (() -> Unit)? = null

    open var onCameraIdle: (() -> Unit)? = null

    abstract fun applyTheme(context: Context, theme: Int): Int

}
