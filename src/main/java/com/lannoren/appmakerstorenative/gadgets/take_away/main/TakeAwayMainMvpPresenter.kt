/*
 * The presenter side of the take-away catalogue. It keeps the current category and the search
 * query, answers the fragment's lifecycle and user actions, and drives a TakeAwayMainView attached
 * through attachView and released through detachView.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem

interface TakeAwayMainMvpPresenter {
    fun restoreState(item: RealmTakeAwayItem?, returnToRoot: Boolean)
    fun attachView(view: TakeAwayMainView)
    fun viewIsReady()
    fun getCurrentCategory(): RealmTakeAwayItem?
    fun fetchProducts(page: Int, replace: Boolean)
    fun onLoadMore(page: Int)
    fun searchQuery(query: String)
    fun openNeighbor(isNext: Boolean)
    fun onCategoryPickerPressed()
    fun onCategoryChooserPicked(item: RealmTakeAwayItem?)
    fun onItemClicked(item: RealmTakeAwayItem)
    fun onAddRemoveItemClicked(product: RealmTakeAwayItem, isAdded: Boolean)
    fun detachView()
}
