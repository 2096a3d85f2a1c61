/*
 * Builds the one API client that all screens share and installs a cookie store for the whole
 * process. Screens reach the client through get(context).apiComponent. The client is created on
 * first use, so the endpoint property has to be set before any screen asks for it.
 */
package com.lannoren.appmakerstorenative

import android.app.Application
import android.content.Context
import com.google.gson.Gson
import com.lannoren.appmakerstorenative.data.network.LannorenApi
import retrofit.RestAdapter
import retrofit.converter.GsonConverter
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

class AMSApplication : Application() {
    /**
     * Holder that passes the Retrofit-made LannorenApi proxy to the screens.
     */
    class ApiComponent(val api: LannorenApi)

    // The endpoint is the system property "api.endpoint" (a run or test points it at the backend stand-in).
    val apiComponent: ApiComponent by lazy {
        val endpoint = System.getProperty("api.endpoint") ?: LannorenApi.BASE_URL
        /**
         * Retrofit parses responses with a plain Gson instance, so JSON keys must match the entity
         * field names unless those classes say otherwise.
         */
        ApiComponent(RestAdapter.Builder().setEndpoint(endpoint).setConverter(GsonConverter(Gson())).build()
                .create(LannorenApi::class.java))
    }

    override fun onCreate() {
        super.onCreate()
        // HttpURLConnection keeps the backend's session cookie (the cart before sign-in) in this store.
        CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ALL))
    }

    companion object {
        /**
         * The cast works from any Activity or Fragment context in this process, and throws
         * ClassCastException if the manifest names another Application class.
         */
        @JvmStatic fun get(context: Context): AMSApplication = context.applicationContext as AMSApplication
    }
}
