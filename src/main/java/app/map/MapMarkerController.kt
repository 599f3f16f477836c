/*
 * Keeps member markers, direction arrows and zone circles in keyed maps, and history points and
 * route lines in lists, so each can be updated in place or removed. It registers as a zone watcher
 * when built, so zone changes arrive through addZone and removeZone. updateMarker creates a
 * member's marker on first sight, then moves it and manages its arrow. Pulsing is either a
 * continuous ValueAnimator or a timer-driven blink, chosen by startAnimation and ended by
 * stopAnimation.
 */
package app.map

import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.view.animation.AccelerateDecelerateInterpolator
import com.google.android.gms.maps.model.LatLng
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import com.norleren.gl.maps.HistoryPoint
import com.norleren.gl.maps.RouteSegments
import com.norleren.gl.maps.ZoneLabelProvider
import app.family.BaseMapActivity
import app.support.getKglFromActivity
import app.support.toLatLng
import com.norleren.gl.backend.user.UserData
import sync.ZoneListener
import java.util.Timer
import java.util.TimerTask

class MapMarkerController(val map: MapAdapter) : ZoneListener, ValueAnimator.AnimatorUpdateListener {

    var tag: String? = null

    /**
     * 0 means blinking is stopped; otherwise each toggle flips it between -1 (pulse off) and 1
     * (pulse at baseValue).
     */
    private var animDirection = 0
    private var hideTimer: Timer? = null

    init {
        KGL.addZoneWatcher(this)
    }

    val circles = HashMap<String, ZoneLabelProvider>()
    val markers = HashMap<String, AnimatedMarkerControl>()
    private val arrows = HashMap<String, ArrowControl>()

    var points: List<HistoryPoint> = emptyList()

    var polylines: List<RouteSegments> = emptyList()

    val placeholder by lazy {
        map.addPlaceholder(LatLng(0.0, 0.0))
    }

    /**
     * Repeats forever in 2.5 s cycles; only its eased animatedFraction is used, so each cycle
     * scales pulses from 0 up to baseValue.
     */
    private val pulseAnimator: ValueAnimator by lazy {
        ValueAnimator().apply {
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            duration = 2500
            setIntValues(0)
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener(this@MapMarkerController)
        }
    }


    // Switches the markers' pulse on and off every second until the animation is stopped
    // (the timer thread and the main thread take turns here and in start and stop, under one lock)
    @Synchronized
    private fun toggleBlink() {
        try {
            // Stop was requested, so return without scheduling another tick, which ends the timer
            // chain.
            if (animDirection == 0) return
            animDirection = -animDirection

            val updatePulse = {
                try {
                    markers.values.forEach {
                        try {
                            it.setPulse(if (animDirection == -1) 0.0 else it.baseValue)
                        } catch (ignored: Exception) {
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
            // Marker changes are applied on the main thread; timer ticks run on the timer's own
            // thread, so they post instead.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                updatePulse()
            } else {
                Handler(Looper.getMainLooper()).post { updatePulse() }
            }
            // Each tick replaces the timer with a fresh one-shot timer firing 1000 ms later, so at
            // most one tick is pending.
            hideTimer?.cancel()
            hideTimer = Timer()
            hideTimer?.schedule(object : TimerTask() {
                override fun run() {
                    toggleBlink()
                }
            }, 1000)
        } catch (ignored: Exception) {
        }

    }

    override fun addZone(key: String, zone: Geozone) {
        addCircle(key, zone)
    }

    fun addCircle(key: String, circle: Geozone) {
        // A key that is already present is ignored, so the zone first drawn for it stays until it
        // is removed.
        if (!circles.containsKey(key)) {
            circles[key] = map.addCircleZone(key, circle)
        }
    }

    override fun removeZone(key: String) {
        removeCircle(key)
    }

    private fun removeCircle(key: String) {
        circles[key]?.remove()
        circles.remove(key)
    }


    /**
     * Clears only history points, route lines and the placeholder; member markers, arrows and
     * zones stay on the map.
     */
    fun clearMapObjects() {
        points.forEach {
            it.remove()
        }
        polylines.forEach {
            it.remove()
        }
        polylines = emptyList()
        points = emptyList()
        placeholder.setVisible(false)
    }

    fun addMembersFrom(activity: BaseMapActivity) {
        val kgl = activity.getKglFromActivity()
        // Family members first, then kgl.user, then zones; updateMarker creates markers for
        // members not seen before.
        kgl.family.members.values.forEach { updateMarker(it) }
        updateMarker(kgl.user)
        kgl.zones.forEach { addCircle(it.key, it.value) }
    }

    /** The extra layer the user can turn on: every member's direction arrow. */
    fun showExtraLayer() {
        arrows.values.forEach { it.setVisible(true) }
    }

    fun removeMarker(id: String) {
        markers[id]?.remove()
        markers.remove(id)
        arrows[id]?.remove()
        arrows.remove(id)
    }

    @Synchronized
    fun startAnimation() {
        // Google and Huawei maps pulse smoothly; any other provider gets the on/off blink.
        when (map.provider) {
            MapProvider.GOOGLE, MapProvider.HUAWEI -> pulseAnimator.start()
            else -> {
                // Starting at -1 means the first toggle flips to 1, so the pulse shows at once and
                // goes off one second later.
                animDirection = -1
                hideTimer?.cancel()
                toggleBlink()
            }
        }
    }

    @Synchronized
    fun stopAnimation() {
        pulseAnimator.cancel()
        animDirection = 0
        hideTimer?.cancel()
    }

    fun updateMarker(member: Member) {
        // Negative accuracy is raised to a small positive value, e.g. -5 becomes 0.1 before it is
        // drawn.
        if (member.acc < 0)
            member.acc = 0.1f
        if (!markers.containsKey(member.id)) {
            // On first sight the adapter builds the marker; its arrow only appears on a later
            // update.
            markers[member.id!!] = map.addMemberMarker(member)
        } else {
            markers[member.id]!!.apply {
                setAccuracy(member.acc)
                // Full opacity when index is above zero or the user's location is shown, otherwise
                // half opacity.
                setOpacity(if (member.index > 0 || UserData.visible) 1f else 0.5f)
                val newPosition = member.location?.toLatLng()
                if (newPosition != null) {
                    setPosition(newPosition)
                    setVisible(true)
                    // An arrow needs both a bearing and a GPS count; if either is missing, the
                    // arrow is removed.
                    if (member.bearing == null || member.gpsCount == null) {
                        arrows[id]?.remove()
                        arrows.remove(id)
                    } else {
                        val bearing = member.bearing!!
                        val arrow = arrows[id]
                        if (arrow == null) {
                            arrows[id] = map.addArrow(newPosition, bearing)
                        } else {
                            arrow.setVisible(true)
                            arrow.setPosition(newPosition)
                            arrow.setBearing(bearing)
                        }
                    }
                } else {
                    arrows[id]?.remove()
                    arrows.remove(id)
                    setVisible(false)
                }
                setSignificantIssue(member.hasSignificantIssue)
            }
        }
    }

    /**
     * Scales each visible marker's pulse by the eased fraction, e.g. baseValue 40 at fraction 0.25
     * gives 10.
     */
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        markers.values.forEach {
            if (it.isVisible) {
                it.setPulse(it.baseValue * valueAnimator.animatedFraction)
            }
        }
    }

}
