/*
 * Handles the answer to a reorder. The returned order opens the cart through
 * TakeAwayOrderHistory.openCart together with deletedProductsCount, and the progress started by
 * the reorder button is stopped.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.order_history

import android.support.v4.app.FragmentActivity
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment

class ReorderRequestListener(private val fragment: TakeAwayBaseFragment, private val deletedProductsCount: Int, activity: FragmentActivity?)
    : BaseErrorRequestListener<TakeAwayOrder>(activity) {

    override fun onRequestSuccess(result: TakeAwayOrder?) {
        // Skipped when the fragment is gone.
        if (fragment.isAdded) TakeAwayOrderHistory.openCart(fragment, result, deletedProductsCount)
    }

    override fun onRequestFinished(success: Boolean) {
        super.onRequestFinished(success)
        // Not conditioned on success, so the progress also stops after a failure.
        fragment.stopProgress(false)
    }
}
