/*
 * Reports whether the active network is connected; having no active network counts as not
 * connected, so false is returned.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager

object NetworkHelper {
    /** True while a network is connected. */
    @Suppress("DEPRECATION")
    fun isConnected(ctx: Context): Boolean {
        val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
