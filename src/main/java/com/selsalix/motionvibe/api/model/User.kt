/*
 * Represents the signed-in account as a Gson-mapped record kept under the single
 * shared-preferences key "user" through GsonSharedPreference. save, get and clear all target that
 * key, so at most one user is stored at a time. The login and user-info helpers wrap service
 * Observables and save the returned user only when its appUserId is nonzero, while the signup
 * helpers turn a zero id into an error. updateFavoriteClub chains a server update, a refetch that
 * re-saves the user and a fetch of the new club, in that order.
 */
package com.selsalix.motionvibe.api.model

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.annotations.SerializedName
import com.selsalix.motionvibe.BuildConfig
import com.selsalix.motionvibe.api.AppService
import com.selsalix.motionvibe.api.LoginService
import com.selsalix.motionvibe.utils.GsonSharedPreference
import io.reactivex.Observable

/**
 * Each property is filled from the server JSON key named in its SerializedName annotation; the
 * companion methods treat an appUserId of 0 as a failed or absent account.
 */
class User(
        @SerializedName("SessionID") val sessionId: String?,
        @SerializedName("AppUserID") val appUserId: Int,
        @SerializedName("NetworkUserName") val networkUserName: String?,
        @SerializedName("Password") val password: String?,
        @SerializedName("FirstName") val firstName: String?,
        @SerializedName("LastName") val lastName: String?,
        @SerializedName("ProfileFileNameMobile") val profileFileName: String?,
        @SerializedName("Email") val email: String?,
        @SerializedName("ScreenName") val screenName: String?,
        @SerializedName("MemberID") val memberId: String?,
        @SerializedName("FullName") val fullName: String?,
        @SerializedName("FavoriteOrganizationID") val favoriteOrganizationID: Int,
        @SerializedName("DeviceToken") val deviceToken: String?,
        @SerializedName("PrimaryClubID") val primaryClubID: String?,
        @SerializedName("About") val about: String?,
        @SerializedName("TotalCheckIns") val totalCheckIns: Int?,
        @SerializedName("MemberType") val memberType: String?
) {
    /**
     * This overwrites whatever user was stored before, because get and clear use the same key and
     * a new GsonSharedPreference on each call.
     */
    fun save(context: Context) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val gsonSharedPreference = GsonSharedPreference(sharedPreferences, "user", User::class.java)
        gsonSharedPreference.value = this
    }

    fun getFavoriteOrganization(appService: AppService): Observable<Organization> {
        return appService.getOrganization(organizationId = favoriteOrganizationID)
    }

    fun getScheduleList(appService: AppService): Observable<List<ScheduleItem>> {
        return appService.getScheduleList(appUserId = appUserId)
    }

    /**
     * Every parameter defaults to the current property value, so a caller names only what changes
     * while the full set is still sent. For example, updateInfo(s, newHomeClubId = 5) resends the
     * existing names, login and email with club 5. A null user name or password is sent as an
     * empty string, but null names and email pass through as null.
     */
    fun updateInfo(
            appService: AppService,
            newAppUserId: Int = appUserId,
            newFirstName: String? = firstName,
            newLastName: String? = lastName,
            newUserName: String? = networkUserName,
            newPassword: String? = password,
            newEmail: String? = email,
            newNetworkId: Int = BuildConfig.NETWORK_ID,
            newHomeClubId: Int = favoriteOrganizationID
    ): Observable<List<IdValueResponse>> {
        return appService.updateUser(
                newAppUserId,
                newFirstName,
                newLastName,
                newUserName ?: "",
                newPassword ?: "",
                newEmail,
                newNetworkId,
                newHomeClubId
        )
    }

    fun getOrganizationsAsClubs(
            appService: AppService
    ): Observable<List<ClubDetailed>> {
        return appService.getOrganizationsAsClubs()
    }

    fun updateFavoriteClub(appService: AppService,newHomeClubId: Int, context: Context,  sessionId: String): Observable<Organization> {
        // The steps run strictly in order: the update's response is dropped, then take(1) ends the
        // refetch after its first user so andThen can continue. This instance is never changed;
        // the new club reaches storage only through the save inside getAppUserInfo. An error in
        // any step ends the chain.
        return updateInfo(appService, newHomeClubId = newHomeClubId)
                .ignoreElements().andThen(getAppUserInfo(appService,sessionId,context)
                .take(1).ignoreElements())
                .andThen(appService.getOrganization(organizationId = newHomeClubId))
    }

    companion object {
        fun get(context: Context): User? {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val gsonSharedPreference = GsonSharedPreference(sharedPreferences, "user", User::class.java)
            return gsonSharedPreference.value
        }

        /**
         * Unit is emitted even when the returned appUserId is 0, in which case nothing is saved,
         * so success here does not prove that a user is stored. onComplete is never called.
         */
        fun login(loginService: LoginService, context: Context, username: String, password: String): Observable<Unit> {
            return Observable.create { source ->
                loginService.login(username, password).subscribe({
                    if (it.appUserId != 0) {
                        it.save(context)
                    }
                    source.onNext(Unit)
                }, {
                    source.onError(it)
                })
            }
        }

        /**
         * A nonzero user is emitted without being saved, unlike login.
         */
        fun signupBarcode(loginService: LoginService,
                    barcode:String,
                    firstName: String,
                    lastName: String,
                    email: String
                    ): Observable<User> {
            return Observable.create { source ->
                loginService.loginInsert(barcode, firstName, lastName, email).subscribe({
                    if (it.appUserId!=0){
                        source.onNext(it)

                    }else{
                        source.onError(Exception("Wrong last name"))
                    }
                }, {
                    source.onError(it)
                })
            }
        }

        /**
         * Only the first element of the register response is checked, and its ID is compared as
         * the string "0" rather than as a number.
         */
        fun signup(
                loginService: LoginService,
                email: String,
                firstName: String,
                company: String,
                newAppUserId: Int = 0,
                newHomeClubId: Int = 0,
                newPassword: String = "",
                newUserName: String = "",
                lastName: String
        ): Observable<IdValueResponse> {
            return Observable.create { source ->
                loginService.register(
                        newAppUserId,
                        firstName,
                        lastName,
                        newUserName,
                        newPassword,
                        homeClubId = newHomeClubId,
                        company = company,
                        email = email
                ).subscribe({
                    if (it.first().getID() != "0") {
                        source.onNext(it.first())
                    }else{
                        source.onError(Exception("Wrong last name"))
                    }
                }, {
                    source.onError(it)
                })


            }
        }

        /**
         * This is the counterpart of save and writes null to the same "user" key.
         */
        fun clear(context: Context) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val gsonSharedPreference = GsonSharedPreference(sharedPreferences, "user", User::class.java)
            gsonSharedPreference.value = null
        }

        /**
         * Unlike login, a zero appUserId is reported as an error here.
         */
        fun getAppUserInfo(appService: AppService, sessionId: String, context: Context): Observable<User> {
            return Observable.create { source ->
                appService.getUserInfo(sessionId).subscribe({
                    if (it.appUserId == 0) {
                        source.onError(Exception("Failed to update user info"))
                    } else {
                        // Saving before onNext means a subscriber that calls get as soon as it
                        // receives the value already reads the refreshed user.
                        it.save(context)
                        source.onNext(it)
                    }
                }, {
                    source.onError(it)
                })
            }
        }
    }
}
