/*
 * Base of every request that AppSpiceManager runs. loadDataFromNetwork receives the api and either
 * returns the result or throws; a throw becomes a failure callback.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.network.LannorenApi

// A background call; AppSpiceManager runs it off the main thread. Void requests return null.
abstract class AppRequest<T> {
    abstract fun loadDataFromNetwork(api: LannorenApi): T?
}

// One-off call of a LannorenApi method, e.g. ApiCallRequest { it.getCountryItems() }.
class ApiCallRequest<T>(private val call: (LannorenApi) -> T?) : AppRequest<T>() {
    override fun loadDataFromNetwork(api: LannorenApi): T? = call(api)
}
