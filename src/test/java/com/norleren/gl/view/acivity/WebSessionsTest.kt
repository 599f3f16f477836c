/*
 * One test walks through QRActivity's list of the family's web sessions. It seeds a session under
 * the family and its entry under "web", then opens the list from the menu and takes the activity
 * through stop and restart. Then it deletes the row, closes the list and adds a second session.
 * The checks read adapter counts that include the list's header and footer views.
 */
package com.norleren.gl.view.acivity

import android.app.ListFragment
import android.os.Looper
import android.widget.TextView
import app.family.sync.DatabaseSelector
import app.geoloc.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The web version: the family's web sessions listed in QRActivity and logged out from the list. */
@RunWith(RobolectricTestRunner::class)
class WebSessionsTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun sessionsAreListedOnceAndLoggedOut() {
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        FirebaseAuth.getInstance().signInAnonymously()
        idle()
        UserData.familyKey = "fam1"
        (RuntimeEnvironment.getApplication() as KGL).user = UserData.currentUser()
        val db = DatabaseSelector.getReference2()
        // The session gets two records: one under the family for the list, and one under web/s1
        // that the delete must remove.
        db.child("families/fam1/web/s1").setValue(mapOf("name" to "Firefox", "ip" to "10.0.0.2", "lastActive" to 1L))
        db.child("web/s1").setValue(mapOf("family" to "fam1"))
        val controller = Robolectric.buildActivity(QRActivity::class.java).setup()
        shadowOf(controller.get()).clickMenuItem(R.id.list_clients)
        idle()
        val fragment = controller.get().fragmentManager.findFragmentById(R.id.fragment_container) as ListFragment
        val list = fragment.listView
        // After a stop and restart the session must still count once, so restarting adds neither a
        // second copy nor a duplicate row.
        controller.pause().stop().restart().resume()
        idle()
        assertEquals(1, list.headerViewsCount)
        assertEquals(1, list.adapter.count - list.headerViewsCount - list.footerViewsCount)

        // Position 1 is used because position 0 holds the header view.
        val row = list.adapter.getView(1, null, list)
        assertEquals("Firefox", row.findViewById<TextView>(R.id.name).text.toString())
        row.findViewById<TextView>(R.id.delete_all).performClick()
        idle()
        // A count of 2 means only the non-session entries remain.
        assertEquals(0, list.adapter.count - 2)
        // left starts non-null, so the check can only pass if the callback ran and found no
        // record.
        var left: Any? = 1
        db.child("web/s1").get().addOnSuccessListener { left = it.value }
        idle()
        assertEquals(null, left)

        // A closed list stops following the family's sessions.
        shadowOf(controller.get()).clickMenuItem(R.id.list_clients)
        idle()
        db.child("families/fam1/web/s2").setValue(mapOf("name" to "Chrome", "ip" to "10.0.0.3", "lastActive" to 2L))
        idle()
        // listAdapter is the fragment's own adapter, not the header-wrapped one on the list view,
        // so 0 means no session rows at all.
        assertEquals(0, fragment.listAdapter.count)
    }
}
