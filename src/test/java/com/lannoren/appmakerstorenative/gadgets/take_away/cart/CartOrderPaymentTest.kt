/*
 * Drives the take-away cart, order and payment screens under Robolectric against a BackendServer,
 * checking both the totals the screens show and what the backend records. setUp sets tax settings
 * on the backend, clears both Realms and starts MainActivity until gadget 101 is stored. It then
 * inserts a signed-in user holding 40 points and fetches that user's cart once with the token. The
 * helpers open the cart, click and then idle the main looper, and wait until a fragment's view
 * exists, so each assertion sees the screen after posted work has run. toPayment takes the
 * shortest valid path from cart to payment screen for the tests that only vary the payment choice.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import backendstub.BackendServer
import com.lannoren.appmakerstorenative.AMSApplication
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.MainActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.TestSupport
import com.lannoren.appmakerstorenative.adapters.CartAdapter
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmString
import com.lannoren.appmakerstorenative.data.user_realm.PointDetails
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.order_history.TakeAwayOrderHistory
import com.lannoren.appmakerstorenative.gadgets.take_away.payment.TakeAwayPaymentFragment
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.managers.RealmUtils
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator
import com.rengwuxian.materialedittext.MaterialEditText
import io.realm.Realm
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The cart, placing the order and payment through the app's screens against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CartOrderPaymentTest {
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val api get() = AMSApplication.get(app).apiComponent.api
    /**
     * Sent as api_session_token, which BackendServer's Call.user resolves to a user, so
     * serverCart() and the api calls here read and change that user's cart.
     */
    private val token = "seed-token-anna"

    @Before
    fun setUp() {
        server = TestSupport.newBackend()
        // Backend data is changed only inside synchronized(server.shop), because handle runs every
        // route handler while holding that same lock on the HTTP server's thread. The settings are
        // written before MainActivity starts.
        synchronized(server.shop) { settings().apply { addProperty("taxPercent", 10); addProperty("taxTitle", "VAT") } }
        // Both Realms are wiped so no cart lines, user or points from an earlier test leak in.
        // getTotalCount reads the default Realm.
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
        RealmUtils.getUserRealm().executeTransaction { it.deleteAll() }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Later tests fetch this gadget row with !! and edit its settings, so setUp blocks until
        // the initial load has stored it.
        TestSupport.waitFor { Realm.getDefaultInstance().where(RealmGadget::class.java).equalTo("id", 101L).findFirst() != null }
        RealmUtils.getUserRealm().executeTransaction {
            it.insertOrUpdate(RealmUser(1, token, "anna@example.com", "Anna", "Berg", "anna", "Keizersgracht 1", "1015", "Amsterdam",
                    "31612345678", "Netherlands", "anna@example.com"))
            // These 40 points for gadget 101 are what the points choice in placeOrderAndPayCash is
            // refused against.
            it.insertOrUpdate(PointDetails(101, 40))
        }
        // Binds this session to Anna, whose seeded cart holds 7 Pepperoni (10.00, was 12.00; stock 5) and an unavailable Lemon Tart.
        api.takeAwayShowCartItems(101, token)
    }

    /** Leaves no signed-in user and a seed-state backend to the tests that follow. */
    @After
    fun tearDown() {
        RealmUtils.getUserRealm().executeTransaction { it.deleteAll() }
        TestSupport.newBackend()
    }

    private fun settings() = server.shop.gadget(101).getAsJsonObject("settings")
    /**
     * idleFor advances the paused main looper by 300 ms of virtual time, running the UI updates
     * and callbacks posted in that span.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    private fun text(v: View?, id: Int) = v!!.findViewById<TextView>(id).text.toString()
    /**
     * Settling after every click lets the next assertion see the screen as it stands once the
     * click's posted work has run.
     */
    private fun click(v: View?, id: Int) = v!!.findViewById<View>(id).performClick().also { settle() }
    /**
     * Reads only the most recent dialog, so a message from an earlier dialog cannot satisfy a
     * later check.
     */
    private fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    private fun serverCart() = api.takeAwayShowCartItems(101, token)

    /**
     * reified keeps F at run time for the `is F` checks. The wait requires a created view, since
     * callers read .view with !! right away.
     */
    private inline fun <reified F : Fragment> fragment(a: TakeAwayActivity): F {
        TestSupport.waitFor { a.supportFragmentManager.fragments.any { it is F && it.view != null } }
        settle()
        return a.supportFragmentManager.fragments.first { it is F } as F
    }

    private fun openCart(): TakeAwayActivity {
        val intent = TakeAwayActivity.getStartIntent(app, false, Bundle().apply { putLong("gadget_id", 101) }).putExtra("open_cart_arg", true)
        val a = Robolectric.buildActivity(TakeAwayActivity::class.java, intent).setup().get()
        // The cart rows arrive asynchronously, so opening counts as done only once the adapter
        // holds at least one item.
        TestSupport.waitFor { (a.findViewById<RecyclerView>(R.id.rvProducts)?.adapter?.itemCount ?: 0) > 0 }
        settle()
        return a
    }

    private fun row(a: Activity, position: Int): View {
        settle()
        // findViewHolderForAdapterPosition gives null for a row that is not laid out. settle()
        // runs first so a layout after a data change has happened, and !! turns a missing row into
        // a test failure.
        return a.findViewById<RecyclerView>(R.id.rvProducts).findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun cartShowsTotalsTrimsAndRemoves() {
        api.takeAwayAddToCart(101, TakeAwayAddToCartEntity(1001, 1, 5001, mapOf("6001" to 1))) // Margherita 8.00 + sub-product 1.50
        val a = openCart()
        // This list is not fetched again after the plus click; the quantity check reads it
        // directly.
        val data = (a.findViewById<RecyclerView>(R.id.rvProducts).adapter as CartAdapter).data
        // Lemon Tart dropped, Pepperoni trimmed to its stock: 5 x 10 + 8 + 1.5 = 59.50; VAT 10 % on top
        assertEquals(listOf(1, 1, 2), data.map { it.type })
        // The first row is the Pepperoni line. It was seeded with 7 and is expected to be cut to
        // its stock of 5.
        assertEquals(5, data[0].orderItem.quantity)
        // The actual text is passed as the failure message. endsWith is used because the tax label
        // carries a title before the amount: 59.50 × 10 % = 5.95.
        assertTrue(text(a.window.decorView, R.id.tvTax), text(a.window.decorView, R.id.tvTax).endsWith("5.95 EUR"))
        // 59.50 + 5.95 = 65.45.
        assertEquals("Total: 65.45 EUR", text(a.window.decorView, R.id.tvTotal))
        // Dropping the unavailable line reaches the backend asynchronously, so this polls instead
        // of asserting once.
        TestSupport.waitFor { serverCart().items.none { it.name == "Lemon Tart" } }

        click(row(a, 0), R.id.btnPlus) // over the stock: refused
        assertEquals(5, data[0].orderItem.quantity)
        click(row(a, 0), R.id.btnMinus)
        // 4 × 10 + 8 + 1.5 = 49.50, plus 4.95 VAT = 54.45.
        assertEquals("Total: 54.45 EUR", text(a.window.decorView, R.id.tvTotal))
        click(row(a, 2), R.id.btnRemove) // the sub-product
        // The sub-product row is at position 2, the type-2 entry. Removing it gives 48.00 + 4.80 =
        // 52.80.
        assertEquals("Total: 52.80 EUR", text(a.window.decorView, R.id.tvTotal))
        click(row(a, 1), R.id.btnRemove) // Margherita
        // With the sub-product gone, Margherita is still at position 1. Removing it leaves 40.00 +
        // 4.00 = 44.00.
        assertEquals("Total: 44.00 EUR", text(a.window.decorView, R.id.tvTotal))
        assertEquals(4, CartController.getInstance().getTotalCount(Realm.getDefaultInstance(), 101))

        click(a.window.decorView, R.id.btnContinue) // saves the cart, then the order screen
        fragment<TakeAwayProcessOrderFragment>(a)
        // The backend cart is checked only after the order screen is up, and it must hold just the
        // edited Pepperoni line.
        assertEquals(listOf("Pepperoni" to 4), serverCart().items.map { it.name to it.quantity })
    }

    @Test
    fun cartWithIncludedTax() {
        // This goes through the same shop lock as in setUp, since the server thread may be running
        // a route at the same time.
        synchronized(server.shop) { settings().addProperty("taxIsIncluded", true) }
        val a = openCart()
        // With tax included nothing is added on top, so the total stays at 5 × 10.00.
        assertEquals("Total: 50.00 EUR", text(a.window.decorView, R.id.tvTotal))
        assertTrue(text(a.window.decorView, R.id.tvTax).endsWith("4.55 EUR")) // 50 x 10 / 110
    }

    /** From the cart to the payment screen: pick-up, text and phone filled, [payment] chosen, privacy accepted. */
    private fun toPayment(a: TakeAwayActivity, payment: Int): TakeAwayPaymentFragment {
        click(a.window.decorView, R.id.btnContinue)
        val v = fragment<TakeAwayProcessOrderFragment>(a).view
        click(v, R.id.btnChooseDeliveryType)
        click(fragment<TakeAwayDeliveryChooserFragment>(a).view, R.id.btnDone) // pick-up is preselected
        v!!.findViewById<EditText>(R.id.etBlockText).setText("Ring twice")
        (v.findViewById<LinearLayout>(R.id.llCustomFields).getChildAt(1) as EditText).setText("0612")
        // Index 0 is cash, 1 invoice and 2 points, as the other tests rely on. BackendServer
        // records these through process.json, request_invoice.json and purchase/points.json.
        v.findViewById<Spinner>(R.id.spinnerPaymentSolution).setSelection(payment)
        click(v, R.id.btnContinue)
        // Accepting the privacy dialog is what leads on to the payment screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // F is inferred from the return type as TakeAwayPaymentFragment.
        return fragment(a)
    }

    @Test
    fun placeOrderAndPayCash() {
        // Making the discount field obligatory is why the first Continue stops with the discount
        // error.
        Realm.getDefaultInstance().where(RealmGadget::class.java).equalTo("id", 101L).findFirst()!!
                .settings.settingsObligatoryFields!!.order.add(RealmString("discount"))
        val a = openCart()
        click(a.window.decorView, R.id.btnContinue)
        val po = fragment<TakeAwayProcessOrderFragment>(a)
        val v = po.view
        // 5 x 10.00 (was 12.00): order total 60.00, savings 10.00, VAT 5.00, to pay 55.00
        assertEquals(listOf("60.00 EUR", "10.00 EUR", "5.00 EUR", "55.00 EUR"),
                listOf(R.id.tvOrderTotal, R.id.tvDiscount, R.id.tvTax, R.id.tvTotalPay).map { text(v, it) })

        click(v, R.id.btnContinue)
        assertEquals(app.getString(R.string.error_you_have_to_choose_your_discount), dialogMessage())
        click(v, R.id.btnAdditionalDiscount) // the chooser in GadgetActivity returns "Student" (10 %)
        // Robolectric only records a started activity. The test builds GadgetActivity from that
        // intent, picks the first list item there, and feeds the host's result back to the cart's
        // activity by hand.
        val request = shadowOf(a).nextStartedActivityForResult
        val host = Robolectric.buildActivity(GadgetActivity::class.java, request.intent).setup().get()
        TestSupport.waitFor { host.supportFragmentManager.findFragmentById(R.id.container)?.view != null }
        (host.supportFragmentManager.findFragmentById(R.id.container)!!.view as ListView).performItemClick(null, 0, 0)
        shadowOf(a).receiveResult(request.intent, shadowOf(host).resultCode, shadowOf(host).resultIntent)
        settle()
        // 10 % of the 50.00 order is 5.00.
        assertEquals("5.00 EUR", text(v, R.id.tvAdditionalDiscount))

        click(v, R.id.btnContinue)
        assertEquals(app.getString(R.string.please_choose_delivery_type), dialogMessage())
        click(v, R.id.btnChooseDeliveryType) // Anna's stored address is offered; she enters a new one
        val chooser = fragment<TakeAwayDeliveryChooserFragment>(a).view!!
        // The stored address comes from the locations route asynchronously, so the chooser is used
        // only once its single radio button exists.
        TestSupport.waitFor { chooser.findViewById<RadioGroup>(R.id.rgLocations).childCount == 1 }
        click(chooser, R.id.rbDelivery)
        chooser.findViewById<EditText>(R.id.etAddress).setText("Main St 5")
        click(chooser, R.id.btnDone)
        assertEquals("3.50 EUR", text(v, R.id.tvDeliveryPrice))

        click(v, R.id.btnContinue) // the delivery-related drop-down is obligatory now
        // The toast message is the you_have_to_choose format filled with the drop-down's title.
        assertEquals(app.getString(R.string.you_have_to_choose, "Delivery time"), ShadowToast.getTextOfLatestToast())
        val spinners = v!!.findViewById<LinearLayout>(R.id.llDropDowns)
        spinners.getChildAt(0).findViewById<Spinner>(R.id.spinner).setSelection(2) // Cutlery: plastic set 0.50
        spinners.getChildAt(1).findViewById<Spinner>(R.id.spinner).setSelection(2) // Delivery time: evening 2.00
        settle()
        // 50 - 5 (discount) + 3.50 + 0.50 + 2.00 = 51.00, VAT 5.10, to pay 56.10
        assertEquals(listOf("5.10 EUR", "56.10 EUR"), listOf(R.id.tvTax, R.id.tvTotalPay).map { text(v, it) })

        click(v, R.id.btnContinue) // the text block and the obligatory custom field are empty
        val phone = v.findViewById<LinearLayout>(R.id.llCustomFields).getChildAt(1) as MaterialEditText
        // Both fields get an error at once, so validation does not stop at the first empty field
        // on the screen.
        assertNotNull(v.findViewById<MaterialEditText>(R.id.etBlockText).error)
        assertNotNull(phone.error)
        v.findViewById<EditText>(R.id.etBlockText).setText("Ring twice")
        phone.setText("0612")

        v.findViewById<Spinner>(R.id.spinnerPaymentSolution).setSelection(2) // points: 40 < 56.10
        click(v, R.id.btnContinue)
        // startsWith because more text may follow the standard error in this dialog.
        assertTrue(dialogMessage().startsWith(app.getString(R.string.error_not_enough_points)))
        v.findViewById<Spinner>(R.id.spinnerPaymentSolution).setSelection(0) // cash
        click(v, R.id.btnContinue)
        val privacy = ShadowAlertDialog.getLatestAlertDialog()
        // Not cancelable, so the positive button is the only way forward from here.
        assertFalse(shadowOf(privacy).isCancelable)
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val pay = fragment<TakeAwayPaymentFragment>(a).view
        // The payment screen gets its total from the backend, so this polls until it matches the
        // 56.10 computed on the order screen.
        TestSupport.waitFor { text(pay, R.id.tvTotal) == "56.10 EUR" } // the backend's total agrees
        assertEquals("Cash", text(pay, R.id.tvPaymentSolution))
        assertEquals("Main St 5", text(pay, R.id.tvAddress))
        // The newly entered address is expected to have been saved on the backend through the POST
        // locations route.
        assertTrue(server.shop.locations.any { it.get("address").asString == "Main St 5" })

        click(pay, R.id.btnPay)
        TestSupport.waitFor { a.supportFragmentManager.fragments.any { it is TakeAwayOrderHistory } }
        assertEquals(app.getString(R.string.cart_order_placed), dialogMessage())
        val order = server.shop.orders.last()
        // Paying cash goes through process.json, whose handler records payment "cash". The total
        // is compared as a float, 56.1f.
        assertEquals("cash" to 56.1f, order.get("payment").asString to order.get("total").asFloat)
        assertTrue(serverCart().items.isEmpty())
        // Both the backend cart and the local Realm cart must be empty after the order.
        assertEquals(0, CartController.getInstance().getTotalCount(Realm.getDefaultInstance(), 101))
    }

    @Test
    fun payWithInvoice() {
        click(toPayment(openCart(), 1).view, R.id.btnPay)
        // The invoice payment is confirmed only by the order the request_invoice route records.
        TestSupport.waitFor { server.shop.orders.lastOrNull()?.get("payment")?.asString == "invoice" }
    }

    @Test
    fun zeroTotalWithNoOfflinePaymentSolution() {
        // The local settings allow a zero price and offer only points, so at a zero total the
        // spinner holds no choice.
        Realm.getDefaultInstance().where(RealmGadget::class.java).equalTo("id", 101L).findFirst()!!.settings.apply {
            isAllowPurchaseWithZeroPrice = true
            paymentSolutions = RealmList(RealmString("points"))
        }
        synchronized(server.shop) { server.shop.node(101, 1002).apply { addProperty("price", 0); addProperty("initialPrice", 0) } }
        click(toPayment(openCart(), 0).view, R.id.btnPay) // the spinner holds nothing at a zero total
        // The order is expected to be recorded with a total of exactly 0.
        TestSupport.waitFor { server.shop.orders.lastOrNull()?.get("total")?.asFloat == 0f }
    }

    @Test
    fun pointsRefusedByTheBackend() {
        // The balance object is kept by reference, so editing it later changes the backend's live
        // data.
        val balance = synchronized(server.shop) { server.shop.users[0].getAsJsonArray("points").map { it.asJsonObject }.first { it.get("gadgetId").asLong == 101L } }
        balance.addProperty("available", 1000) // enough while ordering ...
        // The local balance is raised too, so the app lets points through while ordering and only
        // the backend refuses them.
        RealmUtils.getUserRealm().executeTransaction { it.insertOrUpdate(PointDetails(101, 1000)) }
        val pay = toPayment(openCart(), 2)
        synchronized(server.shop) { balance.addProperty("available", 10) } // ... spent elsewhere before paying
        click(pay.view, R.id.btnPay)
        // The pay button being enabled again is taken as the sign that the refused request has
        // come back.
        TestSupport.waitFor { pay.view!!.findViewById<View>(R.id.btnPay).isEnabled }
        assertEquals(app.getString(R.string.error_not_enough_points), dialogMessage())
        // The single cart line is still on the backend, so the refused payment placed no order.
        assertEquals(1, serverCart().items.size) // nothing was ordered
    }

    @Test
    fun validatorsStopAtTheFirstFailurePerField() {
        val e = MaterialEditText(app).apply { setText("a@b") }
        val v = MaterialEditTextMassValidator().apply {
            add(e, MaterialEditTextMassValidator.EmptyValidator("empty"))
            add(e, MaterialEditTextMassValidator.EmailValidator("email"))
            add(e, MaterialEditTextMassValidator.LengthValidator("short", 6))
        }
        // "a@b" passes EmptyValidator but fails both EmailValidator and LengthValidator (3 < 6).
        // Only the first failure, "email", is shown.
        assertFalse(v.validate())
        assertEquals("email", e.error.toString())
        e.setText("ab@cd.ef")
        assertTrue(v.validate())
    }
}
