/*
 * Extension that opens the chat screen from a map activity, passing zero for both pending
 * transition animations.
 */
package app.member

import android.content.Intent
import app.family.BaseMapActivity
import com.norleren.gl.chat.ChatActivity

fun BaseMapActivity.startChatActivity(){
    overridePendingTransition(0, 0)
    startActivity(Intent(this, ChatActivity::class.java))
}
