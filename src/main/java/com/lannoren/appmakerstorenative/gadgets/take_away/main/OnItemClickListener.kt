/*
 * Receives taps on a catalogue row and on its add button (isAdded true) or remove button (false).
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem

interface OnItemClickListener {
    fun onItemClicked(item: RealmTakeAwayItem)
    fun onAddRemoveItemClicked(product: RealmTakeAwayItem, isAdded: Boolean)
}
