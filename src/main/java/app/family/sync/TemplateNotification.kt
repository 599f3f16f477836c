package app.family.sync

import com.norleren.gl.backend.notifications.Pushable
import org.json.JSONObject

/**
 * A push whose text is the push service's stored template [templateId]; only the sender's id goes
 * along as data.
 */
class TemplateNotification(private val templateId: String) : Pushable() {

    override val value: String get() = templateId
    override val type: Int get() = TYPE

    override fun asMap(ids: List<String>): Map<String, Any> = mapOf(
        "include_player_ids" to ids,
        "template_id" to templateId,
        "data" to mapOf("id" to (kgl?.userId ?: "")),
        "priority" to 10,
        "ttl" to ttl
    )

    override fun json(key: String): JSONObject = JSONObject(asMap(listOf(key)))

    companion object {
        /** Not one of the typed pushes: the text comes from the template. */
        const val TYPE = 100
    }
}
