/*
 * Reorders a past order into the gadget's cart and returns the resulting order. The session token
 * goes in a JSON body, where a null token becomes JSON null.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.LannorenApi
import com.lannoren.appmakerstorenative.data.user_realm.UserToken

class TakeAwayReorderRequest(private val gadgetId: Long, private val orderId: Long) : AppRequest<TakeAwayOrder>() {
    override fun loadDataFromNetwork(api: LannorenApi): TakeAwayOrder =
            api.takeAwayReorder(gadgetId, orderId, JsonObject().apply { addProperty("api_session_token", UserToken.getStaticToken()) })
}
