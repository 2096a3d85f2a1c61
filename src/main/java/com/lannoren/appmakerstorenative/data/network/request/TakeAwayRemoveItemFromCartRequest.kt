/*
 * Removes one cart item on a worker thread. A null itemType is sent as an empty string, and the
 * result is always null.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.network.LannorenApi
import com.lannoren.appmakerstorenative.data.user_realm.UserToken

class TakeAwayRemoveItemFromCartRequest(private val gadgetId: Long, private val itemType: String?, private val itemId: Long) : AppRequest<Void>() {
    override fun loadDataFromNetwork(api: LannorenApi): Void? {
        api.takeAwayRemoveItemFromCart(gadgetId, itemType.orEmpty(), itemId, UserToken.getStaticToken())
        return null
    }
}
