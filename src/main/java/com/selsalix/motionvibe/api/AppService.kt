/*
 * Retrofit calls to the club web service, each returned as an RxJava Observable that the caller
 * subscribes to and schedules. Reads pass ids as query parameters. Writes are form posts whose
 * answer is a list of IdValueResponse.
 */
package com.selsalix.motionvibe.api

import com.selsalix.motionvibe.api.model.ClubDetailed
import com.selsalix.motionvibe.api.model.IdValueResponse
import com.selsalix.motionvibe.api.model.Organization
import com.selsalix.motionvibe.api.model.ScheduleItem
import com.selsalix.motionvibe.api.model.User
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AppService {
    @GET("Organization")
    fun getOrganization(@Query("OrganizationID") organizationId: Int): Observable<Organization>

    @GET("Organizations")
    fun getOrganizations(): Observable<List<Organization>>

    @GET("OrganizationsAsClubs")
    fun getOrganizationsAsClubs(): Observable<List<ClubDetailed>>

    @GET("ScheduleList")
    fun getScheduleList(@Query("AppUserID") appUserId: Int): Observable<List<ScheduleItem>>

    /** The session's user; AppUserID 0 when the session is unknown. */
    @GET("UserInfo")
    fun getUserInfo(@Query("SessionID") sessionId: String): Observable<User>

    @FormUrlEncoded
    @POST("UpdateUser")
    fun updateUser(
        @Field("AppUserID") appUserId: Int,
        @Field("FirstName") firstName: String?,
        @Field("LastName") lastName: String?,
        @Field("UserName") userName: String,
        @Field("Password") password: String,
        @Field("Email") email: String?,
        @Field("NetworkID") networkId: Int,
        @Field("HomeClubID") homeClubId: Int
    ): Observable<List<IdValueResponse>>

    /**
     * MainActivity reloads the user after this post to show the new check-in count.
     */
    @FormUrlEncoded
    @POST("CheckIn")
    fun checkIn(@Field("AppUserID") appUserId: Int, @Field("OrganizationID") organizationId: Int): Observable<List<IdValueResponse>>
}
