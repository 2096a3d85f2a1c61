/*
 * Shows one past order and lets the user reorder it. newInstance packs the order, currency and
 * gadget list into the arguments. onViewCreated reads them back and lets OrdersAdapter fill the
 * shared header row. It then adds one text line per item and per sub-product, and fills the
 * delivery and tax rows only when they apply. The reorder button starts progress and sends a
 * reorder request whose listener opens the cart and stops the progress.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.order_history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.OrdersAdapter
import com.lannoren.appmakerstorenative.adapters.SpinnerAdapter
import com.lannoren.appmakerstorenative.data.entity.OrderItem
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayReorderRequest
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayFragmentAdapter

/** One order: its header row, items with sub-products, delivery, tax; its cart button reorders. */
class TakeAwayOrderDetails : TakeAwayBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_take_away_order_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order is required, and newInstance always puts it.
        val order = arguments!!.getParcelable<TakeAwayOrder>(ARG_ORDER)!!
        val currency = arguments!!.getString(ARG_CURRENCY) ?: ""
        @Suppress("UNCHECKED_CAST")
        OrdersAdapter.bind(view, order, currency, arguments!!.getSerializable(ARG_GADGETS) as List<SpinnerAdapter.SpinnerItem>?, applyFFG)
        supportActivity?.supportActionBar?.setDisplayShowCustomEnabled(false)

        fun money(value: Float) = TakeAwayFragmentAdapter.formatPrice(value, currency)
        val llItems = view.findViewById<LinearLayout>(R.id.llItems)
        // Each line is quantity × name followed by the line total. For example, 2 of a 3.50 item
        // in EUR reads "2 × Name: 7.00 EUR"; sub-product lines carry the given prefix.
        fun line(item: OrderItem, prefix: String) = llItems.addView(TextView(view.context).apply {
            text = "$prefix${item.quantity} × ${item.name}: ${money(item.price * item.quantity)}"
        })
        // Sub-products come right under their item, indented by the prefix; a null list adds none.
        order.items.forEach { item -> line(item, ""); item.subProducts?.forEach { line(it, "    + ") } }

        // show makes a row visible only when it applies, here a delivery price above zero.
        if (order.deliveryPrice > 0) show(view, R.id.tvDelivery, getString(R.string.order_delivery, money(order.deliveryPrice)))
        if (order.taxPercent > 0) {
            // the total holds the tax whether it was included in the prices or added to them
            val tax = order.total * order.taxPercent / (100 + order.taxPercent)
            // Without a tax title, the including-tax label is used.
            show(view, R.id.tvTax, "${order.taxTitle ?: getString(R.string.take_away_including_tax_label)} ${order.taxPercent}%: ${money(tax)}")
        }
        view.findViewById<View>(R.id.btnReorder).setOnClickListener {
            startProgress()
            singleThreadSpiceManager.execute(TakeAwayReorderRequest(gadgetId, order.id),
                    ReorderRequestListener(this, TakeAwayOrderHistory.getDeletedProductsCount(order), activity))
        }
    }

    /**
     * Sets the text and makes the row visible.
     */
    private fun show(view: View, id: Int, text: String) = view.findViewById<TextView>(id).apply { this.text = text; visibility = View.VISIBLE }

    companion object {
        private const val ARG_ORDER = "order"
        private const val ARG_CURRENCY = "currency"
        private const val ARG_GADGETS = "gadgets"

        fun newInstance(gadgetId: Long, order: TakeAwayOrder, currency: String, filterGadgetId: Long,
                        gadgets: ArrayList<SpinnerAdapter.SpinnerItem>?) = TakeAwayOrderDetails().apply {
            arguments = Bundle().apply {
                putLong("gadget_id", gadgetId)
                putParcelable(ARG_ORDER, order)
                putString(ARG_CURRENCY, currency)
                putSerializable(ARG_GADGETS, gadgets)
            }
        }
    }
}
