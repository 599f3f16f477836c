/*
 * Robolectric tests that drive MembersActivity's member list through its adapter. Each test sets
 * up a signed-in family with signedInFamily, builds the activity, and unwraps the list's adapter.
 * It then inflates rows and clicks their controls. Assertions read back what the clicks stored in
 * NearbyNotifier's preferences, in a member's PrefsStore, in the database reference from
 * DatabaseSelector and in the app's family store. idle() drains the main looper between a write
 * and its check so that database tasks and dialog clicks finish first.
 */
package com.norleren.gl.view.acivity

import android.content.DialogInterface
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.Switch
import androidx.appcompat.widget.AppCompatCheckBox
import app.drawer.PremiumDialog
import app.family.sync.DatabaseSelector
import app.geoloc.R
import app.lorlarix.PrefsStore
import com.google.android.gms.maps.model.LatLng
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.KGL
import com.norleren.gl.nerbyUser.NearbyNotifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MembersActivityTest {

    /**
     * The list carries header views, so its adapter is a HeaderViewListAdapter. Unwrapping it
     * gives the MembersAdapter that getPosition, getView and getItem are called on.
     */
    private fun ListView.members() = (adapter as HeaderViewListAdapter).wrappedAdapter as MembersAdapter

    /**
     * Searches the window's view tree depth first, and throws if no ListView was inflated.
     */
    private fun MembersActivity.list(): ListView = window.decorView.firstOf(ListView::class.java)!!

    @Test
    fun members_listedWithTheirAlertsStoredAndDeletable() {
        val kgl = signedInFamily("m1", "m2")
        // The zone is added before the activity is built, so every row is bound with a checkbox
        // for z1.
        kgl.zones["z1"] = Geozone("School", LatLng(1.0, 2.0), 100.0)
        // m1 gets a database record here so that the delete step can later be checked by that
        // record's absence.
        DatabaseSelector.getReference2().child("families/fam1/members2/m1").setValue(mapOf("name" to "Name m1"))
        idle()
        val a = Robolectric.buildActivity(MembersActivity::class.java).setup().get()
        val list = a.list()
        assertEquals(2, list.members().count)

        // Inflates m1's row straight from the adapter with no convertView, so the row is bound to
        // m1 alone.
        val row = list.members().getView(list.members().getPosition(kgl.family["m1"]), null, list)
        row.findViewById<Switch>(R.id.check_nearby_box).performClick()
        // The 0f default makes the check fail if the click wrote nothing, because an alert
        // switched off stores -1 under dist_<id>.
        assertEquals(-1f, NearbyNotifier.preferences.getFloat("dist_m1", 0f))
        // The checkbox is child index 1 of the view group found by id 105. Clicking it clears z1
        // in m1's own PrefsStore.
        val zoneBox = row.findViewById<android.view.ViewGroup>(105).getChildAt(1) as AppCompatCheckBox
        zoneBox.performClick()
        assertFalse(PrefsStore(a, "m1").getBoolean("z1"))

        row.findViewById<android.view.View>(R.id.delete_all).performClick()
        // Deleting asks for confirmation, so the test presses the positive button of the latest
        // alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // get() returns a Task, and the second idle lets it complete before its result is read.
        val snap = DatabaseSelector.getReference2().child("families/fam1/members2/m1").get()
        idle()
        assertFalse(snap.result.exists())
        assertFalse("m1" in kgl.family.ids)
        // Every remaining item is listed in order, so the check fails if m1 lingers or m2 is
        // duplicated.
        assertEquals(listOf(kgl.family["m2"]), (0 until list.members().count).map { list.members().getItem(it) })
    }

    @Test
    fun aRecycledRowActsForItsNewMemberOnly() {
        val kgl = signedInFamily("m1", "m2")
        val list = Robolectric.buildActivity(MembersActivity::class.java).setup().get().list()
        // This row is inflated for m1 and then handed back as convertView for m2. distance and
        // alert are the same view objects before and after the rebind.
        val row = list.members().getView(list.members().getPosition(kgl.family["m1"]), null, list)
        val distance = row.findViewById<EditText>(R.id.nearby_distance)
        val alert = row.findViewById<Switch>(R.id.check_nearby_box)
        alert.performClick() // m1's alert off
        list.members().getView(list.members().getPosition(kgl.family["m2"]), row, list)
        // The text is typed after the rebind, so it has to land in m2's keys and leave m1's alone.
        distance.setText("300")

        // m1 keeps what its click stored before the recycle: is_dist_m1 false and dist_m1 at -1.
        assertFalse(NearbyNotifier.preferences.getBoolean("is_dist_m1", true))
        assertEquals(-1f, NearbyNotifier.preferences.getFloat("dist_m1", 0f))
        assertEquals(300f, NearbyNotifier.preferences.getFloat("dist_m2", 0f))
        // Turned on again with the field cleared: on, with the distance kept.
        distance.setText("")
        alert.performClick()
        alert.performClick()
        assertTrue(NearbyNotifier.preferences.getBoolean("is_dist_m2", false))
    }

    @Test
    fun theSpacersAboveAndBelowAreTwoViews() {
        // With no members passed, the list holds only the spacer views.
        signedInFamily()
        val list = Robolectric.buildActivity(MembersActivity::class.java).setup().get().list()
        // Layout has to run before the children can be counted, and idleFrames moves the clock for
        // that.
        idleFrames()
        val shown = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(2, shown.size)
        // Equal sizes for the list and the set show the two children are distinct objects, not one
        // view attached twice.
        assertEquals(shown.size, shown.toSet().size)
    }

    @Test
    fun addMember_isBehindThePremiumGate() {
        // signedInFamily sets KGL.expiry to 0, so the user starts on the free side of the gate.
        signedInFamily("m1")
        val a = Robolectric.buildActivity(MembersActivity::class.java).setup().get()
        a.onOptionsItemSelected(RoboMenuItem(R.id.add_item))
        idle()
        // When free, the add item puts a PremiumDialog in the platform fragment manager and no
        // bottom sheet in the support manager.
        assertTrue(a.fragmentManager.findFragmentByTag("") is PremiumDialog)
        assertNull(a.supportFragmentManager.findFragmentByTag("ModalBottomSheet"))

        // An expiry one minute after now lifts the gate, so the same menu item now opens the
        // bottom sheet.
        KGL.expiry = System.currentTimeMillis() + 60_000
        a.onOptionsItemSelected(RoboMenuItem(R.id.add_item))
        idle()
        assertNotNull(a.supportFragmentManager.findFragmentByTag("ModalBottomSheet"))
    }
}
