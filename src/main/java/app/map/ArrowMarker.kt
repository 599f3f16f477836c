/*
 * Drives one Yandex placemark as a member's direction arrow behind the ArrowControl interface. It
 * converts shared LatLng positions to Yandex points and redraws the icon for each new bearing.
 */
package app.map

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.PointF
import com.google.android.gms.maps.model.LatLng
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.map.RotationType
import com.yandex.runtime.image.ImageProvider
import app.support.rotateBitmap
import app.geoloc.R
import java.lang.ref.WeakReference

class ArrowMarker(private val arrow: PlacemarkMapObject, private val resources: WeakReference<Resources>) : ArrowControl {

    override fun setPosition(value: LatLng) {
        arrow.geometry = value.toPoint()
    }

    override fun setBearing(bearing: Float) {
        // Resources are held weakly; once they are gone the bearing update is skipped and the
        // previous icon stays.
        val res = resources.get() ?: return
        // arrow icon drawable
        val bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_up)
            .rotateBitmap(bearing)
        arrow.setIcon(
            ImageProvider.fromBitmap(bitmap),
            IconStyle().apply {
                setAnchor(PointF(0.5f, 0.5f))
                setFlat(true)
                setRotationType(RotationType.ROTATE)
                // Centred, flat and turning with the map; the negative z-index draws it beneath
                // objects with a higher z-index.
                setZIndex(-999f)
            }
        )
    }

    override fun remove() {
        arrow.removeMapObject()
    }

    override fun setVisible(visible: Boolean) {
        arrow.isVisible = visible
    }


}
