package app.map

import com.google.android.gms.maps.model.LatLng

/**
 * The history pointer placed by MapAdapter.addPlaceholder: moved along a member's history and
 * hidden when the history is cleared.
 */
interface PointerControl {
    fun setPosition(value: LatLng)

    fun setVisible(visible: Boolean)
}
