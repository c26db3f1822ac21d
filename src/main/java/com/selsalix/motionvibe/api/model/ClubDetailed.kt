/*
 * A club as the OrganizationsAsClubs answer gives it: its ClubID and name.
 */
package com.selsalix.motionvibe.api.model

import com.google.gson.annotations.SerializedName

class ClubDetailed(
    @SerializedName("ClubID") val id: Int,
    @SerializedName("Name") val name: String
)
