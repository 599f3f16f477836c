package app.map

import com.norleren.gl.maps.ZoneLabelProvider
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Marker

class FlagOverlay(
    private val flag: Marker,
    private val circle: Circle
) : ZoneLabelProvider {
    override fun setVisible(z: Boolean) {
        flag.setVisible(z)
        circle.setVisible(z)
    }

    /**
     * Dragging is enabled on the flag only, never on the circle.
     */
    fun setDraggable(z: Boolean) {
        flag.setDraggable(z)
    }

    /**
     * The flag and circle are removed together.
     */
    override fun remove() {
        flag.remove()
        circle.remove()
    }
}
