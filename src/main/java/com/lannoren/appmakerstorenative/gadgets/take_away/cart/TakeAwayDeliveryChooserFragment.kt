/*
 * Builds the pick-up or delivery form from its arguments and loads the user's stored delivery
 * locations as radio buttons. On done it packs the choice into an Intent for the host activity.
 * The result puts an integer TYPE_* under ARG_DELIVERY_TYPE, while the incoming argument under
 * that same key is a string. The host must implement DeliveryChooserListener: it hears the chosen
 * intent on done, and null whenever the view is destroyed.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.GetDeliveryLocationsRequest
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayFragmentAdapter
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import kotlinx.android.synthetic.main.fragment_gadget_take_away_delivery_chooser.*

/**
 * Pick-up or delivery to one of the user's stored locations or to a new address (id 0 until the
 * process-order screen creates it). The choice goes to the host's DeliveryChooserListener.
 */
class TakeAwayDeliveryChooserFragment : TakeAwayBaseFragment() {
    interface DeliveryChooserListener {
        fun onDeliveryChosen(intent: Intent?)
    }

    // Yields 0 when the gadget has no settings, and this is also the price the delivery result
    // carries.
    private val deliveryPrice get() = gadgetSettings?.deliveryPrice ?: 0f

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_gadget_take_away_delivery_chooser, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(R.string.cart_delivery_title))
        tvDeliveryPrice.text = TakeAwayFragmentAdapter.formatPrice(deliveryPrice, currency)
        // The listener is set before check, so the initial check already shows or hides the
        // delivery block.
        rgType.setOnCheckedChangeListener { _, id -> llDelivery.visibility = if (id == R.id.rbDelivery) View.VISIBLE else View.GONE }
        // Only "delivery" preselects delivery; "pick_up", null or any other value preselects
        // pick-up.
        rgType.check(if (arguments!!.getString(ARG_DELIVERY_TYPE) == "delivery") R.id.rbDelivery else R.id.rbPickup)
        val previous = arguments!!.getParcelable<DeliveryLocation>(ARG_DELIVERY_LOCATION)
        // A previous new address (id 0) is refilled as text, while a stored location is matched
        // once the list arrives.
        if (previous != null && previous.id == 0L) etAddress.setText(previous.address)
        btnDone.setOnClickListener { done() }
        spiceManager.execute(GetDeliveryLocationsRequest(), object : BaseErrorRequestListener<DeliveryLocation.DeliveryLocationList>(activity) {
            override fun onRequestSuccess(result: DeliveryLocation.DeliveryLocationList?) {
                // The reply can arrive after the fragment is detached, when its views are gone.
                if (!isAdded) return
                // Each button gets a generated id so rgLocations.check can select it, and its tag
                // carries the DeliveryLocation that done() sends back.
                result?.locations?.forEach { location ->
                    val button = RadioButton(activity).apply { id = View.generateViewId(); text = location.address; tag = location }
                    rgLocations.addView(button)
                    if (previous != null && previous.id != 0L && previous.id == location.id) rgLocations.check(button.id)
                }
            }

            // Signed out or failed: only a new address can be entered.
            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {}
        })
    }

    // Back or done: the process-order screen takes its title back.
    override fun onDestroyView() {
        super.onDestroyView()
        (activity as? DeliveryChooserListener)?.onDeliveryChosen(null)
    }

    private fun done() {
        val intent = Intent()
        if (rgType.checkedRadioButtonId == R.id.rbDelivery) {
            val address = etAddress.text.toString().trim()
            // Typed text wins over a checked stored location. Text of "  " trims to empty and
            // falls back to the checked button; with neither, the error toast shows and the screen
            // stays open.
            val location = if (address.isNotEmpty()) DeliveryLocation().apply { this.address = address }
                    else rgLocations.findViewById<View>(rgLocations.checkedRadioButtonId)?.tag as DeliveryLocation?
            if (location == null) {
                Toaster.showError(activity, getString(R.string.cart_choose_address))
                return
            }
            intent.putExtra(ARG_DELIVERY_TYPE, TYPE_DELIVERY).putExtra(ARG_DELIVERY_LOCATION, location)
                    .putExtra(ARG_DELIVERY_PRICE, deliveryPrice)
        } else {
            intent.putExtra(ARG_DELIVERY_TYPE, TYPE_PICKUP)
        }
        // popBackStack is asynchronous, so the listener gets this intent before onDestroyView
        // sends its null.
        activity!!.supportFragmentManager.popBackStack()
        (activity as? DeliveryChooserListener)?.onDeliveryChosen(intent)
    }

    companion object {
        const val ARG_DELIVERY_TYPE = "arg_delivery_type"
        const val ARG_DELIVERY_LOCATION = "arg_delivery_location"
        const val ARG_DELIVERY_PRICE = "arg_delivery_price"
        const val TYPE_PICKUP = 0
        const val TYPE_DELIVERY = 1

        /** deliveryType: "pick_up", "delivery" or null; location: the current one, if any. */
        fun newInstance(gadgetId: Long, deliveryType: String?, location: DeliveryLocation?): Fragment =
                TakeAwayDeliveryChooserFragment().apply {
                    arguments = Bundle().apply {
                        // "gadget_id" is the key that BaseRealmGadgetFragment.gadgetId reads.
                        putLong("gadget_id", gadgetId)
                        putString(ARG_DELIVERY_TYPE, deliveryType)
                        putParcelable(ARG_DELIVERY_LOCATION, location)
                    }
                }
    }
}
