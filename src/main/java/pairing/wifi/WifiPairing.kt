/*
 * Connects this device to a nearby inviter found over Wi-Fi, using NsdDiscovery to locate the
 * service and a WifiConnection to exchange JSON messages. listenForCircleOnWifi reads the
 * inviter's first message and wraps it in a CircleFoundEvent. That event's accept and reject
 * callbacks act on the same open connection. Accepting sends a reply from a main-thread coroutine,
 * while rejecting closes the connection. Error turns NsdManager failure codes into readable
 * messages for the discovery layer.
 */
package pairing.wifi

import android.net.nsd.NsdManager
import android.util.Log
import app.support.getCurrentGlApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Serves as a stepping stone between the wifi connection that is handling
 * most of the low level work and the code that needs access to it.
 */
internal object WifiPairing {

    /**
     * Launches in a new main-dispatcher scope and returns at once. runCatching swallows any
     * failure while sending or receiving, so the caller never learns the outcome.
     */
    private fun acceptInvite(connection: WifiConnection) {
        CoroutineScope(Dispatchers.Main).launch {
            runCatching {
                Log.d("wifi pairing", "accept invite send json")
                val outJson = JSONObject()
                outJson.accumulate("o", "j")
                outJson.accumulate("n", getCurrentGlApp()!!.user.name)
                outJson.accumulate("p", getCurrentGlApp()?.user?.id)
                outJson.accumulate("N", android.os.Build.MODEL)
                connection.sendJson(outJson)

                // Reads the inviter's reply on the same connection, after the join message has
                // been sent.
                val json = connection.getJson()
                Log.d("wifi pairing", "accept invite get json " + json)
                // The reply's type and code are read but not acted on.
                if (json != null) {
                    json.getString("o") == "w"
                }
                json!!.getInt("c")
            }
        }
    }

    /**
     * Suspends until a service is found and resolved. It returns null if connecting or reading the
     * first message fails, but discovery and resolution errors propagate as Error.
     */
    suspend fun listenForCircleOnWifi(): CircleFoundEvent? {
        val wifiService = NsdDiscovery.discoverService()

        return NsdDiscovery.resolveService(wifiService).let {
            // Opening the connection and reading the first message run on the IO dispatcher.
            withContext(Dispatchers.IO) {

                // Declared outside the try so the catch block can close a connection that opened
                // before a later step failed.
                var connection: WifiConnection? = null
                return@withContext try {
                    connection = WifiConnection(it)

                    val json = connection.getJson()!!

                    // Each getString throws if its key is missing. That exception reaches the
                    // catch below, which closes the connection and yields null.
                    val circleName = json.getString("N")
                    val inviterName = json.getString("n")
                    val inviterPhotoUri = json.getString("p")

                    CircleFoundEvent(
                        circleName = circleName,
                        inviterName = inviterName,
                        inviterPhoto = inviterPhotoUri,
                        accept = {
                            acceptInvite(connection)
                        },
                        reject = {
                            connection.close()
                        }
                    )
                } catch (e: Exception) {
                    Log.wtf("FUCKFUCK", e)

                    connection?.close()
                    null
                }
            }
        }
    }

    data class CircleFoundEvent(
        val circleName: String,
        val inviterName: String,
        val inviterPhoto: String?,
        val accept: () -> Unit,
        val reject: () -> Unit
    )

    data class MemberJoinRequest(
        val name: String,
        val photoUrl: String?,
        val circleName: String,
        val accept: (inviteMessage: String) -> Unit,
        val reject: () -> Unit
    )

    /**
     * Wraps an NsdManager failure code. The message is the constant's name for the three listed
     * codes and null for any other code, so FAILURE_MAX_LIMIT gives "FAILURE_MAX_LIMIT".
     */
    data class Error(val code: Int): Exception() {
        override val message: String?
            get() {
                return when (code) {
                    NsdManager.FAILURE_INTERNAL_ERROR -> {
                        "FAILURE_INTERNAL_ERROR"
                    }
                    NsdManager.FAILURE_ALREADY_ACTIVE -> {
                        "FAILURE_ALREADY_ACTIVE"
                    }
                    NsdManager.FAILURE_MAX_LIMIT -> {
                        "FAILURE_MAX_LIMIT"
                    }

                    else -> {
                        null
                    }
                }
            }
    }
}
