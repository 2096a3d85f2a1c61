/*
 * A cart or an order with its lines, tax, delivery price and total; it is parcelable through Gson
 * and sortable. compareTo passes other before this to compareValuesBy, which reverses the natural
 * order. So createdAt 2000 sorts before createdAt 1000, and at equal createdAt id 7 sorts before
 * id 5.
 */
package com.lannoren.appmakerstorenative.data.entity

import com.lannoren.appmakerstorenative.data.GsonParcelable
import com.lannoren.appmakerstorenative.data.gsonCreator

/** A cart or a placed order. status: new/approved/delivered/denied; createdAt: epoch millis. */
class TakeAwayOrder(
    var id: Long = 0,
    var number: String? = null,
    var createdAt: Long = 0,
    var status: String = "new",
    var items: MutableList<OrderItem> = ArrayList(),
    var widgets: MutableList<Long> = ArrayList(),
    var taxPercent: Float = 0f,
    var taxIsIncluded: Boolean = false,
    var taxTitle: String? = null,
    var deliveryPrice: Float = 0f,
    var total: Float = 0f
) : GsonParcelable, Comparable<TakeAwayOrder> {
    /** Newest first, then higher id first. */
    override fun compareTo(other: TakeAwayOrder) = compareValuesBy(other, this, { it.createdAt }, { it.id })

    companion object { @JvmField val CREATOR = gsonCreator<TakeAwayOrder>() }
}

/**
 * Wrapper that the order history list is read into.
 */
class TakeAwayOrdersResponse(var orders: MutableList<TakeAwayOrder> = ArrayList())
