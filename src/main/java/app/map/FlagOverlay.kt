/*
 * Forwards visibility and removal to a flag marker together with its circle, so the pair shows,
 * hides and disappears as one. Only the flag can be made draggable.
 */
package app.map

import com.norleren.gl.maps.ZoneLabelProvider
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Marker

class FlagOverlay(
    private val flag: Marker,
    private val circle: Circle
) : ZoneLabelProvider {
    override fun setVisible(visible: Boolean) {
        flag.setVisible(visible)
        circle.setVisible(visible)
    }

    fun setDraggable(draggable: Boolean) {
        flag.setDraggable(draggable)
    }

    override fun remove() {
        flag.remove()
        circle.remove()
    }
}
