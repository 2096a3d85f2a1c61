/*
 * Keeps a local Realm copy of each take-away gadget's cart as one RealmCartCount row per product,
 * which can be read per product or summed for the whole gadget. Every write replaces rows inside a
 * Realm transaction and then calls each registered listener directly, so views such as a badge can
 * re-read the counts.
 */
package com.lannoren.appmakerstorenative.managers

import com.lannoren.appmakerstorenative.data.entity.Product
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import io.realm.Realm
import io.realm.RealmObject

// The quantity of one product in a gadget's cart, as the server last reported it.
open class RealmCartCount(var gadgetId: Long = 0, var productId: Long = 0, var count: Int = 0) : RealmObject()

// The local copy of the carts' product counts (app Realm); listeners hear of every change (the cart badge).
class CartController private constructor() {
    private val listeners = ArrayList<() -> Unit>()

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    private fun query(realm: Realm, gadgetId: Long) = realm.where(RealmCartCount::class.java).equalTo("gadgetId", gadgetId)

    fun getTotalProductCount(realm: Realm, gadgetId: Long, productId: Long): Int =
            query(realm, gadgetId).equalTo("productId", productId).findFirst()?.count ?: 0

    fun getTotalCount(realm: Realm, gadgetId: Long): Int = query(realm, gadgetId).findAll().sumOf { it.count }

    // Replaces the gadget's counts with the order's (null: an empty cart).
    fun updateCart(order: TakeAwayOrder?, realm: Realm, gadgetId: Long) {
        val counts = LinkedHashMap<Long, Int>()
        // Items that share a product are summed: quantities 1 and 2 of product 7 give one row with
        // count 3. Items without a product are skipped.
        order?.items?.forEach { item -> item.product?.let { counts[it.id] = (counts[it.id] ?: 0) + item.quantity } }
        // The delete and the inserts run in one transaction, so readers never see the gadget half
        // rewritten.
        realm.executeTransaction { r ->
            query(r, gadgetId).findAll().deleteAllFromRealm()
            counts.forEach { (id, count) -> r.insertOrUpdate(RealmCartCount(gadgetId, id, count)) }
        }
        // The list is copied first, so a listener may add or remove listeners while it is being
        // called.
        listeners.toList().forEach { it() }
    }

    fun removeProduct(realm: Realm, gadgetId: Long, product: Product?) {
        if (product == null) return
        realm.executeTransaction { r -> query(r, gadgetId).equalTo("productId", product.id).findAll().deleteAllFromRealm() }
        listeners.toList().forEach { it() }
    }

    companion object {
        private val instance = CartController()

        @JvmStatic
        fun getInstance(): CartController = instance
    }
}
