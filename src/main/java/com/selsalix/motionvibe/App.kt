/*
 * Builds one Retrofit client on first use and makes both service interfaces from it, so
 * LoginService and AppService share the base URL, the Gson converter and the RxJava 2 call
 * adapter. Screens reach the services by casting their application to App.
 */
package com.selsalix.motionvibe

import android.app.Application
import com.selsalix.motionvibe.api.AppService
import com.selsalix.motionvibe.api.LoginService
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class App : Application() {

    /**
     * The web service's address: the system property api.url where it is set, else the build's.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("api.url") ?: BuildConfig.API_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    val loginService: LoginService by lazy { retrofit.create(LoginService::class.java) }
    val appService: AppService by lazy { retrofit.create(AppService::class.java) }
}
