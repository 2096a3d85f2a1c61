/*
 * The screen operations that TakeAwayMainPresenter calls on the catalogue fragment: setting up
 * levels and titles, showing loaded pages and progress, confirming minimum quantities, moving to
 * child or root levels, and refreshing after cart changes.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayGadgetItemWrapper

interface TakeAwayMainView {
    fun initCurrentItem(item: RealmTakeAwayItem, isNext: Boolean)
    fun initUI(item: RealmTakeAwayItem?, currentLevelContainsProducts: Boolean)
    fun adjustCategoryPicker()
    fun setActionBarTitle(item: RealmTakeAwayItem?)
    fun showCategoryChooser(item: RealmTakeAwayItem?)
    fun processGadgetItemsResponse(headerItem: RealmTakeAwayItem?, wrapper: TakeAwayGadgetItemWrapper, page: Int, replaceResults: Boolean)
    fun showBottomProgress(show: Boolean)
    /**
     * okUnit is what confirming does; the presenter passes a call that adds qty to the cart.
     */
    fun showBaseQtyMinAmountAlert(qty: Int, okUnit: () -> Unit)
    fun loadChildFragment(item: RealmTakeAwayItem, addToBackStack: Boolean, returnToRoot: Boolean)
    fun onCartUpdated()
    fun openRootLevel()
}
