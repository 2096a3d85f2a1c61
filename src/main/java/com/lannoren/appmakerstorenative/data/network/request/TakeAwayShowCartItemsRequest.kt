/*
 * Loads the gadget's current cart. The session token is read from the user Realm when the request
 * runs, and is null before sign-in.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.LannorenApi
import com.lannoren.appmakerstorenative.data.user_realm.UserToken

class TakeAwayShowCartItemsRequest(private val gadgetId: Long) : AppRequest<TakeAwayOrder>() {
    override fun loadDataFromNetwork(api: LannorenApi): TakeAwayOrder = api.takeAwayShowCartItems(gadgetId, UserToken.getStaticToken())
}
