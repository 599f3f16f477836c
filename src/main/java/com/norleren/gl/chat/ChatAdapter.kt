/*
 * Keeps its own copy of the shown messages in `messages`, in display order, so that getItem can
 * answer by position. It also records each Firebase key in `shownKeys`, so the live listener and
 * the host's older pages never show the same entry twice. loadMessages attaches a single listener,
 * which stays until release. clear empties both records as well as the list.
 */
package com.norleren.gl.chat

import android.widget.ImageView
import app.family.sync.DatabaseSelector
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.Containers.DataStore
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.messages.MessagesListAdapter

/**
 * The family chat ("/msg/<family>") or, with [movements], the movements log ("/enlv/<family>"),
 * newest first. loadMessages shows the last 10 entries and every new one; older pages are added
 * by the host through addToEnd.
 */
class ChatAdapter private constructor(
    private val session: DataStore,
    clickListener: OnMessageClickListener<Message>,
    private val movements: Boolean,
    private val loader: DelegatingLoader
) : MessagesListAdapter<Message>(session.user.id, loader) {

    /**
     * The private constructor lets the same DelegatingLoader go to the superclass and also be kept
     * here. setImageLoader can then supply the real loader after construction.
     */
    constructor(session: DataStore, clickListener: OnMessageClickListener<Message>, movements: Boolean = false) :
        this(session, clickListener, movements, DelegatingLoader())

    private val messages = ArrayList<Message>()
    private val shownKeys = HashSet<String>()
    private var query: Query? = null
    private var listener: ValueEventListener? = null

    init {
        setOnMessageClickListener(clickListener)
    }

    /** The pictures are loaded through [loader]. */
    fun setImageLoader(loader: ImageLoader) {
        this.loader.target = loader
    }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) = setLoadMoreListener(listener)

    /** The message at [position], 0 being the newest; null past the end. */
    fun getItem(position: Int): Message? = messages.getOrNull(position)

    fun loadMessages() {
        // A second call while a listener is attached does nothing.
        if (query != null) return
        val newQuery = DatabaseSelector.getReference2()
            .child((if (movements) "/enlv/" else "/msg/") + session.key)
            .orderByKey().limitToLast(10)
        val newListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                snapshot.children.forEach { child ->
                    val key = child.key ?: return@forEach
                    // Each onDataChange delivers the whole window of the last 10 keys again. For
                    // example, after keys a through j, a new key k gives a snapshot of b through
                    // k, and only k gets past this check.
                    if (!shownKeys.add(key)) return@forEach
                    val message = child.getValue(Message::class.java) ?: return@forEach
                    message.fireKey = key
                    // The children arrive in ascending key order, and each one goes to the front,
                    // so the newest ends at position 0.
                    addToStart(message, true)
                }
            }

            // Errors are ignored. Query and listener stay set, so loadMessages does not try again
            // until release.
            override fun onCancelled(error: DatabaseError) {
            }
        }
        query = newQuery
        listener = newListener
        newQuery.addValueEventListener(newListener)
    }

    /** Stops listening for new messages. */
    fun release() {
        // Clearing both fields lets a later loadMessages attach a fresh listener.
        listener?.let { query?.removeEventListener(it) }
        query = null
        listener = null
    }

    override fun addToStart(message: Message, scroll: Boolean) {
        messages.add(0, message)
        super.addToStart(message, scroll)
    }

    override fun addToEnd(messages: List<Message>, reverse: Boolean) {
        // Messages without a key are always kept. Keyed ones that are already shown, for example
        // through the live listener, are dropped, and the rest are recorded.
        val older = messages.filter { it.fireKey == null || shownKeys.add(it.fireKey!!) }
        // The local copy follows the same reverse flag as the superclass call, so positions in
        // `messages` match the list.
        this.messages.addAll(if (reverse) older.reversed() else older)
        super.addToEnd(older, reverse)
    }

    override fun clear() {
        messages.clear()
        // Keys are forgotten too, so entries with the same keys can show again after a clear.
        shownKeys.clear()
        super.clear()
    }

    /** Hands picture loads to the loader set later through setImageLoader. */
    private class DelegatingLoader : ImageLoader {
        var target: ImageLoader? = null

        override fun loadImage(imageView: ImageView, url: String?, payload: Any?) {
            target?.loadImage(imageView, url, payload)
        }
    }
}
