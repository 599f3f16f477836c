package chat.domain

import android.net.Uri
import app.chat.Result
import com.garralix.support.entity.Agent
import com.garralix.support.entity.Chat
import com.garralix.support.entity.Message
import kotlinx.coroutines.flow.Flow

/** One support chat with its messages, its agent and the user's actions on it. */
interface ChatRepository {
    /** Stores the user's rating of the chat; the rating replaces the text of message [messageId]. */
    fun updateReviewState(review: Int, chatId: String?, messageId: String)

    suspend fun sendMessage(message: Message, list: List<Uri>?, skipNotify: Boolean, onSuccess: () -> Unit): Flow<Result<String?>>

    fun loadChat(chatId: String?): Flow<Result<Chat>>

    fun loadAgent(agentId: String?): Flow<Result<Agent>>

    fun markReadByUser(chatId: String?)

    /** Creates a chat under [tag] (name, key) and sends [message] into it; emits the new chat's id. */
    fun createChat(tag: Pair<String, String>, metadata: HashMap<String, Any>, message: Message, list: List<Uri>?, onSuccess: () -> Unit): Flow<Result<String?>>
}
