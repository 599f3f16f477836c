/*
 * Renders a chat conversation in a RecyclerView, choosing a row layout for each message and
 * passing taps back through a ClickHandler. getItemViewType sorts each message by its type string,
 * and otherwise by whether its userId matches the ChatConfig user. onCreateViewHolder inflates the
 * binding for that type, and onBindViewHolder fills it and attaches listeners. ListAdapter holds
 * the list, which changes through submitList, and MessageDiffCallback decides which rows changed.
 * Both text-message holders do the same steps: they set the text and date, load the first image
 * with Coil and show or hide a reply block.
 */
package app.chat2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.geoloc.R
import app.chat.ChatConfig
import app.databinding.CardBinding
import app.databinding.DefaultBinding
import app.databinding.NoticeBinding
import app.databinding.RatingBinding
import app.databinding.ReplyMessageBinding
import app.databinding.SelfMessageBinding
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.garralix.support.entity.Message
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Every listener set in onBindViewHolder ends in a call on this handler, so the host decides what
 * each tap does.
 */
class MessageAdapter(
    private var clickHandler: ClickHandler
) : ListAdapter<Message, RecyclerView.ViewHolder>(
    MessageDiffCallback()
) {
    /**
     * getItemViewType returns these ids and both onCreateViewHolder and onBindViewHolder switch on
     * them. Each id must map to the same holder class in both places, or the casts in
     * onBindViewHolder throw.
     */
    private val viewTypeSelf = 1
    private val viewTypeOther = 2
    private val viewTypeJoin = 3
    private val viewTypeNotice = 4
    private val viewTypeAppReview = 5
    private val viewTypeReviewRequest = 6

    private var messages = emptyList<Message>()

    /**
     * onRated receives a whole-star count and the message id, while onReviewRequested carries no
     * message.
     */
    interface ClickHandler {
        fun onItemClick(message: Message, view: View)
        fun onItemLongClick(message: Message, view: View)
        fun onMessageClick(message: Message)
        fun onRated(rating: Int, messageId: String)
        fun onReviewRequested()
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        // The type checks run before the sender check, so a joinAgent, appReview or reviewRequest
        // message gets its special row even when its userId is the current user's. Any other
        // message becomes a text row, chosen by comparing userId with ChatConfig's userId.
        return if (item.type == "joinAgent") {
            viewTypeJoin
        } else if (item.type == "appReview") {
                viewTypeAppReview
        } else if (item.type == "reviewRequest") {
            viewTypeReviewRequest
        } else if (item.userId == ChatConfig.getInstance().userId) {
            viewTypeSelf
        } else {
            viewTypeOther
        }
    }

    /**
     * Holders are recycled, so every bind sets the listeners again. Each lambda captures this
     * position's item, which replaces any listener left from an earlier item.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        when (holder.itemViewType) {
            // Own messages use ReplyMessageViewHolder. A long press anywhere on the row reports
            // the message, and returning true consumes the press so that no click follows it.
            viewTypeSelf -> {
                (holder as ReplyMessageViewHolder).apply {
                    bind(item)

                    pic.setOnClickListener {
                        clickHandler.onItemClick(item, holder.itemView)
                    }

                    holder.itemView.setOnLongClickListener {
                        clickHandler.onItemLongClick(item, holder.itemView)
                        true
                    }

                    replyed.setOnClickListener {
                        clickHandler.onMessageClick(item)
                    }
                }
            }
            // Messages from other users use SelfMessageViewHolder and get the same three listeners
            // as the own-message row.
            viewTypeOther -> {
                (holder as SelfMessageViewHolder).apply {
                    bind(item)

                    pic.setOnClickListener {
                        clickHandler.onItemClick(item, holder.itemView)
                    }

                    holder.itemView.setOnLongClickListener {
                        clickHandler.onItemLongClick(item, holder.itemView)
                        true
                    }

                    replyed.setOnClickListener {
                        clickHandler.onMessageClick(item)
                    }
                }
            }
            viewTypeJoin -> {
                (holder as NoticeViewHolder).apply {
                    bind(item)
                }
            }
            viewTypeNotice -> {
                (holder as NoticeViewHolder).apply {
                    bind(item)
                }
            }
            // The app review card has no bind step, and tapping it only asks the host to start a
            // review.
            viewTypeAppReview -> {
                (holder as CardViewHolder).apply {
                    card.setOnClickListener { clickHandler.onReviewRequested() }
                }
            }
            viewTypeReviewRequest -> {
                (holder as RatingViewHolder).apply {
                    bind(item)

                    // Only touch changes are reported, so setting the rating inside bind cannot
                    // trigger onRated. The float is truncated, so 3.5 stars becomes 3, and a
                    // message without an id reports nothing.
                    stars.setOnRatingBarChangeListener { _, value, fromUser ->
                        if (fromUser) {
                            item.id?.let {
                                clickHandler.onRated(value.toInt(), it)
                            }
                        }
                    }

                    holder.rate.setOnClickListener { clickHandler.onReviewRequested() }
                }
            }
        }
    }

    /**
     * Each branch inflates without attaching to parent, because RecyclerView attaches the row
     * itself. Any id not listed falls through to the default layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == viewTypeSelf) {
            val inflater = LayoutInflater.from(parent.context)
            val binding = ReplyMessageBinding.inflate(inflater, parent, false)
            ReplyMessageViewHolder(binding)
        } else if (viewType == viewTypeOther) {
            val inflater = LayoutInflater.from(parent.context)
            val binding = SelfMessageBinding.inflate(inflater, parent, false)
            SelfMessageViewHolder(binding)
        } else if (viewType == viewTypeJoin) {
            val inflater = LayoutInflater.from(parent.context)
            val binding = NoticeBinding.inflate(inflater, parent, false)
            NoticeViewHolder(binding)
        } else if (viewType == viewTypeNotice) {
            val inflater = LayoutInflater.from(parent.context)
            val binding = NoticeBinding.inflate(inflater, parent, false)
            NoticeViewHolder(binding)
        } else if (viewType == viewTypeAppReview) {
            val inflater = LayoutInflater.from(parent.context)
            val binding = CardBinding.inflate(inflater, parent, false)
            CardViewHolder(binding)
        } else if (viewType == viewTypeReviewRequest) {
            val inflater = LayoutInflater.from(parent.context)
            val binding = RatingBinding.inflate(inflater, parent, false)
            RatingViewHolder(binding)
        } else {
            val inflater = LayoutInflater.from(parent.context)
            val binding = DefaultBinding.inflate(inflater, parent, false)
            DefaultViewHolder(binding)
        }
    }

    class DefaultViewHolder(private val binding: DefaultBinding) : RecyclerView.ViewHolder(
        binding.root
    )

    class CardViewHolder(private val binding: CardBinding) : RecyclerView.ViewHolder(
        binding.root
    ) {
        val card = binding.stars
    }

    class RatingViewHolder(private val binding: RatingBinding) : RecyclerView.ViewHolder(
        binding.root
    ) {
        val stars = binding.stars
        val rate = binding.rate

        fun bind(item: Message) {
            // A null message skips every view update. A message that does not parse as a number is
            // caught below, and in both cases the views keep the state they had before.
            item.message?.let {
                try {

                    // The message holds the rating already given; stars stay editable only while it is below 1.
                    val rating = it.toFloat()

                    // At rating 0 the stars stay enabled and visible, the rate button and card are
                    // hidden, and the text is rating_request. At rating 2 the stars are locked at
                    // 2 and the text is rating_low. At rating 5 the stars and text are hidden, and
                    // the rate button and card are shown.
                    binding.stars.isEnabled = rating < 1
                    // Negative values are shown as zero stars, and because they are not above 0
                    // they get the rating_request text.
                    binding.stars.rating = if (rating > 0) rating else 0.0f
                    binding.rate.visibility = if (rating > 3) View.VISIBLE else View.GONE
                    binding.card.visibility = if (rating > 3) View.VISIBLE else View.GONE
                    binding.stars.visibility = if (rating < 4) View.VISIBLE else View.GONE
                    binding.text.visibility = if (rating < 4) View.VISIBLE else View.GONE
                    binding.text.text = if (rating > 0 && rating < 4) binding.text.context.getString(
                        R.string.rating_low
                    ) else binding.text.context.getString(R.string.rating_request)

                } catch (e: Exception) {
                }
            }
        }
    }

    class NoticeViewHolder(private val binding: NoticeBinding) : RecyclerView.ViewHolder(
        binding.root
    ) {
        fun bind(item: Message) {
            // The message text goes in as the format argument of the agent_joined string.
            binding.text.text = binding.text.context.getString(R.string.agent_joined, item.message)
        }
    }

    class ReplyMessageViewHolder(private val binding: ReplyMessageBinding) : RecyclerView.ViewHolder(
        binding.root
    ) {
        /**
         * pic and replyed are exposed so that onBindViewHolder can attach its listeners to them.
         */
        val pic = binding.pic
        val replyed = binding.replyed

        fun bind(item: Message) {
            binding.apply {
                message.text = item.message
                // The fixed pattern with Locale.US keeps digits and separators the same whatever
                // the device locale is. A message not yet dated shows no date, as in the other holder.
                if (item.date == null) {
                    date.visibility = View.GONE
                } else {
                    date.text = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(item.date)
                    date.visibility = View.VISIBLE
                }

                // The text view is hidden only for a message with images and no text. An empty
                // message with no images keeps its empty text view visible.
                if (item.message.isNullOrEmpty() && !item.images.isNullOrEmpty()) {
                    message.visibility = View.GONE
                } else {
                    message.visibility = View.VISIBLE
                }

                if (!item.images.isNullOrEmpty()) {
                    pic.visibility = View.VISIBLE

                    // Only the first image is shown. Coil loads it asynchronously into pic at a
                    // fixed 480 by 640 size, with rounded corners and memory and disk caching, and
                    // shows the placeholder until then.
                    val photo = item.images.first()
                    val imageLoader = Coil.imageLoader(pic.context)

                    val request = ImageRequest.Builder(pic.context)
                        .data(photo)
                        .target(pic)
                        .apply {
                            crossfade(true)
                            memoryCachePolicy(CachePolicy.ENABLED)
                            diskCachePolicy(CachePolicy.ENABLED)
                            placeholder(R.drawable.image_placeholder)
                            transformations(RoundedCornersTransformation())
                            size(480, 640)
                        }.build()
                    imageLoader.enqueue(request)
                } else {
                    pic.visibility = View.GONE
                }


                // The reply block appears whenever replayedTo is set, and it shows item.content
                // rather than the message being replied to.
                if (item.replayedTo != null) {
                    replyed.visibility = View.VISIBLE
                    content.text = item.content
                } else {
                    replyed.visibility = View.GONE
                }
            }
        }
    }

    class SelfMessageViewHolder(private val binding: SelfMessageBinding) : RecyclerView.ViewHolder(
        binding.root
    ) {
        val pic = binding.pic
        val replyed = binding.replyed

        /**
         * This follows the same steps as ReplyMessageViewHolder.bind, on the SelfMessageBinding
         * layout.
         */
        fun bind(item: Message) {
            binding.apply {
                message.text = item.message
                if (item.date == null) {
                    date.visibility = View.GONE
                } else {
                    date.text = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(item.date)
                    date.visibility = View.VISIBLE
                }

                if (item.message.isNullOrEmpty() && !item.images.isNullOrEmpty()) {
                    message.visibility = View.GONE
                } else {
                    message.visibility = View.VISIBLE
                }

                if (!item.images.isNullOrEmpty()) {
                    pic.visibility = View.VISIBLE

                    val photo = item.images.first()
                    val imageLoader = Coil.imageLoader(pic.context)

                    val request = ImageRequest.Builder(pic.context)
                        .data(photo)
                        .target(pic)
                        .apply {
                            crossfade(true)
                            memoryCachePolicy(CachePolicy.ENABLED)
                            diskCachePolicy(CachePolicy.ENABLED)
                            placeholder(R.drawable.image_placeholder)
                            transformations(RoundedCornersTransformation())
                            size(480, 640)
                        }.build()
                    imageLoader.enqueue(request)
                } else {
                    pic.visibility = View.GONE
                }

                if (item.replayedTo != null) {
                    replyed.visibility = View.VISIBLE
                    content.text = item.content
                } else {
                    replyed.visibility = View.GONE
                }
            }
        }
    }

    class MessageDiffCallback : DiffUtil.ItemCallback<Message>() {
        override fun areItemsTheSame(oldItem: Message, newItem: Message): Boolean {
            // Rows are matched by id, so two messages with null ids count as the same item, and a
            // message whose id changes is treated as removed and then inserted again.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: Message, newItem: Message): Boolean {
            // Contents are compared with equals, so any difference in a message's fields rebinds
            // its row.
            return oldItem == newItem
        }
    }
}
