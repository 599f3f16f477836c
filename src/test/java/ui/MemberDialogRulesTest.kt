/*
 * Tests of the member card in MainActivity. The signed-in user stands at latitude 55.75, and
 * single members are fed through show() to memberDialog while the card's views are read. show()
 * defaults to half battery, a point north of the user and a time one minute ago, so each test
 * changes only the field it checks. Because @Before pauses the choreographer, setup calls
 * idleFrames rather than a plain idle to let the activity lay out.
 */
package ui

import android.location.Location
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.geoloc.R
import app.geoloc2.ServerClock
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.view.acivity.MainActivity
import com.norleren.gl.view.acivity.idleFrames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The member card's texts and icons: battery ranges, distance, zone or address, last seen. */
@RunWith(RobolectricTestRunner::class)
class MemberDialogRulesTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, because activity is assigned only in start().
     */
    private val card get() = activity.memberDialog

    @Before
    fun start() {
        ShadowChoreographer.setPaused(true) // frames only when the clock moves: the pulse loops forever
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        KGL.expiry = 0L
        FirebaseAuth.getInstance().signInAnonymously()
        idleFrames()
        val app = RuntimeEnvironment.getApplication() as KGL
        UserData.familyKey = "fam1"
        // The user's own point, which every distance on the card is measured from.
        app.user = UserData.currentUser().apply { location = at(55.75) }
        app.familyStatus = 0
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleFrames()
    }

    /**
     * Every point shares one longitude, so distance depends on latitude alone, at about 111 m per
     * thousandth of a degree.
     */
    private fun at(lat: Double) = Location("gps").apply { latitude = lat; longitude = 37.6; accuracy = 10f }

    /**
     * The default time is one minute before server time, read at each call.
     */
    private fun show(battery: Int = 50, lat: Double = 55.76, time: Long = ServerClock.serverTimeMillis() - 60_000) =
            card.updateMember(Member().apply { id = "m"; name = "M"; batteryLevel = battery; location = at(lat); this.time = time })

    private fun text(id: Int) = card.contentView.findViewById<TextView>(id)

    @Test
    fun batteryIconFollowsTheLevelAndChargingRanges() {
        // Negative levels stand for charging: -30 maps to the charging-30 icon and -100 to
        // charging full. Positive 10 maps to the alert icon and 99 to the standard one.
        mapOf(10 to R.drawable.ic_battery_alert_black_24dp, 20 to R.drawable.ic_battery_20_black_24dp,
                30 to R.drawable.ic_battery_30_black_24dp, 99 to R.drawable.ic_battery_std_white_24dp,
                -30 to R.drawable.ic_battery_charging_30_black_24dp, -20 to R.drawable.ic_battery_charging_20_black_24dp,
                -100 to R.drawable.ic_battery_charging_full_black_24dp).forEach { (level, icon) ->
            show(battery = level)
            val drawable = card.contentView.findViewById<ImageView>(R.id.battery_level).drawable
            // createdFromResId names the resource the drawable came from, and the level goes in
            // the failure text.
            assertEquals("level $level", icon, shadowOf(drawable).createdFromResId)
        }
    }

    @Test
    fun distanceIsShownOnlyBeyondFiftyMetresAndWhenWanted() {
        // 55.7503 is about 0.0003 × 111,000 ≈ 33 m from 55.75, under the 50 m limit, so the text
        // is gone; 55.76 is about 1.1 km away.
        show(lat = 55.7503)
        assertEquals(View.GONE, text(R.id.distance_text).visibility)
        show(lat = 55.76)
        assertEquals(View.VISIBLE, text(R.id.distance_text).visibility)
        UserData.showDistance = false
        show(lat = 55.76)
        assertEquals(View.GONE, text(R.id.distance_text).visibility)
        // Set back because UserData is shared by every test in the run.
        UserData.showDistance = true
    }

    @Test
    fun aMemberInsideAZoneIsShownAtTheZone() {
        (RuntimeEnvironment.getApplication() as KGL).zones["z"] = Geozone("School", com.google.android.gms.maps.model.LatLng(55.76, 37.6), 100.0)
        show(lat = 55.7605)
        assertEquals("  School", text(R.id.location_text).text.toString())
    }

    @Test
    fun lastSeenIsRelativeAndJustNowForFutureTimes() {
        show(time = ServerClock.serverTimeMillis() - 3 * DateUtils.HOUR_IN_MILLIS)
        assertTrue(text(R.id.last_updated_text).text.toString(), !text(R.id.last_updated_text).text.contains(activity.getString(R.string.just_now)))
        // A time one minute ahead of server time still reads as just now.
        show(time = ServerClock.serverTimeMillis() + 60_000)
        assertEquals(activity.getString(R.string.just_now), text(R.id.last_updated_text).text.toString())
    }

    @Test
    fun aRebindLeavesOneScrollEffectPerButtonShown() {
        val buttons = card.contentView.findViewById<RecyclerView>(R.id.observable_scroll)
        repeat(3) {
            show()
            // Exact 1080 by 300 specs, then layout, so the buttons are attached as children and
            // childCount can bound the listener count.
            buttons.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
            buttons.layout(0, 0, 1080, 300)
        }
        // mScrollListeners is private and is read by reflection. After three rebinds it must hold
        // at least one listener and no more than the buttons shown.
        val listeners = RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }.get(buttons) as List<*>
        assertTrue("${listeners.size} listeners", listeners.size in 1..buttons.childCount)
    }
}
