/*
 * Drives a support chat screen: it loads one chat and its agent from a chat repository, creates a
 * chat or sends messages with the pending attachments, and publishes the results as flows for the
 * UI. All outside input enters through handleEvent, which maps each ChatEvent to a private action.
 * Attachments, the current chat and the agent sit in replay-one shared flows whose replayCache
 * serves as the current value, while load status, session tag and multi tags sit in state flows. A
 * screen opened without a chat id also collects multi tags, and CreateChat needs tag and tagKey
 * set earlier by UpdateSessionInfo.
 */
package com.garralix.support.presentation.chatScreen

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.Result
import app.screenstate.ScreenLoadState
import app.screenstate.control
import chat.data.MultiTagRepository
import chat.data.SingleChatImpl
import com.garralix.support.entity.Agent
import com.garralix.support.entity.Chat
import com.garralix.support.entity.Message
import com.garralix.support.entity.MultiTag
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import chat.domain.ChatRepository
import chat.domain.SessionRepository

class SupChatViewModel(
    chatId: String?
) : ViewModel() {

    private val _chatRepository: ChatRepository = SingleChatImpl()
    private val _sessionRepository: SessionRepository = MultiTagRepository()

    /**
     * Starts as the constructor value; null means no chat exists yet, and it is read at dispatch
     * time, not at construction.
     */
    private var _chatId: String? = chatId
    val chatId: String?
        get() = _chatId

    private val _uiState = MutableStateFlow(ScreenLoadState())
    val uiStateFlow = _uiState.asStateFlow()

    private val _loadingState = MutableStateFlow(LoadingState())
    val loadingStateFlow = _loadingState.asStateFlow()

    private val _multiTagsFlow = MutableStateFlow<List<MultiTag>>(emptyList())
    val multiTagsFlow: StateFlow<List<MultiTag>> = _multiTagsFlow.asStateFlow()

    /**
     * With replay 1 and DROP_OLDEST the buffer keeps only the newest chat, so tryEmit never
     * suspends or fails and replayCache holds the current chat for late collectors and for
     * sendMessage.
     */
    private val _chatFlow = MutableSharedFlow<Chat>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val chatFlow: SharedFlow<Chat> = _chatFlow.asSharedFlow()

    private val _agentFlow = MutableSharedFlow<Result<Agent>>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val agentFlow: SharedFlow<Result<Agent>> = _agentFlow.asSharedFlow()

    /**
     * The replay cache stays empty until the first emit, which is why the add and remove helpers
     * check isEmpty before reading it.
     */
    private val _attachments = MutableSharedFlow<List<Uri>>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val attachmentsFlow: SharedFlow<List<Uri>> = _attachments.asSharedFlow()
    /**
     * Null until SetAttributes arrives; sendMessage copies it into every outgoing message's
     * metadata.
     */
    private var attributes: Map<String, String>? = null

    private fun removeAllAttachments() {
        viewModelScope.launch {
            _attachments.emit(emptyList())
        }
    }

    private fun removeAttachment(uri: Uri) {
        viewModelScope.launch {
            if (_attachments.replayCache.isEmpty()) {
                _attachments.emit(emptyList())
            } else {
                // Works on a copy and removes only the first equal entry; for example [a, b, a]
                // minus a gives [b, a], and a missing uri re-emits the list unchanged.
                val currentList = _attachments.replayCache.first().toMutableList()
                currentList.remove(uri)
                _attachments.emit(currentList)
            }
        }
    }


    private fun markRead(chatId: String?) {
        _chatRepository.markReadByUser(chatId = chatId)
    }

    private fun rateChat(
        chatId: String,
        rating: Int,
        messageId: String
    ) {
        _chatRepository.updateReviewState(rating, chatId, messageId)
    }


    private fun updateSessionInfo(
        tag: String,
        key: String
    ) {
        _uiState.update { currentState ->
            currentState.copy(
                tag = tag,
                tagKey = key
            )
        }
    }


    fun setChatId(chatId: String?) {
        _chatId = chatId
    }

    private fun addAttachment(uri: Uri) {
        viewModelScope.launch {
            if (_attachments.replayCache.isEmpty()) {
                _attachments.emit(listOf(uri))
            } else {
                // Appends without checking duplicates, so adding a to [a] gives [a, a].
                val currentList = _attachments.replayCache.first().toMutableList()
                currentList.add(uri)
                _attachments.emit(currentList)
            }
        }
    }


    private fun loadAgent(agentId: String?) {
        // The agent is fetched once per view model; after any result is replayed, later chat
        // updates with another agent id do not reload it.
        if (_agentFlow.replayCache.isNotEmpty()) return

        viewModelScope.launch {
            _chatRepository.loadAgent(agentId).collect { result ->
                _agentFlow.emit(result)
            }
        }
    }

    private fun loadChat(chatId: String?) {
        viewModelScope.launch {
            _chatRepository.loadChat(chatId).collect { result ->
                control(result, _uiState) { chat ->
                    _chatFlow.tryEmit(chat)
                    // Only the first agent id is used; a chat no agent has joined yet loads none.
                    chat.agentIds?.firstOrNull()?.let { loadAgent(it) }
                }
            }
        }
    }

    private fun createChat(
        message: Message,
        session: Pair<String, String>,
        customFields: HashMap<String, Any>,
        onSuccess: () -> Unit,
    ) {
        viewModelScope.launch {
            // Sends the current attachment list, or null if none was ever emitted; the list is not
            // cleared here after creation.
            _chatRepository.createChat(
                tag = session,
                metadata = customFields,
                message = message,
                list = _attachments.replayCache.firstOrNull(),
                onSuccess = onSuccess
            ).collect { result ->
                control(result, _uiState) { chatId ->
                    loadChat(chatId)
                    // Storing the new id lets later SendMessage, RateChat and MarkRead events
                    // target the created chat.
                    setChatId(chatId)
                }
            }
        }

    }

    private fun sendMessage(message: Message, onSuccess: () -> Unit) {
        viewModelScope.launch {
            val currentChat = _chatFlow.replayCache.firstOrNull()
            Log.d("mutetest", currentChat?.isMuted.toString())
            // Replaces any metadata the message carried with the stored attributes, including null
            // when SetAttributes was never handled.
            val actualMessage = message.copy(metadata = attributes)
            // skipNotify is true only when a chat is already loaded and muted; with no chat
            // replayed yet it is false.
            _chatRepository.sendMessage(
                message = actualMessage,
                list = _attachments.replayCache.firstOrNull(),
                skipNotify = _chatFlow.replayCache.firstOrNull()?.isMuted == true,
                onSuccess = onSuccess
            ).collect { result ->
                when (result) {
                    is Result.Outcome -> {
                        // Outcome resets to a default LoadingState, Failure keeps isLoading false
                        // with the error message, and State marks loading.
                        _loadingState.emit(LoadingState())
                    }

                    is Result.Failure -> {
                        _loadingState.emit(LoadingState(isLoading = false,result.error?.message))
                    }

                    is Result.State -> {
                        _loadingState.emit(LoadingState(true))
                    }
                }
            }
        }
    }

    init {
        // Only a new-chat screen needs the multi tags for choosing a session; results other than
        // Outcome.Data are ignored.
        if (chatId == null) {
            viewModelScope.launch {
                _sessionRepository.multiTags().collect { multiTags ->
                    if (multiTags is Result.Outcome.Data) {
                        _multiTagsFlow.emit(multiTags.value)
                    }
                }
            }
        }

        // Runs even when chatId is null, leaving the repository to decide what a null id yields.
        loadChat(chatId)
    }

    private fun setAttributes(attributes: HashMap<String, String>) {
        this.attributes = attributes
    }


    /**
     * onSuccess is forwarded only for CreateChat and SendMessage; every other event ignores it.
     */
    fun handleEvent(
        event: ChatEvent,
        onSuccess: (() -> Unit)? = null
    ) {
        when (event) {
            is ChatEvent.AddAttachment -> addAttachment(event.uri)
            is ChatEvent.RemoveAttachment -> removeAttachment(event.uri)
            is ChatEvent.CreateChat -> createChat(
                event.message,
                Pair(_uiState.value.tag!!, _uiState.value.tagKey!!),
                event.attributes
            ) {
                onSuccess?.invoke()
            }

            is ChatEvent.SendMessage -> sendMessage(
                event.message.copy(chatId = _chatId)
            ) {
                onSuccess?.invoke()
            }

            is ChatEvent.UpdateSessionInfo -> updateSessionInfo(
                event.tag,
                event.tagKey
            )

            is ChatEvent.RemoveAllAttachments -> removeAllAttachments()
            is ChatEvent.RateChat -> chatId?.let {
                rateChat(
                    it,
                    event.rating,
                    event.messageId
                )
            }

            is ChatEvent.SetAttributes -> {
                setAttributes(event.attributes)
            }
            is ChatEvent.MarkRead -> {
                markRead(chatId)
            }

        }
    }

}
