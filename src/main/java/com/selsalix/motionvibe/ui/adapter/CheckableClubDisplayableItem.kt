/*
 * The checked state lives in the item rather than the view, so it survives the row being rebound.
 * A click reports only a change to checked, not an uncheck.
 */
package com.selsalix.motionvibe.ui.adapter

import android.view.View
import android.widget.CheckBox
import com.selsalix.motionvibe.api.model.Organization
import com.selsalix.motionvibe.ui.adapter.diffUtil.DiffUtilDisplayableItem

/** A club row with a check box; checking it hands the organization to onChecked. */
class CheckableClubDisplayableItem(
    val organization: Organization,
    var isItemChecked: Boolean,
    private val onChecked: (Organization) -> Unit
) : DiffUtilDisplayableItem {

    override fun getViewType() = ViewType.CHECKABLE_CLUB

    override fun bind(view: View) {
        val check = view as CheckBox
        check.text = organization.name
        check.isChecked = isItemChecked
        check.setOnClickListener {
            // The box has already toggled when the click arrives, so its new state is copied, not
            // flipped.
            isItemChecked = check.isChecked
            if (isItemChecked) onChecked(organization)
        }
    }

    /**
     * Rows match by organization id, and their contents also match by checked state, so DiffUtil
     * redraws a row whose state changed.
     */
    override fun isSameItem(other: DiffUtilDisplayableItem) =
        other is CheckableClubDisplayableItem && other.organization.organizationID == organization.organizationID

    override fun isSameContent(other: DiffUtilDisplayableItem) =
        isSameItem(other) && (other as CheckableClubDisplayableItem).isItemChecked == isItemChecked
}
