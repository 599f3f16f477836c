/*
 * Checks that the drawer's first entry sends each device maker to its own battery help. It covers
 * a Samsung settings screen, a Huawei screen when the EMUI property is set, a chain of two Xiaomi
 * dialogs, a OnePlus dialog that opens a help web page, and an entry that is not a TextView for
 * Google. The maker is set on `ShadowBuild` before the entry's view is built, so each view follows
 * the maker set just before it. Every tap is followed by `idleFrames()` so the started activity or
 * shown dialog exists before it is checked.
 */
package app.drawer

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.support.DontKillMyAppDialog
import app.support.XiaomiAutoStartDialog
import com.norleren.gl.OnboardingKit.startedClass
import com.norleren.gl.view.acivity.HuaweiSettingsActivity
import com.norleren.gl.view.acivity.MainActivity
import com.norleren.gl.view.acivity.SamsungSettingsActivity
import com.norleren.gl.view.acivity.firstOf
import com.norleren.gl.view.acivity.idleFrames
import com.norleren.gl.view.acivity.signedInFamily
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemProperties

/** The battery help: the drawer's first entry follows the device's maker to its help screen or dialog. */
@RunWith(RobolectricTestRunner::class)
class BatteryHelpTest {
    /** Taps the dialog's one button. */
    private fun Dialog.press() {
        // `!!` fails the test at once if the dialog holds no Button.
        window!!.decorView.firstOf(Button::class.java)!!.performClick()
    }

    @Test
    fun theBatteryHelpEntryOpensTheMakersScreenOrDialog() {
        ShadowChoreographer.setPaused(true) // frames only when the clock moves: the pulse loops forever
        signedInFamily("anna")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleFrames()
        val list = activity.expandableList
        // Builds group 0's view anew for the given maker. Passing null as the convert view means
        // no earlier view built for another maker is reused.
        fun entry(maker: String): View {
            ShadowBuild.setManufacturer(maker)
            return list.expandableListAdapter.getGroupView(0, false, null, list)
        }
        // Waits for frames after the tap so the activity or dialog it triggers is recorded.
        fun tap(maker: String) = entry(maker).performClick().also { idleFrames() }

        tap("samsung")
        assertEquals(SamsungSettingsActivity::class.java.name, startedClass(activity))
        // The Huawei screen is chosen only with this EMUI property set, so it is set before the
        // tap.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_9.1.0")
        tap("HUAWEI")
        assertEquals(HuaweiSettingsActivity::class.java.name, startedClass(activity))
        ShadowSystemProperties.override("ro.build.version.emui", "")

        tap("Xiaomi")
        // The Xiaomi help comes as a framework fragment tagged "dkd1", and pressing its button
        // leads to a second one tagged "dkd2".
        val autoStart = activity.fragmentManager.findFragmentByTag("dkd1") as XiaomiAutoStartDialog
        autoStart.dialog.press()
        idleFrames()
        val noLimits = activity.fragmentManager.findFragmentByTag("dkd2") as XiaomiAutoStartDialog
        // The second dialog is the same class, set apart by its "action" argument of 2.
        assertEquals(2, noLimits.arguments.getInt("action"))
        noLimits.dismiss()

        tap("OnePlus")
        (activity.fragmentManager.findFragmentByTag("dkd1") as DontKillMyAppDialog).dialog.press()
        val page = shadowOf(activity).nextStartedActivity
        // OnePlus's dialog button opens the maker's page on the web with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "https://dontkillmyapp.com/oneplus?2&app=GeoLocator", page.action to page.dataString)

        assertFalse(entry("Google") is TextView)
    }
}
