/*
 * Shows a row of image Uris, loading each into its view with Coil, and passes a tapped Uri to the
 * clickListener given to the constructor. Callers pass each new list to setUris, which hands it to
 * submitList, where UriDiffCallback works out which rows changed.
 */
package app.chat2

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.databinding.UriItemBinding
import coil.Coil
import coil.request.ImageRequest

class UriAdapter(private val clickListener: (uri: Uri) -> Unit) : ListAdapter<Uri, UriAdapter.UriViewHolder>(
    UriDiffCallback()
) {
    private var uris = listOf<Uri>()

    override fun onBindViewHolder(holder: UriViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)

        // The listener is set again on every bind, so it always refers to the Uri now at this
        // position.
        holder.itemView.setOnClickListener {
            clickListener(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UriViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = UriItemBinding.inflate(inflater, parent, false)
        return UriViewHolder(binding)
    }

    class UriViewHolder(private val binding: UriItemBinding) : RecyclerView.ViewHolder(
        binding.root
    ) {
        /**
         * Each bind queues a new Coil load into the row's ImageView with a crossfade, and sets no
         * size or placeholder.
         */
        fun bind(item: Uri) {
            val imageView = binding.imageView
            val imageLoader = Coil.imageLoader(imageView.context)

            val request = ImageRequest.Builder(imageView.context)
                .data(item)
                .target(imageView)
                .apply {
                    crossfade(true)
                }.build()
            imageLoader.enqueue(request)
        }
    }

    fun setUris(newValue: List<Uri>) {
        // ListAdapter computes the diff against the current list off the main thread and applies
        // it afterward, so the rows have not yet changed when this returns.
        submitList(newValue)
    }

    class UriDiffCallback : DiffUtil.ItemCallback<Uri>() {
        // Items are matched by hash code only.
        override fun areItemsTheSame(oldItem: Uri, newItem: Uri): Boolean {
            return oldItem.hashCode() == newItem.hashCode()
        }

        override fun areContentsTheSame(oldItem: Uri, newItem: Uri): Boolean {
            // Two Uris with equal hash codes but unequal values count as one item whose content
            // changed, so that row is bound again.
            return oldItem == newItem
        }
    }
}
