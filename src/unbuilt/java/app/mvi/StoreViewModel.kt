/*
 * ViewModel that exposes states as LiveData and effects and exceptions as channels, and forwards
 * actions into a send channel.
 */
package app.mvi

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

class StoreViewModel<STATE, ACTION, EFFECT>(
    val states: LiveData<STATE>,
    val effects: ReceiveChannel<EFFECT>,
    val exceptions: ReceiveChannel<Throwable>,
    private val actions: SendChannel<ACTION>
) : ViewModel() {

    fun sendAction(action: ACTION) {
        // Does not suspend, and the Boolean from offer is ignored, so an action the channel
        // rejects is lost.
        actions.offer(action)
    }
}
