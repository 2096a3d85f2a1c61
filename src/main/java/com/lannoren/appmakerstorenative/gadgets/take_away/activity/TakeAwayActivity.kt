/*
 * Hosts the take-away screens: product list, cart and order history. Bottom bar clicks go through
 * openFragmentById. Each screen opens with only gadget_id as its arguments, and the back stack is
 * cleared first. The spice manager and the presenter are set up in onCreate and released in
 * onDestroy. Delivery choices are passed on to the process-order fragment when it is shown.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.lannoren.appmakerstorenative.AMSApplication
import com.lannoren.appmakerstorenative.BaseGadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmLong
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayMainFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.TakeAwayCartFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.TakeAwayDeliveryChooserFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.TakeAwayProcessOrderFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.details.TakeAwayItemFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.main.BottomBarController
import com.lannoren.appmakerstorenative.gadgets.take_away.main.BottomBarInteractionListener
import com.lannoren.appmakerstorenative.gadgets.take_away.order_history.TakeAwayOrderHistory

class TakeAwayActivity : BaseGadgetActivity(), BottomBarInteractionListener, TakeAwayDeliveryChooserFragment.DeliveryChooserListener, TakeAwayActivityView {
    private var bottomBarController: BottomBarController? = null
    private var progress: View? = null

    /**
     * Fragments reach this through TakeAwayBaseFragment.singleThreadSpiceManager.
     */
    override val singleThreadSpiceManager: AppSpiceManager = AppSpiceManager(true)

    interface TakeAwayUpdatesListener {
        fun onTabItemsUpdated()
    }

    private val presenter: TakeAwayActivityMvpPresenter = TakeAwayActivityPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_take_away)
        initToolbar()
        initBaseUI()

        // Started before any fragment is opened below, and stopped in onDestroy.
        singleThreadSpiceManager.start(AMSApplication.get(this).apiComponent.api)
        progress = findViewById(android.R.id.progress)
        // Any clicked view id goes to openFragmentById. Ids other than the three tab buttons only
        // change the selection and hide progress.
        bottomBarController = BottomBarController(this, View.OnClickListener { v ->
            openFragmentById(v.id)
        })

        bottomBarController?.onCreate(savedInstanceState)

        presenter.attachView(this)
        // Runs only on first creation. On recreation the fragment manager brings back the
        // fragments, so opening one again would stack duplicates.
        if (savedInstanceState == null) {
            // A null intent or a missing extra both give false, which falls through to loading the
            // bundle fragment.
            val showCart = intent?.getBooleanExtra(ARG_OPEN_CART, false) ?: false
            if (showCart) {
                openFragmentById(R.id.btnCart)
            } else {
                loadBundleFragment()
                presenter.onMainFragmentLoaded()
            }
        }
        // Called on every creation, including after a restore, unlike onMainFragmentLoaded.
        presenter.viewIsReady()
    }

    override fun updateBottomBarBadge(count : Int){
        bottomBarController?.updateBadgeCount(count)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // The non-null assertion throws if the framework passes a null bundle.
        bottomBarController?.onSaveInstanceState(outState!!)
    }

    /**
     * Only fragments that are added and implement TakeAwayUpdatesListener are told. A null
     * fragment list does nothing.
     */
    override fun populateTabsItems() {
        val fragments = supportFragmentManager.fragments
        fragments?.let {
            it.filter {
                it.isAdded
            }.forEach {
                if (it is TakeAwayUpdatesListener) {
                    it.onTabItemsUpdated()
                }
            }
        }
    }

    override fun initGadget(gadget: RealmGadget) {
        val settings = gadget.settings
        val showBottomBar = gadget.showBottomBar
        // The bar is shown if either flag is true. For example, showBottomBar false with
        // zero-price purchase allowed still shows it.
        bottomBarController?.setVisible(showBottomBar || settings.isAllowPurchaseWithZeroPrice)
        bottomBarController?.applyFFG(settings.isApplyFFG)
    }

    override fun openFragmentById(resId: Int) {
        showProgress(false)
        bottomBarController?.setSelection(resId)
        when (resId) {
            R.id.btnHistory -> openFragment(TakeAwayOrderHistory.newInstance())
            R.id.btnProducts -> openFragment(TakeAwayMainFragment.newInstance())
            R.id.btnCart -> openFragment(TakeAwayCartFragment())
            else -> {
            }
        }
    }

    override fun onGadgetChildSelected(fragment: Fragment, addToBackStack: Boolean, subGadgetIds: MutableList<out RealmLong>?) {
        // Non-back-stack navigation empties the whole history first, so the new fragment becomes
        // the root.
        if (!addToBackStack) {
            clearBackStack()
        }
        super.onGadgetChildSelected(fragment, addToBackStack, subGadgetIds)
    }

    private fun clearBackStack() {
        setPoppingBackStack(true)

        // The do-while pops at least once, even on an empty stack. The popping flag stays true for
        // the whole loop.
        do
            supportFragmentManager.popBackStackImmediate()
        while (supportFragmentManager.backStackEntryCount > 0)

        setPoppingBackStack(false)
    }

    /**
     * Any arguments the fragment already had are replaced by a new Bundle holding only gadget_id.
     * Opening without the back stack means switching tabs drops earlier history.
     */
    private fun openFragment(fragment: Fragment) {
        val args = Bundle()
        args.putLong("gadget_id", mGadgetId)
        fragment.arguments = args

        onGadgetChildSelected(fragment, false, null)
    }

    override fun onDeliveryChosen(intent: Intent?) {
        // The choice is dropped when the process-order fragment is missing, not added, or does not
        // implement the listener.
        val processOrderFragment = supportFragmentManager.findFragmentByTag(TakeAwayProcessOrderFragment.TAG_FRAGMENT_PROCESS_ORDER)
        if (null == processOrderFragment || !processOrderFragment.isAdded) return
        if (processOrderFragment is TakeAwayDeliveryChooserFragment.DeliveryChooserListener) {
            processOrderFragment.onDeliveryChosen(intent)
        }
    }


    override fun showProgress(loading: Boolean) {
        progress?.visibility = if (loading) View.VISIBLE else View.GONE
    }


    companion object {

        private val ARG_OPEN_CART = "open_cart_arg"

        val TAB_ALL = 0
        val TAB_NEW = 1
        val TAB_HOT = 2
        val TAB_SALE = 3

        @JvmOverloads fun start(context: Context, isItem: Boolean, bundle: Bundle) {
            context.startActivity(getStartIntent(context, isItem, bundle))
        }

        /**
         * isItem picks the item-detail fragment class, otherwise the main fragment. The class name
         * and the bundle travel under BaseGadgetActivity's keys.
         */
        @JvmOverloads fun getStartIntent(context: Context, isItem: Boolean, bundle: Bundle): Intent {
            val intent = Intent(context, TakeAwayActivity::class.java)
            val clazz = if (isItem) TakeAwayItemFragment::class.java else TakeAwayMainFragment::class.java
            intent.putExtra(BaseGadgetActivity.FRAGMENT_NAME, clazz.name)
            intent.putExtra(BaseGadgetActivity.BUNDLE, bundle)
            return intent
        }

        /**
         * With showCart true, onCreate opens the cart tab instead of loading the main fragment
         * named in the intent.
         */
        fun startFromCart(context: Context, gadgetId: Long, showCart: Boolean) {
            val bundle = Bundle()
            bundle.putLong("gadget_id", gadgetId)
            val intent = getStartIntent(context, false, bundle)
            intent.putExtra(ARG_OPEN_CART, showCart)
            context.startActivity(intent)
        }
    }

    override fun onDestroy() {
        // Runs before super.onDestroy, so pending requests and the presenter are released while
        // the activity still exists.
        singleThreadSpiceManager.shouldStop()
        presenter.detachView()
        super.onDestroy()
    }
}
