package utils

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Records that a new family was offered its first zone (the prompt shown by the map screen when
 * the first member arrives).
 */
fun addZoneToNewFamily(ctx: Context) {
    FirebaseAnalytics.getInstance(ctx).logEvent("add_zone_to_new_family", null)
}
