/*
 * Pager adapter that shows images of a generic type in zoomable views, loading each through the
 * supplied loader, and lets callers query or reset zoom by adapter position. It keeps every holder
 * it creates so position lookups can find the bound view.
 */
package app.ui.gallery

import zoom.DragListener
import zoom.ZoomableImageView
import android.content.Context
import android.view.View
import android.view.ViewGroup
import adapter.BaseAdapter
import loader.ImageLoader
import ui.extensions.animateToMinimumScale

class ImageAdapter<T>(
    private val context: Context,
    private var images: List<T>,
    private val imageLoader: ImageLoader<T>,
    private val zoomingAllowed: Boolean
) : BaseAdapter<ImageAdapter<T>.ImageViewHolder>() {

    private val holders = mutableListOf<ImageViewHolder>()

    override fun getItemCount(): Int {
        return images.size
    }

    fun isZoomedAt(position: Int): Boolean {
        // Returns false when no created holder is currently bound to that position.
        return holders.find { it.currentPosition() == position }?.isZoomed() ?: false
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bindImage(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val photoView = ZoomableImageView(context).apply {
            isEnabled = zoomingAllowed

            setOnViewDragListener(object : DragListener {
                override fun onViewDrag(dx: Float, dy: Float) {
                    // Lets the parent take edge swipes only while unzoomed, so paging works at
                    // scale 1 but dragging a zoomed image pans it.
                    setAllowParentInterceptOnEdge(scale == 1f)
                }
            })
        }

        // Recording the holder lets isZoomedAt and resetZoomAt locate it by position.
        return ImageViewHolder(photoView).also { holders.add(it) }
    }

    fun resetZoomAt(position: Int): Unit? {
        return holders.find { it.currentPosition() == position }?.resetScale()
    }

    inner class ImageViewHolder(itemView: View) : BaseAdapter.BaseViewHolder(itemView) {

        private val photoView: ZoomableImageView = (itemView as ZoomableImageView)

        fun bindImage(position: Int) {
            bindPosition(position)

            imageLoader.load(photoView, images[position])
        }

        fun isZoomed() = photoView.scale > 1.0f

        fun resetScale() {
            photoView.animateToMinimumScale(true)
        }
    }

}
