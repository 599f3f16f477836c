/*
 * Builds the invite sheet for a family group, which shows a short numeric code and lets the user
 * copy it, share it with a link, show it as a QR image or offer it over local Wi-Fi. When the view
 * is created, observeTempKey reads families/<familyKey>/tempKey. If a code is stored there it is
 * shown. Otherwise generateCode writes a random code under temp/<code>, and onCodeStored, once
 * that write succeeds, records the code and a timestamp back under the family. onCreateView must
 * bind every view before onViewCreated wires the buttons. The Wi-Fi session is shared by the
 * toggle, a background coroutine and onDestroy.
 */
package app.billing4

import android.app.Dialog
import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.family.sync.DatabaseSelector
import app.family.sync.ListenerRegistration
import app.geoloc.R
import app.geoloc2.getClipboardManager
import app.support.analyticsHelper
import androidmads.library.qrgenearator.QRGEncoder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.zxing.WriterException
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.KGL
import java.io.Closeable
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pairing.wifi.WifiBroadcast
import org.jetbrains.anko.backgroundDrawable

class InviteBottomSheet : BottomSheetDialogFragment() {

    private lateinit var codeView: TextView
    private lateinit var qrBtn: ImageButton
    private lateinit var wifiBtn: ImageButton
    private lateinit var shareBtn: ImageButton
    private lateinit var copyBtn: ImageButton
    private lateinit var qrCode: ImageView
    private lateinit var codeLayout: LinearLayout
    private lateinit var qrLayout: LinearLayout
    private lateinit var helperLayout: LinearLayout
    private lateinit var helpBtn: ImageButton
    private lateinit var helpQrBtn: ImageButton
    /**
     * True while the QR panel replaces the code panel. Only showQrCode flips it.
     */
    private var qrVisible: Boolean = false
    private lateinit var guideText: TextView
    private lateinit var animateLayout: LinearLayout
    /**
     * Registration of the tempKey observer. The callbacks close it after their first delivery, so
     * only one read of tempKey takes effect.
     */
    private var listener: Closeable? = null
    /**
     * The current Wi-Fi pairing session. The coroutine compares its own session against this field
     * to tell whether it is still the active one.
     */
    private var pairingSession: WifiBroadcast? = null
    /**
     * Tracks the Wi-Fi button's toggle state, not whether any peer has actually connected.
     */
    private var wifiConnected: Boolean = false

    /**
     * Returns null when no KGL instance or family key is available. shareCode passes that result
     * straight into the share text format.
     */
    private fun buildInviteLink(): String? {
        val kgl = KGL.instanceRef?.get()
        val sessionCode = kgl?.familyKey
        if (sessionCode != null) {

            return "https://invite.example/i/" + sessionCode
        }

        return null
    }

    override fun getTheme(): Int = R.style.BottomSheetDialogTheme

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        BottomSheetDialog(
            requireContext(),
            theme
        )

    /**
     * Starts one read of the family's tempKey node. A stored code is reused and shown. A missing
     * or unreadable one leads to a fresh code from generateCode.
     */
    private fun observeTempKey() {
        val ref = DatabaseSelector.getReference2()
        val kgl = KGL.instanceRef?.get()
        val familyKey = kgl?.familyKey
        // Captured by the listener so the timestamp is written at most once per call to
        // observeTempKey.
        var isFirstRun = true

        val tempKeyRef = ref.child("/families/$familyKey/tempKey")
        val valueEventListener = tempKeyRef.addValueEventListener(
            object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    listener?.close()
                    generateCode()
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    // The `as?` cast means a non-string code value is treated the same as a
                    // missing code.
                    val code = snapshot.child("code")?.value as? String
                    if (snapshot.exists() && code != null) {
                        codeView.text = code
                        if (isFirstRun) {
                            // Refreshes only the time field and leaves the existing code in place.
                            ref.child("/families/$familyKey/tempKey/time")
                                .setValue(System.currentTimeMillis())
                            isFirstRun = false
                        }
                        listener?.close()
                    } else {
                        listener?.close()
                        generateCode()
                    }
                }
            }
        )
        // Assigned after addValueEventListener returns. The callbacks close the listener through
        // this field.
        listener = ListenerRegistration(valueEventListener, tempKeyRef)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.invite_bottom_sheet, container, false)

        // ── init views ──────────────────────────────────────────
        codeView = view.findViewById(R.id.groupCode)
        copyBtn = view.findViewById(R.id.copyCode)
        shareBtn = view.findViewById(R.id.sendCode)
        qrCode = view.findViewById(R.id.qrCode)
        qrBtn = view.findViewById(R.id.qrBtn)
        qrLayout = view.findViewById(R.id.qrLayout)
        codeLayout = view.findViewById(R.id.codeLayout)
        wifiBtn = view.findViewById(R.id.wifiBtn)
        helpBtn = view.findViewById(R.id.help_btn)
        helperLayout = view.findViewById(R.id.helper_layout)
        guideText = view.findViewById(R.id.guide_text)
        animateLayout = view.findViewById(R.id.animate_layout)
        helpQrBtn = view.findViewById(R.id.help_qr_btn)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        pairingSession?.close()
        pairingSession = null
    }


    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The cast relies on onCreateDialog always returning a BottomSheetDialog.
        val dialog = getDialog() as BottomSheetDialog
        val behavior = dialog.behavior
        // Opening expanded with skipCollapsed set means the sheet shows in full and has no
        // half-height stop when dragged down.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true

        // ── logic ───────────────────────────────────────────────
        observeTempKey()

        // Copy code
        copyBtn.setOnClickListener { v -> onCopyClicked(v) }

        // Share link / code
        shareBtn.setOnClickListener { v -> onShareClicked(v) }
        // show QR
        qrBtn.setOnClickListener { v -> onQrClicked(v) }
        // WiFi connection
        wifiBtn.setOnClickListener { v -> onWifiClicked(v) }
        // Helper
        helpBtn.setOnClickListener { v -> onHelpClicked(v) }
        // Helper for qr
        helpQrBtn.setOnClickListener { v -> onHelpQrClicked(v) }

    }

    private fun onCopyClicked(v: View) {
        setGuideText(R.string.numbers_guide)
        copyToClipboard(codeView.text)
    }

    private fun onShareClicked(v: View) {
        setGuideText(R.string.share_guide)
        shareCode()
    }

    private fun onQrClicked(v: View) {
        showQrCode(codeView.text)
    }

    private fun onWifiClicked(v: View) {
        toggleWifiConnect()
    }

    private fun onHelpClicked(v: View) {
        toggleHelper()
    }

    private fun onHelpQrClicked(v: View) {
        toggleHelper()
    }

    /**
     * Swaps the QR button's background and shows exactly one of the QR layout or the code layout.
     */
    private fun setQrMode(active: Boolean) {
        qrBtn.backgroundDrawable =
            if (active)
                requireContext().getDrawable(R.drawable.active_rounded_btn)
            else
                requireContext().getDrawable(R.drawable.rounded_image_btn)


        qrLayout.visibility = if (active) View.VISIBLE else View.GONE
        codeLayout.visibility = if (active) View.GONE else View.VISIBLE
    }

    /**
     * Sends the invite link and the displayed code through the system chooser, formatted into
     * R.string.link_explanation.
     */
    private fun shareCode() {
        val intent = Intent(Intent.ACTION_SEND).apply {
            putExtra(
                Intent.EXTRA_TEXT,
                context?.resources?.getString(
                    R.string.link_explanation,
                    buildInviteLink(),
                    codeView.text.toString()
                )
            )
            type = "text/plain"
        }
        context?.startActivity(
            Intent.createChooser(intent, requireContext().getString(R.string.share_code))
        )

        // The analytics event is logged only while the fragment still has a context.
        context?.let {
            val analytics = it.analyticsHelper()
            analytics?.logEvent("sent_invite", null)
        }
    }

    /**
     * First tap starts advertising the shown code over Wi-Fi and marks the button active. A second
     * tap closes the session and resets the button and guide text.
     */
    private fun toggleWifiConnect() {

        if (wifiConnected) {
            wifiConnected = false
            pairingSession?.close()
            pairingSession = null
            setWifiButtonActive(wifiConnected)
            setGuideText(R.string.numbers_guide)
        } else {
            wifiConnected = true
            setGuideText(R.string.wifi_guide)
            setWifiButtonActive(wifiConnected)
            // Server creation, service registration and listening for a join request all run on
            // the IO dispatcher, off the main thread.
            CoroutineScope(Dispatchers.IO).launch {

                val session = WifiBroadcast().also {
                    pairingSession = it
                }

                session.createServer()
                session.registerService()

                // The code is read when the coroutine starts, so it is whatever the code view
                // shows at that moment.
                val inviteCode = codeView.text.toString()
                val listenValue = session.listenForJoinRequest(inviteCode)
                if (listenValue != null) {
                    Log.d("wifi pairing", "huawei member listen value not NULL ${listenValue}")
                }
                // Cleanup happens only if this session is still the current one. If the user
                // toggled off, or a newer session replaced it, pairingSession no longer matches
                // and this block is skipped.
                if (session == pairingSession) {
                    wifiConnected = false
                    // The button background is changed on the view's thread through post, because
                    // this code runs on an IO thread.
                    wifiBtn.post { setWifiButtonActive(wifiConnected) }
                    pairingSession?.close()
                    pairingSession = null
                }
            }
        }
    }

    private fun setWifiButtonActive(active: Boolean) {
        wifiBtn.backgroundDrawable =
            if (active)
                requireContext().getDrawable(R.drawable.active_rounded_btn)
            else
                requireContext().getDrawable(R.drawable.rounded_image_btn)

    }

    private fun setGuideText(value: Int) {
        guideText.setText(value)
    }

    /**
     * Shared by both help buttons. It flips the helper layout between visible and gone.
     */
    private fun toggleHelper() {
        val isAlreadyVisible = helperLayout.visibility == View.VISIBLE
        helperLayout.visibility = if (isAlreadyVisible) View.GONE else View.VISIBLE
    }

    /**
     * Puts the code on the clipboard as plain text and confirms with a short toast.
     */
    private fun copyToClipboard(value: CharSequence) {
        val clipboard = requireContext().getClipboardManager()
        clipboard.setPrimaryClip(ClipData.newPlainText("Example family code", value))
        Toast.makeText(requireContext(), getString(R.string.copied), Toast.LENGTH_SHORT).show()
    }

    /**
     * Creates a code, prefixed by the selected database index when that index is above zero, and
     * reserves it under temp/<code> mapped to the family key.
     */
    private fun generateCode() {


        val dbRef = DatabaseSelector.getReference2()
        val index = DatabaseSelector.selectedIndex

        val prefix = if (index > 0) "$index" else ""
        // nextInt(899999) returns 0..899998, so the numeric part is always six digits,
        // 100000..999998. For example, index 2 and a draw of 245678 give "2" + 345678 = "2345678".
        // Index 0 gives just "345678".
        val code = prefix + SecureRandom().nextInt(899999).plus(100000)

        val kgl = KGL.instanceRef?.get()
        // With no family key nothing is written, and the code view keeps its previous text.
        kgl?.familyKey?.let {
            dbRef.child("/temp/$code").setValue(it) { error, _ ->
                onCodeStored(code, dbRef, it, error)
            }
        }
    }

    /**
     * On success, shows the code and stores it with the current time as the family's tempKey, so
     * later calls to observeTempKey reuse it. On any write error, generateCode runs again with a
     * new random code.
     */
    private fun onCodeStored(
        code: String,
        dbRef: DatabaseReference,
        familyKey: String,
        error: DatabaseError?,
    ) {
        if (error == null) {
            codeView.text = code
            dbRef.child("/families/$familyKey/tempKey")
                .setValue(mapOf("code" to code, "time" to System.currentTimeMillis()))
        } else {
            generateCode()
        }
    }

    /**
     * Acts as a toggle. A second call hides the QR and restores the code layout and guide text
     * without encoding again.
     */
    private fun showQrCode(content: CharSequence) {
        if (qrVisible) {
            qrVisible = false
            setQrMode(false)
            setGuideText(R.string.numbers_guide)
            return
        }
        qrVisible = true
        setQrMode(true)
        setGuideText(R.string.qr_guide)

        // Encodes the text as a 500-pixel QR bitmap.
        val qrgEncoder = QRGEncoder(content.toString(), null, "TEXT_TYPE", 500)
        qrgEncoder.setColorWhite(0)          // transparent background
        qrgEncoder.setColorBlack(Color.BLACK)  // dark lines
        try {
            val bitmap = qrgEncoder.encodeAsBitmap()
            qrCode.setImageBitmap(bitmap)
        } catch (e: WriterException) {
            // encoding failed; the previous image stays
        }
    }
}
