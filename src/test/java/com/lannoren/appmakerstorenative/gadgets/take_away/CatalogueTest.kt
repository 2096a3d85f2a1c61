/*
 * Drives TakeAwayActivity for gadget 101 through the catalogue: categories, product rows, search,
 * view modes, details, the category chooser, tabs, and adding to and removing from the cart.
 * openShop goes through MainActivity's gadget list to get the real start intent. row() and
 * waitNames() wait on the products RecyclerView and its TakeAwayFragmentAdapter, because pages
 * load in the background. pull() fakes drag gestures past either end of the list to move to a
 * neighbouring category. Cart results are read from the badge, from each row's count and from the
 * cart API.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.support.v7.view.SupportMenuInflater
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.lannoren.appmakerstorenative.AMSApplication
import com.lannoren.appmakerstorenative.MainActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.TestSupport
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TabsHolder
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.chooser.ChooseCategoryActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayFragmentAdapter
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The catalogue and adding to the cart through TakeAwayActivity against the backend stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    private lateinit var shop: TakeAwayActivity
    /**
     * These getters look the views up again on every use, so they always read the current list,
     * adapter and badge.
     */
    private val rv get() = shop.findViewById<RecyclerView>(R.id.rvProducts)
    private val adapter get() = rv.adapter as TakeAwayFragmentAdapter
    private val badge get() = shop.findViewById<TextView>(R.id.tvCount)
    /**
     * Reads the adapter's data rather than the bound rows, so off-screen items count too; null
     * before the first load.
     */
    private fun names() = adapter.allTabData?.map { it.name }
    private fun waitNames(vararg n: String) = TestSupport.waitFor { names() == n.toList() }
    /**
     * Returns null for a view that is not VISIBLE, so a hidden price, count or button reads as
     * null.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /**
     * Finds a bound row after the header positions whose name matches, waiting until it is laid
     * out.
     */
    private fun row(name: String): View {
        var row: View? = null
        TestSupport.waitFor {
            row = (0 until rv.childCount).map { rv.getChildAt(it) }
                    .firstOrNull { rv.getChildAdapterPosition(it) >= adapter.headersCount && text(it, R.id.tvName) == name }
            row != null
        }
        return row!!
    }

    // From the gadget list into "Pizza Place".
    private fun openShop() {
        // backend() reuses the running server if there is one, so server-side state from earlier
        // tests in the same JVM is kept.
        TestSupport.backend()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var gadgets: RecyclerView? = null
        TestSupport.waitFor { gadgets = main.findViewById(R.id.rvGadgets); (gadgets?.childCount ?: 0) > 0 }
        (0 until gadgets!!.childCount).map { gadgets!!.getChildAt(it) as TextView }.first { it.text == "Pizza Place" }.performClick()
        // The click on the gadget row started TakeAwayActivity; the activity is built from that
        // intent.
        shop = Robolectric.buildActivity(TakeAwayActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The top-level categories mark the first load as done.
        waitNames("Pizza", "Drinks", "Desserts")
    }

    // A drag on the list past its start (dy > 0) or end (dy < 0), then release.
    private fun pull(dy: Float) {
        // Every event shares one time; down time and event time are equal.
        val t = SystemClock.uptimeMillis()
        // The first y is the event's position; any further ys are added as batched history
        // samples.
        fun send(action: Int, vararg ys: Float) = rv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, ys[0], 0).apply {
            ys.drop(1).forEach { addBatch(t, 100f, it, 1f, 1f, 0) }
        })
        send(MotionEvent.ACTION_DOWN, 300f)
        // The move goes a tenth of dy first, then the rest: for dy = 600, from 300 to 360, then to
        // 900.
        send(MotionEvent.ACTION_MOVE, 300f, 300f + dy / 10)
        send(MotionEvent.ACTION_MOVE, 300f + dy / 10, 300f + dy)
        send(MotionEvent.ACTION_UP, 300f + dy)
        // Advances the clock by two seconds so animations and delayed loads triggered by the
        // release can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun browsesCategoriesProductsSearchTabsAndViewMode() {
        openShop()
        TestSupport.waitFor { shop.findViewById<View>(R.id.rvTabs).visibility == View.VISIBLE }
        // Four tab entries are expected in the adapter.
        assertEquals(4, shop.findViewById<RecyclerView>(R.id.rvTabs).adapter!!.itemCount)
        row("Pizza").performClick()
        waitNames("Classic", "Special")
        row("Classic").performClick()
        waitNames("Margherita", "Pepperoni")
        assertEquals("Pizza", shop.supportActionBar!!.title)
        assertEquals("Classic", shop.supportActionBar!!.subtitle)
        // In auto mode, products are shown in a grid.
        assertTrue(rv.layoutManager is GridLayoutManager) // auto mode: products in a grid
        // A discounted product shows its price and its initial price.
        assertEquals("10.00 EUR", text(row("Pepperoni"), R.id.tvPrice))
        assertEquals("12.00 EUR", text(row("Pepperoni"), R.id.tvInitialPrice))

        // the fragment's menu: view mode auto -> grid -> list, then a search across the shop
        val fragment = shop.supportFragmentManager.findFragmentById(R.id.container) as TakeAwayMainFragment
        // The fragment's menu is inflated into a standalone MenuBuilder, and its items are passed
        // straight to onOptionsItemSelected.
        val menu = MenuBuilder(shop)
        fragment.onCreateOptionsMenu(menu, SupportMenuInflater(shop))
        // Two presses step the view mode from auto to grid to list; the item title then names the
        // list mode.
        fragment.onOptionsItemSelected(menu.findItem(R.id.take_away_view_mode))
        fragment.onOptionsItemSelected(menu.findItem(R.id.take_away_view_mode))
        assertTrue(rv.layoutManager !is GridLayoutManager)
        assertEquals(shop.getString(R.string.take_away_view_list), menu.findItem(R.id.take_away_view_mode).title)
        (menu.findItem(R.id.search).actionView as SearchView).setQuery("water", false)
        // The search covers this shop only.
        waitNames("Still water", "Tap water", "Sparkling water") // not the bakery's Mineral water
        assertEquals("Free", text(row("Tap water"), R.id.tvPrice))
        // A product priced zero shows "Free" and has no add button.
        assertEquals(null, text(row("Tap water"), R.id.btnAdd)) // zero price: not for sale here
        row("Sparkling water").findViewById<View>(R.id.btnAdd).performClick()
        // Adding from the search results sets the badge to 1.
        TestSupport.waitFor { badge.text == "1" }

        // product details with the next product
        row("Still water").performClick()
        // The details screen starts the quantity at the product's minimum of 3.
        TestSupport.waitFor { shop.findViewById<TextView>(R.id.tvQuantity)?.text == "3" } // its minimum
        assertEquals("Still water", shop.findViewById<TextView>(R.id.tvName).text)
        shop.findViewById<View>(R.id.btnNext).performClick()
        TestSupport.waitFor { shop.findViewById<TextView>(R.id.tvName).text == "Tap water" }

        // category chooser -> Desserts
        shop.openFragmentById(R.id.btnProducts)
        waitNames("Pizza", "Drinks", "Desserts")
        shop.findViewById<View>(R.id.llCategoryPicker).performClick()
        // The picker starts the chooser for a result; the captured request is used to build it and
        // to answer it.
        val request = shadowOf(shop).nextStartedActivityForResult
        val chooser = Robolectric.buildActivity(ChooseCategoryActivity::class.java, request.intent).setup().get()
        val list = chooser.findViewById<ListView>(R.id.lvCategories)
        // The chooser lists six entries.
        TestSupport.waitFor { list.adapter?.count == 6 }
        // The entry is matched by its trimmed toString.
        list.performItemClick(null, (0 until 6).first { list.adapter.getItem(it).toString().trim() == "Desserts" }, 0)
        // The chooser's result intent is handed back to the shop, which then loads Desserts.
        shadowOf(shop).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).resultIntent)
        waitNames("Tiramisu", "Lemon Tart")
    }

    @Test
    fun addsAndRemovesWithCountsBadgeAndMinimumQuantity() {
        openShop()
        row("Drinks").performClick()
        TestSupport.waitFor { names()?.firstOrNull() == "Cola" }
        row("Cola").findViewById<View>(R.id.btnAdd).performClick()
        // One Cola shows a count of 1 on its row and a visible badge of 1.
        TestSupport.waitFor { text(row("Cola"), R.id.tvProductCount) == "1" && badge.visibility == View.VISIBLE && badge.text == "1" }

        // Still water sells from 3: confirm, then 3 are added; one less removes the line
        row("Still water").findViewById<View>(R.id.btnAdd).performClick()
        // A product with a minimum quantity asks for confirmation before adding.
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The minimum of 3 is added at once: badge 1 + 3 = 4.
        TestSupport.waitFor { text(row("Still water"), R.id.tvProductCount) == "3" && badge.text == "4" }
        row("Still water").findViewById<View>(R.id.btnRemove).performClick()
        // Removing one from the minimum drops the whole line: its count is hidden and the badge
        // goes back to 1.
        TestSupport.waitFor { text(row("Still water"), R.id.tvProductCount) == null && badge.text == "1" }

        // details: 2 more Cola
        row("Cola").performClick()
        TestSupport.waitFor { shop.findViewById<TextView>(R.id.tvQuantity)?.text == "1" }
        // Plus raises the quantity from 1 to 2; adding makes the badge 1 + 2 = 3.
        shop.findViewById<View>(R.id.btnPlus).performClick()
        shop.findViewById<View>(R.id.btnAddToCart).performClick()
        TestSupport.waitFor { badge.text == "3" }
        assertEquals(shop.getString(R.string.take_away_in_cart, 3), shop.findViewById<TextView>(R.id.tvInCart).text)
        val cart = AMSApplication.get(shop).apiComponent.api.takeAwayShowCartItems(101, null)
        // The cart holds a single line for product 1005 with quantity 3: one from the list, two
        // from details.
        assertEquals(listOf(1005L to 3), cart.items.map { it.product!!.id to it.quantity })
    }

    @Test
    fun swipesToNeighbourCategoriesAndPagesInReverse() {
        openShop()
        row("Desserts").performClick()
        waitNames("Tiramisu", "Lemon Tart")
        // The previous category, Drinks, loads from its last page back to the first: twelve items
        // under one header.
        pull(600f) // past the start: the previous category, loaded from its last page back to the first
        TestSupport.waitFor { names()?.size == 12 && adapter.headersCount == 1 }
        assertEquals(listOf("Cola", "Still water"), names()!!.take(2))
        assertEquals("Drinks", shop.supportActionBar!!.title)
        // Scrolls to the last item so the next pull goes past the end of the list.
        rv.scrollToPosition(adapter.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
        // With all pages loaded in reverse, pulling past the end opens the next category.
        pull(-600f) // past the end (reverse mode, all loaded): the next category
        waitNames("Tiramisu", "Lemon Tart")
    }

    @Test
    fun showsOnlyTabsWithItems() {
        openShop()
        val tabs = shop.findViewById<RecyclerView>(R.id.rvTabs)
        TestSupport.waitFor { tabs.visibility == View.VISIBLE }
        (tabs.findViewHolderForAdapterPosition(3)!!.itemView).performClick() // Sale
        // Sale shows exactly Pepperoni and Cola.
        TestSupport.waitFor { (0 until rv.childCount).map { text(rv.getChildAt(it), R.id.tvName) } == listOf("Pepperoni", "Cola") }
        // Replaces the tabs of gadget 101 with newest items only; populateTabsItems rebuilds the
        // tab list from TabsHolder.
        TabsHolder.tabsMap[101] = TakeAwayTabsGadgetItems(newestItems = RealmList(RealmTakeAwayItem(id = 1, name = "A", type = "item")))
        shop.populateTabsItems()
        assertEquals(View.VISIBLE, tabs.visibility)
        assertEquals(2, tabs.adapter!!.itemCount)
        // With no items in any tab, the tab list is hidden.
        TabsHolder.tabsMap[101] = TakeAwayTabsGadgetItems()
        shop.populateTabsItems()
        assertEquals(View.GONE, tabs.visibility)
    }
}
