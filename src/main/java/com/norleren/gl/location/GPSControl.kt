package com.norleren.gl.location

import android.Manifest
import android.content.Context
import app.support.getKglFromContext
import app.support.getLastKnownLocationAny
import app.support.hasPermission
import org.jetbrains.anko.locationManager

/**
 * The GPS engine's switch: asks [TrackService] for positions. The device's own requests are kept
 * under one deadline key, so each call extends the same tracking window.
 */
object GPSControl {
    /** TrackService deadline key of this device's own tracking. */
    private const val SELF = "self"

    /**
     * Starts tracking; with [immediate] the last known position is uploaded at once as well.
     */
    @JvmStatic
    @JvmOverloads
    fun start(ctx: Context, immediate: Boolean = false) {
        setActive(ctx, true)
        if (immediate) refresh(ctx)
    }

    /**
     * Uploads the last known position now (for example when the user becomes visible again) and
     * keeps tracking for a fresh fix.
     */
    @JvmStatic
    fun refresh(ctx: Context) {
        if (ctx.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ctx.locationManager.getLastKnownLocationAny()?.let { loc ->
                ctx.getKglFromContext().user.location = loc
                LocationUploader.upload(ctx, loc)
            }
        }
        setActive(ctx, true)
    }

    /**
     * true: tracks for TrackService's window (started or extended); false: drops this device's
     * request, so the service stops once no other key is active.
     */
    @JvmStatic
    @JvmOverloads
    fun setActive(ctx: Context, active: Boolean = true) {
        TrackService.requestTracking(ctx, if (active) SELF else null)
    }
}
