package chat.domain

import app.chat.Result
import com.garralix.support.entity.MultiTag
import kotlinx.coroutines.flow.Flow

/** The topics a user may open a new support chat under. */
interface SessionRepository {
    fun multiTags(): Flow<Result<List<MultiTag>>>
}
