/*
 * Offers a screen that starts a call, plus an Activity extension that decides whom to call. The
 * target is the companion's selectedId, or else the first member of the profile's group. With no
 * target an EmptyChoiceDialog appears; a member with radioOn opens NewCallActivity with room id,
 * member id and fcm; any other member gets a ReadyCallDialog.
 */
package com.norleren.gl.view.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.norleren.gl.R
import com.norleren.gl.backend.user.UserData
import dialogs.EmptyChoiceDialog
import dialogs.ReadyCallDialog
import helpers.AppHelper
import org.jetbrains.anko.startActivity

class BmChoiceActivity : AppCompatActivity() {

    companion object {
        private var selectedId: String? = null

        fun getSelectedId(): String? = selectedId

        /**
         * Being an extension on Activity, it can run from any screen, and the receiver supplies
         * the context for the profile lookups and dialogs.
         */
        fun Activity.showCallChoice() {
            var targetId = getSelectedId()
            if (targetId == null) {
                // fall back to the first known member
                targetId = AppHelper
                    .getProfile(this)
                    .getGroup()
                    .getMembers()
                    .values.firstOrNull()?.id
            }

            if (targetId == null) {
                EmptyChoiceDialog(this).show()
            } else {
                // If targetId is not a key in the members map, the method returns without showing
                // anything.
                val member = AppHelper
                    .getProfile(this)
                    .getGroup()
                    .getMembers()[targetId] ?: return

                if (member.radioOn) {
                    startActivity<NewCallActivity>(
                        "org.appspot.apprtc.ROOMID" to AppHelper.getProfile(this).getRoomId(),
                        "id" to targetId,
                        "fcm" to member.fcm
                    )
                    // Only this screen closes itself after starting the call; any other calling
                    // activity stays open.
                    if (this is BmChoiceActivity) {
                        finish()
                    }
                } else {
                    ReadyCallDialog(this).show()
                }
            }
        }
    }

    private fun closeScreen() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bm_choise)
        // The pending flag is cleared as soon as this screen is created.
        UserData.bmChoicePending = false
        AppHelper.setupScreen(this)

        findViewById<View>(R.id.btnStartCallActivity).setOnClickListener { showCallChoice() }

        findViewById<View>(R.id.imgViewClose).setOnClickListener { closeScreen() }
    }

    override fun onStart() {
        super.onStart()
        // Repeated here so the setup also runs each time the screen returns to the foreground, not
        // only on creation.
        AppHelper.setupScreen(this)
    }
}
