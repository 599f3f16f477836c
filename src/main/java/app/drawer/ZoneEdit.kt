/*
 * Drives the map's zone editing mode: setZoneEditMode switches the UI in or out of editing, wires
 * the save and delete buttons, and keeps a live radius label updated as the camera moves. A zone's
 * radius is the ground distance between two cached screen points, the map center and a point half
 * a fixed control width to its left. saveZone pushes a new Geozone to the family's geofences in
 * the database, mirrors it locally and on the map, and deletes the previously selected zone, so an
 * edit is a delete plus a create. Selection state lives on the activity and is cleared by
 * deleteZone or by leaving edit mode.
 */
package app.drawer

import android.graphics.Color
import android.graphics.Point
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.family.BaseMapActivity
import app.family.sync.DatabaseSelector
import app.family.sync.PushNotification2
import app.geoloc.R
import app.map.MapProvider
import app.support.formatDistance
import app.support.getKglFromActivity
import app.support.screenMaxDimension
import app.support.screenMinDimension
import app.support.putAny
import app.support.requestAppReview
import app.support.showSnackbar
import app.support.toLocation
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColor
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.view.acivity.MainActivity
import java.util.Timer
import java.util.TimerTask
import nl.dionsegijn.konfetti.xml.KonfettiView
import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.emitter.Emitter
import nl.dionsegijn.konfetti.core.models.Shape
import nl.dionsegijn.konfetti.core.models.Size
import ui.hideKeyboard

// Screen points used to measure the radius of the zone overlay; computed once.
private var centerPoint: Point = Point()
private var anchorPoint: Point = Point()

/**
 * Steps run in this order: hide the keyboard, premium gate, name check, radius capture, database
 * push, removal of the edited zone, then leaving edit mode. Because deleteZone clears the
 * selection first, setZoneEditMode(false) does not re-show the old zone's circle.
 */
fun saveZone(activity: MainActivity) {
    val group = activity.findViewById<View>(android.R.id.content) as? ViewGroup
    // The content view's first child must exist, since the !! throws otherwise.
    group?.getChildAt(0)!!.hideKeyboard()

    // With more than one zone, creating a new zone is blocked unless the user is premium.
    // Editing an existing zone (selectedMember set) skips this check.
    if (activity.getKglFromActivity().zones.values.size > 1 && !KGL.isPremium() && activity.selectedMember == null) {
        PremiumDialog(R.string.explanation_premium_zones).show(activity.fragmentManager, "")
        return
    }

    val zoneNameInput = activity.findViewById<EditText>(R.id.zone_name)
    val zoneName = zoneNameInput.text.toString()

    if (zoneName.isEmpty()) {
        activity.showSnackbar(R.string.zone_name_alert)
        return
    }

    val zoneCenter = activity.uniMap!!.center
    // The radius is measured before the zoom clamp below, so it reflects what the user saw;
    // anything under 75 m is raised, e.g. a 40 m view saves a 75 m zone.
    val radius = maxOf(getVisibleRadius(activity).toDouble(), 75.0)
    val newZone = Geozone(zoneName, zoneCenter, radius)

    if (activity.uniMap!!.zoom > 16.5f) {
        activity.uniMap!!.zoomTo(16.5f)
    }

    if (newZone.radius == 0.0) {
        return
    }

    val newZoneRef = DatabaseSelector.getReference2()
        .child("families")
        .child(activity.getKglFromActivity().familyKey)
        .child("geofences")
        .push()

    // The circle is drawn only once the write succeeds, while the local store and notification
    // below run right away with the key push() already generated.
    newZoneRef.setValue(newZone).addOnSuccessListener { _ ->
        activity.mapLayers?.addCircle(newZoneRef.key!!, newZone)
    }

    // The edited zone is replaced by the newly saved one
    activity.selectedMember?.let {
        deleteZone(activity)
    }

    setZoneEditMode(activity, false)
    activity.expandableList.collapseGroup(2)

    PushNotification2(201, newZone.toString()).send()
    activity.getKglFromActivity().putZone(newZoneRef.key!!, newZone)

    zoneNameInput.onFocusChangeListener = null

    val konfettiView = activity.findViewById<KonfettiView>(R.id.viewKonfetti)

    konfettiView.start(
        Party(
            angle = 270,
            colors = listOf(Color.YELLOW, Color.GREEN, Color.MAGENTA),
            shapes = listOf(Shape.Square, Shape.Circle),
            size = listOf(Size.MEDIUM),
            timeToLive = 2000L,
            fadeOutEnabled = true,
            position = Position.Relative(0.5, 0.0),
            emitter = Emitter(300L).max(100)
        )
    )

    activity.requestAppReview()
}

/**
 * Converts both cached screen points through the map's projection and returns their distance in
 * meters, so the result shrinks as the user zooms in. The points are recomputed only while
 * centerPoint.y is 0.
 */
fun getVisibleRadius(activity: MainActivity): Float {
    val uniMap = activity.uniMap!!
    if (centerPoint.y == 0) {
        val controlWidth = activity.dip(150)
        // Which view is measured depends on the active provider: the Google map fragment's view or
        // the Yandex map view.
        val mapView = if (uniMap.provider == MapProvider.GOOGLE) {
            activity.mapFragment!!.view!!
        } else {
            activity.findViewById<View>(R.id.yandex_map)
        }

        val centerY = ((mapView!!.y + mapView.height) / 2).toInt()
        // Example: with screenMinDimension 1080 px and 150 dp being 450 px, anchor x is (1080 -
        // 450) / 2 = 315 and center x is 540, which is 225 px apart, half the control width; a map
        // view at y 0 and 1800 high puts both at y 900.
        anchorPoint = Point((activity.screenMinDimension - controlWidth) / 2, centerY)
        centerPoint = Point(activity.screenMinDimension / 2, anchorPoint.y)
    }

    val latLngCenter = uniMap.toLatLng(centerPoint)
    val latLngAnchor = uniMap.toLatLng(anchorPoint)
    return latLngCenter.toLocation().distanceTo(latLngAnchor.toLocation())
}

/**
 * Does nothing when selectedMemberId is null. Otherwise removes the zone from the family's
 * geofences, its map circle and the local store, sends a notification with the id, and clears both
 * selection fields.
 */
fun deleteZone(activity: MainActivity) {
    activity.selectedMemberId?.let { id ->
        DatabaseSelector.getReference2()
            .child("families")
            .child(activity.getKglFromActivity().familyKey)
            .child("geofences")
            .child(id)
            .removeValue()

        activity.mapLayers?.circles?.get(id)?.remove()
        activity.getKglFromActivity().removeZone(id)
        PushNotification2(202, id).send()

        activity.selectedMember = null
        activity.selectedMemberId = null
    }
}

/**
 * Only coordinates are requested from a selected place, and they are used just to recenter the
 * map.
 */
fun setupPlaceSearch(activity: BaseMapActivity) {
    if (!Places.isInitialized()) {
        Places.initialize(activity, "YOUR_PLACES_API_KEY")
    }

    val placesFragment = activity.supportFragmentManager
        .findFragmentById(R.id.place_autocomplete_fragment) as? AutocompleteSupportFragment

    // Without the autocomplete fragment in the layout, the search stays unwired and only a log
    // entry is written.
    if (placesFragment == null) {
        Log.wtf(")=", "Fragment is null")
        return
    }

    placesFragment.setPlaceFields(listOf(Place.Field.LAT_LNG))
    placesFragment.setOnPlaceSelectedListener(object : PlaceSelectionListener {
        override fun onError(status: Status) {
            Log.wtf("Some error", status.statusMessage)
        }

        override fun onPlaceSelected(place: Place) {
            place.getLatLng()?.let {
                activity.uniMap?.center = it
            }
            val group = activity.findViewById<View>(android.R.id.content) as? ViewGroup
            group?.getChildAt(0)?.let {
                it.hideKeyboard()
            }
        }
    })
}

/**
 * On confirmation the zone is deleted before edit mode ends, so setZoneEditMode finds no selection
 * and does not re-show a circle for it.
 */
fun showDeleteDialog(activity: MainActivity) {
    activity.alert {
        titleResource = R.string.title_zone_delete
        message = activity.resources.getString(R.string.text_zone_delete, activity.selectedMember?.name)
        positiveButton(android.R.string.yes) {
            deleteZone(activity)
            setZoneEditMode(activity, false)
        }
        negativeButton(android.R.string.no) {}
    }.show()
}

/**
 * Entry and exit are mirror steps: the radius label, 16.5 zoom cap and search button are set up on
 * entry; on exit the camera hook returns to redrawHook and the cap to 20.
 */
fun setZoneEditMode(activity: MainActivity, enabled: Boolean) {
    activity.setDrawerOpen(enabled)

    if (enabled) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // The hint dialog is shown only the first time a zone is added
        if (prefs.getBoolean("firstZoneAdding", true)) {
            PreferenceManager.getDefaultSharedPreferences(activity).putAny("firstZoneAdding" to false)
            val dialog = PinchZoomDialog().apply {
                show(activity.fragmentManager, "")
            }
            // The hint closes itself after 4 seconds, on the main thread, unless the screen has gone.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    activity.runOnUiThread { if (dialog.isAdded) dialog.dismissAllowingStateLoss() }
                }
            }, 4000)
        }

        val toolbarContainer = activity.findViewById<View>(R.id.zone_utils)
        setupPlaceSearch(activity)

        val fab = toolbarContainer.findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener { saveZone(activity) }

        val fab2 = toolbarContainer.findViewById<FloatingActionButton>(R.id.fab2)
        fab2.setOnClickListener { showDeleteDialog(activity) }

        toolbarContainer.visibility = View.VISIBLE
        toolbarContainer.minimumHeight = activity.screenMaxDimension
        toolbarContainer.minimumWidth = activity.screenMinDimension

        val zoneNameTextView = activity.findViewById<TextView>(R.id.zone_name)
        zoneNameTextView.text = activity.selectedMember?.name ?: ""

        activity.drawer.close()

        val metersView = activity.findViewById<TextView>(R.id.meters_view)
        metersView.visibility = View.VISIBLE

        // Each camera move recomputes the radius; red marks a value below 75 m, the floor saveZone
        // applies.
        activity.uniMap!!.onCameraMove = {
            val radius = getVisibleRadius(activity)
            metersView.text = formatDistance(radius)
            if (radius < 75f) {
                metersView.textColor = Color.RED
            } else {
                metersView.textColor = Color.WHITE
            }
        }

        // Matches the zoom clamp saveZone applies before saving.
        activity.uniMap!!.setMaxZoom(16.5f)
        activity.setZoomVisible(true)
        activity.memberList.setVisible(false)
        activity.searchBtn.isVisible = true

        // The delete button appears only when an existing zone is being edited.
        fab2.visibility = if (activity.selectedMember != null) View.VISIBLE else View.GONE

        // Fills the label once after 400 ms, without waiting for the first camera move.
        toolbarContainer.postDelayed({
            metersView.text = formatDistance(getVisibleRadius(activity))
        }, 400L)
    } else {
        activity.findViewById<View>(R.id.zone_utils).visibility = View.GONE

        activity.searchBtn.isVisible = false
        activity.memberList.setVisible(true)

        val group = activity.findViewById<View>(android.R.id.content) as? ViewGroup
        group?.getChildAt(0)!!.hideKeyboard()

        activity.uniMap?.apply {
            onCameraMove = activity.redrawHook
            setMaxZoom(20.0f)
        }

        activity.setZoomVisible(UserData.zoomButtonsEnabled)
        // When a zone was being edited, its circle is made visible again and the selection
        // cleared.
        if (activity.selectedMember != null) {
            activity.mapLayers?.circles?.get(activity.selectedMemberId)?.setVisible(true)
            activity.selectedMember = null
            activity.selectedMemberId = null
        }
    }
}
