package com.selsalix.motionvibe.ui.adapter.diffUtil

import android.view.View
import com.selsalix.motionvibe.ui.adapter.ViewType

/** A row of a DelegateAdapter: it names its layout, binds its view and compares itself for DiffUtil. */
interface DiffUtilDisplayableItem {
    fun getViewType(): ViewType
    fun bind(view: View)
    fun isSameItem(other: DiffUtilDisplayableItem): Boolean
    fun isSameContent(other: DiffUtilDisplayableItem): Boolean
}
