/*
 * Holds the catalogue's navigation state and turns view events into requests. Requests go through
 * the attached view's fragment (gadgetId, spice manager, realm), so nothing is sent while no view
 * is attached or the view is not a TakeAwayBaseFragment. Answers that arrive after the category or
 * query changed are dropped by comparing them with the state captured when they were sent. Cart
 * changes update CartController before the view is told to refresh.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.LannorenApi
import com.lannoren.appmakerstorenative.data.network.request.ApiCallRequest
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayGadgetItemWrapper
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.AutoScrollPositionsHolder
import com.lannoren.appmakerstorenative.managers.CartController

// current: the category shown (null: the top level); search: the active query (the products of all the gadget's categories).
class TakeAwayMainPresenter : TakeAwayMainMvpPresenter {
    /**
     * Set by attachView and cleared by detachView. Every callback reads it again, so answers that
     * arrive after detaching reach no view.
     */
    private var view: TakeAwayMainView? = null
    private var current: RealmTakeAwayItem? = null
    private var search: String? = null

    /**
     * null when no view is attached or the view is not a fragment, which makes the request methods
     * return early.
     */
    private val fragment get() = view as? TakeAwayBaseFragment

    override fun restoreState(item: RealmTakeAwayItem?, returnToRoot: Boolean) {
        current = item
    }

    override fun attachView(view: TakeAwayMainView) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }

    override fun getCurrentCategory() = current

    override fun viewIsReady() {
        val v = view ?: return
        fragment?.setHasOptionsMenu(true) // the fragment builds its menu (search, view mode) but never asks for it
        v.adjustCategoryPicker()
        v.setActionBarTitle(current)
        // containsProducts is false at the top level (null). It is true for a category with no
        // children, because all is true on an empty list.
        v.initUI(current, containsProducts(current))
    }

    // A category whose children are products, or that has no sub-categories.
    private fun containsProducts(item: RealmTakeAwayItem?) = item != null && item.items.all { it.type == "item" }

    override fun fetchProducts(page: Int, replace: Boolean) {
        val f = fragment ?: return
        // Captured now so the answer can be checked against the state at send time.
        val category = current
        val query = search
        val request = ApiCallRequest {
            // An empty or null query browses the captured category (null for the top level),
            // PER_PAGE rows per page. A query is sent without a category id, with "all" and "item"
            // as its last two arguments.
            if (query.isNullOrEmpty()) it.getTakeAwayGadgetItems(f.gadgetId, category?.id, page, PER_PAGE, null, null, null)
            else it.getTakeAwayGadgetItems(f.gadgetId, null, page, PER_PAGE, query, "all", "item")
        }
        view?.showBottomProgress(true)
        f.singleThreadSpiceManager.execute(request, object : BaseErrorRequestListener<TakeAwayGadgetItemWrapper>(f.activity) {
            override fun onRequestSuccess(result: TakeAwayGadgetItemWrapper?) {
                // Answers for a category or query left meanwhile are dropped.
                if (result != null && category === current && query == search)
                    // === compares identity, so a category replaced by another object, even one
                    // with the same id, drops the answer. Search results get no header item.
                    view?.processGadgetItemsResponse(if (query.isNullOrEmpty()) category else null, result, page, replace)
            }

            override fun onRequestFinished(success: Boolean) {
                // Hides the progress whatever the outcome.
                view?.showBottomProgress(false)
            }
        })
    }

    /**
     * Later pages are always added, never replacing the list.
     */
    override fun onLoadMore(page: Int) = fetchProducts(page, false)

    // Restarts the list for the query (empty: the category again).
    override fun searchQuery(query: String) {
        search = query
        // With no category, a new empty RealmTakeAwayItem is passed.
        view?.initCurrentItem(current ?: RealmTakeAwayItem(), true)
        // A non-empty query hides the header (null item) and always counts as listing products.
        view?.initUI(if (query.isEmpty()) current else null, query.isNotEmpty() || containsProducts(current))
    }

    override fun openNeighbor(isNext: Boolean) {
        val f = fragment ?: return
        val category = current ?: return
        // No neighbour browsing happens during a search or at the top level.
        if (!search.isNullOrEmpty()) return
        f.singleThreadSpiceManager.execute(ApiCallRequest { it.getTakeAwayNextCategoryItems(f.gadgetId, category.id, if (isNext) "next" else "prev") },
                object : BaseErrorRequestListener<RealmTakeAwayItem>(f.activity) {
                    override fun onRequestSuccess(result: RealmTakeAwayItem?) {
                        val v = view
                        // Ignored if the user left that category in the meantime.
                        if (v == null || result == null || category !== current) return
                        current = result
                        // isNext gives the view the direction of the move.
                        v.initCurrentItem(result, isNext)
                        v.setActionBarTitle(result)
                        v.initUI(result, containsProducts(result))
                    }
                })
    }

    override fun onCategoryPickerPressed() {
        view?.showCategoryChooser(current)
    }

    // null: the top level.
    override fun onCategoryChooserPicked(item: RealmTakeAwayItem?) {
        if (item == null) view?.openRootLevel() else view?.loadChildFragment(item, true, true)
    }

    override fun onItemClicked(item: RealmTakeAwayItem) {
        // Before opening the tapped row, records its id for the current category, keyed by the
        // category's id.
        current?.let { AutoScrollPositionsHolder.setIdForCategory(it.id, item.id) }
        // Products and sub-categories alike open as a child screen.
        view?.loadChildFragment(item, true, false)
    }

    // Adding a product not in the cart yet that has a minimum quantity asks first, then adds that many.
    override fun onAddRemoveItemClicked(product: RealmTakeAwayItem, isAdded: Boolean) {
        val f = fragment ?: return
        // Removal sends the user token; no minimum check applies to it.
        if (!isAdded) return changeCart(f) { it.takeAwayRemoveFromCartFast(f.gadgetId, product.id, UserToken.getStaticToken()) }
        val min = product.minQuantity
        val add = { qty: Int -> changeCart(f) { it.takeAwayAddToCartFast(f.gadgetId, product.id, TakeAwayAddToCartEntity(quantity = qty)) } }
        // For example, with minQuantity 3 and none in the cart, the alert asks first and its OK
        // adds 3. With one already in the cart, or with a minimum of 1, a tap adds 1.
        if (min > 1 && CartController.getInstance().getTotalProductCount(f.realm, f.gadgetId, product.id) == 0)
            view?.showBaseQtyMinAmountAlert(min) { add(min) }
        else add(1)
    }

    private fun changeCart(f: TakeAwayBaseFragment, call: (LannorenApi) -> TakeAwayAddToCartResponse) {
        f.singleThreadSpiceManager.execute(ApiCallRequest(call), object : BaseErrorRequestListener<TakeAwayAddToCartResponse>(f.activity) {
            override fun onRequestSuccess(result: TakeAwayAddToCartResponse?) {
                // The realm of a detached fragment is not touched.
                if (!f.isAdded) return
                CartController.getInstance().updateCart(result?.cart, f.realm, f.gadgetId)
                // The view is read when the answer arrives, so after detachView the refresh is
                // skipped while the cart is still updated.
                view?.onCartUpdated()
            }
        })
    }

    companion object {
        /**
         * Page size for every catalogue request.
         */
        const val PER_PAGE = 10
    }
}
