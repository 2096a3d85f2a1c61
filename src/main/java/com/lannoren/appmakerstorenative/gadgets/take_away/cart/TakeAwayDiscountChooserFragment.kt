/*
 * Lists the Discount objects passed in its arguments. A tap sets that Discount as the hosting
 * activity's RESULT_OK result and finishes the activity. ArrayAdapter labels the rows with each
 * Discount's toString, and row positions index the same list.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.Discount
import com.lannoren.appmakerstorenative.view.ActionBarUtils

/** Hosted by GadgetActivity: a tap returns the discount as the activity result (ARG_DISCOUNT). */
class TakeAwayDiscountChooserFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // newInstance must have supplied the list, or the !! throws when the view is created.
        val discounts = arguments!!.getParcelableArrayList<Discount>(ARG_DISCOUNTS)!!
        ActionBarUtils.setTitle(activity, getString(R.string.cart_choose_discount))
        return ListView(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, discounts)
            // The Discount goes back as a Parcelable under ARG_DISCOUNT for the caller's
            // onActivityResult.
            setOnItemClickListener { _, _, position, _ ->
                activity!!.setResult(Activity.RESULT_OK, Intent().putExtra(ARG_DISCOUNT, discounts[position]))
                activity!!.finish()
            }
        }
    }

    companion object {
        const val REQUEST_CODE = 41
        const val ARG_DISCOUNT = "arg_discount"
        private const val ARG_DISCOUNTS = "arg_discounts"

        fun newInstance(discounts: ArrayList<Discount>): Fragment = TakeAwayDiscountChooserFragment().apply {
            arguments = Bundle().apply { putParcelableArrayList(ARG_DISCOUNTS, discounts) }
        }
    }
}
