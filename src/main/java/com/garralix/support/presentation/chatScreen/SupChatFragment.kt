/*
 * Shows one support chat and drives SupChatViewModel through ChatEvent values. onCreate builds the
 * view model with the chatId argument, and onViewCreated binds the views, maps clicks to events
 * and starts one collector per view-model flow. With a null chatId, sending creates a chat under
 * the picked topic; otherwise it sends into the existing chat.
 */
package com.garralix.support.presentation.chatScreen

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.Result
import app.chat2.MessageAdapter
import app.chat2.UriAdapter
import app.geoloc.R
import app.geoloc2.getClipboardManager
import app.support.requestAppReview
import com.garralix.support.entity.Message
import com.norleren.gl.KGL
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * One support chat: its messages, the agent's name and the input. Opened without "chatId", it
 * lets the user pick a topic and creates the chat with the first message.
 */
class SupChatFragment : Fragment() {

    /**
     * Assigned in onCreate, before any view or result callback can use it.
     */
    private lateinit var viewModel: SupChatViewModel
    private lateinit var messageAdapter: MessageAdapter
    private lateinit var uriAdapter: UriAdapter

    /**
     * Registered as a field so that registration happens before the fragment is created, as the
     * result API requires. A cancelled pick delivers null and is ignored.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { viewModel.handleEvent(ChatEvent.AddAttachment(it)) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val chatId = arguments?.getString("chatId")
        // ViewModelProvider calls this factory only when no instance is kept for this fragment, so
        // the chatId from the first creation stays after configuration changes.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SupChatViewModel(chatId) as T
        })[SupChatViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.sup_chat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.sup_chat_toolbar)
        val messagesView = view.findViewById<RecyclerView>(R.id.sup_messages)
        val attachmentsView = view.findViewById<RecyclerView>(R.id.sup_attachments)
        val tagsGroup = view.findViewById<RadioGroup>(R.id.sup_tags)
        val input = view.findViewById<EditText>(R.id.sup_message_input)
        val sendButton = view.findViewById<ImageButton>(R.id.sup_send)
        val attachButton = view.findViewById<ImageButton>(R.id.sup_attach)
        val progress = view.findViewById<ProgressBar>(R.id.sup_send_progress)
        val errorText = view.findViewById<TextView>(R.id.sup_chat_error)

        // Pops the navigation stack, and when nothing is left to pop, closes the activity.
        toolbar.setNavigationOnClickListener { if (!findNavController().popBackStack()) activity?.finish() }

        messageAdapter = MessageAdapter(object : MessageAdapter.ClickHandler {
            override fun onItemClick(message: Message, view: View) {
                // Opens only the first image of the message; a message without images does
                // nothing.
                message.images?.firstOrNull()?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            }

            override fun onItemLongClick(message: Message, view: View) {
                val text = message.message ?: return
                requireContext().getClipboardManager().setPrimaryClip(ClipData.newPlainText("message", text))
                Toast.makeText(requireContext(), R.string.copied, Toast.LENGTH_SHORT).show()
            }

            override fun onMessageClick(message: Message) {
                // Scrolls to the message this one replies to; if that message is not in the
                // current list, indexOfFirst gives -1 and nothing scrolls.
                val position = messageAdapter.currentList.indexOfFirst { it.id == message.replayedTo }
                if (position >= 0) messagesView.scrollToPosition(position)
            }

            override fun onRated(rating: Int, messageId: String) {
                viewModel.handleEvent(ChatEvent.RateChat(rating, messageId))
            }

            override fun onReviewRequested() {
                requireActivity().requestAppReview()
            }
        })
        // stackFromEnd keeps the newest, last-sorted messages at the bottom.
        messagesView.layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        messagesView.adapter = messageAdapter
        uriAdapter = UriAdapter { viewModel.handleEvent(ChatEvent.RemoveAttachment(it)) }
        attachmentsView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        attachmentsView.adapter = uriAdapter

        attachButton.setOnClickListener { pickImage.launch("image/*") }
        sendButton.setOnClickListener {
            val message = Message(message = input.text.toString(), type = "justText")
            // Passed to the view model with the event; when called, it clears the input and drops
            // every attachment.
            val onSent = {
                input.setText("")
                viewModel.handleEvent(ChatEvent.RemoveAllAttachments)
            }
            if (viewModel.chatId == null) {
                // A new chat needs a topic, so with no radio button checked the user sees a toast
                // and nothing is sent.
                if (tagsGroup.checkedRadioButtonId == View.NO_ID) {
                    Toast.makeText(requireContext(), R.string.sup_choose_topic, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The new chat's metadata sets isNew to false and takes isPrem from
                // KGL.isPremium() at send time.
                val attributes = hashMapOf<String, Any>("isNew" to false, "isPrem" to KGL.isPremium())
                viewModel.handleEvent(ChatEvent.CreateChat(message, attributes), onSent)
            } else {
                viewModel.handleEvent(ChatEvent.SendMessage(message), onSent)
            }
        }

        // All collectors run in the view lifecycle scope, so they end with the view and start
        // again with a new one.
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            launch {
                // Any loaded chat hides the topic picker and sets the tag as title. Messages with
                // no date count as 0 and sort first.
                viewModel.chatFlow.collect { chat ->
                    tagsGroup.visibility = View.GONE
                    toolbar.title = chat.tag
                    messageAdapter.submitList(chat.messages.orEmpty().sortedBy { it.date ?: 0L })
                    // MarkRead is sent on each update whose isReadByUser is false or null.
                    if (chat.isReadByUser != true) viewModel.handleEvent(ChatEvent.MarkRead)
                }
            }
            launch {
                // Only a successful result sets the subtitle; Idle and failures leave it
                // unchanged.
                viewModel.agentFlow.collect { result ->
                    if (result is Result.Outcome.Data) toolbar.subtitle = result.value.name
                }
            }
            launch {
                viewModel.multiTagsFlow.collect { tags ->
                    tagsGroup.removeAllViews()
                    // The picker shows only for a new chat that has at least one topic.
                    tagsGroup.visibility = if (tags.isEmpty() || viewModel.chatId != null) View.GONE else View.VISIBLE
                    val language = Locale.getDefault().language
                    // Each button is labelled with the topic's translation for the device
                    // language, else its key. A topic with neither gets no button.
                    tags.forEach { tag ->
                        val name = tag.getTranslation(language) ?: tag.key ?: return@forEach
                        val button = RadioButton(requireContext())
                        button.text = name
                        // Sends the label and key; when the key is null, the label is sent as the
                        // key too.
                        button.setOnClickListener { viewModel.handleEvent(ChatEvent.UpdateSessionInfo(name, tag.key ?: name)) }
                        tagsGroup.addView(button)
                    }
                }
            }
            launch {
                viewModel.attachmentsFlow.collect { uriAdapter.setUris(it) }
            }
            launch {
                viewModel.loadingStateFlow.collect { state ->
                    progress.visibility = if (state.isLoading) View.VISIBLE else View.GONE
                    sendButton.isEnabled = !state.isLoading
                    // A toast appears for each collected state that carries an error message.
                    state.errorMessage?.let { Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show() }
                }
            }
            launch {
                viewModel.uiStateFlow.collect { state ->
                    errorText.text = state.errorMessage
                    errorText.visibility = if (state.errorMessage != null) View.VISIBLE else View.GONE
                }
            }
        }
    }
}
