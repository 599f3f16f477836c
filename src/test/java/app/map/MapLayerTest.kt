/*
 * Runs each test once per map provider, because the activity picks the provider from a user
 * setting and the two adapters store markers, circles and lines differently. Setup resets the test
 * database and auth, sets user "me" in family "fam", opens MainActivity and captures the
 * provider's native map. The helpers pins, circles and lines read visible objects from whichever
 * map was captured into one common shape, so the same assertions hold for both providers. In the
 * Yandex run google stays null, which is how the helpers choose their branch.
 */
package app.map

import android.graphics.Bitmap
import android.graphics.Point
import android.location.Location
import android.view.View
import app.family.sync.DatabaseSelector
import app.family.sync.showHistory
import app.geoloc.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.maps.GoogleMapAdapter
import com.norleren.gl.maps.UnifiedYandex
import com.norleren.gl.view.acivity.MainActivity
import com.yandex.mapkit.map.CircleMapObject
import com.yandex.mapkit.map.MapObjectCollection
import com.yandex.mapkit.map.MapObjectVisitor
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.map.PolylineMapObject
import com.yandex.mapkit.mapview.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

/** The map layer on the map screen, once per provider (the adapters differ). */
@RunWith(ParameterizedRobolectricTestRunner::class)
class MapLayerTest(private val provider: MapProvider) {
    /**
     * The name pattern puts the provider into each test's name. Each array holds the single
     * constructor argument.
     */
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun providers() = listOf(arrayOf<Any>(MapProvider.GOOGLE), arrayOf<Any>(MapProvider.YANDEX))
    }

    private lateinit var activity: MainActivity
    /**
     * Set only in the Google run, by the getMapAsync callback. The helpers test it for null to
     * pick the provider.
     */
    private var google: GoogleMap? = null
    private lateinit var yandex: com.yandex.mapkit.map.Map
    private val map get() = activity.uniMap!!
    private val layers get() = activity.mapLayers!!

    @Before
    fun openMapScreen() {
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        (RuntimeEnvironment.getApplication() as KGL).user.apply { id = "me"; famKey = "fam" }
        // The provider is read from this setting, so it must be set, together with the user's id
        // and family key above, before the activity is created.
        UserData.mapSource = provider.domain
        activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // Lets setup work posted by the activity run before the map is looked up.
        ShadowLooper.idleMainLooper()
        if (provider == MapProvider.GOOGLE) activity.mapFragment!!.getMapAsync { google = it }
        else yandex = activity.findViewById<MapView>(R.id.yandex_map).map
        // getMapAsync delivers through the main looper, so google is set only after this idle.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun providerFollowsTheUsersSetting() {
        assertEquals(provider, map.provider)
        assertEquals(if (provider == MapProvider.GOOGLE) GoogleMapAdapter::class else UnifiedYandex::class, map::class)
    }

    @Test
    fun memberGetsOneMarkerWithItsAccuracyCircleThatFollowsIt() {
        // Accuracy 40 at (55.75, 37.61) is expected as one pin and one circle of radius 40.0 at
        // that point. The second update is expected to move both rather than add new ones.
        val member = Member().apply { id = "kid"; acc = 40f; location = at(55.75, 37.61) }
        layers.updateMarker(member)
        assertEquals(listOf(LatLng(55.75, 37.61)), pins().map { it.first })
        assertEquals(listOf(LatLng(55.75, 37.61) to 40.0), circles())

        member.apply { acc = 25f; location = at(55.76, 37.62) }
        layers.updateMarker(member)
        assertEquals(listOf(LatLng(55.76, 37.62)), pins().map { it.first })
        assertEquals(listOf(LatLng(55.76, 37.62) to 25.0), circles())
    }

    @Test
    fun memberWhoLosesTheLocationIsHidden() {
        val member = Member().apply { id = "kid"; acc = 40f; location = at(55.75, 37.61) }
        layers.updateMarker(member)
        member.location = null
        layers.updateMarker(member)
        assertEquals(emptyList<Any>(), pins())
        assertEquals(emptyList<Any>(), circles())
    }

    @Test
    fun memberMovingWithABearingGetsAnArrowUntilTheBearingOrTheMemberIsGone() {
        val member = Member().apply { id = "kid"; acc = 10f; location = at(55.75, 37.61) }
        layers.updateMarker(member)
        // With a bearing and gpsCount 5, a second pin carrying the arrow is expected at the same
        // point. On Google its rotation must equal the bearing; on Yandex only the presence of an
        // icon is checked.
        member.apply { location = at(55.76, 37.62); bearing = 90f; gpsCount = 5 }
        layers.updateMarker(member)
        val arrow = pins().last()
        assertEquals(listOf(LatLng(55.76, 37.62), LatLng(55.76, 37.62)), pins().map { it.first })
        if (provider == MapProvider.GOOGLE) assertEquals(90f, google!!.markers.last().rotation) else assertNotNull(arrow.second)

        // Clearing the bearing is expected to remove only the arrow, leaving the member's own pin.
        member.bearing = null
        layers.updateMarker(member)
        assertEquals(1, pins().size)

        member.bearing = 180f
        layers.updateMarker(member)
        // After the arrow is restored, removeMarker is expected to take away both the arrow and
        // the member's pin.
        layers.removeMarker("kid")
        assertEquals(emptyList<Any>(), pins())
    }

    @Test
    fun zoneShowsItsCircleAndLabelOnlyZoomedIn() {
        val zone = Geozone("School", LatLng(55.7, 37.5), 150.0)
        (RuntimeEnvironment.getApplication() as KGL).putZone("z1", zone)
        // At zoom 15 the zone shows one label pin and its 150 m circle. At zoom 10 both are
        // expected hidden.
        map.moveCamera(zone.center, 15f)
        val label = pins().single()
        assertEquals(zone.center, label.first)
        assertNotNull(label.second)
        assertEquals(listOf(zone.center to 150.0), circles())

        map.moveCamera(zone.center, 10f)
        assertEquals(emptyList<Any>(), pins())
        assertEquals(emptyList<Any>(), circles())
    }

    @Test
    fun removedZoneLeavesTheMap() {
        val app = RuntimeEnvironment.getApplication() as KGL
        app.putZone("z1", Geozone("School", LatLng(55.7, 37.5), 150.0))
        // The zone is removed before the camera zooms in, so nothing of it may appear at zoom 15.
        app.removeZone("z1")
        map.moveCamera(LatLng(55.7, 37.5), 15f)
        assertEquals(emptyList<Any>(), pins())
        assertEquals(emptyList<Any>(), circles())
    }

    @Test
    fun historyGivesTheDaysPointsJoinedByLinesDashedAcrossGaps() {
        // Fixed timestamps in milliseconds make the stored keys and the expected order the same on
        // every run.
        val nine = Calendar.getInstance().apply { set(2024, 4, 10, 9, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        val a = LatLng(55.700, 37.500)
        val b = LatLng(55.701, 37.501) // ~130 m and a minute after a
        val c = LatLng(55.702, 37.502) // 20 minutes after b
        val d = LatLng(55.720, 37.502) // 2 km from c, a minute later
        // This point is written one day before the first one and must not appear, since history is
        // requested for the day of nine.
        val yesterday = LatLng(50.0, 30.0)
        val points = mapOf(nine to a, nine + 60_000 to b, nine + 21 * 60_000 to c, nine + 22 * 60_000 to d,
            nine - 86_400_000L to yesterday)
        DatabaseSelector.getReference2().child("history/fam/kid")
            .setValue(points.entries.associate { (t, p) -> "$t" to mapOf("lat" to p.latitude, "lng" to p.longitude) })
        ShadowLooper.idleMainLooper()

        activity.showHistory("kid", nine)
        ShadowLooper.idleMainLooper()

        assertEquals(listOf(a, b, c, d), pins().map { it.first })
        // a to b, a minute apart and close together, is solid. b to c follows a 20-minute gap and
        // c to d a 2 km jump, so both of those are expected dashed.
        assertEquals(listOf(listOf(a, b) to false, listOf(b, c) to true, listOf(c, d) to true), lines())
    }

    @Test
    fun screenPointsGiveTheCoordinatesUnderThem() {
        val view: View = if (provider == MapProvider.GOOGLE) activity.mapFragment!!.view!! else activity.findViewById(R.id.yandex_map)
        // A manual layout gives the view a size, so (200, 400) is its centre and (400, 800) its
        // lower-right corner.
        view.layout(0, 0, 400, 800)
        map.moveCamera(LatLng(55.0, 37.0), 14f)

        val centre = map.toLatLng(Point(200, 400))
        assertEquals(55.0, centre.latitude, 1e-6)
        assertEquals(37.0, centre.longitude, 1e-6)
        val lowerRight = map.toLatLng(Point(400, 800))
        // Lower and further right on screen means south and east, so the latitude is lower and the
        // longitude higher than at the centre.
        assertTrue("$lowerRight", lowerRight.latitude < 55.0 && lowerRight.longitude > 37.0)
    }

    private fun at(lat: Double, lng: Double) = Location("test").apply { latitude = lat; longitude = lng }

    /** Visible markers (placemarks): position and icon bitmap. */
    private fun pins(): List<Pair<LatLng, Bitmap?>> =
        google?.markers?.filter { it.isVisible }?.map { it.position to it.icon?.bitmap }
            ?: yandexObjects<PlacemarkMapObject>().filter { it.isVisible }.map { it.geometry.toLatLng() to it.icon?.image }

    /** Visible circles: centre and radius. */
    private fun circles(): List<Pair<LatLng, Double>> =
        google?.circles?.filter { it.isVisible }?.map { it.center to it.radius }
            ?: yandexObjects<CircleMapObject>().filter { it.isVisible }
                .map { it.geometry.center.toLatLng() to it.geometry.radius.toDouble() }

    /** Lines: their points and whether they are dashed. */
    private fun lines(): List<Pair<List<LatLng>, Boolean>> =
        google?.polylines?.map { it.points to (it.pattern != null) }
            ?: yandexObjects<PolylineMapObject>().map { line -> line.geometry.points.map { it.toLatLng() } to (line.dashLength > 0f) }

    /**
     * Collects every placemark, polyline and circle, descending into nested collections because
     * onCollectionVisitStart returns true, then keeps those of type T. The reified T is why the
     * function is inline. yandex is lateinit, so this is reached only when google is null.
     */
    private inline fun <reified T> yandexObjects(): List<T> {
        val found = ArrayList<Any>()
        yandex.mapObjects.traverse(object : MapObjectVisitor {
            override fun onPlacemarkVisited(placemark: PlacemarkMapObject) { found += placemark }
            override fun onPolylineVisited(polyline: PolylineMapObject) { found += polyline }
            override fun onCircleVisited(circle: CircleMapObject) { found += circle }
            override fun onCollectionVisitStart(collection: MapObjectCollection) = true
            override fun onCollectionVisitEnd(collection: MapObjectCollection) {}
        })
        return found.filterIsInstance<T>()
    }
}
