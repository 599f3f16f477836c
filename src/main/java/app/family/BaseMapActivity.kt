/*
 * Runs the family map screen, taking member additions, moves and removals from the sync layer, and
 * the device's own GPS fixes, onto sidebar rows, map markers and the camera. The activity is its
 * own LocationListener and FamilySync target, so both kinds of update reach the same marker and
 * camera code through onMemberMoved. onCreate builds the transparent toolbar and the drawer, then
 * has the provider chosen by UserData.mapSource set up the map. initMap later creates the marker
 * controller and wires the click and camera hooks. onStart registers the activity with KGL,
 * attaches, loads members, starts GPS updates and shows onboarding dialogs; onStop undoes the
 * location and tracking work.
 */
package app.family

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.Window
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.Containers.Member
import com.norleren.gl.FrontEnd.DrawerListAdapter
import com.norleren.gl.FrontEnd.SubscriptionEndAlerter
import com.norleren.gl.KGL
import com.norleren.gl.backend.notifications.PermanentNotificationHelper
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.location.GPSControl
import com.norleren.gl.view.acivity.EditActivity
import com.norleren.gl.view.acivity.MainActivity
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import app.drawer.GeofenceExplainDialog
import app.drawer.setZoneEditMode
import app.drawer.DrawerMenuAdapter
import ui.MemberDialog
import app.drawer.RatingDialog
import app.drawer.ShortcutPublisher
import app.family.sync.FamilySync
import app.family.sync.PushNotification2
import app.family.sync.Requirement
import app.lorlarix.MemberMarker
import app.member.startChatActivity
import app.map.MapAdapter
import app.map.MapMarkerController
import app.map.MapProvider
import app.support.getKglFromActivity
import app.support.logTaskError
import app.support.logThrowable
import app.support.putAny
import app.support.showSnackbar
import app.support.toLatLng
import app.support.vibrateShort
import app.billing4.InviteBottomSheet
import com.google.firebase.analytics.FirebaseAnalytics
import utils.addZoneToNewFamily
import app.billing4.InviteDialog
import app.geoloc2.ServerClock
import app.network.NetworkHelper
import sidebar.DrawerController
import sidebar.MemberList
import app.geoloc2.Tracker
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.childrenSequence
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.itemsSequence
import org.jetbrains.anko.locationManager
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.startActivity
import app.geoloc.R

/**
 * Subclasses supply the drawer, the member list, follow mode, setup continuation, the premium
 * badge and the walkie view. GPS updates are registered in onStart and locationSwitch and removed
 * in onStop and when the user turns invisible.
 */
abstract class BaseMapActivity : AppCompatActivity(), FamilySync, LocationListener {

    companion object

    /**
     * The non-null assertion throws if the layout has no main_toolbar. The first read happens in
     * onCreate, after setContentView.
     */
    val toolbar: Toolbar by lazy {
        findViewById<Toolbar>(R.id.main_toolbar)!!
    }

    /**
     * Nothing in this class assigns it. initMap returns early and key handling falls back to
     * default while it is null.
     */
    var uniMap: MapAdapter? = null

    /**
     * Created only in initMap. Until then every marker update made through a safe call is skipped.
     */
    var mapLayers: MapMarkerController? = null
        private set

    /**
     * The permissions button sets it back to -1 just before calling continueSetup.
     */
    protected var setupStep: Long = -1

    protected var menuItemPermissions: MenuItem? = null
        private set

    /**
     * Assigned in onCreateOptionsMenu, so reading it earlier throws. showExport guards against
     * this with isInitialized.
     */
    lateinit var exportBtn: MenuItem

    var menuItemHistoryDate: MenuItem? = null
        private set

    var menuItemRefreshAll: MenuItem? = null
        private set

    /**
     * Assigned in onCreateOptionsMenu, and reading it before the menu is built throws.
     */
    lateinit var searchBtn: MenuItem

    /**
     * Kept so setTint can recolor the item icons. It is null until onCreateOptionsMenu, and
     * setTint then skips the menu.
     */
    private var menu: Menu? = null

    private var drawerListAdapter: DrawerListAdapter? = null

    private var ready = false

    /**
     * Despite the name it holds a Geozone. It is filled from zones when an info window is clicked.
     */
    var selectedMember: Geozone? = null

    var selectedMemberId: String? = null

    val memberDialog by lazy { MemberDialog(this) }

    /**
     * Changed only through setDrawerOpen. While true, isCameraLocked stops automatic camera moves,
     * and Back leaves zone edit mode.
     */
    private var drawerOpen = false

    val expandableList: ExpandableListView by lazy {
        findViewById<ExpandableListView>(R.id.expandable_places)!!
    }

    lateinit var titleView: TextView

    /**
     * Set true in onStart. onStop sets it false inside its try block, so if Tracker.stopAll throws
     * it stays true.
     */
    private var started = false

    fun isStarted(): Boolean = started

    private val accentColor: Int by lazy { ContextCompat.getColor(this, R.color.colorAccent) }

    /**
     * onNewIntent sets it when no map exists yet, and initMap reads it. Nothing in this class sets
     * it back to null, so while it is non-null onMemberMoved only centers on that member and never
     * refits.
     */
    var pendingMemberId: String? = null

    /**
     * Holds the running pulse phase so the next startPulse can cancel it.
     */
    private var animator: ViewPropertyAnimator? = null

    private var welcomeDialog: InviteDialog? = null

    /**
     * If storage permission is granted and the user is premium, this is microphoneSet. If either
     * is missing, it is notificationSet.
     */
    val requiredEntries: Array<Requirement>
        get() = if (KGL.isStoragePermissionGranted() && KGL.isPremium()) Requirement.microphoneSet else Requirement.notificationSet

    abstract val drawer: DrawerController

    abstract val memberList: MemberList

    /**
     * isLoading is kept in the ready flag.
     */
    override var isLoading: Boolean
        get() = ready
        set(value) {
            ready = value
        }

    /**
     * Set in onStart before attach(); detach() clears it.
     */
    override var kgl: KGL? = null

    override fun watchMember(id: String) = watchUser(id)

    /**
     * The icon color comes from the map theme: theme 0 gives black icons and themes 1 and 2 give
     * white. tint matters only for toolbar ImageButtons on API 28 and above, where true uses
     * SRC_IN and null or false uses SRC_OVER.
     */
    protected open fun setTint(tint: Boolean? = null) {
        val color = if (UserData.mapTheme == 0) Color.BLACK else Color.WHITE
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // getChildAt(0)!! throws if the content frame has no child, so this only works after
            // setContentView.
            val flags = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)!!.systemUiVisibility
            // Black icons mean a light map, so the light-status-bar bit is set to make the
            // status-bar icons dark. The else branch clears only that bit with and inv() and keeps
            // the other flags.
            if (color == Color.BLACK) {
                (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)!!.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)!!.systemUiVisibility = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
        // Before onCreateOptionsMenu the menu is null and this step is skipped;
        // onCreateOptionsMenu calls setTint again.
        menu?.itemsSequence()?.forEach { item ->
            val menuIcon = item.icon
            if (menuIcon != null) {
                menuIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                // The tinted drawable is assigned back so the item shows the filter.
                item.icon = menuIcon
            }
        }
        if (android.os.Build.VERSION.SDK_INT > 27) {
            findViewById<View>(R.id.main_toolbar).childrenSequence().mapNotNull { it as? ImageButton }.forEach {
                it.setColorFilter(color, if (tint == true) PorterDuff.Mode.SRC_IN else PorterDuff.Mode.SRC_OVER)
            }
        }
        // These four views must exist in activity_main, otherwise the calls throw.
        findViewById<ImageView>(R.id.map3d).setColorFilter(color, PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.map_theme_button).setColorFilter(color, PorterDuff.Mode.SRC_IN)
        findViewById<Button>(R.id.zoom_plus).setTextColor(color)
        findViewById<Button>(R.id.zoom_minus).setTextColor(color)
    }

    /**
     * Does three things: a one-time onboarding step, a full rebuild of the sidebar rows, and a
     * delayed marker refresh for the new member.
     */
    override fun onMemberAdded(m: Member) {

        val size = getKglFromActivity().family.size
        if (size > 0) {
            val sp = PreferenceManager.getDefaultSharedPreferences(this)
            // waiting_for_member is set by onStart for a new family, so this branch runs at most
            // once per such family.
            if (sp.getBoolean("waiting_for_member", false)) {
                FirebaseAnalytics.getInstance(this).logEvent("new_member", null)
                sp.putAny("waiting_for_member" to false)
                // The zone prompt appears only if it has never been shown and the family has no
                // zones yet.
                if (!sp.getBoolean("add_zone_shown", false) && getKglFromActivity().zones.values.isEmpty()) {
                    // Any failure while showing the dialog or adding the zone is swallowed.
                    // add_zone_shown is still set afterwards, so the prompt is not retried.
                    try {
                        welcomeDialog?.dismiss()
                        GeofenceExplainDialog().show(fragmentManager, "")
                        addZoneToNewFamily(this)
                    } catch (e: Exception) {
                    }
                    sp.putAny("add_zone_shown" to true)
                }
            }
        }
        // Every member is passed to the list again, not only m. The work is posted to the UI
        // thread because it touches views.
        runOnUiThread {
            for ((_, value) in getKglFromActivity().family.members) {
                memberList.addMember(value)
            }
            memberList.updateButtons()
        }
        // The marker update for m waits one second on a new Timer thread and is then posted back
        // to the UI thread.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                this@BaseMapActivity.runOnUiThread { mapLayers?.updateMarker(m) }
            }
        }, 1000)
    }

    fun setZoomVisible(visible: Boolean) {
        zoomButtons.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Both the list row and the marker are removed on the UI thread because this callback changes
     * views.
     */
    override fun unwatchMember(id: String) {
        this.runOnUiThread {
            memberList.remove(id)
            mapLayers?.removeMarker(id)
        }
    }

    /**
     * Reloads the user's photo into the header and onto the user's map marker.
     */
    fun refreshPhoto() {
        this@BaseMapActivity.runOnUiThread {
            // The header photo comes from KGL.bitmapCache, keyed by the current user's id.
            findViewById<ImageView>(R.id.photo).setBackgroundDrawable(
                    BitmapDrawable(KGL.bitmapCache[getKglFromActivity().userId]))
            mapLayers?.let {
                // The user's marker gets the new bitmap only if that marker already exists.
                MemberMarker(getKglFromActivity().userId).loadMarkerBitmap(true) { bitmap -> it.markers[getKglFromActivity().userId]?.setIconBitmap(bitmap) }
            }
        }
    }

    /**
     * This is also the location-update path, because onLocationChanged feeds the user through it.
     * Members with a null location get no camera move, except in the m.index == 0 branch, which
     * requires a non-null location.
     */
    override fun onMemberMoved(m: Member) {
        // The marker is refreshed for every member, including members without a location.
        mapLayers?.updateMarker(m)
        if (KGL.isPremium()) {
            memberList.updateWalkieState(m)
        }
        // Index 0 is handled first and returns, so the seek and fit logic below never runs for it.
        if (m.index == 0) {
            if (!isCameraLocked()) {
                uniMap?.centerOn(m.location!!.toLatLng())
            }
            return
        }
        if (m.location == null) return
        // The camera centers directly on this member when it is the pending target, when the
        // member dialog is open for it, or when it is seeked. Otherwise it refits only if the
        // camera is unlocked and no member is pending. For example, with pendingMemberId "a", a
        // move by member "b" leaves the camera where it is.
        if (pendingMemberId == m.id || (memberDialog.isShowing && memberDialog.member == m) || m.isSeeked) {
            uniMap?.center = m.location!!.toLatLng()
        } else if (!isCameraLocked() && pendingMemberId == null) {
            fitCameraToMembers()
        }
    }

    /**
     * Shows a toast and closes the activity.
     */
    fun onConnectionFailed(connectionResult: ConnectionResult) {
        val toast = Toast.makeText(this,
                "Failed connect to Google Play Services!",
                Toast.LENGTH_SHORT)
        toast.show()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        // setDisplayOptions replaces all display flags with DISPLAY_SHOW_CUSTOM, so the home and
        // up flags are turned back on below.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        val layoutParams = ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER)
        val actionBarLayoutView = layoutInflater.inflate(R.layout.main_actionbar_layout, null)
        supportActionBar!!.setCustomView(actionBarLayoutView, layoutParams)
        // titleView is lateinit and is first assigned here.
        titleView = actionBarLayoutView!!.findViewById(R.id.action_bar_title)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Users without a role get the subscription alerter and the DrawerListAdapter. Role users
        // get DrawerMenuAdapter, and for them drawerListAdapter stays null.
        if (!getKglFromActivity().user.role) {
            SubscriptionEndAlerter(this)
            drawerListAdapter = DrawerListAdapter(this)
            expandableList.setAdapter(drawerListAdapter!!)
        } else {
            expandableList.setAdapter(DrawerMenuAdapter(this))
        }
        memberList.addControlButtons()
        supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        supportActionBar!!.elevation = 0f

        // Together with the transparent toolbar and status bar, this lets the map draw under the
        // status bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT

        // If mapSource matches none of the three domains, no provider is initialized here.
        when (UserData.mapSource) {
            MapProvider.GOOGLE.domain -> MapProvider.GOOGLE.initMap(this)
            MapProvider.YANDEX.domain -> MapProvider.YANDEX.initMap(this)
            MapProvider.HUAWEI.domain -> MapProvider.HUAWEI.initMap(this)
        }

        // The menu does not exist yet, so this pass colors only the status bar and the map
        // buttons.
        setTint()

        checkFamily()


    }

    /** The export item shows while a member's history is on the map (once the menu exists). */
    fun showExport(visible: Boolean) {
        if (::exportBtn.isInitialized) exportBtn.isVisible = visible
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        menuItemPermissions = menu.findItem(R.id.permissions_btn)
        // Here visibility depends only on requiredEntries. Later updates also require
        // permissionsConfirmed and setupCompleted. The assertion throws if main_menu has no
        // permissions_btn.
        menuItemPermissions!!.isVisible = !Requirement.allSatisfied(this, *requiredEntries)
        // Tapping resets setupStep to -1 before continueSetup runs.
        menuItemPermissions!!.actionView?.setOnClickListener {
            setupStep = -1
            continueSetup()
        }

        // This runs after visibility is set because startPulse returns at once for a hidden item.
        startPulse()
        menuItemHistoryDate = menu.findItem(R.id.history_date)
        menuItemRefreshAll = menu.findItem(R.id.refresh_all)
        exportBtn = menu.findItem(R.id.export_btn)
        searchBtn = menu.findItem(R.id.search_btn)
        this.menu = menu
        // Runs again now that menu is stored, so the item icons get tinted too.
        setTint()
        return true
    }

    // Scales the permissions icon up and back down, repeating while the item is visible
    protected fun startPulse() {
        // Many callers restart the pulse, and cancelling first keeps phases from stacking. A
        // cancelled ViewPropertyAnimator does not run its end action, so the old loop stops.
        animator?.cancel()
        if (menuItemPermissions?.isVisible != true) return
        menuItemPermissions?.actionView?.findViewById<ImageView>(R.id.imageView)?.let {
            // One cycle takes 400 ms to grow to double size with acceleration, then 400 ms to
            // shrink back with deceleration. The second end action calls startPulse again, which
            // re-checks visibility, so the loop stops after the item is hidden.
            it.animate().apply {
                duration = 400
                interpolator = AccelerateInterpolator()
                scaleX(2f)
                scaleY(2f)
                withEndAction {
                    it.animate().apply {
                        duration = 400
                        interpolator = DecelerateInterpolator()
                        scaleX(1f)
                        scaleY(1f)
                        withEndAction {
                            startPulse()
                        }
                        animator = this
                    }
                }
                animator = this
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The item stays visible unless requirements, permissionsConfirmed and setupCompleted are
        // all satisfied. For example, with permissions granted but setup not completed, it stays
        // visible and keeps pulsing.
        menuItemPermissions?.isVisible = !(Requirement.allSatisfied(this, *requiredEntries) && UserData.permissionsConfirmed && UserData.setupCompleted)
        startPulse()
    }

    override fun onDestroy() {
        // Cleared first so the loadMembers error handler from onStart can no longer reach this
        // activity.
        KGL.activityRef = null
        // detach() needs kgl, which only a start sets.
        if (kgl != null) detach()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (uniMap == null) {
            return super.onKeyDown(keyCode, event)
        }
        // Only with freezeRelative do the volume keys zoom by one level. Returning true consumes
        // the key, so the volume does not change.
        if (UserData.freezeRelative) {
            uniMap!!.apply {
                when (keyCode) {
                    KeyEvent.KEYCODE_VOLUME_UP -> {
                        zoomTo(zoom + 1)
                        return true
                    }
                    KeyEvent.KEYCODE_VOLUME_DOWN -> {
                        zoomTo(zoom - 1)
                        return true
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onLocationChanged(loc: Location) {
        Log.wtf("LOCATION", loc.toString())
        getKglFromActivity().user.apply {
            // The device fix is stored on the user and then sent through the same path as member
            // moves.
            location = loc
            onMemberMoved(this)
        }
    }

    /**
     * A "resolution" extra only triggers continueSetup. An "id" extra is kept in pendingMemberId
     * until initMap runs; with a map, it animates there if that member has a location.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent, or an intent without an id extra, is ignored.
        intent ?: return
        if (intent.getBooleanExtra("resolution", false)) {
            continueSetup()
            return
        }
        val id = intent.getStringExtra("id") ?: return
        // While pendingMemberId is non-null, onMemberMoved never refits the camera to all
        // members.
        if (uniMap == null) {
            pendingMemberId = id
        } else {
            // If the member is unknown or has no location, the camera does not move.
            getKglFromActivity().family[id]?.location?.apply {
                uniMap!!.center = LatLng(latitude, longitude)
            }
        }
    }

    /**
     * Empty, as the LocationListener interface requires an implementation.
     */
    override fun onProviderDisabled(provider: String) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        menuItemPermissions?.isVisible = !(Requirement.allSatisfied(this, *requiredEntries) && UserData.permissionsConfirmed && UserData.setupCompleted)
        startPulse()
    }

    /**
     * super is not called, so no view or fragment state is written to outState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
    }

    override fun onStart() {
        super.onStart()
        started = true
        // The notification uses the same fixed id on every start, so it replaces the previous one
        // rather than adding another.
        notificationManager.notify(3277849, PermanentNotificationHelper.getPermanentNotification(this))
        // The header photo changes only for a BitmapDrawable whose gravity is not CENTER. Any
        // other drawable is ignored.
        MemberMarker(getKglFromActivity().userId, this).load({ bitmap ->
            if (bitmap is BitmapDrawable && bitmap.gravity != Gravity.CENTER) {
                runOnUiThread {
                    findViewById<View>(R.id.photo).backgroundDrawable = bitmap
                }
            }
        })

        if (Requirement.PERMISSION.check(this)) {
            GPSControl.start(this, true)
        }
        findViewById<TextView>(R.id.name).text = getKglFromActivity().user.name
        findViewById<ImageButton>(R.id.location_switch).also {
            // Role users get a chat icon on this button. Other users get an eye that shows their
            // visibility.
            if (getKglFromActivity().user.role) {
                it.setImageResource(R.drawable.ic_chat_drawer)
            } else {
                it.setImageResource(if (UserData.visible) R.drawable.ic_eye_open else R.drawable.ic_eye_closed)
            }
        }
        findViewById<ImageButton>(R.id.notifications_switch).apply {
            // The icon shows on only when the user setting is on and the system also allows the
            // app's notifications.
            setImageResource(if (UserData.notificationsEnabled && NotificationManagerCompat.from(context).areNotificationsEnabled()) R.drawable.ic_notification_on else R.drawable.ic_notification_off)
        }
        // Set before attach() and loadMembers, so the error handler below can reach this
        // activity.
        KGL.activityRef = WeakReference(this)
        kgl = getKglFromActivity()
        attach()
        ShortcutPublisher.start(getKglFromActivity())

        // Every load error is logged. Only PERMISSION_DENIED shows an alert, whose sign-out button
        // opens EditActivity with action logout. Failures while showing the alert are swallowed.
        FamilySync.loadMembers(getKglFromActivity()) { error ->
            Log.wtf("Error code", error.code.toString())
            Log.wtf("Error exception", error.toException())
            if (error.code == DatabaseError.PERMISSION_DENIED) {
                KGL.activityRef?.get()?.let { activity ->
                    try {
                        activity.alert(R.string.you_are_deleted, R.string.permission_denied) {
                            positiveButton(R.string.sign_out) {
                                activity.startActivity<EditActivity>("action" to "logout")
                            }
                        }.show()
                    } catch (e: Exception) {
                    }
                }
            }
        }
        PushNotification2(40).send()
        // The sidebar is filled again on every start, then every marker is refreshed if a map
        // exists.
        for ((_, member) in getKglFromActivity().family.members) {
            memberList.addMember(member)
        }
        memberList.updateButtons()
        mapLayers?.apply {
            getKglFromActivity().family.members.values.forEach {
                this@BaseMapActivity.mapLayers?.updateMarker(it!!)
            }
            this@BaseMapActivity.mapLayers?.updateMarker(getKglFromActivity().user)
        }
        try {
            if (UserData.visible) {
                // Updates arrive at most every 1000 ms and 5 m, on the main looper. They start
                // only while the user is visible and fine location is granted, and any exception
                // is swallowed.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5f, this, mainLooper)
                }
            }
        } catch (e: Exception) {
        }
        // For the Yandex provider, every member marker is refreshed a second time after one
        // second.
        if (uniMap?.provider == MapProvider.YANDEX) {
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    this@BaseMapActivity.runOnUiThread {
                        getKglFromActivity().family.members.values.forEach {
                            this@BaseMapActivity.mapLayers?.updateMarker(it!!)
                        }
                    }
                }
            }, 1000)
        }

        // A mapTheme outside 0..2 sets resource 0.
        findViewById<ImageView>(R.id.theme_btn).setImageResource(when (UserData.mapTheme) {
            0 -> R.drawable.ic_sun
            1 -> R.drawable.ic_moon
            2 -> R.drawable.ic_planet_earth
            else -> 0
        })

        // Replays the launch intent, so its id or resolution extra is handled as if it were a new
        // intent.
        onNewIntent(intent)
        // This is the same condition as in onActivityResult, written in negated form.
        menuItemPermissions?.isVisible = !Requirement.allSatisfied(this, *requiredEntries) || !UserData.permissionsConfirmed || !UserData.setupCompleted
        if (!KGL.isStoragePermissionGranted()) {
            Requirement.allSatisfied(this, Requirement.STORAGE)
        }
        startPulse()
        // Runs after attach and the member load have been started.
        getKglFromActivity().onStart()
        if (!NetworkHelper.isConnected(this)) {
            alert(R.string.no_internet_text, R.string.no_internet_title).show()
        }
        if (UserData.extraLayerEnabled) {
            mapLayers?.showExtraLayer()
        }
        // Role users skip the whole onboarding and rating logic below.
        if (getKglFromActivity().user.role)
            return

        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val flag: Pair<String, Boolean>
        // A new family gets the invite sheet once and sets waiting_for_member, so onMemberAdded
        // shows the zone prompt when the first member arrives. Role users never get here because
        // of the early return above.
        if (sp.getBoolean("isNewFamily", false)) {
            InviteBottomSheet().show(supportFragmentManager, "ModalBottomSheet")
            sp.putAny("isNewFamily" to false)
            flag = "waiting_for_member" to true
        } else {
            if (!sp.getBoolean("rateUsShown", false)) {
                val installTime = sp.getLong("installTime", 0)
                // Ask for a rating once, four days after install
                if (installTime != 0L && ServerClock.serverTimeMillis() - installTime >= 345600000L) {
                    RatingDialog().show(fragmentManager, null)
                    sp.putAny("rateUsShown" to true)
                }
            }
            flag = "add_zone_shown" to true
        }
        // The flag from whichever branch ran is written in a single put.
        sp.putAny(flag)
        // Only a new family can reach this, because the other branch has just set add_zone_shown.
        // It also needs at least one member already, since the zone prompt otherwise waits for
        // onMemberAdded.
        if (sp.getBoolean("add_zone_shown", false).not() && getKglFromActivity().zones.values.isEmpty() && getKglFromActivity().family.size > 0) {
            welcomeDialog?.dismiss()
            GeofenceExplainDialog().show(fragmentManager, "")
            addZoneToNewFamily(this)
            sp.putAny("add_zone_shown" to true)
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    override fun onStop() {
        // This call is outside the try, so location updates are removed even if a later step
        // throws. super.onStop sits in finally, so the lifecycle always completes.
        locationManager.removeUpdates(this)
        try {
            Tracker.stopAll()
            started = false
            mapLayers?.stopAnimation()
            memberDialog.dismiss()
        } catch (e: RuntimeException) {
            Log.wtf("RE", e)
        } finally {
            super.onStop()
        }
    }

    /**
     * Merges a member's server data into the existing Member object. Nothing happens if kgl is
     * null or the snapshot key is not a known family member.
     */
    override val userListener: ValueEventListener = object : ValueEventListener {
        override fun onCancelled(error: DatabaseError) {
            error.logTaskError()
        }

        override fun onDataChange(snapshot: DataSnapshot) {
            val member = kgl?.family?.get(snapshot.key!!) ?: return
            // This loop only logs children whose value is a Boolean and changes nothing.
            snapshot.children.forEach {
                if (it.value is Boolean) {
                    Log.wtf("WTF", it.key + " is Boolean")
                }
            }
            val updatedMember = snapshot.getValue(Member::class.java) ?: return
            member.update(updatedMember)
            // The listener is passed to snapshot.ref.removeEventListener only when isLoading() is false.
            if (!isLoading) {
                snapshot.ref.removeEventListener(this)
            }
        }
    }

    val zoomButtons: LinearLayout by lazy { findViewById<LinearLayout>(R.id.zoom_buttons) }

    var nameText: String
        get() = findViewById<TextView>(R.id.name).text.toString()
        set(name) {
            findViewById<TextView>(R.id.name).text = name
        }

    /**
     * For role users the button opens chat. For others it flips visibility, refreshes the user's
     * marker, sends the user record, and then starts or stops GPS updates to match.
     */
    fun locationSwitch(v: View) {
        (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrateShort()
        if (getKglFromActivity().user.role) {
            startChatActivity()
        } else {
            val state = !UserData.visible
            UserData.visible = state
            mapLayers?.updateMarker(getKglFromActivity().user)
            getKglFromActivity().user.send()
            if (state) {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5f, this, mainLooper)
                    }
                } catch (e: Exception) {
                }
                (v as ImageButton).setImageResource(R.drawable.ic_eye_open)
                showSnackbar(R.string.visible)
                GPSControl.refresh(this@BaseMapActivity)
            } else {
                locationManager.removeUpdates(this)
                (v as ImageButton).setImageResource(R.drawable.ic_eye_closed)
                showSnackbar(R.string.invisible)
            }
        }
    }

    /**
     * The icon here follows notificationsEnabled alone. onStart's icon also requires
     * that the system allows the app's notifications.
     */
    fun notificationsSwitch(v: View) {
        (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrateShort()
        // The flipped setting is stored first, then the icon and snackbar are updated, and the
        // user record is sent.
        val state = !UserData.notificationsEnabled
        UserData.notificationsEnabled = state
        val button = v as ImageButton
        val message: Int
        if (state) {
            button.setImageResource(R.drawable.ic_notification_on)
            message = R.string.notif_on
        } else {
            button.setImageResource(R.drawable.ic_notification_off)
            message = R.string.notif_off
        }
        showSnackbar(message)
        getKglFromActivity().user.send()
    }

    /**
     * Returns early while uniMap is null. Otherwise it builds the marker controller and sets the
     * long-click, zone-click, info-window and camera hooks before placing the camera.
     */
    open fun initMap() {
        val map = uniMap ?: return
        mapLayers = MapMarkerController(map)
        // A long click opens the member dialog for any known member other than the user. Below the
        // zoom threshold the camera uses centerOn, and at or above it the center is set directly.
        // The marker bounces either way.
        map.onLongClick = { id, position ->
            if (id != getKglFromActivity().userId) {
                getKglFromActivity().family[id]?.also { m ->
                    memberDialog.showFor(m)
                }
            }
            if (map.zoom < 15.439258f) {
                map.centerOn(position)
            } else
                map.center = position


            mapLayers?.markers?.get(id)?.bounce()
        }

        // The id is looked up among family members, not zones. An unknown id ends the callback
        // through the problem label.
        map.onZoneClick = problem@{ id ->
            val member = getKglFromActivity().family[id] ?: return@problem
            alert(getString(R.string.problems_dialog_text, member.name)) {
                positiveButton(android.R.string.ok) { it.dismiss() }
            }.show()
        }

        if (!getKglFromActivity().user.role) {
            // Only for users without a role. A non-null id selects that zone and hides its circle.
            // Zone edit mode is entered on a MainActivity even when the id is null.
            map.onInfoWindowClick = {
                if (it != null) {
                    selectedMember = getKglFromActivity().zones[it]
                    selectedMemberId = it
                    mapLayers?.circles?.get(it)?.setVisible(false)
                }
                (this as? MainActivity)?.let { setZoneEditMode(it, true) }
            }
        }
        mapLayers?.addMembersFrom(this)
        // A pending member without a location leaves the camera where it is, with no fit.
        if (pendingMemberId != null) {
            getKglFromActivity().family[pendingMemberId!!]?.location?.apply {
                map.centerOn(this.toLatLng())
            }
        } else {
            fitCameraToMembers()
        }
        findViewById<Button>(R.id.zoom_plus).setOnClickListener { map.zoomTo(map.zoom + 1) }
        findViewById<Button>(R.id.zoom_minus).setOnClickListener { map.zoomTo(map.zoom - 1) }
        zoomButtons.visibility = if (UserData.zoomButtonsEnabled) View.VISIBLE else View.GONE
        if (UserData.extraLayerEnabled) {
            mapLayers!!.showExtraLayer()
        }
        setThemeIcon(UserData.mapTheme)
        // Assigned last, so the zone circles follow the zoom from the first camera move.
        map.onCameraMove = redrawHook
    }

    // Zone overlays are only shown when zoomed in far enough
    val redrawHook: () -> Unit = {
        uniMap?.let { map ->
            val visible = map.zoom > 12f
            mapLayers?.circles?.values?.forEach { it.setVisible(visible) }
        }
    }

    open fun showPremiumBadge() {
        findViewById<TextView>(R.id.premium_badge)?.visibility = View.VISIBLE
        // Every member's walkie state is redrawn only for premium users.
        if (KGL.isPremium()) {
            val list = memberList
            getKglFromActivity().family.members.values.forEach { list.updateWalkieState(it) }
        }
    }

    /**
     * Can be called from any thread, because the menu change and the pulse are posted to the UI
     * thread.
     */
    fun updatePermissionsAsync() {
        runOnUiThread {
            menuItemPermissions?.isVisible = !(Requirement.allSatisfied(this, *requiredEntries) && UserData.permissionsConfirmed && UserData.setupCompleted)
            startPulse()
        }
    }

    fun loadMemberAvatar(id: String) {
        // Unknown ids are ignored. After the avatar loads, the sidebar photo is set on the UI
        // thread and the marker bitmap is reloaded.
        val member = getKglFromActivity().family[id] ?: return
        val avatar = MemberMarker(id, this)
        avatar.load({ drawable ->
            runOnUiThread { memberList.setMemberPhoto(member, drawable) }
            avatar.loadMarkerBitmap(true) { bitmap -> mapLayers?.markers?.get(id)?.setIconBitmap(bitmap) }
        })
    }

    fun setThemeIcon(which: Int) {
        // applyTheme returns the icon for the theme. With no map, the sun icon is shown. setTint
        // runs because the icon colors depend on the theme.
        findViewById<ImageView>(R.id.theme_btn).imageResource = uniMap?.applyTheme(this, which) ?: R.drawable.ic_sun
        setTint()
    }

    fun toggleTheme(v: View) {
        (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrateShort()
        // Cycles through themes 0, 1, 2 and back to 0. For example, 2 + 1 = 3, and 3 % 3 = 0.
        val which = (UserData.mapTheme + 1) % 3
        UserData.mapTheme = which
        setThemeIcon(which)
    }

    fun setDrawerOpen(open: Boolean) {
        drawerOpen = open
    }

    /**
     * Any polyline on the map counts as a route, which Back clears before leaving.
     */
    private fun hasRoute(): Boolean = mapLayers?.polylines?.isNotEmpty() == true

    /**
     * While a zone is edited the camera stays where the user put it.
     */
    private fun isCameraLocked(): Boolean = drawerOpen

    private fun checkFamily() {
        // Logs which branch ran and asks FamilySync to check the old family only when
        // needsFamilyCheck is set.
        if (UserData.needsFamilyCheck) {
            Log.d("new_premium_11", "need check family")
            FamilySync.checkOldFamily(getKglFromActivity().familyKey)
        } else {
            Log.d("new_premium_11", "family already checked")
        }
    }

    override fun onBackPressed() {
        // Back closes one layer at a time, in this order: drawer, zone edit, member dialog, route.
        // Only when none is open does it fall through to the default.
        if (drawer.isOpen()) {
            drawer.close()
        } else if (drawerOpen) {
            (this as? MainActivity)?.let { setZoneEditMode(it, false) }
        } else
            if (memberDialog.isShowing) {
                memberDialog.dismiss()
            } else if (hasRoute()) {
                mapLayers?.clearMapObjects()
                showExport(false)
            } else {
                super.onBackPressed()
            }
    }

    fun fitCameraToMembers() {
        try {
            uniMap?.apply {
                // Below the zoom threshold, with a known user location, the camera only centers on
                // the user. For example, at zoom 10 the members are not framed. Otherwise it fits
                // the user and every member that has a location. Exceptions are logged, not
                // thrown.
                if (zoom < 15.439258f && getKglFromActivity().user.location != null) {
                    centerOn(getKglFromActivity().user.location!!.toLatLng())
                } else {
                    val latLngs = ArrayList<LatLng>().apply {
                        getKglFromActivity().user.location?.toLatLng()?.also {
                            add(it)
                        }
                        addAll(getKglFromActivity().family.members.values.mapNotNull { it.location?.toLatLng() })
                    }
                    fitCamera(latLngs)
                }
            }
        } catch (e: Exception) {
            e.logThrowable()
        }
    }

    abstract fun setFollowMode(mode: Boolean)

    /**
     * fromPermissionsDialog defaults to false.
     */
    protected abstract fun continueSetup(fromPermissionsDialog: Boolean = false)

    abstract fun setPremiumBadgeVisible(visible: Boolean)

    /**
     * Redraws the walkie-talkie button for the current recording state.
     */
    abstract fun refreshView()

    /**
     * Closes the drawer and opens EditActivity without the logout action.
     */
    fun selfEdit(view: View) {
        drawer.close()
        startActivity<EditActivity>()
    }

}
