package com.norleren.gl.view.acivity

import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import app.geoloc.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The live updates on the map screen of [MainActivityTest]'s family. The app listens while the
 * process is started (ProcessLifecycleOwner), so this class runs alone in its JVM: a fresh process,
 * with no observers left by earlier tests on databases since reset.
 */
@RunWith(RobolectricTestRunner::class)
class LiveUpdatesTest {
    private val screen = MainActivityTest()

    @Before
    fun seed() {
        screen.seed()
        // The system creates the manifest's providers at process start; Robolectric leaves them out.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
    }

    @Test
    fun markerAndCardFollowTheMembersRecord() = with(screen) {
        val activity = start().get()
        val card = activity.openCard("anna")
        db.child("users/anna").updateChildren(mapOf("lat" to 55.80, "batteryLevel" to 70))
        idle()
        assertEquals(55.80, activity.map().marker("anna").position.latitude, 1e-6)
        assertEquals("70", card.contentView.findViewById<TextView>(R.id.battery_text).text.toString())
    }
}
