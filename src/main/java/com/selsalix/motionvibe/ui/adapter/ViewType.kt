package com.selsalix.motionvibe.ui.adapter

import com.selsalix.motionvibe.R

/** Each row type of a DelegateAdapter with the layout that it binds. */
enum class ViewType(val layoutId: Int) {
    HOME_HEADER(R.layout.item_home_header),
    SUB_NAV_ITEM(R.layout.item_sub_nav),
    CHECKABLE_CLUB(R.layout.item_checkable_club)
}
