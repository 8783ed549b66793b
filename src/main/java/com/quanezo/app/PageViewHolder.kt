package com.quanezo.app

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * ViewHolder for page container.
 */
class PageViewHolder(container: FrameLayout) : RecyclerView.ViewHolder(container)
