/*
 * Turns a coordinate into a short address line, serving cached results first and otherwise
 * querying the platform geocoder on the IO dispatcher.
 */
package app.geoloc.widget2

import android.content.Context
import android.location.Geocoder
import com.google.android.gms.maps.model.LatLng
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GoogleGeoCoder(ctx: Context) : AddressCache() {
    private val geocoder = Geocoder(ctx, Locale.getDefault())

    suspend fun lookupAddress(location: LatLng): String? {
        getAddress(location)?.let { return it }
        return withContext(Dispatchers.IO) {
            // Any geocoder failure yields no address
            runCatching {
                // Only one result is requested; an empty list makes it[0] throw, which runCatching
                // turns into null, so nothing is cached.
                geocoder.getFromLocation(location.latitude, location.longitude, 1)?.let { it[0]?.getAddressLine(0)?.let { line ->
                    val parts: List<String> = line.split(", ")
                    // Swaps the first two comma-separated parts: "A, B, C" becomes "B, A".
                    if (parts.size > 1) "${parts[1]}, ${parts[0]}"
                    else parts[0]
                } }
            }.getOrNull()?.also { putAddress(location, it) }
        }
    }
}
