/*
 * Sends the cart update body for one gadget unchanged. It returns what the api returns for Void,
 * so success carries no data.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity
import com.lannoren.appmakerstorenative.data.network.LannorenApi

class TakeAwayUpdateCartItemsRequest(private val gadgetId: Long, private val entity: TakeAwayUpdateCartEntity) : AppRequest<Void>() {
    override fun loadDataFromNetwork(api: LannorenApi): Void? = api.takeAwayUpdateCartItems(gadgetId, entity)
}
