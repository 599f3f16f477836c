/*
 * Builds the navigation action to the second screen, carrying an optional chat id in the arguments
 * bundle under the key "chatId"; callers can only create it through the companion factory.
 */
package com.garralix.support.presentation.mainScreen

import android.os.Bundle
import androidx.navigation.NavDirections
import app.geoloc.R

class MainFragmentDirections private constructor() {
  private data class ActionToSecondFragment(
    public val chatId: String? = null,
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_to_second_fragment

    public override fun getArguments(): Bundle {
        val result = Bundle()
        // A null chatId is still written, so the bundle holds the key with a null value.
        result.putString("chatId", this.chatId)
        return result
      }

    public override fun toString(): String = "ActionFirstFragmentToSecondFragment(chatId=$chatId)"
  }

  public companion object {
    public fun actionToSecondFragment(chatId: String?): NavDirections =
        ActionToSecondFragment(chatId)
  }
}
