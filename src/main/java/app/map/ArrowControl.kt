package app.map

import com.google.android.gms.maps.model.LatLng

/**
 * The flat heading arrow drawn under a moving member's marker (MapAdapter.addArrow).
 */
interface ArrowControl : MapItem {
    fun setPosition(value: LatLng)

    /** Degrees clockwise from north. */
    fun setBearing(bearing: Float)

    fun setVisible(visible: Boolean)
}
