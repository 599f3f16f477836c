/*
 * Exercises Member against the test database: send writes to users/<id>, and update copies a
 * received record into an existing Member. Each test resets the database first. record reads the
 * stored map with a single-value listener and idles the main looper, so the callback has run
 * before the value is returned.
 */
package com.norleren.gl.Containers

import android.location.Location
import android.os.Looper
import app.family.sync.DatabaseSelector
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.backend.user.UserData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Member's change tracking, its upload to /users/<id> and the update from a received record. */
@RunWith(RobolectricTestRunner::class)
class MemberTest {
    @Before
    fun reset() = FirebaseDatabase.resetForTests()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun record(id: String): Map<*, *> {
        var value: Any? = null
        DatabaseSelector.getReference2().child("users/$id").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        // The cast has no null check, so reading a path with nothing stored fails the test here.
        return value as Map<*, *>
    }

    private fun at(lat: Double, lng: Double) = Location("test").apply { latitude = lat; longitude = lng }

    @Test
    fun sendUploadsOnlyChangedFields() {
        UserData.visible = true
        val m = Member().apply { id = "u1"; location = at(55.75, 37.6) }
        m.send(); idle()
        assertEquals(55.75, record("u1")["lat"])
        // name was never set, so the first send leaves it out of the record.
        assertFalse(record("u1").containsKey("name"))

        // lat is rewritten outside the Member before the next send. Only name changed since then,
        // so lat must stay 1.0 and must not be uploaded again as 55.75.
        DatabaseSelector.getReference2().child("users/u1/lat").setValue(1.0); idle()
        m.name = "Ann"
        m.send(); idle()
        assertEquals("Ann", record("u1")["name"])
        assertEquals(1.0, (record("u1")["lat"] as Number).toDouble(), 0.0)
    }

    @Test
    fun hiddenUserIsUploadedInvisibleWithoutPosition() {
        // With visible false the record is expected to have invisible=true and lat 0.0, even
        // though the Member has a location.
        UserData.visible = false
        Member().apply { id = "u2"; location = at(55.75, 37.6) }.send(); idle()
        assertEquals(true, record("u2")["invisible"])
        assertEquals(0.0, (record("u2")["lat"] as Number).toDouble(), 0.0)
    }

    @Test
    fun updateTakesPositionAndZeroMeansNone() {
        // fcm is set only here and is absent from the incoming record, so it must survive the
        // update.
        val m = Member().apply { id = "u3"; fcm = "kept" }
        m.update(Member().apply { id = "u3"; name = "Bob"; lat = 1.5; lng = 2.5 })
        assertEquals("Bob", m.name)
        assertEquals(1.5, m.location!!.latitude, 0.0)
        assertEquals("kept", m.fcm)
        // lat 0.0 with a nonzero lng still clears the location, so a zero latitude counts as no
        // position.
        m.update(Member().apply { id = "u3"; name = "Bob"; lat = 0.0; lng = 2.5 })
        assertNull(m.location)
    }
}
