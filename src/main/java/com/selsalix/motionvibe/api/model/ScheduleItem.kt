/*
 * One scheduled class; the start time stays the service's string, unparsed.
 */
package com.selsalix.motionvibe.api.model

import com.google.gson.annotations.SerializedName

class ScheduleItem(
    @SerializedName("ClassName") val className: String,
    @SerializedName("OrganizationID") val organizationID: Int,
    @SerializedName("StartTime") val startTime: String
)
