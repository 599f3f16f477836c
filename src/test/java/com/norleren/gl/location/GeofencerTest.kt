package com.norleren.gl.location

import android.location.Location
import android.os.Looper
import app.family.sync.DatabaseSelector
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.server.AndroidPush
import com.norleren.gl.Containers.DataStore
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import com.norleren.gl.backend.PersistentIds
import com.norleren.gl.backend.user.UserData
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Entering and leaving a zone (Geozone's centre and radius) is detected and pushed to the family. */
@RunWith(RobolectricTestRunner::class)
class GeofencerTest {
    private val kgl get() = RuntimeEnvironment.getApplication() as KGL

    @Before
    fun family() {
        FirebaseDatabase.resetForTests()
        AndroidPush.pushed.clear()
        PersistentIds.androidIds.clear()
        KGL.enabled = true
        kgl.familyStatus = 0
        kgl.user.id = "me"
        kgl.family = DataStore("fam", kgl)
        kgl.family += Member().apply { id = "dad"; fcm = "tok-dad" }
        kgl.putZone("z1", Geozone("Home", LatLng(55.75, 37.6), 100.0))
    }

    /**
     * Database writes and push sends complete on the main looper, so each check is followed by an
     * idle.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun at(lat: Double) = Location("test").apply { latitude = lat; longitude = 37.6 }

    @Test
    fun enteringAndLeavingAZoneIsPushed() {
        // 0.0005° of latitude is about 56 m north of the centre, inside 100 m. The next point,
        // 0.01° north, is about 1.1 km away and outside.
        Geofencer.check(at(55.7505), kgl); idle()
        assertEquals("Home", UserData.getZone())
        Geofencer.check(at(55.76), kgl); idle()
        assertEquals("", UserData.getZone())

        // Each recorded push is a map whose "data" holds t (1 for entering, -1 for leaving) and v
        // (the zone name).
        val sent = AndroidPush.pushed.map { ((it as Map<*, *>)["data"] as Map<*, *>).let { d -> d["t"] to d["v"] } }
        assertEquals(listOf(1 to "Home", -1 to "Home"), sent)
        // The push goes to the other member's fcm token; the user's own id "me" has no token in
        // the family.
        assertEquals(listOf("tok-dad"), (AndroidPush.pushed[0] as Map<*, *>)["include_player_ids"])
        var log: Map<*, *>? = null
        // A one-time read of the log. The callback fires only when the looper is idled, so log
        // stays null until then.
        DatabaseSelector.getReference2().child("enlv/fam").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { log = snapshot.value as Map<*, *> }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        // Compared as a set, because the generated keys decide the order of the log's values.
        assertEquals(setOf("entered://Home", "outof://Home"), log!!.values.map { (it as Map<*, *>)["message"] }.toSet())
    }

    @Test
    fun theUsersGeofenceRadiusWidensASmallerZone() {
        UserData.geofenceRadius = 300
        // 0.002° north is about 222 m away, outside the zone's own 100 m but within the user's 300
        // m radius, so the point counts as inside.
        Geofencer.check(at(55.752), kgl); idle() // about 220 m from the 100 m zone's centre
        assertEquals("Home", UserData.getZone())
    }
}
