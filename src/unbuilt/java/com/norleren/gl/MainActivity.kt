/*
 * Runs the main map screen: a navigation drawer, a toolbar that switches between drawer and back
 * modes, map buttons, a push-to-talk button with ripple and haptic feedback, and options-menu
 * actions for exporting a route, refreshing, picking a history date and searching places. The
 * views are found lazily, so they must not be touched before the layout exists. A staged walk
 * through permission and device-setting prompts runs through afterParty, which advances a shared
 * permissionStep counter and stops at the first check that needs the user. UserData flags decide
 * which walkie-talkie prompts appear, and promo deep links are turned into share text through a
 * Firebase callable function.
 */
package com.norleren.gl

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.graphics.ColorUtils
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.maps.MapFragment
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.norleren.gl.backend.HistoryDatePickerDialog
import com.norleren.gl.backend.NetPermission
import com.norleren.gl.backend.UserData
import com.norleren.gl.radio.CallActivity
import com.skyfishjy.library.RippleBackground
import app.geoloc.R
import cc.DpUtils
import sb.BaseActivity
import sb.FamilyContainer
import sb.PermissionDialog
import tb.InfoDialog
import v1.FamilyPresenter
import v1.MainNavigator
import v1.Refresher
import xb.MapController
import zb.AppUtils
import zb.HuaweiPromptDialog
import zb.PrefsHelper
import zb.SettingsPromptDialog
import java.text.DateFormat
import java.util.Date
import ac.Haptics

class MainActivity : BaseActivity(), MainNavigator {
    /**
     * The `!!` makes the first access throw if the layout has no drawer_layout, so this must not
     * be read before the content view is set.
     */
    private val drawerLayout by lazy { findViewById<DrawerLayout>(R.id.drawer_layout)!! }
    /**
     * The two zero arguments are the open and close description resources. This toggle is also
     * added as a drawer listener in onCreate, which lets it animate the toolbar icon as the drawer
     * slides.
     */
    private val actionBarToggle by lazy { ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0) }
    private val familyContainer by lazy { FamilyContainer(findViewById<LinearLayout>(R.id.family_container)) }
    /**
     * Public, unlike the other lazy views. onCreate repositions it or hides it depending on the
     * walkie-talkie settings.
     */
    val walkieTalkieButton by lazy { findViewById<RelativeLayout>(R.id.walkie_talkie_btn) }
    private val rippleView by lazy { findViewById<RippleBackground>(R.id.wt_ripple) }
    /**
     * This uses the platform fragmentManager, not supportFragmentManager, and the nullable cast
     * yields null when no map fragment is attached.
     */
    val mapFragment by lazy { fragmentManager.findFragmentById(R.id.map) as MapFragment? }

    /**
     * Dismisses the explanation dialog first so the system permission prompt is not shown behind
     * it.
     */
    private fun requestBackgroundLocation(dialog: AlertDialog, activity: MainActivity, v: View) {
        dialog.dismiss()
        activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 123)
    }

    /**
     * Runs after layout from onAfterLayout. If an ad view exists it is removed from the drawer,
     * and the remaining views are reset to zero margins.
     */
    private fun configureLayouts() {
        val ad = findViewById<LinearLayout>(R.id.ad)
        if (ad != null) {
            val dl = findViewById<DrawerLayout>(R.id.drawer_layout)
            dl.removeView(ad)
        }
        val mainView = findViewById<CoordinatorLayout>(R.id.main_view)
        // The main content fills the DrawerLayout completely, which takes away any space the
        // removed ad view had reserved.
        val mainParams = DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mainParams.setMargins(0, 0, 0, 0)
        mainView.layoutParams = mainParams
        val drawer = findViewById<LinearLayout>(R.id.drawer)

        // The side drawer is 270 dp wide (converted to pixels) and attached to the start edge.
        val params = DrawerLayout.LayoutParams(DpUtils.toPx(270), ViewGroup.LayoutParams.MATCH_PARENT)
        params.setMargins(0, 0, 0, 0)
        params.gravity = Gravity.START
        drawer.layoutParams = params
    }

    /**
     * Every branch returns true, so the button consumes the whole gesture and keeps receiving the
     * MOVE, UP and CANCEL events after DOWN. The checks run in order: premium, then whether the
     * intro dialog was seen, then microphone permission. Only after all three pass does
     * press-and-hold toggle the ripple and haptics.
     */
    private fun MainActivity.onWalkieTalkieTouch(activity: MainActivity, v: View, me: MotionEvent):Boolean {
        // Without premium, each press plays the "on" sound and shows an explanation dialog instead
        // of transmitting.
        if (!KGL.premium.isActive()) {
            if (me.action == MotionEvent.ACTION_DOWN) {
                val mp = MediaPlayer.create(v.context, R.raw.on)
                mp?.setVolume(0.7f, 0.7f)
                mp?.start()

                val frag = InfoDialog(R.string.explanation_walkie_talkie_free)
                frag.setTitleRes(R.string.walkie_talkie)
                frag.show(activity.fragmentManager, "")
                UserData.wtWindowShown = true
            }
            // Non-DOWN events are swallowed too, so lifting the finger does nothing in this mode.
            return true
        }
        else {
            // Premium users see the permission dialog once on their first press. That press does
            // not start talking; the next press does.
            if (!UserData.wtWindowShown) {
                if (me.action == MotionEvent.ACTION_DOWN) {
                    val mp = MediaPlayer.create(v.context, R.raw.on)
                    mp?.setVolume(0.7f, 0.7f)
                    mp?.start()
                    PermissionDialog(8L).show(activity.fragmentManager, "")
                    UserData.wtWindowShown = true
                }
                return true
            }
            // Without RECORD_AUDIO, the request is made on every touch event, including MOVE and
            // UP, and no feedback is started.
            if (!AppUtils.hasPermission(v.context, Manifest.permission.RECORD_AUDIO)) {
                activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 25)
                return true
            }
            // Release or cancel stops the feedback: a short vibration, the ripple hidden, haptics
            // stopped, and the "off" sound played at a lower volume when sound is enabled.
            if (me.action == MotionEvent.ACTION_UP || me.action == MotionEvent.ACTION_CANCEL) {
                val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                AppUtils.vibrate(vibrator)
                rippleView.visibility = View.GONE
                rippleView.stopRippleAnimation()

                Haptics.stop()
                if (UserData.wtSound) {
                    val mp = MediaPlayer.create(v.context, R.raw.off)
                    mp.setVolume(0.25f, 0.25f)
                    mp.start()
                }
            } else if (me.action == MotionEvent.ACTION_DOWN) {
                // Press resets the ripple to the colour used while talking. This matters because
                // updateRippleState may have left it red.
                AppUtils.ripplePaint(rippleView)?.color = 0x9940FA53.toInt()
                val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                AppUtils.vibrate(vibrator)
                // On API levels below Lollipop, haptics start before the sound plays. The check
                // further down starts them after the sound on newer levels, so exactly one start
                // happens per press.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Haptics.start()
                }
                if (UserData.wtSound) {
                    val mp = MediaPlayer.create(v.context, R.raw.on)
                    mp.setVolume(0.7f, 0.7f)
                    mp.start()
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Haptics.start()
                rippleView.visibility = View.VISIBLE
                rippleView.startRippleAnimation()
            }
            // Presses and releases both end here. Events other than DOWN, UP and CANCEL (such as
            // MOVE) change nothing but are still consumed.
            return true
        }
    }

    private fun onMap3dClick(uniMap: MapController, v: View) {
        uniMap.toggle3d()
    }

    private fun onMapThemeClick(activity: MainActivity, v: View) {
        activity.toggleTheme(v)
    }

    /**
     * The callable result is expected to be a map with a String "link". A different shape throws a
     * ClassCastException inside the success listener.
     */
    private fun onPromoLinkReceived(activity: MainActivity, httpsCallableResult: HttpsCallableResult) {
        val data = httpsCallableResult.data as Map<*, *>
        val link = data["link"] as String
        val string = activity.getString(R.string.share_promo, link)
        wf.u_2.b(activity, string)
    }

    /**
     * Removing the action view shows the plain refresh icon again. This also clears the guard that
     * blocks repeat refreshes in onOptionsItemSelected.
     */
    private fun clearRefreshAction(activity: MainActivity) {
        val item = activity.refreshMenuItem
        item?.setActionView(null)
    }

    private fun onNavigateBackClick(activity: MainActivity, v: View) {
        activity.onBackPressed()
    }

    /**
     * When haptics are active, a red ripple with alpha 153 of 255 is shown. Otherwise the ripple
     * is hidden and its colour is reset to the press colour.
     */
    private fun updateRippleState(activity: MainActivity) {
        if (Haptics.isEnabled()) {
            AppUtils.ripplePaint(rippleView)?.color =
                    ColorUtils.setAlphaComponent(resources.getColor(R.color.very_red), 153)
            rippleView.visibility = View.VISIBLE
            rippleView.startRippleAnimation()
        } else {
            rippleView.visibility = View.GONE
            rippleView.stopRippleAnimation()
            AppUtils.ripplePaint(rippleView)?.color = 0x9940FA53.toInt()
        }
    }

    /**
     * If there is no map controller, the method returns before any listener is set, so the 3D and
     * theme buttons stay inert.
     */
    override fun setupMapButtons() {
        super.setupMapButtons()
        val uniMap = uniMap ?: return

        findViewById<View>(R.id.map3d)
                .setOnClickListener { v -> onMap3dClick(uniMap, v) }

        findViewById<View>(R.id.map_theme_button)
                .setOnClickListener { v -> onMapThemeClick(this, v) }
    }

    override fun onAfterLayout() {
        super.onAfterLayout()
        configureLayouts()
    }

    override fun closeDrawer() {
        drawerLayout.closeDrawers()
    }

    override fun setWalkieTalkieVisible(visible: Boolean) {
        walkieTalkieButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * A true success ends the walk. Otherwise the counter is incremented before the when, so a
     * counter at -1 checks step 0 and a counter at 0 checks step 1. A step that opens a dialog or
     * activity returns and waits for afterParty to be called again. A step whose check already
     * passes falls through to advance() at the end.
     */
    override fun afterParty(success: Boolean) {
        if (success)
            return

        permissionStep++
        when (permissionStep) {
            // On API 29 (Q) background location needs its own request, so a transparent dialog is
            // shown and tapping its root triggers the request.
            0L -> if (!NetPermission.check(this, NetPermission.PERMISSION)) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    val dialog = AlertDialog.Builder(this, R.style.DialogTransparent)
                            .setView(R.layout.loctop).create()
                    dialog.show()

                    dialog.findViewById<View>(R.id.root)
                            .setOnClickListener { v -> requestBackgroundLocation(dialog, this, v) }
                    return
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    PermissionDialog(0L, this::afterParty).show(fragmentManager, "")
                    return
                } else {
                    val loc2 = Intent(this, LocationPermissionActivity2::class.java)
                    startActivity(loc2)
                    return
                }
            }
            // This step is needed if either fine location is missing or the provider/GPS checks
            // fail.
            1L -> if (!AppUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    !NetPermission.check(this, NetPermission.PROVIDER, NetPermission.GPS)) {
                PrefsHelper.requestPermission(this, 502)
                return
            }
            // Asks the system to allow Wi-Fi scanning even while Wi-Fi is off. The result comes
            // back with request code 100.
            2L -> if (!NetPermission.WIFI.isGranted(this)) {
                val checkWifi = Intent("android.net.wifi.action.REQUEST_SCAN_ALWAYS_AVAILABLE")
                startActivityForResult(checkWifi, 100)
                return
            }
            // Opens the system prompt to exempt the package named in the Uri from battery
            // optimisations.
            3L -> if (!NetPermission.WHITE_LIST.isGranted(this)) {
                val whitelist = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                whitelist.data = Uri.parse("package:app.geoloc")
                startActivity(whitelist)
                return
            }
            // The microphone is only asked for when premium is active. Otherwise this step passes
            // straight through.
            4L -> if (KGL.premium.isActive() && !NetPermission.check(this, NetPermission.MICROPHONE)) {
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 567)
                return
            }
            5L -> if (!NetPermission.BATTERY_SAVER.isGranted(this)) {
                PermissionDialog(10L, this::afterParty).show(fragmentManager, "")
                return
            }
            6L -> if (!NetPermission.ADAPTIVE_BATTERY.isGranted(this)) {
                val intent: Intent
                // Samsung devices get the Samsung settings screen, and the flag is set to record
                // that it was shown. All other devices get the Pixel settings screen.
                if (SamsungSettingsActivity.isSupported()) {
                    UserData.samsungPromptShown = true
                    intent = Intent(this, SamsungSettingsActivity::class.java)
                } else {
                    intent = Intent(this, PixelSettingsActivity::class.java)
                }

                startActivity(intent)
                return
            }
            7L -> if (!NetPermission.MOTION_DETECTOR.isGranted(this)) {
                requestPermissions(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), 567)
                return
            }
            // The flag is set before any prompt. The Samsung and Huawei branches start an activity
            // but do not return, so execution also reaches advance(). Only the two dialog branches
            // return and wait for their callback.
            8L -> if (!UserData.firstDkdShown) {
                UserData.samsungPromptShown = true
                if (SamsungSettingsActivity.isSupported()) {
                    startActivity(Intent(this, SamsungSettingsActivity::class.java))
                } else if (HuaweiSettingsActivity.isSupported()) {
                    startActivity(Intent(this, HuaweiSettingsActivity::class.java))
                } else if (SettingsPromptDialog.needsPrompt()) {
                    val prompt = SettingsPromptDialog()
                    prompt.arguments = AppUtils.toBundle("action" to 3)
                    prompt.setCallback(this::afterParty)
                    prompt.show(fragmentManager, "dkd1")
                    return
                } else if (Build.MANUFACTURER.toLowerCase() == "huawei") {
                    val huaweiPrompt = HuaweiPromptDialog()
                    huaweiPrompt.callback = this::afterParty
                    huaweiPrompt.show(fragmentManager, "dkma")
                    return
                }
            }
            // The flag is set before the prompt, so this step is offered at most once, whether or
            // not the dialog is shown.
            9L -> if (!UserData.secondDkdShown) {
                UserData.secondDkdShown = true
                if (SettingsPromptDialog.needsPrompt()) {
                    val prompt = SettingsPromptDialog()
                    prompt.arguments = AppUtils.toBundle("action" to 2)
                    prompt.setCallback(this::afterParty)
                    prompt.show(fragmentManager, "dkd2")
                    return
                }
            }
            else -> {
                // Any counter outside 0..9 ends the walk. The permissions menu item stays visible
                // while any permission is missing or either settings prompt has not been shown.
                val menuPermissionItem = permissionMenuItem
                if (menuPermissionItem != null) {
                    menuPermissionItem.isVisible = !NetPermission.check(this, *permissions) ||
                            !UserData.firstDkdShown || !UserData.secondDkdShown
                }
                updatePermissionState()
                return
            }
        }

        advance()
    }

    /**
     * In back mode the drawer icon is replaced by a back arrow that calls onBackPressed. In the
     * other mode the drawer icon is restored and the custom click listener is removed.
     */
    override fun updateToolbarState(backEnabled: Boolean) {
        if (backEnabled) {
            actionBarToggle.isDrawerIndicatorEnabled = false
            actionBarToggle.setHomeAsUpIndicator(AppUtils.backIcon(this))
            actionBarToggle.toolbarNavigationClickListener = View.OnClickListener { v -> onNavigateBackClick(this, v) }
            return
        }

        actionBarToggle.isDrawerIndicatorEnabled = true
        actionBarToggle.toolbarNavigationClickListener = null
    }

    /**
     * Can be called from any thread. The view changes in updateRippleState are posted to the UI
     * thread.
     */
    override fun updateRippleOnUiThread() {
        runOnUiThread { updateRippleState(this) }
    }

    /**
     * Checks the left edge, while configureLayouts places the drawer at START. The two match only
     * in left-to-right layouts.
     */
    override val isDrawerOpen: Boolean
        get() = drawerLayout.isDrawerOpen(Gravity.LEFT)

    override val navigator: MainNavigator
        get() = this

    override val familyPresenter: FamilyPresenter
        get() = familyContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mainBtn = walkieTalkieButton

        // The toggle is registered first so the toolbar icon follows the drawer. The anonymous
        // listener below adds extra handling on top.
        drawerLayout.addDrawerListener(actionBarToggle)

        // Opening or sliding the drawer dismisses the progress dialog. Closing it collapses menu
        // group 1 so the drawer reopens folded.
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(v: View) {
                actionBarToggle.setDrawerIndicatorEnabled(true)
                DpUtils.updateDrawerView(v)
                progressDialog.dismiss()
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                menuAdapter.collapseGroup(1)
                DpUtils.updateDrawerView(drawerView)
            }

            override fun onDrawerSlide(v: View, slideOffset: Float) {
                progressDialog.dismiss()
            }
        })
        // Syncs the indicator with the drawer's current state once both listeners are attached.
        actionBarToggle.syncState()

        // Moves the button to the bottom-left edge. The ripple gets a negative left margin, so
        // part of it extends past the screen edge around the button.
        if (UserData.wtEnabled && UserData.wtAtLeft) {
            val params = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, wf.s_2.a(this, 86))
            params.gravity = Gravity.BOTTOM
            params.setMargins(wf.s_2.a(this, 8), 0, 0, wf.s_2.a(this, 156))
            mainBtn.layoutParams = params

            val ripple = rippleView
            val ripParams = CoordinatorLayout.LayoutParams(wf.s_2.a(this, 256), wf.s_2.a(this, 256))

            ripParams.gravity = Gravity.BOTTOM
            ripParams.setMargins(-wf.s_2.a(this, 110), 0, 0, wf.s_2.a(this, 110))

            ripple.layoutParams = ripParams
        }

        // When the feature is off, the button is hidden and no touch listener is attached.
        if (!UserData.wtEnabled) {
            mainBtn.visibility = View.GONE
        } else {
            mainBtn.setOnTouchListener { v, me -> onWalkieTalkieTouch(this, v, me) }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val uri = intent?.data
        // Intents without data return early. Only links with the generatePromo prefix trigger a
        // call.
        val link = uri?.toString() ?: return
        Log.wtf("Got link", link)
        if (!link.startsWith("geoloc://geoloc.app/generatePromo"))
            return

        // Sends the family key and the full incoming link. Only success is handled, so a failed
        // call shows nothing.
        FirebaseFunctions.getInstance().getHttpsCallable("generatePromoLink")
                .call(mapOf(
                        "famkey" to AppUtils.familyState(this).familyKey, "originalLink" to link))
                .addOnSuccessListener { it: HttpsCallableResult ->
                    onPromoLinkReceived(this, it)
                }


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.export_btn -> {
                val fam = AppUtils.familyState(this)
                // Assumes a route with a key is selected. If its family member has no location,
                // the action still returns true without a dialog.
                val key = route!!.key!!
                val location = fam.familyMap[key]?.location ?: return true
                wf.f_2.c(this) {
                    title = "Export coordinates"
                    e(AppUtils.formatPosition(AppUtils.coordinatesOf(location)))
                    f("Share") {
                        val i = Intent(Intent.ACTION_SEND)
                        val posList = route!!.points
                                .map { AppUtils.formatPosition(it.position) + " (" +
                                    DateFormat.getTimeInstance().format(Date(it.time)) + ")"
                                }

                        // Each line is prefixed with a newline, so two points give "\nA (t1)\nB
                        // (t2)", with a leading blank line.
                        var list = ""
                        for (pos in posList)
                            list += "\n" + pos
                        i.putExtra(Intent.EXTRA_TEXT, list)
                        i.type = "text/plain"
                        startActivity(Intent.createChooser(i, getString(R.string.share_code)))
                        AppUtils.dismissDialog(it)
                    }
                    g("Cancel") { AppUtils.dismissDialog(it) }
                }.a()
                return true
            }
            R.id.refresh_all -> {
                val refreshMenuItem = refreshMenuItem
                // An action view that is still set means an animation is running. A second tap is
                // ignored so Refresher.start() is not triggered twice.
                if (refreshMenuItem?.actionView != null) return true
                Refresher.start()
                refreshMenuItem?.setActionView(layoutInflater.inflate(R.layout.refresh_btn_layout,null))

                val btn: ImageView? =
                    if (refreshMenuItem?.actionView != null)
                        refreshMenuItem.actionView.findViewById(R.id.refresh_btn_animated)
                    else
                        null

                if (btn != null) {
                    btn.setColorFilter(if ( UserData.theme == 0) Color.BLACK else Color.WHITE)
                    // The icon rotates 1800 degrees over 5000 ms at a linear rate, which is five
                    // turns at one per second. The end action then clears the action view.
                    btn.animate()
                        .setDuration(5000)
                        .rotationBy(360F * 5)
                        .setInterpolator(LinearInterpolator())
                        .withEndAction{
                            clearRefreshAction(this)
                        }
                        .start()
                }
                return true
            }
            R.id.history_date -> {
                // History browsing is premium-only. Other users get an explanation dialog instead.
                val premium = KGL.premium.isActive()
                if (premium) {
                    val frag = HistoryDatePickerDialog()
                    frag.show(fragmentManager, "date_picker")
                } else {
                    val frag = InfoDialog(R.string.explanation_premium_history, R.string.explanation_premium_history_2)
                    frag.show(fragmentManager, "")
                }
                return true
            }
            R.id.search_btn -> {
                // Reuses the search button inside the Places autocomplete fragment, so the toolbar
                // item opens the same search UI. The cast throws if the fragment is absent.
                val autoComplete = supportFragmentManager.findFragmentById(R.id.place_autocomplete_fragment)
                        as AutocompleteSupportFragment
                val searchBtn = autoComplete.view?.findViewById<View>(R.id.places_autocomplete_search_button)

                searchBtn?.performClick()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        rippleView.visibility = View.GONE
        rippleView.stopRippleAnimation()
        // A finished call always shows the welcome screen and clears the flag. Otherwise it shows
        // once 172,800,000 ms (two days) have passed since install.
        if (CallActivity.callEnded) {
            PrefsHelper.showWelcome(this)
            CallActivity.callEnded = false
        } else if (System.currentTimeMillis() - UserData.installTime >= 24L * 60 * 60 * 1000 * 2)
            PrefsHelper.showWelcome(this)
    }

    override fun onStop() {
        super.onStop()
        // Any exception from stopping the ripple or haptics is caught and ignored, so onStop
        // always completes.
        try {
            rippleView.visibility = View.GONE
            rippleView.stopRippleAnimation()
            Haptics.stop()
        } catch (e: Exception) {
        }
    }

}
