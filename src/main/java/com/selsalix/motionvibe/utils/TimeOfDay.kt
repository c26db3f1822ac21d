package com.selsalix.motionvibe.utils

import java.util.Calendar

enum class TimeOfDay { Morning, Afternoon, Evening }

/** Morning until noon, afternoon until 6 pm, then evening. */
fun getTimeOfDay(): TimeOfDay = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
    in 0..11 -> TimeOfDay.Morning
    in 12..17 -> TimeOfDay.Afternoon
    else -> TimeOfDay.Evening
}
