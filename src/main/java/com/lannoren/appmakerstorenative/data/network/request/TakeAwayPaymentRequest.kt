/*
 * Finishes checkout for one gadget on a worker thread, choosing the call by payment alias.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.network.LannorenApi
import com.lannoren.appmakerstorenative.data.user_realm.UserToken

/** Completes the session's cart with the payment solution alias: "cash", "invoice" or "points". */
class TakeAwayPaymentRequest(private val gadgetId: Long, private val payment: String?) : AppRequest<ErrorResponse>() {
    override fun loadDataFromNetwork(api: LannorenApi): ErrorResponse {
        val token = UserToken.getStaticToken()
        // The token is read when the request runs. Only "invoice" and "points" have their own
        // calls. "cash", null and any other alias go to takeAwayProcessOrder, whose map holds
        // api_session_token when a token exists and is empty otherwise.
        return when (payment) {
            "invoice" -> api.takeAwayRequestInvoice(gadgetId, token)
            "points" -> api.takeAwayPointsPurchase(gadgetId, token)
            else -> api.takeAwayProcessOrder(gadgetId, listOfNotNull(token?.let { "api_session_token" to it }).toMap())
        }
    }
}
