/*
 * Runs the main map screen on top of BaseMapActivity. It adds a navigation drawer, a press-to-talk
 * button with a ripple animation, a step-by-step setup flow for permissions and device settings,
 * and the options menu for history, export, refresh and search. onCreate wires the drawer and the
 * button's touch handling. continueSetup moves a shared setupStep counter forward: when a step's
 * requirement is unmet it opens a dialog, permission request or settings screen and returns, and
 * the next call carries on from the following step. Flags from UserData, KGL and WTCore decide
 * what is shown, and onStop and onDestroy stop recording and mark the app as backgrounded.
 */
package com.norleren.gl.view.acivity

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.geoloc.R
import app.family.BaseMapActivity
import app.chat.ChatConfig
import com.google.android.gms.maps.MapFragment
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.firebase.functions.FirebaseFunctions
import com.norleren.gl.FamilyMembersView
import com.norleren.gl.KGL
import com.norleren.gl.backend.notifications.PermanentNotificationHelper
import com.norleren.gl.backend.user.UserData
import com.skyfishjy.library.RippleBackground
import app.recording.PermissionDialogFragment
import sidebar.DrawerController
import sidebar.MemberList
import app.geoloc2.PendingIntentFlags
import app.geoloc2.Tracker
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.share
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.withAlpha
import app.drawer.PremiumDialog
import app.family.sync.DatePickerFragment
import app.family.sync.Requirement
import ui.hideKeyboard
import app.support.DontKillMyAppDialog
import app.support.XiaomiAutoStartDialog
import app.support.dismissSafely
import app.support.enableGoogleLocationServices
import app.support.formatLatLng
import app.support.getBackArrowIcon
import app.support.getKglFromActivity
import app.support.getRipplePaint
import app.support.hasPermission
import app.support.requestAppReview
import app.support.toBundle
import app.support.toLatLng
import app.support.vibrateShort
import app.audio.WTCore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : BaseMapActivity() {
    /**
     * Each lazy view lookup runs findViewById on first access, so the content view must already be
     * set by then; onCreate reads these only after super.onCreate returns.
     */
    private val drawerLayout: DrawerLayout by lazy { findViewById<DrawerLayout>(R.id.drawer_layout) }
    /**
     * Binds the drawer to the toolbar's navigation icon; setFollowMode swaps this icon for a back
     * arrow and restores it.
     */
    private val drawerToggle: ActionBarDrawerToggle by lazy { ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0) }
    override val memberList: MemberList by lazy { FamilyMembersView(findViewById<LinearLayout>(R.id.family_container)) }
    override val drawer by lazy { DrawerController(drawerLayout) }
    val walkieTalkieBtn by lazy { findViewById<RelativeLayout>(R.id.walkie_talkie_btn) }
    private val rippleBackground by lazy { findViewById<RippleBackground>(R.id.wt_ripple) }
    /**
     * Cast to a nullable type, so a missing map fragment yields null instead of throwing.
     */
    val mapFragment by lazy { fragmentManager.findFragmentById(R.id.map) as MapFragment? }
    private val babyMonitorContainer by lazy { findViewById<RelativeLayout>(R.id.babyMonitorContainer) }
    private val closeImageButton by lazy { findViewById<ImageButton>(R.id.closeImageButton) }

    override fun initMap() {
        super.initMap()
        // Without a map the 3D-tilt and theme buttons get no click listeners at all.
        val map = uniMap ?: return
        findViewById<View>(R.id.map3d).setOnClickListener {
            map.toggleTilt()
        }
        findViewById<View>(R.id.map_theme_button).setOnClickListener {
            toggleTheme(it)
        }
    }

    override fun showPremiumBadge() {
        super.showPremiumBadge()
        // Runs after the base badge logic so the layout is reset each time the badge is shown.
        adjustLayout()
    }

    override fun setPremiumBadgeVisible(visible: Boolean) {
        // The walkie-talkie button is the view shown or hidden here.
        walkieTalkieBtn.visibility = if (visible) VISIBLE else GONE
    }

    override fun setFollowMode(follow: Boolean) {
        // Follow mode turns off the drawer icon, shows a back arrow that calls onBackPressed, and
        // tints the toolbar; leaving it reverses all three.
        if (follow) {
            drawerToggle.isDrawerIndicatorEnabled = false
            drawerToggle.setHomeAsUpIndicator(getBackArrowIcon())
            drawerToggle.setToolbarNavigationClickListener { onBackPressed() }
            setTint(true)
        } else {
            setTint(false)
            drawerToggle.setDrawerIndicatorEnabled(true)
            drawerToggle.setToolbarNavigationClickListener(null)
        }
    }

    private fun adjustLayout() {
        val ad = findViewById<LinearLayout>(R.id.ad)
        // The ad container is removed only if it is present in the layout; a null lookup skips the
        // removal.
        ad?.apply { drawerLayout.removeView(this) }
        val lp = DrawerLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        lp.setMargins(0, 0, 0, 0)
        findViewById<CoordinatorLayout>(R.id.main_view).layoutParams = lp
        // The drawer is rebuilt as a 270dp-wide panel at the start edge, with the main view
        // filling the screen without margins.
        val drawerParams = DrawerLayout.LayoutParams(dip(270), MATCH_PARENT)
        drawerParams.gravity = GravityCompat.START
        drawerParams.setMargins(0, 0, 0, 0)
        findViewById<LinearLayout>(R.id.drawer).layoutParams = drawerParams
    }

    /**
     * Stays null until checkClosedNotificationChannel builds it without error, and onDestroy posts
     * a notification only when it is non-null.
     */
    private var closedNotification: NotificationCompat.Builder? = null
    private fun checkClosedNotificationChannel() {
        try {
            // Notification channels exist from API 26, so the "closed" channel is created only
            // there; older versions use the builder's priority instead.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel("closed", "app closed", NotificationManager.IMPORTANCE_HIGH)
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            }
            closedNotification = NotificationCompat.Builder(this, "closed")
                    .setSmallIcon(R.drawable.ic_notif)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(longArrayOf(0L, 300, 100, 300))
                    .setLargeIcon(PermanentNotificationHelper.getLogo(this))
                    .setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.dont_swipe)))
                    .setContentText(getString(R.string.dont_swipe))
                    .setContentIntent(PendingIntent.getActivity(this, Random().nextInt(), Intent(this, SplashScreen::class.java), PendingIntentFlags.flags()))
                    .setOngoing(true)
                    .setCategory("danger")
                    .setColor(ContextCompat.getColor(this, R.color.colorAccent))
        } catch (_: Exception) {
        }
    }

    private fun logDeviceInfo() {
        try {
            // Sends one analytics-style event with the device fields, the family key and the
            // premium and new-family flags.
            ChatConfig.getInstance().logEvent(
                    mapOf("api lvl" to Build.VERSION.SDK_INT.toString(),
                            "device" to android.os.Build.DEVICE,
                            "model" to android.os.Build.MODEL,
                            "brand" to Build.BRAND,
                            "famkey" to getKglFromActivity().familyKey,
                            "ver" to "6.7.3",
                            "isPrem" to KGL.isPremium(),
                            "isNew" to UserData.oldFamily.not())

            )
        } catch (e: Exception) {
            // If building the event throws, for example while reading the family key, only the
            // error message is logged.
            ChatConfig.getInstance().logEvent(mapOf("error" to e.message.toString()))
        }
    }

    // Walks through the setup steps one at a time; each call advances to the next step.
    override fun continueSetup(fromPermissionsDialog: Boolean) {
        // Calls that report fromPermissionsDialog as true change nothing and do not advance
        // setupStep.
        if (fromPermissionsDialog) return
        // The counter is raised before the when, so a step that returns early leaves setupStep on
        // that step and the next call starts at the following one.
        setupStep++
        when (setupStep) {
            0L -> {
                // Step 0: location permission. API 29 shows a tap-to-continue dialog that asks for
                // background location directly.
                if (!Requirement.allSatisfied(this, Requirement.PERMISSION)) {
                    val version = Build.VERSION.SDK_INT
                    if (version == Build.VERSION_CODES.Q) {
                        val dialog = AlertDialog.Builder(this, R.style.DialogTransparent)
                                .setView(R.layout.loctop)
                                .create()
                        dialog.show()
                        dialog.findViewById<View>(R.id.root).setOnClickListener {
                            dialog.dismiss()
                            requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 123)
                        }
                    } else {
                        // Below API 30 the in-app permission dialog is used and calls back into
                        // continueSetup; from API 30 a separate activity handles it.
                        if (version < Build.VERSION_CODES.R)
                            PermissionDialogFragment(0, this::continueSetup).show(fragmentManager, "")
                        else
                            startActivity(Intent(this, LocationPermissionActivity2::class.java))
                    }

                    // Every early return in the steps ends the chain until something calls
                    // continueSetup again.
                    return
                }
            }
            1L -> {
                // Step 1 passes only when fine location is granted and both the provider and GPS
                // requirements hold.
                if (!(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && Requirement.allSatisfied(this, Requirement.PROVIDER, Requirement.GPS))) {
                    enableGoogleLocationServices(502)
                    return
                }
            }
            2L -> {
                if (!Requirement.WIFI.check(this)) {
                    // Step 2 asks the system to allow Wi-Fi scanning even when Wi-Fi is off.
                    startActivityForResult(Intent("android.net.wifi.action.REQUEST_SCAN_ALWAYS_AVAILABLE"), 100)
                    return
                }
            }
            3L -> {
                if (Requirement.NOTIFICATION.check(this).not()) {
                    // Step 3 opens this app's notification settings page if notifications are not
                    // allowed.
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    this.startActivity(intent)
                    return
                }
            }
            4L -> {
                if (Requirement.WHITE_LIST.check(this).not()) {
                    // Step 4 asks for exemption from battery optimizations, using a fixed package
                    // URI.
                    startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:app.geoloc")))
                    return
                }
            }
            5L -> {
                // Step 5 asks for the microphone only for premium users; others pass straight on.
                if (KGL.isPremium() && Requirement.allSatisfied(this, Requirement.MICROPHONE).not()) {
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 567)
                    return
                }
            }
            6L -> {
                // Step 6 shows the battery-saver variant of the permission dialog, which resumes
                // setup through its callback.
                if (Requirement.BATTERY_SAVER.check(this).not()) {
                    PermissionDialogFragment(10, this::continueSetup)
                            .show(fragmentManager, "")
                    return
                }
            }
            7L -> {
                if (Requirement.ADAPTIVE_BATTERY.check(this).not()) {
                    // Step 7 trace: on a device matched by
                    // SamsungSettingsActivity.isSamsungDevice, permissionsConfirmed is set to true
                    // here, so step 9's block is later skipped because the flag is already set.
                    if (SamsungSettingsActivity.isSamsungDevice())
                        UserData.permissionsConfirmed = true
                    startActivity(if (SamsungSettingsActivity.isSamsungDevice()) Intent(this, SamsungSettingsActivity::class.java) else Intent(this, PixelSettingsActivity::class.java))
                    return
                }
            }
            8L -> {
                // Step 8 requests activity-recognition permission when the motion-detector
                // requirement is not met.
                if (!Requirement.MOTION_DETECTOR.check(this)) {
                    requestPermissions(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), 567)
                    return
                }
            }
            9L -> {
                if (!UserData.permissionsConfirmed) {
                    // The flag is set before any screen opens, so this block runs only while
                    // permissionsConfirmed is false.
                    UserData.permissionsConfirmed = true
                    // The Samsung and Huawei activity branches do not return, so setup continues
                    // while those screens open. The dialog branches below return and resume
                    // through the continueSetup callback.
                    if (SamsungSettingsActivity.isSamsungDevice())
                        startActivity(Intent(this, SamsungSettingsActivity::class.java))
                    else if (HuaweiSettingsActivity.checkEmui()) {
                        startActivity(Intent(this, HuaweiSettingsActivity::class.java))
                    } else if (XiaomiAutoStartDialog.isXiaomi()) {
                        val dialog = XiaomiAutoStartDialog()
                        dialog.arguments = toBundle("action" to 3)
                        dialog.setCallback(this@MainActivity::continueSetup)
                        dialog.show(fragmentManager, "dkd1")
                        return
                    } else if (Build.MANUFACTURER.lowercase() == "huawei") {
                        val dialog = DontKillMyAppDialog()
                        dialog.callback = this@MainActivity::continueSetup
                        dialog.show(fragmentManager, "dkma")
                        return
                    }
                }
            }
            10L -> {
                if (!UserData.setupCompleted) {
                    // Step 10 marks setup as completed first; only devices matched by
                    // XiaomiAutoStartDialog.isXiaomi see a further dialog.
                    UserData.setupCompleted = true
                    if (XiaomiAutoStartDialog.isXiaomi()) {
                        val dialog = XiaomiAutoStartDialog()
                        dialog.arguments = toBundle("action" to 2)
                        dialog.setCallback(this@MainActivity::continueSetup)
                        dialog.show(fragmentManager, "dkd2")
                        return
                    }
                }
            }
            else -> {
                // Past step 10 the chain stops. The permissions menu item stays visible while any
                // required entry is unmet or either setup flag is still false; then the pulse
                // starts.
                menuItemPermissions?.apply {
                    isVisible = Requirement.allSatisfied(this@MainActivity, *requiredEntries).not() || UserData.permissionsConfirmed.not() || UserData.setupCompleted.not()
                }
                startPulse()
                return
            }
        }
        // Reached when the current step needs nothing, so the next step is checked at once in the
        // same call chain.
        continueSetup()
    }

    override fun refreshView() {
        // Posted to the UI thread because it changes views. The ripple is shown in red while
        // WTCore reports recording and hidden otherwise.
        runOnUiThread {
            if (WTCore.isRecording()) {
                rippleBackground.getRipplePaint()?.color = resources.getColor(R.color.very_red).withAlpha(153)
                rippleBackground.visibility = VISIBLE
                rippleBackground.startRippleAnimation()
            } else {
                rippleBackground.visibility = GONE
                rippleBackground.stopRippleAnimation()
                // Resets the ripple to the same colour the press handler sets, so the red from
                // recording does not remain.
                rippleBackground.getRipplePaint()?.color = 0x9940FA53.toInt()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Clears the background flag on back, then sets it again after a 2000 ms delay on a
        // background dispatcher.
        getKglFromActivity().isBackground = false
        CoroutineScope(Dispatchers.Default).launch {
            delay(2000)
            getKglFromActivity().isBackground = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The toggle is registered as a listener so its hamburger icon animates with the drawer's
        // slide.
        drawerLayout.addDrawerListener(drawerToggle)
        with(drawerLayout) {
            // A transparent scrim keeps the map undimmed while the drawer is open.
            setScrimColor(resources.getColor(android.R.color.transparent))
            addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
                override fun onDrawerClosed(drawerView: View) {
                    drawerToggle.isDrawerIndicatorEnabled = true
                    drawerView.hideKeyboard()
                    // Closing or sliding the drawer dismisses the member dialog, so it never
                    // outlives the drawer's open state.
                    memberDialog.dismiss()
                }

                override fun onDrawerOpened(drawerView: View) {
                    super.onDrawerOpened(drawerView)
                    // Opening the drawer always collapses that group of the expandable list and
                    // hides the keyboard.
                    expandableList.collapseGroup(2)
                    drawerView.hideKeyboard()
                }

                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                    memberDialog.dismiss()
                }
            })
        }
        // Syncs the toggle icon with the drawer's current open or closed state after the listeners
        // are attached.
        drawerToggle.syncState()


        val u = UserData
        // In the kid position the button sits 8dp from the left and 156dp above the bottom, 86dp
        // tall.
        if (u.walkieTalkieEnabled && u.walkieTalkieKidPosition) {
            val lParams = CoordinatorLayout.LayoutParams(WRAP_CONTENT, dip(86))
            lParams.gravity = Gravity.BOTTOM
            lParams.setMargins(dip(8), 0, 0, dip(156))
            walkieTalkieBtn.layoutParams = lParams
            val rippleParams = CoordinatorLayout.LayoutParams(dip(256), dip(256))
            rippleParams.gravity = Gravity.BOTTOM
            val rippleOffset = dip(110)
            // The 256dp ripple with a -110dp left and 110dp bottom margin has its centre 18dp from
            // the left edge and 238dp above the bottom.
            rippleParams.setMargins(-rippleOffset, 0, 0, rippleOffset)
            rippleBackground.layoutParams = rippleParams
        }
        // When walkie-talkie is disabled the button is hidden and gets no touch listener.
        if (u.walkieTalkieEnabled.not())
            walkieTalkieBtn.visibility = GONE
        else
            walkieTalkieBtn.run {
                // Gates run in order: non-premium old families see the premium dialog, first-time
                // users see a hint, and users without microphone permission get a request; only
                // then does press-to-talk work. Each gate acts on ACTION_DOWN alone and consumes
                // the event.
                setOnTouchListener { v, event ->
                    if (KGL.isPremium().not() && u.oldFamily) {
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            val mediaPlayer = MediaPlayer.create(v.context, R.raw.on)
                            mediaPlayer?.setVolume(0.7f, 0.7f)
                            mediaPlayer?.start()
                            PremiumDialog(explanationResId = R.string.explanation_walkie_talkie_free).apply {
                                messageResId = R.string.walkie_talkie
                            }.show(fragmentManager, "")
                            // Trace: a non-premium old-family user gets hintShown set here, so
                            // after going premium the hint gate is skipped and the flow moves
                            // straight to the microphone check.
                            u.hintShown = true
                        }
                        return@setOnTouchListener true
                    }
                    if (!u.hintShown) {
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            val mediaPlayer = MediaPlayer.create(v.context, R.raw.on)
                            mediaPlayer?.setVolume(0.7f, 0.7f)
                            mediaPlayer?.start()
                            PermissionDialogFragment(8).show(fragmentManager, "")
                            u.hintShown = true
                        }
                        return@setOnTouchListener true
                    }
                    // Here the hint has been shown; the permission request fires once per press,
                    // and later events in the gesture are consumed without action.
                    if (u.hintShown && v.context.hasPermission(Manifest.permission.RECORD_AUDIO).not()) {
                        if (event.action == MotionEvent.ACTION_DOWN)
                            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 25)
                        return@setOnTouchListener true
                    }
                    // Release or a cancelled gesture stops recording and press starts it. Other actions
                    // change nothing, and onStop also stops recording in case neither is seen.
                    if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                        vibrator.vibrateShort()
                        rippleBackground.apply {
                            visibility = GONE
                            stopRippleAnimation()
                        }
                        WTCore.stopRecording()
                        if (u.walkieTalkieSound) {
                            val mediaPlayer = MediaPlayer.create(v.context, R.raw.off)
                            mediaPlayer.setVolume(.25f, .25f)
                            mediaPlayer?.start()
                        }
                    } else if (event.action == MotionEvent.ACTION_DOWN) {
                        // Resets the ripple colour before recording starts, so a red colour set by
                        // refreshView does not carry over.
                        rippleBackground.getRipplePaint()?.color = 0x9940FA53.toInt()
                        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                        vibrator.vibrateShort()
                        if (u.walkieTalkieSound) {
                            val mediaPlayer = MediaPlayer.create(v.context, R.raw.on)
                            mediaPlayer.setVolume(.7f, .7f)
                            mediaPlayer?.start()
                        }
                        WTCore.startRecording()
                        rippleBackground.apply {
                            visibility = VISIBLE
                            startRippleAnimation()
                        }
                    }
                    // Returning true on every event keeps the later events of the gesture,
                    // including UP and CANCEL, coming to this listener.
                    true
                }
            }
        // Both run after the views are wired; their failures are caught inside each method.
        checkClosedNotificationChannel()
        logDeviceInfo()
    }


    override fun onDestroy() {
        // The ongoing notification is posted only when the activity is finishing and KGL reports
        // linked, not on a configuration change.
        closedNotification?.apply {
            if (isFinishing && KGL.isLinked())
                NotificationManagerCompat.from(this@MainActivity).notify(1111111, build())
        }
        // The app is always marked as backgrounded before the base teardown runs.
        getKglFromActivity().isBackground = true
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Intents without data are ignored; the raw link is logged before matching.
        val link = intent?.data?.toString() ?: return
        Log.wtf("Got link", link)
        if (link.contains("geoloc://geoloc.app/generatePromo")) {
            // The callable receives the family key and the full link; nothing happens on failure
            // because only a success listener is attached.
            FirebaseFunctions.getInstance().getHttpsCallable("generatePromoLink")
                    .call(mapOf("famkey" to getKglFromActivity().familyKey, "originalLink" to link))
                    .addOnSuccessListener {
                        // Expects the result to be a map holding a string under "link", which is
                        // then passed to the share sheet.
                        val result = it.data as Map<*, *>
                        val promoLink = result["link"] as String
                        share(getString(R.string.share_promo, promoLink))
                    }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The history date picker is premium-only; other users get the premium dialog with two
            // explanation texts.
            R.id.history_date -> if (KGL.isPremium())
                DatePickerFragment().show(fragmentManager, "date_picker")
            else
                PremiumDialog(explanationResId = R.string.explanation_premium_history, textResId = R.string.explanation_premium_history_2).show(fragmentManager, "")
            R.id.export_btn -> {
                val family = getKglFromActivity().family
                // The member is looked up by the map layers' tag; without that member or its
                // location the item is consumed and no dialog appears.
                val member = family.get(mapLayers!!.tag!!) ?: return true
                val location = member.location ?: return true
                val latLng = location.toLatLng()
                alert {
                    title = "Export coordinates"
                    message = latLng.formatLatLng()
                    positiveButton("Share") {
                        val sendIntent = Intent(Intent.ACTION_SEND)
                        // Sharing exports every point in the map layers, not only the position in
                        // the dialog, each with its time of day.
                        val latLngs = mapLayers!!.points.map { it.position.formatLatLng() + " (" + SimpleDateFormat.getTimeInstance().format(Date(it.time)) + ")" }
                        // The fold starts from an empty string and adds a newline before each
                        // line, so points a and b give "\na\nb".
                        sendIntent.putExtra(Intent.EXTRA_TEXT, latLngs.fold("") { acc, line -> "$acc\n$line" })
                        sendIntent.type = "text/plain"
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_code)))
                        it.dismissSafely()
                    }

                    negativeButton("Cancel") {
                        it.dismissSafely()
                    }
                }.show()
            }
            R.id.refresh_all -> {
                // A non-null action view marks a refresh in progress, so repeated taps do nothing
                // until the animation clears it.
                if (menuItemRefreshAll?.actionView != null) return true
                Tracker.pokeAll()
                menuItemRefreshAll?.apply {
                    actionView = layoutInflater.inflate(R.layout.refresh_btn_layout, null)
                    actionView?.findViewById<ImageView>(R.id.refresh_btn_animated)?.let {
                        it.setColorFilter(if (UserData.mapTheme == 0) Color.BLACK else Color.WHITE)
                        it.animate().apply {
                            duration = 5000
                            // 5 turns over 5000 ms with a linear interpolator is one full turn per
                            // second.
                            rotationBy(5 * 360f)
                            interpolator = LinearInterpolator()
                            withEndAction {
                                // Clearing the action view at the end both stops the spinner and
                                // re-enables the refresh item.
                                menuItemRefreshAll?.actionView = null
                            }
                        }.start()
                    }
                }
            }
            R.id.search_btn -> {
                // Forwards the tap to the autocomplete fragment's own search button; if that view
                // is missing, nothing happens.
                with((supportFragmentManager.findFragmentById(R.id.place_autocomplete_fragment) as AutocompleteSupportFragment).view?.findViewById<View>(R.id.places_autocomplete_search_button)) {
                    this?.performClick()
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }


    override fun onResume() {
        super.onResume()
        // The baby-monitor banner appears only for new families with the choice enabled, a user
        // whose role flag is false, and at least one family member.
        babyMonitorContainer.visibility =
                if (!UserData.oldFamily && UserData.showBmChoice && !getKglFromActivity().user.role && getKglFromActivity().family.size >= 1) View.VISIBLE else View.GONE
        babyMonitorContainer.setOnClickListener {
            startActivity<BmChoiceActivity>()
        }
        // Close hides the banner only until the next onResume, which recomputes its visibility.
        closeImageButton.setOnClickListener {
            babyMonitorContainer.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d("lifecycle", "onStart")

        // The ripple is reset on every start so no animation from a previous session stays
        // visible.
        rippleBackground.visibility = GONE
        rippleBackground.stopRippleAnimation()
        // Returning from an active call only clears the flag, so no review prompt follows a call.
        if (NewCallActivity.callActive)
            NewCallActivity.callActive = false
        else
            if ((System.currentTimeMillis() - UserData.installTime) >= 2 /*days*/ * 24 * 3600 * 1000)
                requestAppReview()
    }

    override fun onStop() {
        super.onStop()
        Log.d("lifecycle", "onStop")
        // Stopping here ends any recording whose release event never arrived; exceptions are
        // ignored so onStop always completes.
        try {
            rippleBackground.visibility = GONE
            rippleBackground.stopRippleAnimation()
            WTCore.stopRecording()
        } catch (_: Exception) {
        }
    }

}
