/*
 * Receives the orders of one period tab for TakeAwayOrderHistory. On success it stores them under
 * the tab's position and applies the history's filter again. On failure it lets the base listener
 * handle the error, then stops the history's progress.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.order_history

import android.support.v4.app.FragmentActivity
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrdersResponse
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener

/** Caches the orders of one period tab (as a mutable list: the history sorts it in place). */
class FetchOrdersListener(private val fragment: TakeAwayOrderHistory, private val tabPosition: Int, activity: FragmentActivity?)
    : BaseErrorRequestListener<TakeAwayOrdersResponse>(activity) {

    override fun onRequestSuccess(result: TakeAwayOrdersResponse?) {
        // A null result or null orders stores an empty list rather than nothing.
        fragment.mPeriodsCache[tabPosition] = ArrayList(result?.orders.orEmpty())
        fragment.applyFilter()
    }

    override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
        super.onRequestFailure(statusCode, errorResponse)
        fragment.stopProgress(true)
    }
}
