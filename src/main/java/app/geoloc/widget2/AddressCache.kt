/*
 * Caches address strings under rounded coordinates in one map shared by every subclass instance;
 * subclasses write through putAddress, callers read through getAddress.
 */
package app.geoloc.widget2

import com.google.android.gms.maps.model.LatLng
import java.text.DecimalFormat

abstract class AddressCache {
    companion object CacheKeys {
        private val formatter by lazy {
            DecimalFormat.getInstance().apply { maximumFractionDigits = 4; }
        }
        private val addressCache = mutableMapOf<String, String>()

        /**
         * Rounds to four decimals, so 48.137154 becomes 48.1372 and nearby points share a key.
         */
        private fun formatKey(latLng: LatLng): String = "${formatter.format(latLng.latitude)},${formatter.format(latLng.longitude)}"
    }

    fun getAddress(location: LatLng): String? = addressCache[formatKey(location)]
    protected fun putAddress(location: LatLng, address: String) {
        addressCache[formatKey(location)] = address
    }
}
