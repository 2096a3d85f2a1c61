package com.lannoren.appmakerstorenative.data.entity

/** Body of the add-to-cart routes; subProducts: sub-product id (as string) -> quantity. */
class TakeAwayAddToCartEntity(var productId: Long = 0, var quantity: Int = 1, var sizeId: Long? = null, var subProducts: Map<String, Int>? = null)

/** cart: the gadget's cart after the change. */
class TakeAwayAddToCartResponse(var cart: TakeAwayOrder? = null)
