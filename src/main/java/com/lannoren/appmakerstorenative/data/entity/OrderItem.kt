/*
 * Cart and order lines as the backend sends them. Each line may carry a Product with quantity
 * limits, and may carry nested sub-product lines.
 */
package com.lannoren.appmakerstorenative.data.entity

/** A cart/order line; sub-products are OrderItems too. product and subProducts are vals, so that callers can smart-cast them after a null check. */
class OrderItem(
    val product: Product? = null,
    val subProducts: MutableList<OrderItem>? = null,
    var itemId: Long = 0,
    var itemType: String = "products",
    var name: String? = null,
    var available: Boolean = true,
    var quantity: Int = 0,
    var price: Float = 0f,
    var initialPrice: Float = 0f,
    var size: Any? = null
)

/**
 * The defaults mean unlimited stock: isQuantityNotLimited is true and maxAvailableQuantity is
 * Int.MAX_VALUE.
 */
class Product(
    var id: Long = 0,
    var addedWidgetId: Long = 0,
    var isQuantityNotLimited: Boolean = true,
    var maxAvailableQuantity: Int = Int.MAX_VALUE,
    var isDisabledInvoiceDiscount: Boolean = false,
    var deletedAt: String? = null
)
