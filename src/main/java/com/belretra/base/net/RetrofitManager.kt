/*
 * Holds the single Retrofit service for licence checks. init builds it with Gson and with the
 * RxJava2 adapter wrapped in BaseDtoCallAdapterFactory, and getService hands it out.
 */
package com.belretra.base.net

import android.content.Context
import app.api.BaseDtoCallAdapterFactory
import com.belretra.base.net.request.CheckRequest
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

object RetrofitManager {

    private var service: ApiService? = null

    fun init(context: Context, baseUrl: String) {
        service = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(BaseDtoCallAdapterFactory(RxJava2CallAdapterFactory.create()))
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Throws NullPointerException if init has not run; after a second init, calls through
     * getService reach the new base URL.
     */
    fun getService(): ApiService = service!!

    interface ApiService {
        @POST
        fun checkLicense(@Url url: String, @Body request: CheckRequest): Observable<String>
    }
}
