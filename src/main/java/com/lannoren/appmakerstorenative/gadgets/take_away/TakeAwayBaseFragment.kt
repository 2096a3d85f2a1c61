/*
 * Base for the take-away gadget's fragments. In onCreate it copies the gadget settings into public
 * fields. Once the activity exists, it hides the host's category picker. It also hands out the
 * host activity's single-thread spice manager. If gadgetSettings is null, every field keeps the
 * default declared here.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.os.Bundle
import android.view.View
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity

abstract class TakeAwayBaseFragment : BaseRealmGadgetFragment() {
    /**
     * Holds the settings currency's code. It stays empty when no settings are available.
     */
    var currency: String = ""
    var showSubProducts: Boolean = false
    var showCategoryPhoto: Boolean = false
    var applyFFG: Boolean = false
    var allowPurchaseWithZeroPrice: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initGadgetSettings()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The safe call means a host layout without llCategoryPicker is left untouched.
        activity?.findViewById<View>(R.id.llCategoryPicker)?.visibility = View.GONE
    }
    /**
     * The activity is read again on every access. This throws IllegalStateException while the
     * fragment is detached (activity null) or hosted by any activity other than TakeAwayActivity.
     */
    val singleThreadSpiceManager: AppSpiceManager
        get() {
            val activity = activity
            if (activity != null && activity is TakeAwayActivity) {
                return activity.singleThreadSpiceManager
            } else {
                throw IllegalStateException(
                        "If you call getSingleThreadSpiceManager(), parent activity should extend TakeAwayActivity"
                )
            }
        }

    private fun initGadgetSettings() {
        val settings = gadgetSettings
        // The early return leaves all five fields at their declared defaults.
        if (null == settings) {
            return
        }
        currency = settings.currency.code
        showSubProducts = settings.isShowSubproducts
        showCategoryPhoto = settings.isShowPhotoOnCategoryDetailsPage
        applyFFG = settings.isApplyFFG
        allowPurchaseWithZeroPrice = settings.isAllowPurchaseWithZeroPrice
    }
}
