/*
 * Fetches past orders for the given period string, which goes to the api unchanged, and returns
 * them in a TakeAwayOrdersResponse.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrdersResponse
import com.lannoren.appmakerstorenative.data.network.LannorenApi

class OrderHistoryRequest(private val period: String) : AppRequest<TakeAwayOrdersResponse>() {
    override fun loadDataFromNetwork(api: LannorenApi): TakeAwayOrdersResponse = api.getOrderHistory(period)
}
