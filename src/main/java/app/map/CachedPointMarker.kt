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
    private val position: LatLng = point.getPosition()
    /**
     * The marker id must be a Long, or construction throws.
     */
    private val id: Long = point.tag as Long

    override fun getTime(): Long = id
    override fun getPosition(): LatLng = position
    override fun remove() = point.remove()
}
