/*
 * Binds one department tile: Glide loads the image through CustomCropTransformation, and a click
 * passes the name, the link and the favourite club id to onLinkClicked. index keeps equally named
 * departments apart when diffing.
 */
package com.selsalix.motionvibe.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.doOnLayout
import com.bumptech.glide.Glide
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.api.model.DepartmentImage
import com.selsalix.motionvibe.ui.adapter.diffUtil.DiffUtilDisplayableItem
import com.selsalix.motionvibe.utils.CustomCropTransformation

/**
 * A Club menu tile: the department's image and name; a click opens its link. The flagged last tile
 * of an odd count is centred in its row of two.
 */
class SubNavItemDisplayableItem(
    private val image: DepartmentImage,
    private val favoriteOrganizationID: Int,
    private val index: Int,
    private val isCentered: Boolean,
    private val appUserId: Int,
    private val onLinkClicked: (String, String, Int?) -> Unit
) : DiffUtilDisplayableItem {

    override fun getViewType() = ViewType.SUB_NAV_ITEM

    override fun bind(view: View) {
        view.findViewById<TextView>(R.id.subNavItemName).text = image.departmentName
        // Glide.with(view) ties the load to the view's host, and into() replaces any earlier load
        // into this reused ImageView.
        Glide.with(view)
            .load(image.imageUrl)
            .transform(CustomCropTransformation(view.context, 0.5f, 0.5f))
            .into(view.findViewById<ImageView>(R.id.subNavItemImage))
        view.setOnClickListener { onLinkClicked(image.departmentName, image.linkUrl, favoriteOrganizationID) }
        // doOnLayout waits for a width if there is none yet. A centred tile moves by half its
        // width, e.g. 100 px for a 200 px tile. The reset to 0 matters because the view may be
        // reused for an uncentred tile.
        view.doOnLayout { it.translationX = if (isCentered) it.width / 2f else 0f }
    }

    /**
     * Identity is position plus name, so a reordered list shows as changed rows rather than moves.
     */
    override fun isSameItem(other: DiffUtilDisplayableItem) =
        other is SubNavItemDisplayableItem && other.index == index && other.image.departmentName == image.departmentName

    override fun isSameContent(other: DiffUtilDisplayableItem) =
        isSameItem(other) && (other as SubNavItemDisplayableItem).isCentered == isCentered &&
            other.image.imageUrl == image.imageUrl && other.favoriteOrganizationID == favoriteOrganizationID
}
