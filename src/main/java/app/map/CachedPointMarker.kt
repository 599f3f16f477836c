package app.map

import com.google.android.gms.maps.model.LatLng
import com.norleren.gl.maps.HistoryPoint
import com.google.android.gms.maps.model.Marker

/**
 * HistoryPoint adapter over a [Marker] whose position and time are
 * read once at creation.
 */
class CachedPointMarker(private val point: Marker) : HistoryPoint {
    /**
     * Read once at construction, so later marker moves are not seen here.
     */
    override val position: LatLng = point.getPosition()
    /**
     * The marker tag must be a Long, or construction throws.
     */
    override val time: Long = point.tag as Long

    override fun remove() = point.remove()
}
