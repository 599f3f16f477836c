/*
 * Waits for an invite over Wi-Fi and lets the user accept or decline it. After the view is created
 * it loads the wifi drawable with Glide, then starts a coroutine that waits on
 * WifiInfoSource.awaitConnection. Given a result, it opens an AcceptInviteSheet bound to that
 * result. Accepting notifies the result and joins with its code through JoinActivity; declining
 * only notifies the result.
 */
package app.family

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.billing4.AcceptInviteSheet
import app.billing4.DialogCallback
import app.geoloc.R
import com.bumptech.glide.Glide
import com.norleren.gl.view.acivity.JoinActivity
import kotlinx.coroutines.delay
import pairing.wifi.WifiBroadcast
import pairing.wifi.WifiInfoSource

class WifiConnectionFragment : Fragment() {

    private lateinit var wifiImg: ImageView
    private lateinit var progressBar: ProgressBar

    private var session: WifiBroadcast? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_wifi_connection, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the broadcast session if one is set, then clears the reference.
        session?.close()
        session = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        wifiImg = view.findViewById(R.id.wifi_img)
        progressBar = view.findViewById(R.id.wifi_progress)

        Glide.with(requireActivity())
            .load(R.drawable.wifi)
            .into(wifiImg)

        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            delay(100)
            // Suspends until a connection arrives; a null result ends the coroutine without
            // showing a dialog.
            val result = WifiInfoSource.awaitConnection() ?: return@launchWhenCreated
            val dialog = AcceptInviteSheet()
            val callback = object : DialogCallback {
                override fun onAccept() {
                    result.onAccept()
                    (requireActivity() as JoinActivity).joinByCode(result.code,progressBar)
                }
                override fun onDecline() {
                    result.onDecline()
                }
            }
            // The sheet gets the callback and result before it is shown through the child fragment
            // manager.
            dialog.bind(callback,result)
            dialog.show(childFragmentManager, "dsfsd")
        }
    }
}
