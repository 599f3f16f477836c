/*
 * Shows a RecyclerView list of FastChat items whose changes are worked out by an AsyncListDiffer.
 * Callers hand a new list to `differ`, and the diff result updates the rows. getItemCount and
 * onBindViewHolder both read `differ.currentList`, so the count and the bound rows always come
 * from the same list.
 */
package com.garralix.support.presentation.mainScreen

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.geoloc.R
import com.garralix.support.entity.FastChat
import java.text.SimpleDateFormat
import java.util.Locale

/** The user's support chats: topic, last message, its time and an unread mark; a tap opens the chat. */
class FastChatAdapter(private val onClick: (FastChat) -> Unit) : RecyclerView.Adapter<FastChatAdapter.ChatViewHolder>() {

    /**
     * A row keeps its identity while its id stays the same. It is rebound only when equals reports
     * that the contents changed.
     */
    val differ = AsyncListDiffer(this, object : DiffUtil.ItemCallback<FastChat>() {
        override fun areItemsTheSame(oldItem: FastChat, newItem: FastChat) = oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: FastChat, newItem: FastChat) = oldItem == newItem
    })

    class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tag: TextView = view.findViewById(R.id.chat_tag)
        val lastMessage: TextView = view.findViewById(R.id.chat_last_message)
        val time: TextView = view.findViewById(R.id.chat_time)
        val unread: View = view.findViewById(R.id.chat_unread)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ChatViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.sup_fast_chat_item, parent, false))

    override fun getItemCount() = differ.currentList.size

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        val chat = differ.currentList[position]
        holder.tag.text = chat.tag
        holder.lastMessage.text = chat.lastMessage
        // Locale.US keeps the digits and separators fixed whatever the device locale is.
        holder.time.text = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(chat.lastMessageTime)
        // The unread marker is hidden once the user has read the chat.
        holder.unread.visibility = if (chat.isReadByUser) View.GONE else View.VISIBLE
        // The listener is set again on every bind, so a recycled holder reports the chat it shows
        // now.
        holder.itemView.setOnClickListener { onClick(chat) }
    }
}
