/*
 * Implements the app's MapAdapter on a Google Maps instance: it adds markers, circles and
 * polylines for members, geozones, history points, arrows and placeholders, and returns each
 * wrapped in a control object the caller keeps. It also moves, zooms and tilts the camera. Marker
 * snippets carry tags that the listeners registered in init decode to pick a callback: "!"+id for
 * status markers, "hp" for history points, a leading '-' for drag snap-back, and anything else is
 * passed on with the marker's position. The callbacks are read only when an event fires, so they
 * can be assigned after construction.
 */
package com.norleren.gl.maps

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Point
import androidx.core.content.ContextCompat
import app.geoloc.R
import app.lorlarix.MemberMarker
import app.map.AnimatedMarker
import app.map.AnimatedMarkerControl
import app.map.ArrowControl
import app.map.ArrowOverlay
import app.map.FlagOverlay
import app.map.CachedPointMarker
import app.map.LineOverlay
import app.map.MapAdapter
import app.map.MapProvider
import app.map.PointerControl
import app.map.PointerOverlay
import app.support.drawableToBitmap
import app.support.getCurrentGlApp
import app.support.toLatLng
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.Containers.Member
import com.norleren.gl.backend.user.UserData
import org.jetbrains.anko.opaque

class GoogleMapAdapter(private val map: GoogleMap) : MapAdapter() {
    override val provider: MapProvider = MapProvider.GOOGLE

    /**
     * Built on first use and then shared by every status marker. If the app instance is null or
     * the drawable can't be loaded, the exception is caught and a 1x1 blank bitmap is used, so the
     * marker is still added but shows nothing.
     */
    private val warningIcon: BitmapDescriptor by lazy {
        val bitmap = try {
            // dp multiplies by the system display density and truncates, e.g. 48 at density 2.75
            // gives 132 px.
            val size = 48.dp
            ContextCompat.getDrawable(getCurrentGlApp()!!, R.drawable.ic_report_problem_black_24dp)!!
                .drawableToBitmap(size, size)
        }catch (e: Exception){
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    init {
        // Bottom padding shifts the camera target and the area fitted by fitCamera up, off the
        // bottom 64dp of the view.
        map.setPadding(0, 0, 0, 64.dp)
        // A long press moves the camera to the pressed point at the current zoom, then reports a
        // null id through onInfoWindowClick.
        map.setOnMapLongClickListener { pos ->
            center = pos
            onInfoWindowClick?.invoke(null)
        }

        // Markers whose title starts with '-' snap back to where the drag began
        map.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener{
            // Only assigned in onMarkerDragStart and read in onMarkerDragEnd. A marker must go
            // through onMarkerDragStart before onMarkerDragEnd, or this lateinit property is read
            // unset.
            lateinit var initialPosition: LatLng
            override fun onMarkerDragEnd(marker: com.google.android.gms.maps.model.Marker) {
                if (marker.snippet?.get(0)?.equals('-')==true){
                    marker.position = initialPosition
                }
            }
            override fun onMarkerDrag(marker: com.google.android.gms.maps.model.Marker) {

            }
            override fun onMarkerDragStart(marker: com.google.android.gms.maps.model.Marker) {
                if (marker.snippet?.get(0)?.equals('-')==true){
                    initialPosition = marker.position
                    // The full snippet, '-' included, is reported as the drag starts, before the
                    // marker has moved.
                    onInfoWindowClick?.invoke(marker.snippet)
                }
            }
        })

        map.uiSettings.isMapToolbarEnabled = false
        // Markers for which isDraggable is true are ignored. The handler returns true in every branch.
        map.setOnMarkerClickListener { marker ->
            if (!marker.isDraggable){
                val id = marker.snippet?: return@setOnMarkerClickListener true
                // '!' prefixes a member's status marker, "hp" tags a history point
                when {
                    id[0] == '!' -> {
                        // substring(1) drops the '!' so the callback gets the bare member id that
                        // addMemberMarker put after it.
                        onZoneClick?.invoke(id.substring(1))
                    }
                    id == "hp" -> {
                        // A new wrapper is built around the clicked marker, whose tag still holds
                        // the time set in addMarker.
                        onMarkerClick?.invoke(CachedPointMarker(marker))
                    }
                    else -> {
                        // Any other snippet, such as a member id from addMemberMarker or a zone
                        // key from addCircleZone, goes out with the marker's position.
                        onLongClick?.invoke(id, marker.position)
                    }
                }
            }
            // Returning true suppresses the map's default reaction of centering on the marker and
            // opening its info window.
            true
        }
    }

    /**
     * Theme 0 is the day style, 1 the night style and 2 satellite imagery; any other value leaves
     * the map unchanged and returns the sun icon. The returned drawable id is the icon for the
     * chosen theme.
     */
    override fun applyTheme(ctx: Context, theme: Int): Int {
        var iconId = R.drawable.ic_sun
        when(theme){
            0 ->{
                iconId = R.drawable.ic_sun
                map.mapType = GoogleMap.MAP_TYPE_NORMAL
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(ctx, R.raw.map_style_day))
            }
            1 ->{
                iconId = R.drawable.ic_moon
                map.mapType = GoogleMap.MAP_TYPE_NORMAL
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(ctx, R.raw.map_style_night))
            }
            2 -> {
                iconId = R.drawable.ic_planet_earth
                map.mapType = GoogleMap.MAP_TYPE_SATELLITE
            }
        }
        return iconId
    }

    override fun zoomTo(zoom: Float) {
        map.moveCamera(CameraUpdateFactory.zoomTo(zoom))
    }

    /**
     * An empty list leaves the camera alone, a single point only recenters at the current zoom,
     * and two or more points are fitted into the view with a 48dp margin.
     */
    override fun fitCamera(points: List<LatLng>){
        when (points.size) {
            0 -> {
                return
            }
            1 -> {
                center = points[0]
            }
            else -> {
                var boundsBuilder = LatLngBounds.Builder()
                for (point in points) {
                    boundsBuilder = boundsBuilder.include(point)
                }
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 48.dp))
            }
        }
    }

    // Tilts the camera more the closer it is zoomed in; an already tilted camera is reset to flat
    override fun toggleTilt() {
        val cameraPosition = map.cameraPosition
        val zoom = cameraPosition.zoom
        // Anything over 29 degrees counts as tilted; every tilt chosen below is at least 30, so a
        // second call always flattens.
        val newTilt = if (cameraPosition.tilt > 29.0f) 0.0f
        else when {
            zoom in 0.0f..10.0f -> 30f
            // Linear within each band and continuous at the edges: zoom 12 gives 30 + 2 * 15 / 4 =
            // 37.5, and zoom 14.75 gives 45 + 0.75 * 22.5 / 1.5 = 56.25. Shared range ends take
            // the earlier branch, which yields the same value.
            zoom in 10.0f..14.0f -> 30f + (zoom - 10) * (45f - 30f) / 4f
            zoom in 14.0f..15.5f -> 45f + (zoom - 14) * (67.5f - 45f) / 1.5f
            else -> 67.5f
        }
        // The builder copies the current position, so target, zoom and bearing stay as they are
        // and only the tilt changes, applied at once without animation.
        val tilted = CameraPosition.Builder(cameraPosition).tilt(newTilt).build()
        map.moveCamera(CameraUpdateFactory.newCameraPosition(tilted))
    }

    /**
     * The flat arrow turns with the map, rotated by heading degrees clockwise from north around
     * its centre; the very low zIndex draws it beneath the other markers.
     */
    override fun addArrow(pos: LatLng, heading: Float): ArrowControl {
        val marker = map.addMarker(MarkerOptions()
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_arrow_up))
            .position(pos)
            .rotation(heading)
            .anchor(0.5f, 0.5f)
            .flat(true)
            .zIndex(-999.0f))!!
        return ArrowOverlay(marker)
    }

    override fun addPolyline(p1: HistoryPoint, p2: HistoryPoint): RouteSegments {
        // Two history points are joined by a 3dp line, dashed when RouteSegments.shouldSplit flags
        // the pair as a break and solid otherwise (a null pattern).
        val line = map.addPolyline(
            PolylineOptions()
                .add(p1.position, p2.position)
                .color(0x00C7A0.opaque)
                .width(3.dp.toFloat())
                .pattern(if(RouteSegments.shouldSplit(
                    p1, p2
                )) listOf(Dash(30f), Gap(30f)) else null))
        return LineOverlay(line)
    }

    override fun addMarker(pos: LatLng, time: Long, size: Int): HistoryPoint {
        // The "hp" snippet is what the click handler turns back into a CachedPointMarker.
        val marker = map.addMarker(
            MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(HistoryPoint.createCircleBitmap(size)))
                .position(pos)
                .flat(true)
                .snippet("hp")
                .anchor(0.5f, 0.5f))!!
        // The point's time travels on the marker as its tag.
        marker.tag = time
        return CachedPointMarker(marker)
    }

    override fun addPlaceholder(pos: LatLng): PointerControl {
        val marker = map.addMarker(
            MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.history_pointer))
                .position(pos))!!
        return PointerOverlay(marker)
    }

    override fun addMemberMarker(member: Member): AnimatedMarkerControl {
        // Without a location the marker sits at 0,0 and is hidden; a location whose latitude is
        // exactly 0.0 is also treated as unknown.
        val pos = member.location?.toLatLng()?: LatLng(0.0, 0.0)
        val locationKnown = member.location?.let {
            it.latitude!=0.0
        }?: false
        // Members with index 0 or below are drawn half transparent while UserData.visible is
        // false.
        val main = map.addMarker(
            MarkerOptions()
                .position(pos)
                .alpha(if (member.index <= 0 && !UserData.visible) 0.5f else 1.0f)
                .visible(locationKnown)
                .snippet(member.id)
                .draggable(false))!!

        // Accuracy ring around the member, with member.acc used as the radius in metres and no
        // fill.
        val geoClip = map.addCircle(
            CircleOptions()
                .center(pos)
                .strokeWidth(3.dp.toFloat())
                .strokeColor(0x005EF7.opaque)
                .radius(member.acc.toDouble())
                .fillColor(0)
                .visible(locationKnown))

        var statusMarker: com.google.android.gms.maps.model.Marker? = null
        // Only members with index > 0 get a status marker. Its "!" prefix routes clicks to onZoneClick
        // with the id alone.
        if (member.index>0){
            // Anchor y 2.9 puts the point 2.9 icon heights below the icon's top edge, so the
            // warning floats above the member. It is shown only while hasSignificantIssue is true.
            statusMarker = map.addMarker(
                MarkerOptions()
                    .snippet("!"+member.id)
                    .visible(member.hasSignificantIssue)
                    .icon(warningIcon)
                    .position(pos)
                    .anchor(0.5f, 2.9f)
                    .draggable(false))
        }

        val animatedMarker = AnimatedMarker(main, geoClip, statusMarker)

        // The icon is set when the loader calls back, so the marker shows the default pin until
        // then; member.id must be non-null here.
        MemberMarker(member.id!!).loadMarkerBitmap{bitmap ->
            animatedMarker.setIconBitmap(bitmap)
        }
    return animatedMarker
    }

    override fun addCircleZone(key: String, zone: Geozone): ZoneLabelProvider {
        val app = getCurrentGlApp()!!
        val labelMarker = ZoneLabelProvider.renderLabel(zone.name)
        // The anchor sits 66 px from the left and 8 px above the bottom of the label bitmap, e.g.
        // a 200x80 label gives (0.33, 0.9), so the same pixel lands on the zone centre whatever
        // the text width. The marker can be dragged only when user.role is false.
        val main = map.addMarker(
            MarkerOptions()
                .position(zone.center)
                .snippet(key)
                .icon(BitmapDescriptorFactory.fromBitmap(labelMarker))
                .anchor(66f/labelMarker.width, 1f - 8f/labelMarker.height)
                .draggable(!app.user.role)
                .rotation(-23.47f))!!

            // Translucent blue fill (alpha 0x45) with no outline; the radius is in metres.
            val ring = map.addCircle(
            CircleOptions()
                .center(zone.center)
                .radius(zone.radius)
                .fillColor(0x45005EF7)
                .strokeWidth(0f))

        return FlagOverlay(main, ring)
        }

    override var center: LatLng
        get() = map.cameraPosition.target
        set(center) {
            // Jumps without animation and keeps zoom, tilt and bearing.
            map.moveCamera(CameraUpdateFactory.newLatLng(center))
        }

    override val zoom: Float
        get() = map.cameraPosition.zoom

    override fun toLatLng(point: Point): LatLng {
        // Uses the current projection, so the same screen point maps to a different position after
        // the camera moves.
        return map.projection.fromScreenLocation(point)
    }

    override fun moveCamera(center: LatLng, newZoom: Float) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, newZoom))
    }

    override fun setMaxZoom(zoom: Float){
        map.setMaxZoomPreference(zoom)
    }

    override var onCameraMove: (() -> Unit)? = null
        set(callback) {
            // Passing null removes the listener. It fires when the camera comes to rest.
            field = callback
            map.setOnCameraIdleListener(callback?.let { GoogleMap.OnCameraIdleListener { it() } })
        }

    override var onCameraIdle: (() -> Unit)? = null
        set(callback) {
            // Fired by a tap on the map; the position passed to the listener is dropped.
            map.setOnMapClickListener(callback?.let { GoogleMap.OnMapClickListener { _ -> it() } })
            field = callback
        }

    companion object{

    }
}

/** Density-independent pixels to pixels at the device's density. */
private val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
