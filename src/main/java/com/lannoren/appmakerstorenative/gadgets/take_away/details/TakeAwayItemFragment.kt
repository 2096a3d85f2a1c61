/*
 * Shows one product and adds it to the cart with a chosen size, checked sub-products and a
 * quantity. The product comes from the saved state or the arguments in onCreate. bind fills every
 * view from that product, and it runs again whenever previous or next replaces it, so it must
 * leave nothing of the last product behind. setQuantity and showCountInCart both read the cart
 * count through countInCart, so they follow the cart stored in realm. After a successful add, the
 * cart is updated first; only then are the count and the quantity refreshed.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.ApiCallRequest
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayMainFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayFragmentAdapter
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.utils.setTextOrHide
import com.lannoren.appmakerstorenative.view.ActionBarUtils

/**
 * A product's details (ARG_PRODUCT): price, description, photo, sizes, sub-products (when the gadget
 * shows them), a quantity (from the product's minimum while it is not in the cart), add to cart, and
 * the previous / next product of its category.
 */
class TakeAwayItemFragment : TakeAwayBaseFragment() {
    /**
     * The product on screen. It changes when a neighbour is opened, and it is what
     * onSaveInstanceState stores.
     */
    private var product: RealmTakeAwayItem? = null
    /**
     * Always at least the minimum applied by setQuantity. It is also sent as the quantity of each
     * checked sub-product.
     */
    private var quantity = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved state is read before the arguments, so after a recreation the product last
        // opened through previous or next is shown, not the first one.
        product = (savedInstanceState ?: arguments)?.getParcelable(TakeAwayMainFragment.ARG_PRODUCT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_take_away_item, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnMinus).setOnClickListener { setQuantity(quantity - 1) }
        view.findViewById<View>(R.id.btnPlus).setOnClickListener { setQuantity(quantity + 1) }
        view.findViewById<View>(R.id.btnAddToCart).setOnClickListener { addToCart() }
        view.findViewById<View>(R.id.btnPrevious).setOnClickListener { openNeighbour("prev") }
        view.findViewById<View>(R.id.btnNext).setOnClickListener { openNeighbour("next") }
        // bind needs the inflated view, so it runs here rather than in onCreate.
        bind()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(TakeAwayMainFragment.ARG_PRODUCT, product)
    }

    private fun bind() {
        // Returns without doing anything when there is no product or no view.
        val p = product ?: return
        val v = view ?: return
        ActionBarUtils.setTitle(activity, p.name ?: "")
        v.findViewById<TextView>(R.id.tvName).text = p.name
        v.findViewById<TextView>(R.id.tvDescription).setTextOrHide(p.description)
        TakeAwayFragmentAdapter.loadPhoto(v.findViewById(R.id.ivPhoto), p.photo)
        TakeAwayFragmentAdapter.bindPrice(v, p, currency)
        val spinner = v.findViewById<Spinner>(R.id.spinnerSize)
        spinner.visibility = if (p.sizes.isEmpty()) View.GONE else View.VISIBLE
        // Entries keep the order of p.sizes, so the selected position indexes sizes directly in
        // addToCart. For example, a size "Large" at 4.5 with currency "EUR" reads "Large 4.50
        // EUR".
        spinner.adapter = ArrayAdapter(v.context, android.R.layout.simple_spinner_dropdown_item,
                p.sizes.map { "${it.name} ${TakeAwayFragmentAdapter.formatPrice(it.price, currency)}" })
        val llSubProducts = v.findViewById<LinearLayout>(R.id.llSubProducts)
        // Cleared first because bind also runs for a neighbour, whose sub-products must replace
        // the old checkboxes.
        llSubProducts.removeAllViews()
        if (showSubProducts) p.subProducts.forEach {
            llSubProducts.addView(CheckBox(v.context).apply {
                text = "${it.name} +${TakeAwayFragmentAdapter.formatPrice(it.price, currency)}"
                // The tag carries the sub-product id that addToCart reads back.
                tag = it.id
            })
        }
        // A zero price hides the add-to-cart row unless purchases at zero price are allowed.
        val canBuy = p.price > 0f || allowPurchaseWithZeroPrice
        v.findViewById<View>(R.id.llAddToCart).visibility = if (canBuy) View.VISIBLE else View.GONE
        v.findViewById<TextView>(R.id.btnAddToCart).setText(if (applyFFG) R.string.take_away_add_to_cart_ffg else R.string.take_away_add_to_cart)
        // Zero is raised to the minimum, so this resets the quantity. With minQuantity 3 and none
        // in the cart it shows 3; with the product already in the cart it shows 1.
        setQuantity(0)
        showCountInCart()
    }

    /**
     * 0 when no product is set.
     */
    private fun countInCart() = product?.let { CartController.getInstance().getTotalProductCount(realm, gadgetId, it.id) } ?: 0

    // Never below 1, nor below the product's minimum while it is not in the cart.
    private fun setQuantity(q: Int) {
        val min = if (countInCart() > 0) 1 else Math.max(1, product?.minQuantity ?: 1)
        quantity = Math.max(q, min)
        view?.findViewById<TextView>(R.id.tvQuantity)?.text = quantity.toString()
    }

    private fun showCountInCart() {
        val count = countInCart()
        view?.findViewById<TextView>(R.id.tvInCart)?.setTextOrHide(if (count > 0) getString(R.string.take_away_in_cart, count) else null)
    }

    private fun addToCart() {
        val p = product ?: return
        val v = view ?: return
        val ll = v.findViewById<LinearLayout>(R.id.llSubProducts)
        // Every child of llSubProducts is one of bind's checkboxes. Each checked one maps its id
        // to the main quantity, so quantity 2 with two boxes checked sends 2 for both.
        val subProducts = (0 until ll.childCount).map { ll.getChildAt(it) as CheckBox }.filter { it.isChecked }
                .associate { it.tag.toString() to quantity }
        // With no sizes the spinner has no selection (position -1), so getOrNull yields null and
        // no size is sent.
        val sizeId = p.sizes.getOrNull(v.findViewById<Spinner>(R.id.spinnerSize).selectedItemPosition)?.id
        // An empty map is sent as null.
        val entity = TakeAwayAddToCartEntity(productId = p.id, quantity = quantity, sizeId = sizeId, subProducts = subProducts.ifEmpty { null })
        singleThreadSpiceManager.execute(ApiCallRequest { it.takeAwayAddToCart(gadgetId, entity) }, object : BaseErrorRequestListener<TakeAwayAddToCartResponse>(activity) {
            override fun onRequestSuccess(result: TakeAwayAddToCartResponse?) {
                // The fragment may have gone while the request ran; realm and the views are then
                // left alone.
                if (!isAdded) return
                CartController.getInstance().updateCart(result?.cart, realm, gadgetId)
                Toaster.showShort(activity, getString(if (applyFFG) R.string.take_away_add_to_cart_success_ffg else R.string.take_away_add_to_cart_success))
                showCountInCart()
                // The product is now in the cart, so the minimum drops to 1 and the quantity
                // resets to 1.
                setQuantity(0)
            }
        })
    }

    /**
     * sequence is "prev" or "next", as passed by the buttons. The answer replaces the product and
     * the whole screen is bound again.
     */
    private fun openNeighbour(sequence: String) {
        val p = product ?: return
        singleThreadSpiceManager.execute(ApiCallRequest { it.getTakeAwayNextItem(gadgetId, p.id, sequence) }, object : BaseErrorRequestListener<RealmTakeAwayItem>(activity) {
            override fun onRequestSuccess(result: RealmTakeAwayItem?) {
                // When there is no neighbour, the current product stays.
                if (result == null || !isAdded) return
                product = result
                bind()
            }
        })
    }

    companion object {
        fun newInstance() = TakeAwayItemFragment()
    }
}
