/*
 * Observes the repository's chat list from construction onward and exposes it through three flows:
 * load state, chat-creation state and the latest list. Each emitted Result is handed to control
 * together with the load-state flow. The block given to control republishes the list and
 * recomputes canCreate.
 */
package app.chat3

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.Result
import app.screenstate.ScreenLoadState
import app.screenstate.control
import chat.data.FastChatRepository
import com.garralix.support.entity.ChatStatus
import com.garralix.support.entity.FastChat
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SupMainViewModel: ViewModel() {

    private val repository = FastChatRepository()
    private val mutableUiState = MutableStateFlow(ScreenLoadState())
    val uiState: StateFlow<ScreenLoadState> = mutableUiState.asStateFlow()

    private val mutableChatState = MutableStateFlow(MainChatState())
    val chatState: StateFlow<MainChatState> = mutableChatState.asStateFlow()

    /**
     * With replay 1, no extra buffer and DROP_OLDEST, emit never suspends; late subscribers get
     * only the newest list.
     */
    private val mutableChats = MutableSharedFlow<List<FastChat>>(
        replay = 1,
        extraBufferCapacity = 0,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val chats: SharedFlow<List<FastChat>> = mutableChats.asSharedFlow()

    init {
        // Collection starts at construction, so no caller has to trigger the first load.
        fetchChats()
    }


    private fun fetchChats() {
        viewModelScope.launch {
            // The collector runs in viewModelScope and stops when that scope is cancelled.
            repository.observeChats(null, null, null).collect(ChatCollector(this@SupMainViewModel))
        }
    }

    /**
     * A nested class can reach the outer class's private flows through this reference.
     */
    private class ChatCollector(val viewModel: SupMainViewModel): FlowCollector<Result<List<FastChat>>> {

        override suspend fun emit(value: Result<List<FastChat>>) {
            control(value, viewModel.mutableUiState) {
                viewModel.mutableChats.emit(it)
                // A new chat may only be created while no chat is in progress or awaiting review
                val hasActiveChat = it.any { chat ->
                    with(ChatStatus) { chat.status == ChatStatus.PROCESS.toKey() || chat.status == ChatStatus.UNREVIEWED.toKey() }
                }
                // The check uses any, so an empty list gives canCreate true. If one chat is
                // UNREVIEWED and another has some other status, canCreate is false.
                if (hasActiveChat) {
                    viewModel.mutableChatState.update { state -> state.copy(canCreate = false) }
                } else {
                    viewModel.mutableChatState.update { state -> state.copy(canCreate = true) }
                }
            }
        }
    }
}
