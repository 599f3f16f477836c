package app.map

import com.norleren.gl.maps.ZoneLabelProvider
import mapobjects.CircleObject
import mapobjects.MarkerObject

class FlagOverlay(
    private val flag: MarkerObject,
    private val circle: CircleObject
) : ZoneLabelProvider {
    override fun setVisible(z: Boolean) {
        flag.setVisible(z)
        circle.setVisible(z)
    }

    /**
     * Dragging is enabled on the flag only, never on the circle.
     */
    override fun setDraggable(z: Boolean) {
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
