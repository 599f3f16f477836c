/*
 * Applies visibility and removal to the flag placemark and its circle together, so the pair shows,
 * hides and disappears as one. Only the flag can be dragged.
 */
package app.map

import com.norleren.gl.maps.ZoneLabelProvider
import com.yandex.mapkit.map.CircleMapObject
import com.yandex.mapkit.map.PlacemarkMapObject

class YandexFlagOverlay(
    private val flag: PlacemarkMapObject,
    private val circle: CircleMapObject
) : ZoneLabelProvider {
    override fun setVisible(visible: Boolean) {
        flag.isVisible = visible
        circle.isVisible = visible
    }

    fun setDraggable(draggable: Boolean) {
        flag.isDraggable = draggable
    }

    override fun remove() {
        flag.removeMapObject()
        circle.removeMapObject()
    }
}
