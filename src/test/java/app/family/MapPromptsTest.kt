/*
 * Checks the prompts the map screen shows. A baby-monitor upsell appears only for unpaid users, a
 * banner appears once the family has a member, a new family gets a zone prompt when its first
 * member arrives, and a removed user is asked to sign out. Each test signs in first and then
 * starts `MainActivity` with frames paused through `start()`. `shown()` counts the framework
 * fragments of a given type, so 0 or 1 says whether a prompt opened.
 */
package app.family

import android.content.DialogInterface
import android.location.Location
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import app.drawer.BabyMonitorDialog
import app.drawer.GeofenceExplainDialog
import app.family.sync.DatabaseSelector
import app.geoloc.R
import app.geoloc2.ServerClock
import app.recording.PermissionDialogFragment
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.FirebaseDatabase
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import com.norleren.gl.OnboardingKit.startedClass
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.view.acivity.BmChoiceActivity
import com.norleren.gl.view.acivity.EditActivity
import com.norleren.gl.view.acivity.MainActivity
import com.norleren.gl.view.acivity.SubscriptionActivity
import com.norleren.gl.view.acivity.firstOf
import com.norleren.gl.view.acivity.idleFrames
import com.norleren.gl.view.acivity.signedInFamily
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer

/** The prompts on the map screen: baby-monitor upsell, add-zone prompt, signed out of the family. */
@RunWith(RobolectricTestRunner::class)
class MapPromptsTest {
    /**
     * Frames are paused before the activity is built so that `idleFrames()` controls when each
     * frame runs.
     */
    private fun start(): MainActivity {
        ShadowChoreographer.setPaused(true) // frames only when the clock moves: the pulse loops forever
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idleFrames() }
    }

    /**
     * Counts framework-manager fragments only, the manager these dialogs are looked up in.
     */
    private fun MainActivity.shown(type: Class<*>) = fragmentManager.fragments.count { type.isInstance(it) }

    @Test
    fun theBabyMonitorUpsellIsForUnpaidUsersOnly() {
        val app = signedInFamily("anna")
        // The member needs an OS and a location for the marker and its dialog to act on.
        app.family["anna"]!!.apply { os = "A"; location = Location("gps").apply { latitude = 55.7; longitude = 37.6 } }
        UserData.babyMonitorAllowed = true
        val activity = start()
        // Simulates holding the member's marker, which sets up `memberDialog` for that member.
        activity.uniMap!!.onLongClick!!("anna", LatLng(55.7, 37.6)) // the member's marker held
        val babyMonitor = View(activity).apply { tag = 1 }
        activity.memberDialog.onClick(babyMonitor)
        idleFrames()
        val upsell = activity.fragmentManager.fragments.single { it is BabyMonitorDialog } as BabyMonitorDialog
        // For an unpaid user the upsell's button leads to the subscription screen.
        upsell.dialog.window!!.decorView.firstOf(Button::class.java)!!.performClick()
        assertEquals(SubscriptionActivity::class.java.name, startedClass(activity))
        upsell.dismiss()

        // One day ahead of server time: 86,400,000 ms is 24 × 3600 × 1000. This makes the user
        // paid.
        KGL.expiry = ServerClock.serverTimeMillis() + 86_400_000L
        activity.memberDialog.onClick(babyMonitor)
        idleFrames()
        assertEquals(0, activity.shown(BabyMonitorDialog::class.java))
        // Once paid, the same choice skips the upsell and asks for permissions instead.
        assertEquals(1, activity.shown(PermissionDialogFragment::class.java))
    }

    @Test
    fun theBabyMonitorBannerShowsOnceTheFamilyHasAMember() {
        val app = signedInFamily()
        DatabaseSelector.getReference2().child("families/fam1/bm/callTime").setValue(300) // a family since the baby monitor
        UserData.needsFamilyCheck = true
        // This test builds the screen without `start()` so it keeps the controller for pause and
        // resume, and pauses frames itself.
        ShadowChoreographer.setPaused(true)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val banner = screen.get().findViewById<View>(R.id.babyMonitorContainer)
        // With no member yet the banner stays hidden, even with the monitor record present.
        assertEquals(View.GONE, banner.visibility)
        app.family += Member().apply { id = "anna"; name = "Anna" }
        // The banner is rechecked on resume, so the pause and resume cycle is what reveals it
        // after the member is added.
        screen.pause().resume()
        assertEquals(View.VISIBLE, banner.visibility)
        banner.performClick()
        assertEquals(BmChoiceActivity::class.java.name, startedClass(screen.get()))
    }

    @Test
    fun aNewFamilyIsOfferedAZoneWhenItsFirstMemberArrives() {
        val app = signedInFamily()
        // Only a family flagged as new gets the zone prompt.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isNewFamily", true).commit()
        val activity = start()
        assertEquals(0, activity.shown(GeofenceExplainDialog::class.java))
        // Writing a member under members2 makes the first member arrive, and the frames after it
        // let the prompt open.
        DatabaseSelector.getReference2().child("families/fam1/members2/anna").setValue(true)
        idleFrames()
        assertEquals(1, activity.shown(GeofenceExplainDialog::class.java))
    }

    @Test
    fun aUserRemovedFromTheFamilyIsAskedToSignOut() {
        signedInFamily("anna")
        FirebaseDatabase.getInstance().denyForTests("families/fam1") // the server's rules, once removed
        val activity = start()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.you_are_deleted), shadowOf(alert).message.toString())
        // Confirming the alert starts `EditActivity` with the "logout" action.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleFrames()
        val signOut = shadowOf(activity).nextStartedActivity
        assertEquals(EditActivity::class.java.name to "logout", signOut.component!!.className to signOut.getStringExtra("action"))
    }
}
