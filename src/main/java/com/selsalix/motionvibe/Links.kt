/*
 * Vibe page addresses are built on the build's API URL, not on the api.url property that App
 * reads.
 */
package com.selsalix.motionvibe

object Links {
    fun vibe() = "${BuildConfig.API_URL}vibe"

    fun vibeWithPros(appUserId: Int, organizationId: Int) =
        "${BuildConfig.API_URL}vibe/pros?AppUserID=$appUserId&OrganizationID=$organizationId"
}
