/*
 * Advertises a TCP pairing server on the local network through DNS-SD and runs one join handshake
 * with a device that connects to it. createServer has to run first: it opens a server socket on a
 * free port and builds the service info that registerService then registers while a Wi-Fi
 * multicast lock is held. listenForJoinRequest accepts one socket, sends this user's and device's
 * details as JSON, reads the joiner's reply, and returns a JoinRequest whose callbacks end the
 * session. close releases the socket, the lock and the registration, which the methods share
 * through nullable fields.
 */
package pairing.wifi

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log
import app.geoloc2.getNsdManager
import app.geoloc2.getWifiManager
import app.support.getCurrentGlApp
import java.io.Closeable
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WifiBroadcast: Closeable {

  private var serverSocket: ServerSocket? = null
  private var registrationListener: NsdManager.RegistrationListener? = null
  private var connection: WifiConnection? = null
  private var multicastLock: WifiManager.MulticastLock? = null
  private var serviceInfo: NsdServiceInfo? = null


  /**
   * Returns the first non-loopback address whose text has no ':', which picks an IPv4 address over
   * IPv6 ones; null if no interface has one.
   */
  private fun findLocalAddress(): InetAddress? {
    for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
      for (inetAddress in networkInterface.inetAddresses) {
        if (!inetAddress.isLoopbackAddress && inetAddress.hostAddress?.contains(':') != true) return inetAddress
      }
    }
    return null
  }


  // A tap that turns Wi-Fi off and the end of this session's own wait may close it at once: the
  // second close finds nothing left to release, so the service is unregistered only once.
  @Synchronized
  override fun close() {
    serverSocket?.close()
    serverSocket = null
    try {
      multicastLock?.release()
    } catch (_: RuntimeException) {
      // Ignore unexpected state if lock was never acquired.
    }
    multicastLock = null
    // NsdManager identifies a registration by its listener, so unregistering needs the same object
    // that registerService passed in.
    registrationListener?.let {
      val kgl = getCurrentGlApp()!!
      kgl.getNsdManager().unregisterService(it)
    }
    registrationListener = null
  }


  suspend fun createServer(){
    withContext(Dispatchers.IO) {
      // Port 0 lets the system choose any free port, which is then advertised through info.port.
      val serverSocket = ServerSocket(0)

      val info = NsdServiceInfo().also {
        it.serviceName = "Neus GPS Pairing"
        it.serviceType = "_neus-gps-pairing._tcp"
        it.host = findLocalAddress()
        it.port = serverSocket.localPort
      }
      // registerService needs serviceInfo and listenForJoinRequest needs serverSocket; both are
      // read with !!, so this method must have completed first.
      this@WifiBroadcast.serverSocket = serverSocket
      serviceInfo = info
    }
  }


  suspend fun listenForJoinRequest(deviceName: String): PairingMessages.JoinRequest? =
    withContext(Dispatchers.IO) {
      kotlin.runCatching {
        // accept blocks until one device connects. Any exception in the handshake, such as a
        // missing key or a reply that is not an object, makes the whole call return null through
        // runCatching.
        val socket = serverSocket!!.accept()
        connection = WifiConnection(socket)

        // Each message is one JSON object with single-letter keys; "o" holds the message kind, "O"
        // for this offer and "j" expected in the reply.
        val sendServerInfo = JSONObject()
        sendServerInfo.accumulate("o", "O")
        sendServerInfo.accumulate("n", getCurrentGlApp()!!.user.name)
        sendServerInfo.accumulate("p", getCurrentGlApp()!!.user.id)
        sendServerInfo.accumulate("N", deviceName)
        connection!!.sendJson(sendServerInfo)

        val joinRequest = connection!!.getJson()!!
        assert(joinRequest.getString("o") == "j")
        val joinerName = joinRequest.getString("n")
        val joinerId = joinRequest.getString("p")
        val joinerDeviceName = joinRequest.getString("N")

        // close sends kind "w" with the given client id before closing this broadcast, launched on
        // a new IO scope because the callback cannot suspend; noClose closes without telling the
        // joiner.
        PairingMessages.JoinRequest(joinerName, joinerId, joinerDeviceName,
          close = { clientId ->
            CoroutineScope(Dispatchers.IO).launch {
              val sendClose = JSONObject()
              sendClose.accumulate("o", "w")
              sendClose.accumulate("c", clientId)
              connection!!.sendJson(sendClose)
              close()
            }
          },
          noClose = { close() }
        )
      }
    }.getOrNull()


  /**
   * Resumes once the system reports the service registered, or throws RegistrationError carrying
   * the error code.
   */
  suspend fun registerService() =
    suspendCoroutine { continuation ->
      val kgl = getCurrentGlApp()!!
      val nsdManager = kgl.getNsdManager()

      // The lock is taken before registering and released only in close.
      multicastLock = getCurrentGlApp()!!.getWifiManager().createMulticastLock("neus1")
      multicastLock?.acquire()

      registrationListener = object : NsdManager.RegistrationListener {
        override fun onRegistrationFailed(info: NsdServiceInfo?, errorCode: Int) {
          Log.wtf("ARGH", "onRegistrationFailed $errorCode")
          continuation.resumeWithException(PairingMessages.RegistrationError(errorCode))
        }
        override fun onServiceRegistered(info: NsdServiceInfo) {
          continuation.resume(Unit)
        }
        override fun onServiceUnregistered(info: NsdServiceInfo?) {
        }
        override fun onUnregistrationFailed(info: NsdServiceInfo?, errorCode: Int) {
        }
      }
      nsdManager.registerService(serviceInfo!!, NsdManager.PROTOCOL_DNS_SD, registrationListener!!)
    }

}
