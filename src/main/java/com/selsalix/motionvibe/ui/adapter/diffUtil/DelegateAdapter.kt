/*
 * Each row type's ordinal serves as RecyclerView's view type and is mapped back through
 * ViewType.values() to a layout when a holder is made. Items both choose their layout and bind it,
 * so the adapter itself holds no view logic.
 */
package com.selsalix.motionvibe.ui.adapter.diffUtil

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.motionvibe.ui.adapter.ViewType

/** Shows DiffUtilDisplayableItems, each in the layout of its view type; each item binds its own view. */
class DelegateAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Iterable<DiffUtilDisplayableItem> {
    private var items: List<DiffUtilDisplayableItem> = emptyList()

    fun updateItems(newItems: List<DiffUtilDisplayableItem>) {
        val oldItems = items
        // items is replaced before the diff is dispatched, so getItemCount and onBindViewHolder
        // already see the new list when RecyclerView applies the changes.
        items = newItems
        // calculateDiff runs synchronously on the calling thread.
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = newItems.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                oldItems[oldPosition].isSameItem(newItems[newPosition])
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                oldItems[oldPosition].isSameContent(newItems[newPosition])
        }).dispatchUpdatesTo(this)
    }

    fun isEmpty() = items.isEmpty()

    override fun iterator() = items.iterator()

    override fun getItemCount() = items.size

    /**
     * E.g. SUB_NAV_ITEM gives 1, and onCreateViewHolder then inflates values()[1].layoutId.
     */
    override fun getItemViewType(position: Int) = items[position].getViewType().ordinal

    /**
     * The holder is an empty anonymous subclass, since the item binds itemView directly.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(ViewType.values()[viewType].layoutId, parent, false)
        ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        items[position].bind(holder.itemView)
    }
}
