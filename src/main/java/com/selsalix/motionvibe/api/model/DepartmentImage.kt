/*
 * One department tile of a club; the image URL may be null, but the link may not.
 */
package com.selsalix.motionvibe.api.model

import com.google.gson.annotations.SerializedName

class DepartmentImage(
    @SerializedName("DepartmentName") val departmentName: String,
    @SerializedName("ImageUrl") val imageUrl: String?,
    @SerializedName("LinkUrl") val linkUrl: String
)
