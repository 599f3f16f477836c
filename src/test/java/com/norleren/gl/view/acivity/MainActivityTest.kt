/*
 * Exercises the map screen end to end against a seeded two-member family. seed() pauses the
 * choreographer, resets the Firebase backends and registers an "androidPush" function that records
 * each payload in pushes. It then signs in, sets UserData and app fields for user "Me" in family
 * "fam1", and writes Anna and Bob to the database; LiveUpdatesTest reuses seed(), start(), map(),
 * marker() and openCard(). Tests reach the GoogleMap by reflection on uniMap, find markers by
 * snippet, open member cards with a marker tap and press card buttons by tag. They then check
 * started intents, database paths, pushes, fragments and UserData, with idle() after every step
 * that posts work.
 */
package com.norleren.gl.view.acivity

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.location.Location
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import app.drawer.BabyMonitorDialog
import app.drawer.PremiumDialog
import app.drawer.RatingDialog
import app.family.sync.DatabaseSelector
import app.geoloc.R
import app.geoloc2.ServerClock
import app.geoloc2.Tracker
import app.recording.PermissionDialogFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.norleren.gl.Containers.DataStore
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import ui.MemberDialog

/** The map screen with a seeded family of two: Anna (Android, charging at 30 %) and Bob. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: KGL
    /**
     * A getter rather than a stored value, so each access asks DatabaseSelector again after seed()
     * has reset the database.
     */
    internal val db get() = DatabaseSelector.getReference2()
    /**
     * Payloads of each androidPush call, in call order; tests clear the list before a step whose
     * push they check.
     */
    private val pushes = ArrayList<Map<*, *>>()

    /** A few frames: with the choreographer paused, layout barriers only lift when the clock moves. */
    internal fun idle() = idleFrames()

    @Before
    fun seed() {
        ShadowChoreographer.setPaused(true) // frames only when the clock moves: the pulse loops forever
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        // Expiry 0 leaves the family unpaid. Tests that need a paid user raise it after start().
        KGL.expiry = 0L
        OneSignal.postedNotifications.clear()
        // Records the payload and returns null as the function's result.
        FirebaseFunctions.register("androidPush") { data -> pushes += data as Map<*, *>; null }
        app = RuntimeEnvironment.getApplication() as KGL
        // The sign-in task only completes once idle() drains the looper.
        FirebaseAuth.getInstance().signInAnonymously()
        idle()
        // Marks the add-zone hint and the rating prompt as already shown, so neither opens over
        // the screen. The expired-subscription test turns rateUsShown back off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("add_zone_shown", true).putBoolean("rateUsShown", true).putBoolean("firstZoneAdding", false).commit()
        UserData.familyKey = "fam1"
        UserData.userName = "Me"
        UserData.permissionsConfirmed = true
        UserData.setupCompleted = true
        // A fixed own location at 55.75, 37.61; the card test expects a visible distance to the
        // member.
        app.user = UserData.currentUser().apply { location = Location("gps").apply { latitude = 55.75; longitude = 37.61 } }
        app.familyStatus = 0
        app.family = DataStore.getNewFamily("fam1", app)
        // Membership is stored as id → true under members2, and each member's record is stored
        // under users/<id>.
        db.child("families/fam1/members2").setValue(mapOf("anna" to true, "bob" to true))
        // Anna's battery is -30, and the card test expects "30" with the charging icon, so a
        // negative level is read as charging at that level.
        db.child("users/anna").setValue(member("Anna", 55.76, -30, "+100").plus("fcm" to "tok-anna"))
        db.child("users/bob").setValue(member("Bob", 55.70, 80, null))
        idle()
    }

    private fun member(name: String, lat: Double, battery: Int, phone: String?) = mapOf(
            "name" to name, "lat" to lat, "lng" to 37.60, "acc" to 20.0, "batteryLevel" to battery,
            "time" to ServerClock.serverTimeMillis() - 5 * 60_000, "phoneNumber" to phone, "os" to "A", "historyOn" to 1)

    internal fun start(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    internal fun MainActivity.map(): GoogleMap {
        // Reads uniMap's private "map" field by reflection. A rename of that field makes every
        // test that calls map() fail.
        val field = uniMap!!.javaClass.getDeclaredField("map")
        field.isAccessible = true
        return field.get(uniMap) as GoogleMap
    }

    /**
     * Markers carry a member id or a zone id in their snippet; first() throws if no marker
     * matches.
     */
    internal fun GoogleMap.marker(id: String) = markers.first { it.snippet == id }

    /** Opens the member card the way a user does: a tap on the member's marker. */
    internal fun MainActivity.openCard(id: String): MemberDialog {
        val map = map()
        // Calls the marker-click listener the screen registered, then idles so the card shows, and
        // returns the screen's memberDialog.
        map.onMarkerClickListener.onMarkerClick(map.marker(id))
        idle()
        return memberDialog
    }

    /**
     * The card's onClick reads the action from the view's tag. Tags used here: 0 call, 1 baby
     * monitor, 2 history, 3 live tracking, 4 navigate, 5 go home.
     */
    private fun MemberDialog.press(button: Int) = onClick(AppCompatButton(RuntimeEnvironment.getApplication()).apply { tag = button })

    @Test
    fun membersAreOnTheMapAndInTheRow() {
        val activity = start().get()
        val map = activity.map()
        assertEquals(55.76, map.marker("anna").position.latitude, 1e-6)
        assertTrue(map.marker("bob").isVisible)
        // A circle of radius 20.0 matches the seeded accuracy "acc".
        assertTrue(map.circles.any { it.radius == 20.0 })
        val row = activity.findViewById<LinearLayout>(R.id.family_container)
        // Row entries are tagged "_" followed by the member id.
        assertNotNull(row.findViewWithTag<View>("_anna"))
        assertNotNull(row.findViewWithTag<View>("_bob"))
    }

    @Test
    fun memberCardShowsTheStateAndItsButtonsAct() {
        val activity = start().get()
        val card = activity.openCard("anna")
        assertTrue(card.isShowing)
        val view = card.contentView
        assertEquals("Anna", view.findViewById<TextView>(R.id.name_view).text.toString())
        assertEquals("30", view.findViewById<TextView>(R.id.battery_text).text.toString())
        assertEquals(R.drawable.ic_battery_charging_30_black_24dp, shadowOf(view.findViewById<android.widget.ImageView>(R.id.battery_level).drawable).createdFromResId)
        assertEquals(View.VISIBLE, view.findViewById<TextView>(R.id.distance_text).visibility)

        card.press(0) // call
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+100", dial.dataString)

        pushes.clear()
        card.press(5) // go home
        idle()
        // Of the pushes sent, the last one with a template_id is the go-home push, and it must
        // target only Anna's token.
        assertEquals(listOf("tok-anna"), pushes.last { it.containsKey("template_id") }["include_player_ids"])

        card.press(3) // live tracking: unpaid users get the upsell
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun navigateOpensTheMapAppAtTheMember() {
        // Installing a Maps package is what lets the navigate button target it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.apps.maps"
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.apps.maps"; enabled = true }
        })
        val activity = start().get()
        activity.openCard("anna").press(4)
        val nav = shadowOf(activity).nextStartedActivity
        assertEquals("com.google.android.apps.maps", nav.`package`)
        // Latitude comes first, then ", " and the longitude; the seeded 37.60 prints as 37.6.
        assertEquals("google.navigation:q=55.76, 37.6", nav.dataString)
    }

    @Test
    fun babyMonitorExplainsTheChoiceOnceThenCallsTheMember() {
        // The radio flag is set before start, so the card reads it when it opens.
        db.child("users/anna/radioOn").setValue(true)
        val activity = start().get()
        val card = activity.openCard("anna")
        // The first press, with shown_about_baby_monitor unset, opens BmChoiceActivity. The second
        // press goes straight to the call, carrying Anna's token.
        card.press(1)
        assertEquals(BmChoiceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        card.press(1)
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(NewCallActivity::class.java.name, call.component!!.className)
        assertEquals("tok-anna", call.getStringExtra("fcm"))
    }

    @Test
    fun babyMonitorNeedsTheMembersRadioAndWhenOfferedPremium() {
        // Marks the explanation as shown, so each press reaches the radio and premium checks
        // directly.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("shown_about_baby_monitor", true).commit()
        val activity = start().get()
        activity.openCard("bob").press(1) // radio off: explained, no call
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        activity.fragmentManager.executePendingTransactions()
        // The radio-off explanation is a PermissionDialogFragment tagged "" whose argument is the
        // member's name.
        assertEquals("Bob", (activity.fragmentManager.findFragmentByTag("") as PermissionDialogFragment).argument)

        // With babyMonitorAllowed set and the family unpaid, the press is expected to open
        // BabyMonitorDialog. The flag is set back to false at the end, so later tests start
        // without it.
        UserData.babyMonitorAllowed = true
        activity.openCard("anna").press(1) // unpaid: the upsell
        activity.fragmentManager.executePendingTransactions()
        assertTrue(activity.fragmentManager.fragments.any { it is BabyMonitorDialog })
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        UserData.babyMonitorAllowed = false
    }

    @Test
    fun zoneIsSavedFromTheVisibleCircleAndTheThirdNeedsPremium() {
        val activity = start().get()
        val map = activity.map()
        // A long click starts a new zone at that point. Pressing fab stores it under geofences,
        // and the zone map and the drawer's group 2 each then hold one entry.
        map.onMapLongClickListener.onMapLongClick(com.google.android.gms.maps.model.LatLng(55.7, 37.6))
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.zone_utils).visibility)
        activity.findViewById<EditText>(R.id.zone_name).setText("School")
        activity.findViewById<View>(R.id.fab).performClick()
        idle()
        val zones = db.child("families/fam1/geofences")
        var saved: Map<*, *>? = null
        zones.get().addOnSuccessListener { saved = it.value as Map<*, *>? }
        idle()
        assertEquals("School", (saved!!.values.single() as Map<*, *>)["name"])
        assertEquals(1, app.zones.size)
        assertEquals(1, activity.expandableList.expandableListAdapter.getChildrenCount(2))
        // The zone's circle is at least 75 m, which separates it from the 20 m accuracy circles.
        assertTrue(map.circles.any { it.radius >= 75.0 })

        // Copying the first zone under "z2" makes two zones. Saving a third is expected to open
        // PremiumDialog and keep the count at 2.
        app.putZone("z2", app.zones.values.first())
        map.onMapLongClickListener.onMapLongClick(com.google.android.gms.maps.model.LatLng(55.7, 37.6))
        activity.findViewById<EditText>(R.id.zone_name).setText("Gym")
        activity.findViewById<View>(R.id.fab).performClick()
        idle()
        assertTrue(activity.fragmentManager.findFragmentByTag("") is PremiumDialog)
        assertEquals(2, app.zones.size)
    }

    /** Seeds zone -z1 "School" and starts editing it the way a user does: dragging its flag. */
    private fun editSeededZone(): MainActivity {
        // The zone is put both in the app and in the database. Its flag marker has snippet "-z1",
        // and a drag start on it opens the editor.
        app.putZone("-z1", Geozone("School", com.google.android.gms.maps.model.LatLng(55.7, 37.6), 100.0))
        db.child("families/fam1/geofences/-z1").setValue(mapOf("name" to "School"))
        val activity = start().get()
        activity.map().onMarkerDragListener.onMarkerDragStart(activity.map().marker("-z1"))
        idle()
        return activity
    }

    private fun geofences(): Map<*, *>? {
        // The get task completes only during idle(), so value is read after it.
        var value: Map<*, *>? = null
        db.child("families/fam1/geofences").get().addOnSuccessListener { value = it.value as Map<*, *>? }
        idle()
        return value
    }

    @Test
    fun editedZoneReplacesTheOld() {
        val activity = editSeededZone()
        val name = activity.findViewById<EditText>(R.id.zone_name)
        assertEquals("School", name.text.toString())
        name.setText("College")
        // Expands the zone group so the test can check that saving collapses it.
        activity.expandableList.expandGroup(2) // the drawer's zone list
        activity.findViewById<View>(R.id.fab).performClick()
        idle()
        assertTrue(!activity.expandableList.isGroupExpanded(2))
        assertEquals(listOf("College"), app.zones.values.map { it.name })
        assertEquals("College", (geofences()!!.values.single() as Map<*, *>)["name"])
        // The old zone's flag marker must be gone from the map.
        assertTrue(activity.map().markers.none { it.snippet == "-z1" })
    }

    @Test
    fun deletedZoneLeavesTheMapAndTheDatabase() {
        val activity = editSeededZone()
        activity.findViewById<View>(R.id.fab2).performClick()
        // Confirms the deletion in the AlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(app.zones.isEmpty())
        // A null value means the whole geofences node is removed.
        assertEquals(null, geofences())
        assertTrue(activity.map().circles.none { it.radius == 100.0 })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.zone_utils).visibility)
    }

    @Test
    fun aZoneRemovedOffTheMainThreadLeavesTheDrawerListDrawable() {
        app.putZone("-z1", Geozone("School", com.google.android.gms.maps.model.LatLng(55.7, 37.6), 100.0))
        val list = start().get().expandableList
        list.expandGroup(2)
        // The removal runs on another thread and is joined, so it has finished before the list is
        // laid out.
        kotlin.concurrent.thread { app.removeZone("-z1") }.join() // as a received push does
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 2000) // drawn before the posted removal runs
        idle()
        // After idle the posted removal has run, and group 2 has no children.
        assertEquals(0, list.expandableListAdapter.getChildrenCount(2))
    }

    @Test
    fun placeSearchMovesTheMapToThePlace() {
        val activity = start().get()
        activity.map().onMapLongClickListener.onMapLongClick(com.google.android.gms.maps.model.LatLng(55.7, 37.6))
        idle()
        val search = activity.supportFragmentManager.findFragmentById(R.id.place_autocomplete_fragment)!!
        // Reads the private placeSelectionListener by reflection and calls it with a place, as the
        // search widget does after a pick.
        val listener = search.javaClass.getDeclaredField("placeSelectionListener").apply { isAccessible = true }.get(search) as PlaceSelectionListener
        listener.onPlaceSelected(Place.builder().setLatLng(com.google.android.gms.maps.model.LatLng(48.85, 2.35)).build())
        assertEquals(48.85, activity.map().cameraPosition.target.latitude, 1e-6)
    }

    @Test
    fun historyIsDrawnForAPaidUserAndTheDatePickIsPremium() {
        val today = System.currentTimeMillis()
        // Two points one minute apart, keyed by their timestamps in milliseconds.
        db.child("history/fam1/anna").setValue(mapOf("${today - 60_000}" to mapOf("lat" to 55.76, "lng" to 37.6), "$today" to mapOf("lat" to 55.761, "lng" to 37.6)))
        val activity = start().get()
        // An expiry one day ahead of server time makes the family paid for the history press.
        KGL.expiry = ServerClock.serverTimeMillis() + 86_400_000L
        activity.openCard("anna").press(2)
        idle()
        // Each history point becomes a marker with snippet "hp", and one polyline joins them.
        assertEquals(2, activity.map().markers.count { it.snippet == "hp" })
        assertEquals(1, activity.mapLayers!!.polylines.size)
        shadowOf(activity).clickMenuItem(R.id.history_date)
        idle()
        val picker = activity.fragmentManager.findFragmentByTag("date_picker") as android.app.DialogFragment
        (picker.dialog as android.app.DatePickerDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.exportBtn.isVisible)
        shadowOf(activity).clickMenuItem(R.id.export_btn)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text has one line per history point, two here.
        assertEquals(2, shared.getStringExtra(Intent.EXTRA_TEXT)!!.trim().lines().size)
        // Pressing back until no polyline is left must also hide the export button.
        while (activity.mapLayers!!.polylines.isNotEmpty()) activity.onBackPressed()
        assertTrue(!activity.exportBtn.isVisible)
    }

    @Test
    fun unpaidDatePickGetsTheUpsell_untilThePurchaseCallbackPaysTheFamily() {
        val activity = start().get()
        shadowOf(activity).clickMenuItem(R.id.history_date)
        idle()
        // An unpaid date pick opens PremiumDialog instead of the picker.
        assertEquals(null, activity.fragmentManager.findFragmentByTag("date_picker"))
        assertTrue(activity.fragmentManager.findFragmentByTag("") is PremiumDialog)

        // The store's purchase callback, called by the test; the map screen reads the new expiry.
        deliverPurchase("year_without_trial")
        idle()
        shadowOf(activity).clickMenuItem(R.id.history_date)
        idle()
        assertNotNull(activity.fragmentManager.findFragmentByTag("date_picker"))
    }

    @Test
    fun paidUserTracksAMemberUntilStopped() {
        val activity = start().get()
        KGL.expiry = ServerClock.serverTimeMillis() + 86_400_000L
        val card = activity.openCard("anna")
        card.press(3)
        assertTrue(Tracker.isTracking("anna"))
        // A real half-second wait gives the tracker time to send; idle then runs what it posted.
        // The check accepts 777 either under data.t or anywhere in the payload.
        Thread.sleep(500)
        idle()
        assertTrue(pushes.any { (it["data"] as? Map<*, *>)?.get("t") == 777 || it.toString().contains("777") })
        card.press(3)
        assertTrue(!Tracker.isTracking("anna"))
    }

    @Test
    fun mapControlsActOnTheMapAndSettings() {
        val activity = start().get()
        val map = activity.map()
        val zoom = map.cameraPosition.zoom
        activity.findViewById<View>(R.id.zoom_plus).performClick()
        assertEquals(zoom + 1, map.cameraPosition.zoom, 0.01f)
        val theme = UserData.mapTheme
        activity.findViewById<View>(R.id.theme_btn).performClick()
        // The theme cycles through three values, so theme 2 is followed by 0.
        assertEquals((theme + 1) % 3, UserData.mapTheme)
        val notif = UserData.notificationsEnabled
        activity.findViewById<ImageButton>(R.id.notifications_switch).performClick()
        assertEquals(!notif, UserData.notificationsEnabled)

        shadowOf(activity).clickMenuItem(R.id.refresh_all)
        // refresh_all is expected to post a OneSignal notification whose data.t is 40.
        assertEquals(40, OneSignal.postedNotifications.last().getJSONObject("data").getInt("t"))
    }

    @Test
    fun drawerEntriesOpenTheirScreens() {
        val activity = start().get()
        val list = activity.expandableList
        val adapter = list.expandableListAdapter
        // Maps drawer group indexes to the screens they open. Group 2 is the zone list and is left
        // out.
        for ((group, screen) in listOf(1 to MembersActivity::class.java, 3 to EditActivity::class.java, 4 to FaqActivity::class.java, 5 to AboutActivity::class.java, 6 to QRActivity::class.java)) {
            adapter.getGroupView(group, false, null, list).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun newFamilyGetsAnInviteCodeReservedUnderTemp() {
        // isNewFamily set to true makes the screen show the "ModalBottomSheet" with an invite
        // code.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isNewFamily", true).commit()
        val activity = start().get()
        val sheet = activity.supportFragmentManager.findFragmentByTag("ModalBottomSheet") as BottomSheetDialogFragment
        idle()
        val code = sheet.requireView().findViewById<TextView>(R.id.groupCode).text.toString()
        var temp: Any? = null
        db.child("temp").get().addOnSuccessListener { temp = it.value }
        db.child("families/fam1").get().addOnSuccessListener { temp = "$temp ${it.value}" }
        idle()
        // The code must be six or seven digits. The earlier reads of temp and families/fam1 only
        // feed the failure message.
        assertTrue("code '$code' temp $temp", code.matches(Regex("\\d{6,7}")))
        var owner: Any? = null
        db.child("temp/$code").get().addOnSuccessListener { owner = it.value }
        idle()
        assertEquals("fam1", owner)

        // The copy button must put the shown code on the clipboard as its first item.
        sheet.requireView().findViewById<View>(R.id.copyCode).performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(code, clip.getItemAt(0).text.toString())
    }

    @Test
    fun walkThroughShowsTheFirstUnmetRequirementOnly() {
        // With the "resolution" extra, the screen is expected to open the first unmet requirement,
        // here LocationPermissionActivity2.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("resolution", true)).setup()
        idle()
        assertEquals(LocationPermissionActivity2::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // After the grants, a restart and resume makes the screen check again, and the location
        // step must no longer be next.
        controller.pause().stop().restart().resume()
        idle()
        val next = shadowOf(controller.get()).nextStartedActivity
        assertTrue(next?.component?.className != LocationPermissionActivity2::class.java.name)
    }

    @Test
    fun expiredSubscriptionShowsTheBannerAndOldInstallTheRating() {
        // An expiry one second in the past brings up the expired banner. An installTime 5 ×
        // 86,400,000 = 432,000,000 ms back, with rateUsShown false, brings up RatingDialog.
        db.child("families/fam1/paydata").setValue(mapOf("expire" to ServerClock.serverTimeMillis() - 1000L))
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("rateUsShown", false)
                .putLong("installTime", ServerClock.serverTimeMillis() - 5 * 86_400_000L).commit()
        val activity = start().get()
        // The failure message lists every text on screen plus KGL.expiry.
        assertTrue(texts(activity.window.decorView).toString() + KGL.expiry, texts(activity.window.decorView).contains(app.getString(R.string.warn_sub_expired)))
        assertNotNull(activity.fragmentManager.fragments.singleOrNull { it is RatingDialog })
    }

    /**
     * Collects the text of every TextView under v, depth first.
     */
    private fun texts(v: View): List<String> = if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun offlineStartSaysWhatIsWrongInTheMessage() {
        // A null active network makes the device look offline; the alert's message must be
        // no_internet_text.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager).setActiveNetworkInfo(null)
        start()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.no_internet_text), shadowOf(dialog).message.toString())
    }
}
