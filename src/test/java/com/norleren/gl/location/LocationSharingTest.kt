/*
 * Follows the location path end to end using BackgroundFixture. GPSControl starts TrackService, a
 * simulated GPS fix is uploaded to users/me, and Geofencer pushes and logs entering the zone.
 * Further tests check that the nearest containing zone is chosen and that a repeated fix in the
 * same zone pushes nothing. They also check when TrackService stops itself: 14 s after the latest
 * tracking request, or on a fix once no tracking key is left. BackgroundFixture.calls records
 * calls by name; pushes keeps the androidPush ones.
 */
package com.norleren.gl.location

import android.location.Location
import android.location.LocationManager
import com.google.android.gms.maps.model.LatLng
import com.norleren.gl.BackgroundFixture
import com.norleren.gl.BackgroundFixture.read
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LocationSharingTest {
    private lateinit var kgl: KGL
    private lateinit var pushes: MutableList<Any?>

    @Before
    fun setUp() {
        kgl = BackgroundFixture.family()
        pushes = BackgroundFixture.calls("androidPush")
        BackgroundFixture.calls("iosPush")
        kgl.putZone("home", Geozone("Home", LatLng(55.75, 37.61), 200.0))
    }

    private fun at(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
    }

    /** The push data (type, value) of each androidPush call. */
    private fun pushed() = pushes.map { ((it as Map<*, *>)["data"] as Map<*, *>).let { d -> d["t"] to d["v"] } }

    @Test
    fun gpsControl_tracksThroughTrackService_uploadsThePositionAndPushesTheZoneEntered() {
        GPSControl.start(kgl)
        // GPSControl.start only records a service start, so the test builds TrackService itself
        // from that intent and runs onStartCommand.
        val intent = shadowOf(kgl).nextStartedService
        assertEquals(TrackService::class.java.name, intent.component!!.className)
        Robolectric.buildService(TrackService::class.java, intent).create().startCommand(0, 1)

        // The shadow LocationManager hands this fix to the listener the service registered. The
        // point is about 11 m from the 200 m zone's centre, so Home is entered.
        shadowOf(kgl.getSystemService(LocationManager::class.java)).simulateLocation(at(55.7501, 37.6101))
        ShadowLooper.idleMainLooper()

        assertEquals(55.7501, read("users/me/lat"))
        assertEquals(37.6101, read("users/me/lng"))
        assertEquals(listOf(1 to "Home"), pushed())
        assertEquals("entered://Home", (read("enlv/fam") as Map<*, *>).values.map { (it as Map<*, *>)["message"] }.single())
    }

    @Test
    fun geofencer_nearestContainingZoneWins_leavingPushesTheZoneLeft() {
        // The 500 m shop zone also contains the test point, which is about 200 m from its centre.
        // Home is about 22 m away, so Home, the nearer one, is chosen.
        kgl.putZone("shop", Geozone("Shop", LatLng(55.752, 37.61), 500.0))

        Geofencer.check(at(55.7502, 37.61), kgl)
        assertEquals("Home", UserData.getZone())
        // The same fix again leaves the zone unchanged, so no second push is sent; the final list
        // holds just one entry.
        Geofencer.check(at(55.7502, 37.61), kgl)
        // 55.8 is about 5.5 km from Home and 5.3 km from the shop, outside both, so Home is left.
        Geofencer.check(at(55.8, 37.61), kgl)
        ShadowLooper.idleMainLooper()

        assertEquals("", UserData.getZone())
        assertEquals(listOf(1 to "Home", -1 to "Home"), pushed())
    }

    @Test
    fun trackService_aRequestWhileTrackingKeepsIt14sFromThatRequest_thenItStops() {
        val service = Robolectric.buildService(TrackService::class.java).create().startCommand(0, 1).get()
        // The service's timer reads the wall clock, so real sleeps are used. The request comes
        // about 1 s after start, putting the deadline near 15 s. At 14 s the service must still
        // run, and by 15.5 s it must have stopped itself.
        Thread.sleep(1000) // the service's timer and clock run on the wall clock
        TrackService.requestTracking(kgl, "k")

        Thread.sleep(13_000)
        assertFalse(shadowOf(service).isStoppedBySelf)
        Thread.sleep(1_500)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun trackService_aFixWithNoKeyLeftStopsIt_andTheNextRequestStartsAnother() {
        (TrackService::class.java.getDeclaredField("deadlines").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val service = Robolectric.buildService(TrackService::class.java).create().startCommand(0, 1).get()
        shadowOf(kgl.getSystemService(LocationManager::class.java)).simulateLocation(at(55.75, 37.61))
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(service).isStoppedBySelf)

        // Clearing the recorded starts makes nextStartedService return only the start made by
        // requestTracking.
        shadowOf(kgl).clearStartedServices()
        TrackService.requestTracking(kgl, "k2")
        assertEquals(TrackService::class.java.name, shadowOf(kgl).nextStartedService?.component?.className)
    }
}
