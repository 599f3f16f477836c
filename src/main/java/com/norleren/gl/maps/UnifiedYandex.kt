/*
 * Adapts a Yandex MapKit map view to the MapAdapter interface. It handles camera moves, theme
 * switching between the vector map, night mode and a custom satellite tile layer, and drawing
 * history points, polylines, member markers and circular zones as map objects. The constructor
 * starts MapKit, binds the view found in the activity, registers this object as the camera and
 * input listener, and ties MapKit start and stop to the activity lifecycle. Taps and drags on map
 * objects go through shared listeners that read each object's userData and forward to callbacks
 * inherited from MapAdapter. Most camera changes keep the current azimuth and tilt and animate
 * linearly over 0.3 s.
 */
package com.norleren.gl.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.family.BaseMapActivity
import app.geoloc.R
import app.lorlarix.MemberMarker
import app.map.AnimatedMarkerControl
import app.map.ArrowControl
import app.map.ArrowMarker
import app.map.MapAdapter
import app.map.MapProvider
import app.map.PlacemarkMarker
import app.map.PointerControl
import app.map.PolylineWrapper
import app.map.TileUrlProvider
import app.map.YandexAnimatedMarker
import app.map.YandexFlagOverlay
import app.map.YandexPointerOverlay
import app.map.toLatLng
import app.map.toPoint
import app.support.getCurrentGlApp
import app.support.getKglFromActivity
import app.support.getRemoteConfig
import app.support.drawableToBitmap
import app.support.rotateBitmap
import app.support.toLatLng
import org.jetbrains.anko.dip
import org.jetbrains.anko.opaque
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.Containers.Member
import com.norleren.gl.backend.user.UserData
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.BoundingBox
import com.yandex.mapkit.geometry.Circle
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.geometry.Polyline
import com.yandex.mapkit.geometry.geo.Projections
import com.yandex.mapkit.images.DefaultImageUrlProvider
import com.yandex.mapkit.layers.Layer
import com.yandex.mapkit.layers.LayerOptions
import com.yandex.mapkit.layers.OverzoomMode
import com.yandex.mapkit.logo.Alignment
import com.yandex.mapkit.logo.HorizontalAlignment
import com.yandex.mapkit.logo.VerticalAlignment
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.CameraUpdateReason
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.MapObject
import com.yandex.mapkit.map.MapObjectDragListener
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.MapType
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import java.lang.ref.WeakReference

class UnifiedYandex(activity: BaseMapActivity) : MapAdapter(), CameraListener, InputListener {
    val mapView: MapView
    private val map: Map
    private val mapType: MapProvider = MapProvider.YANDEX
    /**
     * Used as a Boolean in addCircleZone: when true, zone flags are neither draggable nor given
     * the drag listener.
     */
    private var readOnly = activity.getKglFromActivity().user.role
    private val dragListener: MapObjectDragListener
    /**
     * Numerator of the zone flag's horizontal anchor. For example, 56 dp at density 2 is 112 px,
     * so a 224 px wide label gets anchor x 0.5.
     */
    private val iconSizePx: Float
    private val memberTapListener: MapObjectTapListener
    private val offsetTapListener: MapObjectTapListener
    private val markerTapListener: MapObjectTapListener

    private var satelliteLayer: Layer? = null
    private val tileProvider: TileUrlProvider
    /**
     * Built on first use by an offset marker as a 48 dp square bitmap. If anything throws, it
     * falls back to a 1×1 ARGB_8888 bitmap so the marker still gets an icon.
     */
    private val markerIconLazy = lazy {
        val bitmap = try {
            val size = getCurrentGlApp()!!.dip(48)
            ContextCompat.getDrawable(getCurrentGlApp()!!, R.drawable.ic_report_problem_black_24dp)!!
                .drawableToBitmap(size, size)
        } catch (e: Exception) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        ImageProvider.fromBitmap(bitmap)
    }

    private val markerIcon: ImageProvider
        get() = markerIconLazy.value

    init {
        // MapKit is initialized before the map view and its map are read below.
        MapKitFactory.initialize(activity)
        mapView = activity.findViewById(R.id.yandex_map)
        map = mapView.map
        map.addCameraListener(this)
        map.addInputListener(this)
        map.isFastTapEnabled = true
        map.isRotateGesturesEnabled = true
        map.isScrollGesturesEnabled = true
        map.isTiltGesturesEnabled = true
        map.isZoomGesturesEnabled = true
        map.logo.setAlignment(Alignment(HorizontalAlignment.LEFT, VerticalAlignment.BOTTOM))
        // Forwards ON_START and ON_STOP to both the MapKit instance and the view, factory first in
        // each case, so the map runs only while the activity is started.
        activity.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onStart() {
                MapKitFactory.getInstance().onStart()
                mapView.onStart()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onStop() {
                MapKitFactory.getInstance().onStop()
                mapView.onStop()
            }
        })
        // Only drag start acts: it reports the dragged zone's key through onInfoWindowClick. Drag
        // moves and drag end are ignored, so the new position is not reported here.
        dragListener = object : MapObjectDragListener {
            override fun onMapObjectDrag(mapObject: MapObject, point: com.yandex.mapkit.geometry.Point) {}
            override fun onMapObjectDragStart(mapObject: MapObject) {
                onInfoWindowClick?.invoke(mapObject.userData as? String)
            }

            override fun onMapObjectDragEnd(mapObject: MapObject) {}
        }
        iconSizePx = activity.dip(56).toFloat()
        // Member placemarks carry their member id as a String in userData. A non-String returns
        // false so the tap is not consumed; otherwise onLongClick gets the id and the tapped
        // point.
        memberTapListener = MapObjectTapListener { mapObject, point ->
            val memberId = mapObject.userData as? String ?: return@MapObjectTapListener false
            onLongClick?.invoke(memberId, point.toLatLng())
            true
        }
        // Offset markers are tagged "!" plus the member id; substring(1) strips the prefix, so
        // "!abc" reports "abc" to onZoneClick.
        offsetTapListener = MapObjectTapListener { mapObject, _ ->
            val taggedId = mapObject.userData as? String ?: return@MapObjectTapListener false
            onZoneClick?.invoke(taggedId.substring(1))
            true
        }
        // Wraps the tapped placemark in a new PlacemarkMarker on each tap; non-placemark objects
        // are not consumed.
        markerTapListener = MapObjectTapListener { mapObject, _ ->
            if (mapObject is PlacemarkMapObject) {
                onMarkerClick?.invoke(PlacemarkMarker(mapObject))
                true
            } else {
                false
            }
        }
        tileProvider = TileUrlProvider()
    }

    override var center: LatLng
        get() = map.cameraPosition.target.toLatLng()
        set(value) {
            val cameraPosition = map.cameraPosition
            val position = CameraPosition(
                value.toPoint(),
                cameraPosition.zoom,
                cameraPosition.azimuth,
                cameraPosition.tilt
            )
            map.move(position, Animation(Animation.Type.LINEAR, .3f), null)
        }

    /**
     * Does nothing when no layer exists, so the map type is left unchanged in that case.
     */
    private fun removeSatelliteLayer() {
        if (satelliteLayer == null) {
            return
        }
        satelliteLayer!!.remove()
        satelliteLayer = null
        map.mapType = MapType.VECTOR_MAP
    }

    private fun showSatelliteLayer() {
        // The base map is hidden before the early return, so repeated calls keep it hidden even
        // when the layer already exists.
        map.mapType = MapType.NONE
        if (satelliteLayer != null) {
            return
        }
        val projection = Projections.getWgs84Mercator()
        val layerOptions = LayerOptions(
            true, false,
            true, true, 0,
            OverzoomMode.WITH_PREFETCH, false
        )
        satelliteLayer = map.addLayer(
            "satellite",
            "image/jpeg",
            layerOptions,
            tileProvider,
            DefaultImageUrlProvider(),
            projection
        )
        satelliteLayer?.invalidate("3.891.0")
        // Night mode stays on because applyTheme returns before its shared reset.
        map.isNightModeEnabled = true
    }

    /**
     * Mode 0, and the fallback case when the remote flag is off, fall through to the shared day
     * reset: night mode off, theme 0, sun icon. Mode 1 returns the moon icon with night mode on.
     * Other modes return the earth icon only when the remote flag allows satellite.
     */
    override fun applyTheme(ctx: Context, mode: Int): Int {
        when (mode) {
            0 -> {
                removeSatelliteLayer()
            }
            1 -> {
                removeSatelliteLayer()
                // The chosen theme is stored in UserData.mapTheme, with 0 for day, 1 for night and
                // 2 for satellite.
                UserData.mapTheme = 1
                map.isNightModeEnabled = true
                return R.drawable.ic_moon
            }
            else -> {
                if (getRemoteConfig().getBoolean("is_yandex_satellite_enabled")) {
                    showSatelliteLayer()
                    UserData.mapTheme = 2
                    return R.drawable.ic_planet_earth
                }
                map.mapType = MapType.VECTOR_MAP
            }
        }
        map.isNightModeEnabled = false
        UserData.mapTheme = 0
        return R.drawable.ic_sun
    }

    override fun zoomTo(zoom: Float) {
        val cameraPosition = map.cameraPosition
        val position = CameraPosition(
            cameraPosition.target, zoom,
            cameraPosition.azimuth, cameraPosition.tilt
        )
        map.move(position, Animation(Animation.Type.LINEAR, .3f), null)
    }

    override fun fitCamera(latLngs: List<LatLng>) {
        // An empty list leaves the camera alone, and a single point recenters without changing
        // zoom. Two or more points are merged into a southwest/northeast box that the map turns
        // into a camera position.
        if (latLngs.isEmpty()) return
        if (latLngs.size == 1) {
            center = latLngs.first()
            return
        }
        var boundsBuilder = LatLngBounds.Builder()
        for (latLng in latLngs) {
            boundsBuilder = boundsBuilder.include(latLng)
        }
        val bounds = boundsBuilder.build()
        map.move(
            map.cameraPosition(
                BoundingBox(
                    bounds.southwest.toPoint(),
                    bounds.northeast.toPoint()
                )
            ),
            Animation(Animation.Type.LINEAR, .3f),
            null
        )
    }

    override fun toggleTilt() {
        // toggle tilt
        val cameraPosition = map.cameraPosition
        // Only a tilt of exactly 0 goes to 45; any other tilt, for example 30, goes back to 0.
        val newTilt = if (cameraPosition.tilt == 0.0f) 45f else 0f
        val position = CameraPosition(
            cameraPosition.target, cameraPosition.zoom,
            cameraPosition.azimuth, newTilt
        )
        map.move(position, Animation(Animation.Type.LINEAR, .3f), null)
    }

    override fun addArrow(pos: LatLng, bearing: Float): ArrowControl {
        // The placemark starts without an icon. ArrowMarker receives the resources through a weak
        // reference, and the bearing is applied right away.
        val mapObject = map.mapObjects.addPlacemark(
            pos.toPoint()
        )
        return ArrowMarker(mapObject, WeakReference(mapView.resources))
            .also { it.setBearing(bearing) }
    }

    override fun addPolyline(start: HistoryPoint, finish: HistoryPoint): RouteSegments {
        val polyline = map.mapObjects.addPolyline(
            Polyline(
                listOf(start.position.toPoint(), finish.position.toPoint())
            )
        ).also {
            // opaque forces full alpha onto the RGB value.
            it.setStrokeColors(listOf(0x00C7A0.opaque))
            it.strokeWidth = 2.0f
            // Segments that RouteSegments.shouldSplit marks are drawn with equal 30-unit dashes and
            // gaps.
            if (RouteSegments.shouldSplit(start, finish)) {
                it.dashLength = 30f
                it.gapLength = 30f
            }
        }
        return PolylineWrapper(polyline)
    }

    /**
     * The timestamp is stored in userData. The flat icon lies in the map plane, and taps are
     * reported as a fresh PlacemarkMarker.
     */
    override fun addMarker(position: LatLng, time: Long, size: Int): HistoryPoint {
        val marker = map.mapObjects.addPlacemark(
            position.toPoint(),
            ImageProvider.fromBitmap(HistoryPoint.createCircleBitmap(size)),
            IconStyle().also { it.setFlat(true) }
        ).also {
            it.userData = time
            it.addTapListener(markerTapListener)
        }
        return PlacemarkMarker(marker)
    }

    override fun addPlaceholder(position: LatLng): PointerControl {
        val marker = map.mapObjects.addPlacemark(
            position.toPoint(),
            ImageProvider.fromResource(mapView.context, R.drawable.history_pointer),
            IconStyle().also {
                // Anchor (0.5, 1) puts the bottom centre of the pointer image on the position.
                it.anchor = PointF(.5f, 1f)
            }
        )
        return YandexPointerOverlay(marker)
    }

    override fun addMemberMarker(member: Member): AnimatedMarkerControl {
        Log.d("Adding member", member.toString())

        Log.wtf("Adding member", member.id!!)
        // A non-null location takes priority over the lat/lng fields, and the member id must be
        // non-null or this throws.
        val position = (member.location?.toLatLng() ?: LatLng(member.lat, member.lng)).toPoint()
        val memberMarker = map.mapObjects.addPlacemark(position).also {
            it.userData = member.id
            it.addTapListener(memberTapListener)
        }
        // The circle's radius is the accuracy value, drawn with a 2-unit opaque blue stroke and a
        // zero fill colour.
        val memberCircle = map.mapObjects.addCircle(
            Circle(position, member.acc),
            0x005EF7.opaque,
            2f,
            0
        )
        // The pointer drawable is shown until loadMarkerBitmap hands a bitmap to its callback.
        memberMarker.setIcon(
            ImageProvider.fromResource(
                mapView.context,
                R.drawable.history_pointer
            )
        )
        // The offset marker exists only for index > 0. It is also hidden unless
        // hasSignificantIssue is set.
        val offsetMarker: PlacemarkMapObject? = if (member.index > 0) {
            map.mapObjects.addPlacemark(position).also {
                it.userData = "!" + member.id
                it.addTapListener(offsetTapListener)
                it.setIcon(markerIcon)
                it.isVisible = member.hasSignificantIssue && member.index > 0
                it.setIconStyle(IconStyle().also {
                    // An anchor y of 2.9 puts the map point 2.9 icon heights below the icon's top
                    // edge, so the warning icon floats about 1.9 heights above the member.
                    it.anchor = PointF(.5f, 2.9f)
                })
            }
        } else {
            null
        }
        val yandexAnimatedMarker = YandexAnimatedMarker(memberMarker, memberCircle, offsetMarker)

        MemberMarker(member.id!!, mapView.context)
            .loadMarkerBitmap {
                yandexAnimatedMarker.setIconBitmap(it)
            }
        Log.wtf("Adding member", member.index.toString())
        yandexAnimatedMarker.setOpacity(1f)
        // A member with zero accuracy is added but hidden.
        if (member.acc == 0f) {
            yandexAnimatedMarker.setVisible(false)
        }
        return yandexAnimatedMarker
    }

    override fun addCircleZone(key: String, zone: Geozone): ZoneLabelProvider {
        // The flag's userData is the zone key, which the drag listener later reports.
        val flag = (map.mapObjects.addPlacemark(zone.center.toPoint())).also {
            it.userData = key
            it.isDraggable = !readOnly
            if (!readOnly) it.setDragListener(dragListener)
        }
        var bitmap = ZoneLabelProvider.renderLabel(zone.name)
        // The label bitmap is rotated by -23.74 degrees before it becomes the flag icon. Its width
        // after rotation sets the anchor below.
        bitmap = bitmap.rotateBitmap(-23.74f)
        flag.setIcon(ImageProvider.fromBitmap(bitmap))
        flag.setIconStyle(
            IconStyle().also {
                it.anchor = PointF(iconSizePx / bitmap.width, .9f)
            }
        )
        // The stroke is fully transparent with zero width. The fill 0x45005EF7 is the same blue
        // with alpha 0x45, about 27 % opacity.
        val circle = map.mapObjects.addCircle(
            Circle(zone.center.toPoint(), zone.radius.toFloat()),
            0,
            0f,
            0x45005EF7
        )
        return YandexFlagOverlay(flag, circle)
    }

    /**
     * Sets the target and zoom together in one animation, keeping azimuth and tilt.
     */
    override fun moveCamera(center: LatLng, zoom: Float) {
        val cameraPosition = map.cameraPosition
        val position = CameraPosition(
            center.toPoint(), zoom,
            cameraPosition.azimuth, cameraPosition.tilt
        )
        map.move(position, Animation(Animation.Type.LINEAR, .3f), null)
    }

    override fun setMaxZoom(zoom: Float) {}
    override val zoom: Float get() = map.cameraPosition.zoom

    override fun onCameraPositionChanged(
        map: Map,
        cameraPosition: CameraPosition,
        cameraUpdateReason: CameraUpdateReason,
        finished: Boolean
    ) {
        // Intermediate animation frames are ignored; onCameraMove fires only once a camera update
        // finishes.
        if (finished) {
            onCameraMove?.invoke()
        }
    }

    override fun onMapLongTap(map: Map, point: com.yandex.mapkit.geometry.Point) {
        // Recenters on the pressed point, then passes null to onInfoWindowClick, unlike a zone
        // drag, which passes the zone key.
        center = point.toLatLng()
        onInfoWindowClick?.invoke(null)
    }

    override fun onMapTap(map: Map, point: com.yandex.mapkit.geometry.Point) {
        onCameraIdle?.invoke()
    }

    override val provider: MapProvider get() = mapType
    /**
     * Interpolates linearly between the visible region's top-left and bottom-right corners,
     * ignoring tilt and rotation. For example, with width 1000, longitudes 30 to 31 and x 250,
     * longitude is 30.25. With height 2000, latitudes 60 to 59 and y 500, latitude is 59.75.
     */
    override fun toLatLng(point: android.graphics.Point): LatLng {
        val width = mapView.width
        val height = mapView.height
        val region = map.visibleRegion
        val lngDiff = region.bottomRight.longitude - region.topLeft.longitude
        val latDiff = region.bottomRight.latitude - region.topLeft.latitude
        val x = point.x.toDouble()
        val lngByX = x * lngDiff / width + region.topLeft.longitude
        val y = point.y.toDouble()
        val latByY = latDiff * y / height + region.topLeft.latitude
        return LatLng(latByY, lngByX)
    }

    companion object
}
