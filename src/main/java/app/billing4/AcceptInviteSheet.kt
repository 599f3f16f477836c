/*
 * Bottom sheet that asks the user to accept or decline a connection invite, with a title built
 * from the inviter's name. The caller must call bind before the view is created so the title and
 * buttons have an event and a callback. Each button reports to the callback and then dismisses the
 * sheet.
 */
package app.billing4

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.events.InviteEvents
import app.geoloc.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class AcceptInviteSheet: BottomSheetDialogFragment() {
    private lateinit var accept: Button
    private lateinit var decline: Button
    private lateinit var title: TextView
    private lateinit var inviterAvatarView: ImageView
    private var callback: DialogCallback? = null
    private var connection: InviteEvents.ConnectionResult? = null
    override fun getTheme() = R.style.BottomSheetDialogTheme
    /**
     * Stores the callback and event for onViewCreated to use; the title reads the event only once,
     * so binding after the view exists does not change it.
     */
    fun bind(callback: DialogCallback, event: InviteEvents.ConnectionResult) {
        this.callback = callback
        this.connection = event
    }
    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog = BottomSheetDialog(requireContext(), theme)
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.accept_invite_sheet, container, false)
        accept = view.findViewById(R.id.accept_invite)
        decline = view.findViewById(R.id.decline_invite)
        title = view.findViewById(R.id.title_invite)
        inviterAvatarView = view.findViewById(R.id.inviter_avatar)
        return view
    }
    override fun onDestroy() {
        super.onDestroy()
        // Drops the references set by bind once the fragment is destroyed.
        this.callback = null
        this.connection = null
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title.text = getString(R.string.invite_title, connection?.inviterName)
        // The callback runs first and then the sheet closes; with no bound callback a click only
        // closes the sheet.
        accept.setOnClickListener {
            callback?.onAccept()
            dismiss()
        }
        decline.setOnClickListener {
            callback?.onDecline()
            dismiss()
        }
    }
}
