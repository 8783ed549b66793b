/*
 * Supplies each prebuilt page view to a RecyclerView by placing it inside a full-size FrameLayout
 * container, moving the page out of any earlier parent on bind and detaching it again on recycle.
 */
package com.quanezo.app

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter that hosts each page view in its own container.
 */
class PageAdapter(private val pages: List<ViewGroup>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val container = FrameLayout(parent.context)
        container.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The container starts empty; the page is attached only in onBindViewHolder.
        return PageViewHolder(container)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val container = holder.itemView as FrameLayout
        val page = pages[position]
        // Prevent crash if view is already attached elsewhere
        if (page.parent != container) {
            (page.parent as? ViewGroup)?.removeView(page)
            // Clearing first keeps exactly one child per container.
            container.removeAllViews()
            container.addView(page)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder.itemView as FrameLayout).removeAllViews()
        // Detaching on recycle frees the page so another container can adopt it later.
        super.onViewRecycled(holder)
    }

    override fun getItemCount() = pages.size

    /**
     * Giving each position its own view type means a recycled container is only reused for the
     * same page.
     */
    override fun getItemViewType(position: Int) = position
}
