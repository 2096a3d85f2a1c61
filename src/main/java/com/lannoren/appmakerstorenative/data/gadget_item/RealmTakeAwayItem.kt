/*
 * Stored in Realm and also a GsonParcelable. Every relation points at this same class: the child
 * list, the root link, sizes and add-ons. A size or add-on therefore has the same price,
 * initialPrice and photo fields as a product, and one nested JSON tree maps onto it without any
 * other types.
 */
package com.lannoren.appmakerstorenative.data.gadget_item

import com.lannoren.appmakerstorenative.data.GsonParcelable
import com.lannoren.appmakerstorenative.data.gsonCreator
import com.lannoren.appmakerstorenative.data.realm.RealmLong
import io.realm.RealmList
import io.realm.RealmObject

/**
 * A take-away product (type "item") or category (type "category"). items: a category's children;
 * rootItem: the top-level category it belongs to; minQuantity: the base minimum quantity;
 * sizes / subProducts: a product's size variants and add-on products.
 */
class RealmTakeAwayItem(
    var id: Long = 0,
    var type: String? = null,
    var name: String? = null,
    var description: String? = null,
    var price: Float = 0f,
    var initialPrice: Float = 0f,
    var photo: String? = null,
    var parentId: Long = 0,
    var totalPagesCount: Int = 0,
    var subGadgetIds: RealmList<RealmLong>? = RealmList(),
    var rootItem: RealmTakeAwayItem? = null,
    var items: RealmList<RealmTakeAwayItem> = RealmList(),
    var minQuantity: Int = 1,
    var isNew: Boolean = false,
    var isHot: Boolean = false,
    var sizes: RealmList<RealmTakeAwayItem> = RealmList(),
    var subProducts: RealmList<RealmTakeAwayItem> = RealmList()
) : RealmObject(), GsonParcelable {
    companion object { @JvmField val CREATOR = gsonCreator<RealmTakeAwayItem>() }
}
