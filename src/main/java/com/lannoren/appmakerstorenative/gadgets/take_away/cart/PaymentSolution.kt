/*
 * Pairs a payment alias with a display name. getPaymentSolutionNameByType supplies the name for
 * cash, invoice and points only, and returns null for any other type.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.content.Context
import com.lannoren.appmakerstorenative.R

/** A payment solution of the gadget; only those this app can complete have a name. */
data class PaymentSolution(val alias: String?, val name: String?) {
    /**
     * A null name shows as an empty string wherever toString is used.
     */
    override fun toString() = name ?: ""

    companion object {
        /** Solutions offered even when the amount to pay is zero. */
        val offlineList: Collection<String> = listOf("cash", "invoice")

        fun getPaymentSolutionNameByType(context: Context, type: String?): String? = when (type) {
            "cash" -> context.getString(R.string.cart_payment_cash)
            "invoice" -> context.getString(R.string.cart_payment_invoice)
            "points" -> context.getString(R.string.cart_payment_points)
            else -> null
        }
    }
}
