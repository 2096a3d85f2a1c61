/*
 * Ties the take-away activity to the cart. attachView opens a Realm and subscribes to
 * CartController, viewIsReady loads the tab items and the server cart, and detachView unsubscribes
 * and closes the Realm. Every callback checks view or realm for null, so replies that arrive after
 * detachView are dropped.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.activity

import com.lannoren.appmakerstorenative.BaseGadgetActivity
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.ApiCallRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayShowCartItemsRequest
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems
import com.lannoren.appmakerstorenative.managers.CartController
import io.realm.Realm

class TakeAwayActivityPresenter : TakeAwayActivityMvpPresenter {
    private var view: TakeAwayActivityView? = null
    private var realm: Realm? = null
    private var gadgetId = 0L
    /**
     * Kept in a field so that removeListener receives the very same instance that addListener got.
     */
    private val cartListener = { updateBadge() }

    override fun attachView(view: TakeAwayActivityView) {
        this.view = view
        realm = Realm.getDefaultInstance()
        // The view must be a BaseGadgetActivity, or this cast throws.
        gadgetId = (view as BaseGadgetActivity).mGadgetId
        CartController.getInstance().addListener(cartListener)
    }

    override fun onMainFragmentLoaded() {}

    // Loads the tab items and the server's cart (the badge); BaseGadgetActivity calls initGadget itself.
    override fun viewIsReady() {
        val activity = view as? TakeAwayActivity ?: return
        updateBadge()
        val spiceManager = activity.singleThreadSpiceManager
        spiceManager.execute(ApiCallRequest { it.getTakeAwayTabsItems(gadgetId) }, object : BaseErrorRequestListener<TakeAwayTabsGadgetItems>(activity) {
            override fun onRequestSuccess(result: TakeAwayTabsGadgetItems?) {
                // A null result keeps the gadget's previous entry, but the view is still asked to
                // repopulate.
                if (result != null) TabsHolder.tabsMap[gadgetId] = result
                view?.populateTabsItems()
            }
        })
        spiceManager.execute(TakeAwayShowCartItemsRequest(gadgetId), object : BaseErrorRequestListener<TakeAwayOrder>(activity) {
            override fun onRequestSuccess(result: TakeAwayOrder?) {
                // The reply, null or not, goes to updateCart together with this presenter's Realm
                // and gadget.
                realm?.let { CartController.getInstance().updateCart(result, it, gadgetId) }
            }
        })
    }

    private fun updateBadge() {
        // The badge shows CartController's total for this gadget, read from this presenter's
        // Realm.
        realm?.let { view?.updateBottomBarBadge(CartController.getInstance().getTotalCount(it, gadgetId)) }
    }

    override fun detachView() {
        CartController.getInstance().removeListener(cartListener)
        view = null
        realm?.close()
        realm = null
    }
}
