/*
 * Shows a bottom-anchored popup over the map activity with one family member's name, battery,
 * place or address, distance, last-update time, connection, GPS and notification state, plus a
 * horizontal row of action buttons. showFor hooks dismissal to the map's camera-idle callback,
 * binds the member through updateMember, shows the popup and may run a bouncing scroll hint.
 * updateMember rebuilds the button keys and adapter and registers itself as the member's watcher,
 * so member changes re-render the popup until the dismiss listener clears the watcher and the
 * camera hook. Button taps come back to onClick, which maps the view's tag to a key and runs the
 * matching call, baby monitor, history, tracking, navigation or go-home handler. The companion
 * flags are shared with the nested adapter and its scroll effect.
 */
package ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.family.BaseMapActivity
import app.family.sync.TemplateNotification
import app.family.sync.showHistory
import app.geoloc.R
import app.geoloc2.Tracker
import app.recording.PermissionDialogFragment
import app.support.AppException
import app.support.getConfigValue
import app.support.analyticsHelper
import app.support.formatDistance
import app.support.getKglFromActivity
import app.support.screenMinDimension
import app.support.isPackageEnabled
import app.support.logThrowable
import app.support.putAny
import app.support.getRemoteConfig
import app.support.requestAppReview
import app.support.reverseGeocode
import app.support.tintCompoundDrawables
import app.geoloc2.ServerClock
import app.drawer.BabyMonitorDialog
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources

import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.view.acivity.BmChoiceActivity
import com.norleren.gl.view.acivity.CallActivity
import com.norleren.gl.view.acivity.NewCallActivity
import com.norleren.gl.view.acivity.SubscriptionActivity

import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.okButton
import org.jetbrains.anko.opaque
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textResource
import org.jetbrains.anko.uiThread

import kotlin.math.abs
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

/**
 * Displays info and actions about selected member
 * of family group in context of a map.
 *
 * Context of a map is provided as
 * [BaseMapActivity] instance
 */
class MemberDialog(private val activity: BaseMapActivity)
    : PopupWindow(LayoutInflater.from(activity).inflate(R.layout.anchored_popup, null),
        activity.screenMinDimension, ViewGroup.LayoutParams.WRAP_CONTENT, true), View.OnClickListener {

    /**
     * Displayed member object
     */
    lateinit var member: Member

    /**
     * Static, so every MemberDialog and the nested ButtonsListAdapter read the same flags; the
     * adapter has no reference to the dialog and reaches them only here.
     */
    companion object {

        /**
         * Enables the 3D effect of the scrolled buttons; cleared when the popup
         * is shown and set again when the hint animation ends
         */
        var isFirstShow: Boolean = true

        /**
         * Whether the displayed member is being tracked
         */
        var isWatched: Boolean = false
    }

    /**
     * Views are looked up lazily in the popup content. init touches revealLayout and scrollList,
     * so those two are resolved during construction and the rest on first bind.
     */
    private val revealLayout by lazy { this.contentView.find<View>(R.id.reveal_layout) }
    private val nameView by lazy {
        revealLayout.find<TextView>(R.id.name_view)
    }
    private val batteryText by lazy { revealLayout.find<TextView>(R.id.battery_text) }
    private val batteryLevelIcon by lazy { revealLayout.find<ImageView>(R.id.battery_level) }
    private val locationText by lazy { revealLayout.find<AppCompatTextView>(R.id.location_text) }
    private val scrollList by lazy { revealLayout.findViewById<RecyclerView>(R.id.observable_scroll) }
    private val lastUpdatedText by lazy { revealLayout.find<AppCompatTextView>(R.id.last_updated_text) }


    private val connTypeIndicator by lazy { revealLayout.findViewById<ImageView>(R.id.conn_type_indicator) }
    private val notifIndicator by lazy { revealLayout.findViewById<ImageView>(R.id.notif_indicator) }
    private val gpsStatusText by lazy { revealLayout.findViewById<AppCompatTextView>(R.id.gps_status) }
    private val gpsStatusIcon by lazy { revealLayout.findViewById<AppCompatImageView>(R.id.gps_status_indicator) }
    private val distanceText by lazy { revealLayout.findViewById<AppCompatTextView>(R.id.distance_text) }

    /**
     * Normal tint for enabled buttons, the text colour for invisible members, and the colour the
     * watch button is reset to when tracking stops.
     */
    private val accentColor by lazy { ContextCompat.getColor(activity, R.color.colorAccent) }
    /**
     * Assigned in init. It turns a left-to-right fling on the reveal layout into dismissal.
     */
    private val gestureDetector: GestureDetectorCompat
    /**
     * One animator per dialog. showFor configures and starts it only when a scroll hint is due.
     */
    private val slideAnimator = ValueAnimator()
    /**
     * Button keys in display order. updateMember rebuilds this list, the adapter renders it, and
     * onClick indexes it with the tapped view's tag.
     */
    private var buttons: MutableList<String> = ArrayList()
    /**
     * Read once at construction from the signed-in user. When true, the baby monitor key is
     * dropped and the adapter is put in compact mode.
     */
    private val hasRole = activity.getKglFromActivity().user.role

    /**
     * Icons are drawn by spans over the first character of a label that starts with two spaces.
     * They are built once in init with fixed dp bounds.
     */
    private val timeIcon: ImageSpan
    private val locIcon: ImageSpan
    private val hiddenIcon: ImageSpan
    private val rulerIcon: ImageSpan
    private var animator: ObjectAnimator? = null


    init {
        // The popup neither takes focus nor receives outside touches, so the map below stays
        // usable. It closes through the swipe, the camera-idle hook or an explicit dismiss.
        setOutsideTouchable(false)
        setTouchable(true)
        isFocusable = false

        // Undoes the two hooks set elsewhere: the member watcher from updateMember and
        // onCameraIdle from showFor. Without this, member updates would keep re-rendering a closed
        // popup. It relies on member having been set, which showFor does before showing.
        setOnDismissListener {
            member.watcher = null
            activity.uniMap?.onCameraIdle = null
        }

        animationStyle = R.style.PopupAnimation

        gestureDetector = GestureDetectorCompat(activity, object : GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event is needed for the detector to see the rest of the gesture,
            // or onFling would never be reported.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Dismisses when the fling ends at or right of where it began: x 100 to 400 closes
                // the popup, x 400 to 100 does not.
                if (e1.x <= e2.x) {
                    this@MemberDialog.dismiss()
                    return true
                }
                return false
            }
        })

        // The touch listener returns the detector's result, so events it consumes are not handled
        // further by the layout.
        revealLayout.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }

        scrollList.setHasFixedSize(true)

        // The buttons scroll sideways; the scroll listener in ButtonViewHolder relies on
        // horizontal offsets.
        scrollList.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)

        // An ImageSpan draws the drawable at its bounds, so each icon gets explicit dp bounds; a
        // drawable left without bounds would draw at zero size.
        var drawable = ContextCompat.getDrawable(activity, R.drawable.ic_time_small)!!

        drawable.setBounds(0, 0, activity.dip(12), activity.dip(12))
        timeIcon = ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE)

        drawable = ContextCompat.getDrawable(activity, R.drawable.ic_loc_small)!!
        drawable.setBounds(0, 0, activity.dip(15), activity.dip(15))
        // The location icon is larger (15dp) and bottom-aligned, while the other three are 12dp on
        // the baseline.
        locIcon = ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM)

        drawable = ContextCompat.getDrawable(activity, R.drawable.ic_visibility_off_black_24dp)!!
        drawable.setBounds(0, 0, activity.dip(12), activity.dip(12))
        hiddenIcon = ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE)

        drawable = ContextCompat.getDrawable(activity, R.drawable.ic_ruler)!!
        drawable.setBounds(0, 0, activity.dip(12), activity.dip(12))
        rulerIcon = ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE)
    }

    /**
     * Reads a remote config flag. If no value comes back, the null chain yields true, so tracking
     * is treated as premium-only by default.
     */
    private fun trackingPremium(): Boolean {
        val isTrackingPremium = getRemoteConfig().getConfigValue("is_tracking_premium")
        return isTrackingPremium?.asBoolean() ?: true
    }

    /**
     * Binds [Member] to anchored popup
     *
     */
    fun updateMember(member: Member) {

        // Starts from the full ordered key list. The baby monitor key is removed when the current
        // user has a role or the member is not on Android, leaving five buttons.
        buttons = arrayListOf("call", "baby_monitor", "history", "watch", "nav", "go_home")
        if (hasRole || !member.isAndroid())
            buttons.remove("baby_monitor")

        // The shared flag is refreshed for this member before the adapter binds, because
        // onBindViewHolder picks the watch button's tint from it.
        isWatched = Tracker.isTracking(member.id!!)

        // A new adapter is built on each update, so every button re-binds with the member's
        // current state. The text colour serves as the disabled tint.
        scrollList.adapter =
                ButtonsListAdapter(
                        member, accentColor, ContextCompat.getColor(activity, R.color.textColor),
                        this, buttons
                )

        (scrollList.adapter as ButtonsListAdapter).setCompact(hasRole)

        // When the popup switches to another member, the old member's watcher is detached so only
        // the displayed member pushes updates. The catch absorbs the uninitialised-property error
        // of the lateinit field.
        try {
            // the previous member is not set on the first call
            if (this.member !== member) {
                this.member.watcher = null
            }
        } catch (ex: Exception) {

        }

        this.member = member

        // Registering this method as the watcher makes member changes re-run the whole binding. It
        // is undone on dismiss or when another member is shown.
        member.watcher = ::updateMember

        animator?.cancel()

        nameView.text = member.name

        // The level is signed: negative values mean charging, as the table below shows. abs shows
        // the magnitude, so -80 reads "80".
        batteryText.text = abs(member.batteryLevel).toString()

        // The accent filter is set first so a red filter left by an earlier low-battery member
        // does not carry over; only the 0..15 branch turns it red.
        with(batteryLevelIcon) {
            setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent))
            // Examples: 50 falls in 40..54 and gets the 50 icon; -30 falls in -39..-25 and gets
            // the charging 30 icon. Values outside -100..100 are logged as an AppException and 0
            // is passed as the resource.
            setImageResource(
                    when (member.batteryLevel) {
                        in 0..15 -> {
                            setColorFilter(Color.RED)
                            R.drawable.ic_battery_alert_black_24dp
                        }
                        in 16..24 -> R.drawable.ic_battery_20_black_24dp
                        in 25..39 -> R.drawable.ic_battery_30_black_24dp
                        in 40..54 -> R.drawable.ic_battery_50_black_24dp
                        in 55..69 -> R.drawable.ic_battery_60_black_24dp
                        in 70..84 -> R.drawable.ic_battery_80_black_24dp
                        in 85..94 -> R.drawable.ic_battery_90_black_24dp
                        in 95..100 -> R.drawable.ic_battery_std_white_24dp
                        in -100..-95 -> R.drawable.ic_battery_charging_full_black_24dp
                        in -94..-85 -> R.drawable.ic_battery_charging_90_black_24dp
                        in -84..-70 -> R.drawable.ic_battery_charging_80_black_24dp
                        in -69..-55 -> R.drawable.ic_battery_charging_60_black_24dp
                        in -54..-40 -> R.drawable.ic_battery_charging_50_black_24dp
                        in -39..-25 -> R.drawable.ic_battery_charging_30_black_24dp
                        in -24..-1 -> R.drawable.ic_battery_charging_20_black_24dp
                        else -> {
                            AppException("Battery level must be in -100..100. Received ${member.batteryLevel}").logThrowable()
                            0
                        }
                    })
        }

        when {
            // For invisible members the location line becomes a hidden-icon label in the accent
            // colour, and the distance line is hidden.
            member.invisible -> with(SpannableString("  ${activity.getString(R.string.word_invisible)}")) {
                // The span covers index 0 only, so the first of the two leading spaces is drawn as
                // the icon and the second stays as a gap. Every label in this class follows this
                // pattern.
                setSpan(hiddenIcon, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                // Clears any layout transformation so the spanned text is shown exactly as built.
                locationText.transformationMethod = null
                locationText.setTextColor(accentColor)
                locationText.text = this
                distanceText.visibility = View.GONE
            }


            else -> run location@{

                // Distance in metres from the current user's location. It is null when either
                // location is unknown.
                val distance = member.location?.let { activity.getKglFromActivity().user.location?.distanceTo(it) }

                // The distance is shown only beyond 50 metres and when the user setting allows it;
                // otherwise the line is hidden.
                if (distance != null && distance > 50 && UserData.showDistance) {
                    distanceText.visibility = View.VISIBLE
                    with(SpannableString("  ${activity.getString(R.string.distance, formatDistance(distance))}")) {
                        setSpan(rulerIcon, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        distanceText.text = this
                    }
                } else {
                    distanceText.visibility = View.GONE
                }

                locationText.setTextColor(ContextCompat.getColor(activity, R.color.textColor))

                // Placeholder that stays unless a zone name or geocoded address replaces it, for
                // example when the member has no location.
                locationText.text = "? ? ?"
                locationText.transformationMethod = null

                val memberLocation = member.location

                if (memberLocation != null) {

                    // The zone iteration holds the zones object's lock, so it is ordered with any
                    // other code synchronising on it.
                    val zones = activity.getKglFromActivity().zones
                    synchronized(zones) {
                        activity.getKglFromActivity().zones.values.forEach { zone ->
                            val dist = memberLocation.accuracy + zone.radius
                            // Matches when the member is within zone radius plus fix accuracy plus
                            // 20 metres. For example, accuracy 30 and radius 100 match when the
                            // member is closer than 150 metres. The first matching zone wins.
                            if (memberLocation.distanceTo(zone.loc) < dist + 20) {
                                with(SpannableString("  ${zone.name}")) {
                                    setSpan(locIcon, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                                    locationText.text = this
                                }
                                // a matching zone name replaces the address lookup
                                return@location
                            }
                        }
                    }

                    // Geocoding runs off the main thread. It re-reads the dialog's current member
                    // location, not the captured one, so it uses whichever member is bound when it
                    // runs.
                    doAsync {

                        val memberLocationFinal = this@MemberDialog.member.location
                        if (memberLocationFinal != null) {

                            // A null address leaves the placeholder. A found address is posted to
                            // the UI thread with the location icon.
                            val address = memberLocationFinal.reverseGeocode(activity)

                            if (address != null) {
                                uiThread {
                                    with(SpannableString("  $address")) {
                                        setSpan(locIcon, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                                        locationText.text = this
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        // Only past timestamps are formatted relatively, at minute resolution. A time at or after
        // the server clock shows "just now". A result starting with '0', such as "0 minutes ago",
        // is also replaced by "just now".
        if (member.time < ServerClock.serverTimeMillis()) {
            DateUtils.getRelativeDateTimeString(activity, member.time,
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0).let {
                with(SpannableString("  ${if (it.get(0) == '0') activity.getString(R.string.just_now) else it}")) {
                    setSpan(timeIcon, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    lastUpdatedText.transformationMethod = null
                    lastUpdatedText.text = this
                }
            }
        } else {
            lastUpdatedText.textResource = R.string.just_now
        }

        // network connection
        if (member.hasSignificantIssue) {
            // A significant issue replaces the connection-type icon with a warning. Tapping it
            // opens an alert naming this.member, which is read at click time.
            connTypeIndicator.visibility = View.VISIBLE
            connTypeIndicator.imageResource = R.drawable.ic_report_problem_black_24dp

            connTypeIndicator.setOnClickListener {
                activity.alert(activity.getString(R.string.problems_dialog_text, this.member.name)) {
                    okButton { t -> t.dismiss() }
                }.show()
            }
        } else {
            // Cleared so a warning listener from an earlier binding does not fire on a plain
            // connection icon.
            connTypeIndicator.setOnClickListener(null)

            when (member.connType) {
                // Code 0 shows the cellular icon and 1 the wifi icon; any other value hides the
                // indicator.
                0 -> {
                    connTypeIndicator.visibility = View.VISIBLE
                    connTypeIndicator.imageResource = R.drawable.ic_signal_cellular
                }
                1 -> {
                    connTypeIndicator.visibility = View.VISIBLE
                    connTypeIndicator.imageResource = R.drawable.ic_signal_wifi
                }
                else -> {
                    connTypeIndicator.visibility = View.GONE
                }
            }
        }

        // gps status
        when (val gpsCount = member.gpsCount) {
            // An unknown count hides both the GPS icon and the number.
            null -> {
                gpsStatusText.visibility = View.GONE
                gpsStatusIcon.visibility = View.GONE
            }
            else -> {
                gpsStatusIcon.visibility = View.VISIBLE
                gpsStatusText.visibility = View.VISIBLE

                // A count of 5 or less tints red and 6 or more tints green. For example, 5 gives
                // red and 6 gives green.
                if (gpsCount <= 5) {
                    gpsStatusIcon.setColorFilter(Color.RED)
                } else {
                    gpsStatusIcon.setColorFilter(Color.GREEN)
                }

                gpsStatusText.text = gpsCount.toString()
            }
        }

        // notification
        when (member.notifOn) {
            // An indicator is shown only when notifOn is 0. Its click toast is wired in showFor.
            0 -> notifIndicator.visibility = View.VISIBLE
            else -> {
                notifIndicator.visibility = View.GONE
            }
        }
    }

    /**
     * Shows popup for [member] at the bottom of the screen
     *
     */
    fun showFor(member: Member) {
        // Moving the camera until it idles closes the popup. The dismiss listener removes this
        // hook.
        activity.uniMap?.onCameraIdle = this::dismiss

        // The 3D button effect is off while the popup opens. If no hint animation runs, the flag
        // stays false and the buttons remain flat.
        isFirstShow = false
        // Binding happens before showAtLocation so the popup is measured with its real content.
        updateMember(member)
        val contentView = activity.findViewById<View>(android.R.id.content)
        // Anchored at the bottom of the first child of the content frame. The width comes from the
        // constructor's screenMinDimension.
        showAtLocation((contentView as? ViewGroup)?.getChildAt(0), Gravity.BOTTOM, 0, 0)

        // The show counter is incremented before the hint check below reads UserData.
        ++UserData.showCount

        if (UserData.shouldAnimateHint()) {
            slideAnimator.apply {
                // Example: a 1080 px minimum dimension at density 3 gives 540 - 48 = 492 px. At
                // fraction 0 the list starts 492 px scrolled in, and it bounces back to offset 0
                // over two seconds.
                val amountToMove = activity.screenMinDimension / 2 - activity.dip(16)
                setFloatValues(0f, 1f)
                duration = 2000
                interpolator = BounceInterpolator()
                addUpdateListener { animation ->
                    (scrollList.layoutManager as LinearLayoutManager)
                            .scrollToPositionWithOffset(0,
                                    -((1 - animation.animatedFraction) * amountToMove).toInt())
                }
                // On end the 3D effect is re-enabled, and users without premium get an app review
                // request.
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {

                        isFirstShow = true

                        if (!KGL.isPremium()) {
                            activity.requestAppReview()
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationStart(animation: Animator) {

                    }

                })
                // runOnUiThread runs the start immediately on the main thread, or posts it there
                // from any other thread.
                activity.runOnUiThread { start() }
            }
        }

        OverScrollDecoratorHelper.setUpOverScroll(scrollList, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL)

        // The notification indicator's toast reads this.member at click time, so it names the
        // currently bound member.
        notifIndicator.setOnClickListener {
            Toast.makeText(it.context,
                    it.context.getString(R.string.user_has_disabled_notifications,
                            this.member.name),
                    Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Handlers are tried in order: no location shows a toast; an installed third-party navigator
     * gets a generic geo intent; an installed but disabled maps package opens its settings page;
     * an enabled one gets a navigation intent; otherwise the store listing opens. Only the last
     * two paths reach dismiss.
     */
    private fun onClickAchoredPopupBtnNavigate() {
        activity.analyticsHelper().logEvent("navigation_btn")

        if (member.location == null) {
            Toast.makeText(activity, "Location unknown", Toast.LENGTH_SHORT).show()
            return
        }

        if (activity.isPackageInstalled("com.waze") || activity.isPackageInstalled("ru.yandex.yandexnavi")) {
            // A geo URI with a coordinate query, which any installed handler may open.
            val uri = "geo:0,0?q=${member.location!!.latitude},${member.location!!.longitude}"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            activity.startActivity(intent)
            return
        } else if (activity.isPackageInstalled("com.google.android.apps.maps")) {
            if (!activity.isPackageEnabled("com.google.android.apps.maps")) {
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.parse("package:com.google.android.apps.maps")
                    activity.startActivity(intent)
                } catch (thr: Throwable) {
                }
                return
            }

            // A navigation URI that the next line restricts to the maps package. A failure to
            // start is logged instead of thrown.
            val gmmIntentUri = Uri.parse("google.navigation:q=${member.location!!.latitude}, ${member.location!!.longitude}")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.`package` = "com.google.android.apps.maps"
            try {
                activity.startActivity(mapIntent)
            } catch (ex: Exception) {
                ex.logThrowable()

            }
        } else {
            val uri = "market://details?id=com.google.android.apps.maps"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            activity.startActivity(intent)
        }
        dismiss()
    }

    /**
     * Users without premium are sent to the subscription screen while tracking is premium-gated.
     * Otherwise this toggles tracking for the member's id and keeps the screen awake while
     * tracking is on.
     */
    private fun onClickAchoredPopupBtnWatch(view: View) {
        if (!KGL.isPremium() && trackingPremium()) {
            with(activity) { startActivity(Intent(this@with, SubscriptionActivity::class.java)) }
            return
        }

        with(member.id!!) {

            if (!Tracker.isTracking(this)) {

                isWatched = true

                // The callback resets the flag, the button tint and the keep-screen-on flag on the
                // UI thread whenever Tracker invokes it.
                Tracker.startTracking(member) {
                    activity.runOnUiThread {
                        isWatched = false
                        (view as AppCompatButton).tintCompoundDrawables(accentColor)
                        // allowing device to sleep
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }

                // The tracking hint dialog is shown once; the flag is stored in UserData.
                if (!UserData.watchHintShown) {
                    val dialog = PermissionDialogFragment(7L)
                    dialog.argument = member.name
                    dialog.show(activity.fragmentManager, "watch_hint")
                    UserData.watchHintShown = true
                }

                // preventing device from sleep
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                (view as AppCompatButton).tintCompoundDrawables(0x63BA69.opaque)

            } else {
                Tracker.stopTracking(member.id!!)

                isWatched = false
                // allowing device to sleep
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                (view as AppCompatButton).tintCompoundDrawables(accentColor)
            }
        }
    }

    /**
     * The tag is the adapter position, and the modulo maps it into the key list. For example, tag
     * 7 with six keys gives index 1. Unknown keys do nothing.
     */
    override fun onClick(view: View) {

        with(buttons[view.tag as Int % buttons.size]) {
            when (this) {
                "call" -> onClickAchoredPopupBtnCall()
                "baby_monitor" -> onClickAchoredPopupBtnBabymonitor()
                "history" -> onClickAchoredPopupBtnHistory()
                "watch" -> onClickAchoredPopupBtnWatch(view)
                "nav" -> onClickAchoredPopupBtnNavigate()
                "go_home" -> onClickAchoredPopupBtnImHome()
            }
        }
    }

    private fun onClickAchoredPopupBtnCall() {

        activity.analyticsHelper().logEvent("call_btn")

        // Silent state -1 asks whether to disable silent mode, and both answers go on to dial.
        // State 0 disables it and dials. State 1 dials directly. Other values do nothing.
        // ACTION_DIAL only opens the dialer with the number filled in.
        when (member.silent) {
            -1 -> {
                activity.alert {
                    titleResource = R.string.title_user_silent
                    messageResource = R.string.text_user_silent
                    positiveButton(R.string.word_disable) {
                        member.disableSilent()

                        if (member.phoneNumber != null && member.phoneNumber?.length ?: 0 > 0) {
                            activity.startActivity( Intent(Intent.ACTION_DIAL, Uri.parse("tel:${member.phoneNumber}")) )
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.toast_no_phone_number, member.name), Toast.LENGTH_SHORT).show()
                        }
                    }
                    negativeButton(R.string.word_dont_disable) {
                        if (member.phoneNumber != null && member.phoneNumber?.length ?: 0 > 0) {
                            activity.startActivity( Intent(Intent.ACTION_DIAL, Uri.parse("tel:${member.phoneNumber}")) )
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.toast_no_phone_number, member.name), Toast.LENGTH_SHORT).show()
                        }
                    }
                }.show()
            }

            0 -> {
                member.disableSilent()

                if (member.phoneNumber != null && member.phoneNumber?.length ?: 0 > 0) {
                    activity.startActivity( Intent(Intent.ACTION_DIAL, Uri.parse("tel:${member.phoneNumber}")) )
                } else {
                    Toast.makeText(activity, activity.getString(R.string.toast_no_phone_number, member.name), Toast.LENGTH_SHORT).show()
                }
            }

            1 -> {
                if (member.phoneNumber != null && member.phoneNumber?.length ?: 0 > 0) {
                    activity.startActivity( Intent(Intent.ACTION_DIAL, Uri.parse("tel:${member.phoneNumber}")) )
                } else {
                    Toast.makeText(activity, activity.getString(R.string.toast_no_phone_number, member.name), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * When the monitor is allowed and the user lacks premium or hasn't seen the intro, a dialog is
     * shown and the intro is marked seen. Otherwise an unseen intro leads to the choice screen.
     * Only after that does the member's radio state decide between a permission dialog and a call
     * screen.
     */
    private fun onClickAchoredPopupBtnBabymonitor() {

        activity.analyticsHelper().logEvent("baby_monitor_btn")

        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

        if (UserData.babyMonitorAllowed) {
            if (!KGL.isPremium() || !prefs.getBoolean("shown_about_baby_monitor", false)) {
                // Inside this branch babyMonitorAllowed is already true, so users without premium
                // get BabyMonitorDialog and premium users get the permission dialog.
                val dialog = if (!KGL.isPremium() && UserData.babyMonitorAllowed)
                    BabyMonitorDialog()
                else PermissionDialogFragment(4L)
                dialog.show(activity.fragmentManager, "")
                prefs.putAny("shown_about_baby_monitor" to true)
                return
            }
        }

        if (!prefs.getBoolean("shown_about_baby_monitor", false)) {
            if (UserData.babyMonitorAllowed) {
                PermissionDialogFragment(4L).show(activity.fragmentManager, "")
            } else {
                activity.startActivity(Intent(activity, BmChoiceActivity::class.java))
            }
            prefs.putAny("shown_about_baby_monitor" to true)
            return
        }

        if (!member.radioOn) {
            // The dialog variant depends on whether the member has a role or is on Android; the
            // member's name is passed as its argument.
            val dialog = PermissionDialogFragment(if (!member.role && !member.isAndroid()) 9L else 5L)
            dialog.argument = member.name
            dialog.show(activity.fragmentManager, "")
            return
        } else {

            if (UserData.babyMonitorAllowed) {
                // noEventCode is set before launch; the room id, member id and fcm travel as
                // extras.
                CallActivity.noEventCode = -1
                activity.startActivity<CallActivity>(
                        "org.appspot.apprtc.ROOMID" to activity.getKglFromActivity().roomId,
                        "id" to member.id!!, "fcm" to member.fcm)
            } else {
                NewCallActivity.noEventCode = -1

                activity.startActivity<NewCallActivity>(
                        "org.appspot.apprtc.ROOMID" to activity.getKglFromActivity().roomId,
                        "id" to member.id!!, "fcm" to member.fcm)
            }
        }
    }

    private fun onClickAchoredPopupBtnImHome() {

        activity.analyticsHelper().logEvent("go_home_btn", null)

        // A notification template with a fixed id is sent to this member. The callback's Boolean
        // picks the sent or error toast, posted to the UI thread.
        val template = TemplateNotification("a6319744-f514-40fc-acdf-47bc3b26a89f")
        template.send(member.id) {
            activity.runOnUiThread {
                Toast.makeText(activity, if (it) R.string.go_home_sent else R.string.go_home_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun onClickAchoredPopupBtnHistory() {

        activity.analyticsHelper().logEvent("history_btn")

        // A disabled history shows a toast naming the member. The adapter keeps this button
        // clickable so this message can appear.
        if (member.historyOn == 0 ) {
            Toast.makeText(activity, activity.getString(R.string.history_disabled, member.name), Toast.LENGTH_SHORT).show()
            return
        } else {
            activity.showHistory(member.id!!)
            return
        }
    }


    /**
     * Renders the key list as buttons. Each button's label, icon, tint and enabled state come from
     * the bound member, and every tap goes to the dialog's click listener.
     */
    private class ButtonsListAdapter(private val member: Member,
                                     private val normalColor: Int,
                                     private val disabledColor: Int,
                                     private val clickListener: View.OnClickListener,
                                     private val buttons: List<String>) : RecyclerView.Adapter<ButtonsListAdapter.ButtonViewHolder>() {

        /**
         * Each holder owns a scroll listener, added to the list in onCreateViewHolder, which tilts
         * and shrinks its button near either edge.
         */
        class ButtonViewHolder(btn: AppCompatButton) : RecyclerView.ViewHolder(btn) {

            // rotates and shrinks buttons near the edges of the list
            val scrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Offsets are in pixels. The button's tag holds its adapter position; before
                    // the first bind there is no tag and the listener returns.
                    val scrollOffset = recyclerView.computeHorizontalScrollOffset()
                    val index = button.tag as? Int ?: return

                    // shift is the button's left x, assuming every button is buttonWidth wide.
                    // rightEdge is the last x at which a whole button still fits.
                    val rightEdge = recyclerView.computeHorizontalScrollExtent() - buttonWidth
                    val shift = index * buttonWidth - scrollOffset

                    when {
                        !isFirstShow -> {
                            button.rotationY = 0f
                            button.scaleX = 1f
                            button.scaleY = 1f
                        }

                        // Example at density 2 (buttonWidth 172): index 0 with offset 100 gives
                        // shift -100, rotationY -35 and scale (172-35)/172, about 0.80.
                        shift < 0 -> { //left direction

                            button.rotationY = shift * 0.35f
                            val value = (buttonWidth - abs(button.rotationY)) / buttonWidthF

                            button.scaleX = value
                            button.scaleY = value
                        }
                        // Example: extent 1000 gives rightEdge 828. Index 5 at offset 0 gives
                        // shift 860, rotationY 11.2 and scale about 0.935.
                        shift > rightEdge -> {
                            button.rotationY = (shift - rightEdge) * 0.35f
                            val value = (buttonWidth - abs(button.rotationY)) / buttonWidthF

                            button.scaleX = value
                            button.scaleY =  value
                        }
                        else -> {
                            button.rotationY = 0f
                            button.scaleX = 1f
                            button.scaleY = 1f
                        }
                    }

                }
            }

            /**
             * The listener above reads this field only in onScrolled, which runs after
             * construction, so the later declaration is already initialised by then.
             */
            val button = btn
        }


        companion object {
            /**
             * 86dp converted with the system display density, computed once per process.
             */
            val buttonWidth by lazy { (86 * Resources.getSystem().displayMetrics.density).toInt() }
            val buttonWidthF by lazy { buttonWidth.toFloat() }
        }

        /**
         * Theme ripple resource, resolved on the first onCreateViewHolder and reused for every
         * button.
         */
        private var selectedBg = 0
        private var recyclerView: RecyclerView? = null

        private var compact: Boolean = false
        fun setCompact(compact: Boolean) {
            this.compact = compact
        }

        /**
         * configureInternal sets each key's label and icon and returns whether it counts as
         * disabled. Call is disabled without a number, history when off, nav without a location,
         * and baby monitor when the radio is off.
         */
        override fun onBindViewHolder(holder: ButtonViewHolder, position: Int) {

            fun AppCompatButton.configureInternal(position: Int): Boolean {
                return when (buttons[position % buttons.size]) {
                    "call" -> {
                        textResource = R.string.call
                        setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_phone, 0, 0)
                        member.phoneNumber == null || member.phoneNumber?.length == 0
                    }
                    "history" -> {
                        textResource = R.string.button_balance
                        setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_history_map, 0, 0)
                        member.historyOn == 0
                    }
                    "nav" -> {
                        textResource = R.string.button_navigate
                        setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_navigation, 0, 0)
                        member.location == null
                    }
                    "watch" -> {
                        textResource = R.string.btn_tracking
                        setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_binoculars, 0, 0)
                        false
                    }
                    "go_home" -> {
                        textResource = R.string.button_go_home
                        setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_home, 0, 0)
                        false
                    }
                    "baby_monitor" ->  {
                        textResource = R.string.baby_monitor
                        setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_microphone, 0, 0)
                        false == member.radioOn
                    }
                    else -> false
                }
            }

            with(holder.button) {
                val disabled = configureInternal(position)
                tintCompoundDrawables(if (disabled) disabledColor else normalColor)
                // Disabled keys always get the grey tint. Call, history and baby monitor stay
                // clickable so their handlers can explain, and watch and go_home never count as
                // disabled, so only nav without a location becomes unclickable.
                isEnabled = !(disabled && buttons[position % buttons.size] != "baby_monitor" && buttons[position % buttons.size] != "history" && buttons[position % buttons.size] != "call")

                // The watch button's tint reflects the shared tracking flag instead of the
                // disabled state.
                if (buttons[position % buttons.size] == "watch") {
                    tintCompoundDrawables(if (isWatched) 0x63BA69.opaque else normalColor)
                }

                // Both the dialog's onClick and the scroll listener read the position from this
                // tag.
                tag = position
                setOnClickListener(clickListener)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ButtonViewHolder {
            // Buttons are built in code at a minimum of 86dp high and 90dp wide, with a borderless
            // ripple background.
            return ButtonViewHolder(AppCompatButton(parent.context).apply {
                setPadding(0, 0, 0, 0)
                includeFontPadding = false
                minimumHeight = dip(86)
                minimumWidth = dip(90)
                if (selectedBg == 0) {
                    TypedValue().let {
                        parent.context.theme.resolveAttribute(R.attr.selectableItemBackgroundBorderless, it, true)
                        selectedBg = it.resourceId
                    }
                }
                backgroundResource = selectedBg

            }).apply {
                // recyclerView is set in onAttachedToRecyclerView, which runs when the adapter is
                // assigned and before any holder is created, so each new holder's listener gets
                // registered.
                this@ButtonsListAdapter.recyclerView?.addOnScrollListener(scrollListener)
            }
        }

        override fun getItemCount() = buttons.size

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            this.recyclerView = recyclerView
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)
            // The holders' scroll effects leave with this adapter; nothing else listens on this list.
            recyclerView.clearOnScrollListeners()
            // Clearing the reference stops holders created later from registering on a list this
            // adapter has left.
            this.recyclerView = null
        }
    }

}

/**
 * getPackageInfo throws NameNotFoundException for packages it can't find. Reaching true means the
 * lookup succeeded.
 */
private fun Context.isPackageInstalled(packageName: String): Boolean = try {
    packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}
