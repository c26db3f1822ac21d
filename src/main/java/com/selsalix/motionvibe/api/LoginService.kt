/*
 * Form posts made before the user has a session. Two of them deserialize a User with Gson, and
 * registration yields write results.
 */
package com.selsalix.motionvibe.api

import com.selsalix.motionvibe.api.model.IdValueResponse
import com.selsalix.motionvibe.api.model.User
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface LoginService {
    @FormUrlEncoded
    @POST("Login")
    fun login(@Field("UserName") username: String, @Field("Password") password: String): Observable<User>

    /** Verifies a member by barcode and last name; an unknown one comes back with AppUserID 0. */
    @FormUrlEncoded
    @POST("LoginInsert")
    fun loginInsert(
        @Field("Barcode") barcode: String,
        @Field("FirstName") firstName: String,
        @Field("LastName") lastName: String,
        @Field("Email") email: String
    ): Observable<User>

    /**
     * Unlike updateUser, every parameter here is non-null, so each field is sent.
     */
    @FormUrlEncoded
    @POST("Register")
    fun register(
        @Field("AppUserID") appUserId: Int,
        @Field("FirstName") firstName: String,
        @Field("LastName") lastName: String,
        @Field("UserName") userName: String,
        @Field("Password") password: String,
        @Field("HomeClubID") homeClubId: Int,
        @Field("Company") company: String,
        @Field("Email") email: String
    ): Observable<List<IdValueResponse>>
}
