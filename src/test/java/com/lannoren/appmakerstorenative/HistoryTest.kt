/*
 * Runs the take-away order history screen end to end under Robolectric. Setup starts a fresh
 * BackendServer and launches MainActivity so the app loads. It then signs in through the API,
 * opens TakeAwayActivity for gadget 101 and taps the history button. The helpers read order
 * numbers off the rows on screen, switch period tabs and the action-bar gadget spinner, and open
 * the reorder dialog. Each helper goes through TestSupport.waitFor, because answers arrive
 * asynchronously. The tests cover what each tab and filter shows, the details screen, and
 * reordering into the current cart or into another gadget's cart.
 */
package com.lannoren.appmakerstorenative

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrdersResponse
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.TakeAwayCartFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.order_history.FetchOrdersListener
import com.lannoren.appmakerstorenative.gadgets.take_away.order_history.TakeAwayOrderDetails
import com.lannoren.appmakerstorenative.gadgets.take_away.order_history.TakeAwayOrderHistory
import com.lannoren.appmakerstorenative.managers.CartController
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** Anna's orders under Week/Month/All, the gadget filter, details, reorder (pizza gadget 101; bakery 102). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // every row on screen
class HistoryTest {
    /**
     * Set in openHistory and reused by every helper; it is the activity that hosts the history,
     * details and cart fragments in turn.
     */
    private lateinit var activity: TakeAwayActivity

    @Before
    fun openHistory() {
        // Must run before the app is built, so the endpoint property already points at a server in
        // its seed state; carts changed by earlier tests are discarded.
        TestSupport.newBackend()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the gadget list has rows, so the app's startup loading is complete before
        // the API is used.
        TestSupport.waitFor { (main.findViewById<RecyclerView>(R.id.rvGadgets)?.childCount ?: 0) > 0 }
        // Signs in through the API instead of the login screen; the returned model is ignored and
        // the call is made only for its side effects.
        AMSApplication.get(main).apiComponent.api.endUserLogin(LoginModel("anna@example.com", "secret12"))
        // The bundle picks gadget 101; the resulting intent drives the TakeAwayActivity built on
        // the next line.
        val intent = TakeAwayActivity.getStartIntent(main, false, Bundle().apply { putLong("gadget_id", 101) })
        activity = Robolectric.buildActivity(TakeAwayActivity::class.java, intent).setup().get()
        activity.findViewById<View>(R.id.btnHistory).performClick()
        // History loads in the background, so the test waits for at least one bound row before
        // asserting.
        TestSupport.waitFor { rows().isNotEmpty() }
    }

    /**
     * Whatever fragment currently sits in the container: history, details or cart as the test
     * moves on.
     */
    private fun fragment() = activity.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Null when the container holds anything other than the history fragment, which makes rows()
     * return an empty list.
     */
    private fun rv() = (fragment() as? TakeAwayOrderHistory)?.view?.findViewById<RecyclerView>(R.id.rvOrders)

    /**
     * Only attached children are read, i.e. rows that are laid out; the h2000dp qualifier makes
     * the screen tall enough for all of them.
     */
    private fun rows() = rv()?.let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }.orEmpty()

    /**
     * A row text such as "Order #9001" becomes "9001".
     */
    private fun numbers() = rows().map { it.findViewById<TextView>(R.id.tvNumber).text.toString().removePrefix("Order #") }

    /**
     * Tab positions 0, 1 and 2 are Week, Month and All; the wait compares whole lists, so the
     * order of rows matters.
     */
    private fun tab(position: Int, expected: List<String>) {
        fragment()!!.view!!.findViewById<TabLayout>(R.id.tabLayout).getTabAt(position)!!.select()
        TestSupport.waitFor { numbers() == expected }
    }

    private fun filter(gadgetId: Long, expected: List<String>) {
        val spinner = activity.supportActionBar!!.customView as Spinner
        // Picks the spinner position whose adapter item id equals gadgetId; id 0 is used later to
        // show every gadget, and first() throws if no item matches.
        spinner.setSelection((0 until spinner.count).first { spinner.adapter.getItemId(it) == gadgetId })
        TestSupport.waitFor { numbers() == expected }
    }

    private fun reorder(row: View): AlertDialog {
        row.findViewById<View>(R.id.btnReorder).performClick()
        // The latest dialog could be an earlier one that was already dismissed, so isShowing is
        // also required.
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun periodsFilterDetailsAndReorderIntoThisCart() {
        // The default Week tab shows only the newest order.
        assertEquals(listOf("9001"), numbers())
        val row = rows()[0]
        assertEquals("Pizza Place", row.findViewById<TextView>(R.id.tvGadget).text.toString())
        assertEquals(activity.getString(R.string.order_status_new), row.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.tvTotal).text.endsWith(" EUR"))
        // Month adds 9002 and 9003; All (next line) also adds 9004.
        tab(1, listOf("9001", "9002", "9003"))
        tab(2, listOf("9001", "9002", "9003", "9004"))

        // The third row under All is order 9003, which opens its details.
        rows()[2].performClick()
        TestSupport.waitFor { fragment() is TakeAwayOrderDetails }
        val details = fragment()!!.view!!
        val lines = details.findViewById<LinearLayout>(R.id.llItems)
        assertEquals(2, lines.childCount)
        // Each item line starts with "quantity × name: price", here 2 × Panna Cotta at 9.00.
        assertTrue((lines.getChildAt(0) as TextView).text.startsWith("2 × Panna Cotta: 9.00"))
        assertEquals(activity.getString(R.string.order_status_delivered), details.findViewById<TextView>(R.id.tvStatus).text.toString())

        // 9003 comes back without Panna Cotta (deleted since) once the cart has room for its Pepperoni
        val api = AMSApplication.get(activity).apiComponent.api
        // Pepperoni is taken out of gadget 101's cart through the API, so the reorder below has to
        // put it back.
        val pepperoni = api.takeAwayShowCartItems(101, null).items.first { it.name == "Pepperoni" }
        api.takeAwayRemoveItemFromCart(101, pepperoni.itemType, pepperoni.itemId, null)
        val dialog = reorder(details)
        // The message ends with the notice that some products no longer exist; Panna Cotta is the
        // one missing.
        assertTrue(shadowOf(dialog).message.endsWith(activity.getString(R.string.some_products_are_not_available_anymore)))
        // Confirming the dialog applies the reorder and switches the container to the cart
        // fragment.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { fragment() is TakeAwayCartFragment }
        val cart = api.takeAwayShowCartItems(101, null).items.map { it.name to it.quantity }
        // The cart holds Pepperoni with quantity 1 again and no Panna Cotta line.
        assertTrue(("Pepperoni" to 1) in cart && cart.none { it.first == "Panna Cotta" })
    }

    @Test
    fun filterByGadgetAndReorderIntoAnotherGadgetsCart() {
        // The All tab comes first, so the gadget filter works on all four orders.
        tab(2, listOf("9001", "9002", "9003", "9004"))
        // Only 9002 belongs to the bakery, gadget 102.
        filter(102, listOf("9002"))
        val dialog = reorder(rows()[0])
        // Reordering a different gadget's order reports plain success, with no missing-product
        // notice.
        assertEquals(activity.getString(R.string.take_away_add_to_cart_success), shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The other gadget's activity is started only after the dialog is confirmed, so the test
        // waits for it.
        TestSupport.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TakeAwayActivity::class.java.name, started.component.className)
        // The started TakeAwayActivity is for gadget 102, passed in the BaseGadgetActivity.BUNDLE
        // bundle.
        assertEquals(102L, started.getBundleExtra(BaseGadgetActivity.BUNDLE).getLong("gadget_id"))
        // The reordered lines land in the local Realm cart of gadget 102: 3 items in total.
        assertEquals(3, CartController.getInstance().getTotalCount(Realm.getDefaultInstance(), 102)) // the bakery's local cart
        // Filter id 0 brings back every gadget's orders.
        filter(0, listOf("9001", "9002", "9003", "9004"))
        tab(1, listOf("9001", "9002", "9003"))
        // Month together with gadget 101 leaves 9001 and 9003; 9002 is the bakery's order.
        filter(101, listOf("9001", "9003"))
        // the app sorts what it gets: newest first, then the higher id
        val orders = listOf(1L to 100L, 2L to 300L, 3L to 300L).map { (id, at) -> TakeAwayOrder(id, "$id", at, widgets = mutableListOf(101L)) }
        // Feeds the listener three orders directly, with times 100, 300 and 300; ids 2 and 3 tie
        // at 300 and the higher id comes first, giving 3, 2, 1.
        FetchOrdersListener(fragment() as TakeAwayOrderHistory, 1, activity).onRequestSuccess(TakeAwayOrdersResponse(orders.toMutableList()))
        TestSupport.waitFor { numbers() == listOf("3", "2", "1") }
    }
}
