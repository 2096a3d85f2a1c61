/*
 * Loads the delivery locations on a worker thread. No parameters are sent, and the list arrives
 * inside DeliveryLocationList.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.network.LannorenApi

/** The signed-in user's delivery locations (the session cookie identifies the user). */
class GetDeliveryLocationsRequest : AppRequest<DeliveryLocation.DeliveryLocationList>() {
    override fun loadDataFromNetwork(api: LannorenApi) = api.getDeliveryLocations()
}
