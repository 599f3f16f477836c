/*
 * Shows a dialog with a transparent window that holds a four-column grid of round avatar images.
 * The first cell is a gallery entry, and the placeholder drawables follow it, read from one of two
 * array resources depending on the user's role flag. onCreateView copies the array's resource ids
 * into an IntArray and hands them to PlaceholderAdapter, along with the dialog's clickListener.
 * Every cell shares that listener, and each cell's tag holds its index into the placeholder ids,
 * with -1 for the gallery cell, so the listener can tell which image was picked.
 */
package app.drawer

import android.app.Dialog
import android.app.DialogFragment
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.geoloc.R

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.ctx
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.recyclerview.v7.themedRecyclerView

import ui.shimmer.ShimmerDrawable

import app.support.getKglFromActivity

class AvatarPickerDialog :DialogFragment(){

    var clickListener: View.OnClickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Clears the window background so that only the grid's own shimmer background and the
        // rounded cells are visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // role is used directly as the child flag: true selects the kids array and false selects
        // the parents array.
        val isChild = activity.getKglFromActivity().user.role
        val placeholdersRes = if (isChild) R.array.kids_placeholders else R.array.parents_placeholders
        val placeholders = resources.obtainTypedArray(placeholdersRes)
        val length = placeholders.length()
        val resIds = IntArray(length)
        for (i in 0 until length) {
            // getResourceId returns the default 0 for an entry that is not a resource reference,
            // and that 0 is stored as it is.
            resIds[i] = placeholders.getResourceId(i, 0)
        }
        // All ids are copied out before the TypedArray is recycled, because a recycled TypedArray
        // can no longer be read.
        placeholders.recycle()

        return ctx.frameLayout {
            themedRecyclerView(R.style.ScrollbarRecyclerView) {
                // The span count of 4 matches the 0..3 check in SpacingDecoration, so changing one
                // without the other gives the wrong first row top spacing.
                layoutManager = GridLayoutManager(activity, 4)
                background = ShimmerDrawable(dip(16))
                setHasFixedSize(true)
                adapter = PlaceholderAdapter(resIds).apply{
                    // The listener is copied only once, here, so it must be set on the dialog
                    // before its view is created; a later change is not seen by the adapter.
                    clickListener = this@AvatarPickerDialog.clickListener
                }

                addItemDecoration(SpacingDecoration(dip(6)))
                val padding = dip(8)
                setPadding(padding, padding, padding, padding)
            }.lparams(dip(316), dip(350)) {}
        }
    }

    private class SpacingDecoration(val spacing:Int) : RecyclerView.ItemDecoration(){
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.left = spacing
            outRect.right = spacing
            outRect.bottom = spacing
            // The first row's four cells get top spacing too.
            if(parent.getChildAdapterPosition(view) in 0..3)
                outRect.top = spacing
        }
    }

    private class PlaceholderAdapter(
        private val ids:IntArray
    ) : RecyclerView.Adapter<ImageHolder>(){
        var clickListener: View.OnClickListener? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
            val image = ImageView(parent.context).apply{
                // The listener is attached when the view is created, and it stays on the view
                // across rebinds because holders are reused.
                setOnClickListener(clickListener)
                backgroundResource = R.drawable.circle_white
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            return ImageHolder(image)
        }

        override fun onBindViewHolder(holder: ImageHolder, position: Int) {
            // Position 0 is the gallery entry, the placeholders follow it
            val resId = if(position == 0) R.drawable.ic_gallery_color else ids[position - 1]
            holder.image.imageResource = resId
            if(position == 0) {
                val padding = holder.image.context.dip(16)
                holder.image.setPadding(padding, padding, padding, padding)
            }

            // Each cell is fixed at 64dp square, whatever its grid column width.
            val size = holder.image.context.dip(64)
            holder.image.layoutParams = RecyclerView.LayoutParams(size, size)
            // The tag maps the adapter position back to a placeholder index: position 0 gives -1
            // for the gallery, and position 5 gives 4, which is ids[4].
            holder.image.tag = position - 1
        }

        /**
         * One extra cell for the gallery entry; for example, 11 placeholders make 12 cells, which
         * is three full rows of four.
         */
        override fun getItemCount() = ids.size + 1

        /**
         * The gallery cell has its own view type, which keeps its padded view out of the pool that
         * placeholder cells are recycled from.
         */
        override fun getItemViewType(position: Int) = if(position == 0) 0 else 1
    }

    private class ImageHolder(val image:ImageView) : RecyclerView.ViewHolder(image)
}
