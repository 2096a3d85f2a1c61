/*
 * Takes a take-away order through its last step. It fetches the cart from the backend only to show
 * its total, shows the chosen payment solution and address from the arguments, and on Pay sends
 * the payment request for the gadget. Both requests run on the base fragment's spiceManager and
 * show progress while they run. A successful payment rewrites the gadget's local cart counts,
 * shows a confirmation and switches the activity to the order history. A failure shows either a
 * points dialog or the backend's error with a retry dialog.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.payment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayPaymentRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayShowCartItemsRequest
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.LackOfPointsDialog
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.PaymentSolution
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.ProcessOrderOkDialog
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.RetryOkDialog
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayFragmentAdapter
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.setTextOrHide
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import kotlinx.android.synthetic.main.fragment_gadget_take_away_payment.*
import org.jetbrains.anko.alert

/**
 * Shows the amount (the backend's total of the updated cart), the payment solution ("payment" arg)
 * and the delivery address ("address" arg); Pay completes the order with that solution.
 */
class TakeAwayPaymentFragment : TakeAwayBaseFragment() {
    class MidtransResponse

    /**
     * Read from the arguments on every access. It is null when the bundle or the key is missing,
     * and is then passed on unchanged to both the name lookup and the payment request.
     */
    private val payment get() = arguments?.getString("payment")

    /**
     * No view is inflated while isPoppingBackStack is set, and a fragment with no view never
     * reaches onViewCreated, which touches the layout's views.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            if (isPoppingBackStack) null else inflater.inflate(R.layout.fragment_gadget_take_away_payment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(R.string.cart_payment_title))
        tvPaymentSolution.text = PaymentSolution.getPaymentSolutionNameByType(activity!!, payment)
        tvAddress.setTextOrHide(arguments?.getString("address"))
        btnPay.setOnClickListener { pay() }
        startProgress()
        // Callbacks can arrive after the fragment has left its activity, so each one checks
        // isAdded before touching views, because the synthetic view properties and activity!! need
        // an attached fragment.
        spiceManager.execute(TakeAwayShowCartItemsRequest(gadgetId), object : BaseErrorRequestListener<TakeAwayOrder>(activity) {
            override fun onRequestSuccess(result: TakeAwayOrder?) {
                // A null result shows a total of 0 in the gadget's currency.
                if (isAdded) tvTotal.text = TakeAwayFragmentAdapter.formatPrice(result?.total ?: 0f, currency)
            }

            override fun onRequestFinished(success: Boolean) {
                if (isAdded) stopProgress(false)
            }
        })
    }

    private fun pay() {
        startProgress()
        // The button stays disabled until onRequestFinished, so a second tap cannot send a second
        // payment while one is in flight.
        btnPay.isEnabled = false
        spiceManager.execute(TakeAwayPaymentRequest(gadgetId, payment), object : BaseErrorRequestListener<ErrorResponse>(activity) {
            override fun onRequestSuccess(result: ErrorResponse?) {
                if (!isAdded) return
                // A freshly constructed order replaces this gadget's stored counts, and
                // CartController then notifies its listeners, such as the cart badge.
                CartController.getInstance().updateCart(TakeAwayOrder(), realm, gadgetId)
                activity!!.alert(R.string.cart_order_placed, null, ProcessOrderOkDialog).show()
                (activity as? TakeAwayActivity)?.openFragmentById(R.id.btnHistory)
            }

            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                if (!isAdded) return
                // The backend answers 402 when the points balance does not cover the total.
                if (statusCode == 402) activity!!.alert(R.string.error_not_enough_points, null, LackOfPointsDialog).show()
                else activity!!.alert(errorResponse.error.message, null, RetryOkDialog).show()
            }

            override fun onRequestFinished(success: Boolean) {
                if (!isAdded) return
                stopProgress(false)
                btnPay.isEnabled = true
            }
        })
    }

    companion object {
        /** args: "gadget_id", "payment" (PaymentSolution.alias), "address", the cart order. */
        fun newInstance(args: Bundle): Fragment = TakeAwayPaymentFragment().apply { arguments = Bundle(args) }
    }
}
