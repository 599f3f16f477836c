package app.map

import com.norleren.gl.maps.ZoneLabelProvider
import com.yandex.mapkit.map.CircleMapObject
import com.yandex.mapkit.map.PlacemarkMapObject

class YandexFlagOverlay(
    private val flag: PlacemarkMapObject,
    private val circle: CircleMapObject
) : ZoneLabelProvider {
    /**
     * The flag and its circle are always shown or hidden together.
     */
    override fun setVisible(z: Boolean) {
        flag.isVisible = z
        circle.isVisible = z
    }

    /**
     * Dragging is enabled on the flag only, not on the circle.
     */
    fun setDraggable(z: Boolean) {
        flag.isDraggable = z
    }

    override fun remove() {
        flag.removeMapObject()
        circle.removeMapObject()
    }
}
