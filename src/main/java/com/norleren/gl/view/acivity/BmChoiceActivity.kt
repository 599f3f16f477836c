/*
 * Shows a screen that starts a call to a family member or, when a call can't start, shows a dialog
 * instead. openCallOrDialog does the work and is in the companion object so other activities can
 * call it too. It picks a member id and starts NewCallActivity with the room id, the member id and
 * the member's fcm value. It shows InviteDialog when there is no member and SwitchDialog when the
 * chosen member has radioOn false.
 */
package com.norleren.gl.view.acivity

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.billing4.InviteDialog
import app.billing4.SwitchDialog
import app.geoloc.R
import app.support.getKglFromActivity
import app.support.setFullscreenImmersive
import com.norleren.gl.backend.user.UserData
import org.jetbrains.anko.startActivity

class BmChoiceActivity : AppCompatActivity() {
    companion object {

        fun getCurrentId() : String? {
            return currentId
        }
        private var currentId : String? = null
        fun openCallOrDialog(activity: Activity){
            // Uses the stored id, or else the first family member; for an empty family firstOrNull
            // gives null, which leads to the invite dialog.
            val id = currentId?:activity.getKglFromActivity().family.members.values.firstOrNull()?.id
            if(id == null){
                InviteDialog(activity).show()
            }else{
                val member = activity.getKglFromActivity().family.members[id]
                if(member != null) {
                    if (member.radioOn) {
                        activity.startActivity<NewCallActivity>(Pair("org.appspot.apprtc.ROOMID", activity.getKglFromActivity().roomId), Pair("id", id), Pair("fcm", member.fcm))
                        // Only this choice screen closes itself after the call starts; any other
                        // calling activity stays on the back stack.
                        if (activity is BmChoiceActivity) {
                            activity.finish()
                        }
                        return
                    }
                    SwitchDialog(activity).show()
                }
            }
        }

    }
    private fun finishActivity(){
        finish()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bm_choice)
        // Clears the flag when the screen opens.
        UserData.showBmChoice = false
        setFullscreenImmersive()
        findViewById<View>(R.id.start_now_button).setOnClickListener {
           openCallOrDialog(this)
        }
        findViewById<View>(R.id.back_button).setOnClickListener {
            finishActivity()
        }
    }

    override fun onStart() {
        super.onStart()
        setFullscreenImmersive()
    }
}
