/*
 * Posts a new delivery location as JSON. A null location sends an empty object; otherwise Gson's
 * tree of it is sent with null fields left out, so DeliveryLocation() gives {"id":0}.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.network.LannorenApi

class CreateDeliveryLocationRequest(private val location: DeliveryLocation?) : AppRequest<DeliveryLocation>() {
    override fun loadDataFromNetwork(api: LannorenApi): DeliveryLocation =
            api.createDeliveryLocation(location?.let { Gson().toJsonTree(it) } as? JsonObject ?: JsonObject())
}
