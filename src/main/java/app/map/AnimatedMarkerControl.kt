package app.map

import android.graphics.Bitmap
import com.google.android.gms.maps.model.LatLng

/**
 * A member on the map (MapAdapter.addMemberMarker): the photo marker, its accuracy circle and the
 * status (problem) label above it. MapMarkerController updates it and pulses the circle.
 */
interface AnimatedMarkerControl : MapItem {
    /** The member id the marker was made for. */
    val id: String

    val isVisible: Boolean

    /** The accuracy radius last set; the pulse grows the drawn circle up to it. */
    val baseValue: Double

    fun setPosition(value: LatLng)

    /** Sets the accuracy radius in metres (also the drawn circle). */
    fun setAccuracy(accuracy: Float)

    /** Draws the circle at this radius without changing baseValue. */
    fun setPulse(radius: Double)

    fun setOpacity(opacity: Float)

    /** Shows or hides the marker and its circle; the status label is left as is. */
    fun setVisible(visible: Boolean)

    /** Shows the status label when the member has a significant issue. */
    fun setSignificantIssue(visible: Boolean)

    /** Replaces the marker icon with the member's photo marker. */
    fun setIconBitmap(bitmap: Bitmap)

    /** Lifts the marker and drops it back with a bounce. */
    fun bounce()

    fun setZIndex(zIndex: Float)
}
