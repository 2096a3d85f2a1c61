/*
 * Robolectric tests of the form-editor gadget against the stub backend. They fill the seeded
 * form's fields, send it and read what the server received, and check that values survive activity
 * recreation. A third test drives ConditionalLogicManager directly with hand-built forms. A shadow
 * geocoder supplies a fixed address, and helpers find views by item id, select a topic, pick a
 * gallery image and send through the dialog.
 */
package com.lannoren.appmakerstorenative

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import backendstub.BackendServer
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.data.realm.ConditionalLogicFormEditor
import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption
import com.lannoren.appmakerstorenative.gadgets.form_editor.ConditionalLogicManager
import com.lannoren.appmakerstorenative.gadgets.form_editor.FormEditorItemKeep
import com.lannoren.appmakerstorenative.gadgets.form_editor.FormEditorMainFragment
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.InputForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.MultiselectForm
import io.realm.Realm
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.Locale

/** The device's geocoder: one address for any place. */
@Implements(Geocoder::class)
class AddressGeocoder {
    /**
     * Every coordinate and result count gives the same two-line address, so the location row's
     * address is predictable.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) =
            listOf(Address(Locale.US).apply { setAddressLine(0, "Dam 1"); setAddressLine(1, "Amsterdam") })
}

/** The seeded "Contact form" (gadget 200; items 1 Name*, 2 Message, 3 Topic, 4 Order number (shown for topic 31), 5 Photo, 6 Extras, 7 Date, 8 Place, 9 E-mail). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AddressGeocoder::class])
class FormEditorTest {
    private lateinit var server: BackendServer
    /**
     * Kept as a controller so a test can recreate the activity; host always reads the current
     * activity instance.
     */
    private lateinit var controller: ActivityController<GadgetActivity>
    private val host get() = controller.get()

    @Before
    fun openForm() {
        server = TestSupport.newBackend()
        Realm.getDefaultInstance().executeTransaction { it.delete(FormEditorItemKeep::class.java) } // the in-memory Realm outlives a test
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the launcher's gadget list to fill before the form host is started from it.
        TestSupport.waitFor { (main.findViewById<RecyclerView>(R.id.rvGadgets)?.childCount ?: 0) > 0 }
        val args = Bundle().apply { putLong("gadget_id", 200) }
        controller = Robolectric.buildActivity(GadgetActivity::class.java,
                GadgetActivity.getStartIntent(main, FormEditorMainFragment::class.java.name, args)).setup()
        // The form is ready once all nine items of the seeded form have rows.
        TestSupport.waitFor { form()?.childCount == 9 }
    }

    /**
     * The fragment in R.id.container lays its item rows out in llGadget; this is null until the
     * fragment has a view.
     */
    private fun form() = host.supportFragmentManager.findFragmentById(R.id.container)?.view?.findViewById<LinearLayout>(R.id.llGadget)

    /**
     * Rows follow item order, so item n is child n - 1; for example, item 4 is child 3.
     */
    private fun row(itemId: Int): View = form()!!.getChildAt(itemId - 1)

    /**
     * Field views carry their item id as their view id, and checkbox options carry their option
     * id, such as 61.
     */
    private fun <T : View> field(viewId: Int): T = form()!!.findViewById(viewId)

    private fun selectTopic(position: Int) = field<AutoCompleteTextView>(3).let {
        // Calls the topic field's item listener directly, as if the dropdown row at that position
        // were tapped; the list view and row view passed in are throwaway.
        it.onItemClickListener.onItemClick(ListView(host), View(host), position, it.adapter.getItemId(position))
    }

    private fun pickImage() {
        row(5).findViewById<View>(R.id.button).performClick()
        // Item 0 of the chooser dialog is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val picture = File(host.cacheDir, "picked.png")
        // An 800 x 600 PNG is written to the cache and returned as the picked Uri.
        picture.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivers the result as if the gallery had returned it, with RESULT_OK and the file's Uri
        // as data.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
    }

    private fun send(): AlertDialog {
        host.findViewById<View>(R.id.btnSend).performClick()
        // Waits for the result dialog and dismisses it, so a later send is judged by its own
        // dialog.
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog().also { it.dismiss() }
    }

    private fun message(dialog: AlertDialog) = shadowOf(dialog).message.toString()

    @Test
    fun fillEveryFieldSendAndFindKeptValues() {
        assertEquals("Contact us", host.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("<p>Write to us</p>", shadowOf(host.findViewById<WebView>(R.id.webViewDescription)).lastLoadDataWithBaseURL.data)
        assertEquals(View.GONE, row(4).visibility)
        // Name is required and still empty, so the send is refused with the fix-errors message.
        assertEquals(host.getString(R.string.please_fix_errors_and_try_again), message(send()))
        // A refused send leaves the backend with no results.
        assertTrue(server.formResults(200).isEmpty())

        field<EditText>(1).setText("Ann")
        field<EditText>(2).setText("Hello")
        // Topic option 0 is sent as 31, which makes row 4 visible.
        selectTopic(0)
        assertEquals(View.VISIBLE, row(4).visibility)
        field<EditText>(4).setText("1001")
        pickImage()
        // The picked file was copied into the cache directory, and that path is shown in the row.
        assertTrue(row(5).findViewById<TextView>(R.id.text_view_path).text.startsWith(host.cacheDir.path))
        field<CheckBox>(61).performClick()
        // Months start at 0, so month 4 is May and the form sends 17.5.2024.
        field<DatePicker>(7).updateDate(2024, 4, 17)
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = host.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The simulated GPS fix at 52.37, 4.89 is what the location row sends.
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.37; longitude = 4.89 })
        row(8).findViewById<View>(R.id.btnUseMyLocation).performClick()
        // The current-location text appears once a fix has arrived.
        TestSupport.waitFor { row(8).findViewById<TextView>(R.id.tvCurrentLocation).visibility == View.VISIBLE }

        assertEquals(host.getString(R.string.data_sent_successfully), message(send()))
        val sent = server.formResults(200).single()
        // Nested values use keys such as field[8][title]. Item 8 sends a title, the shadow
        // geocoder's two lines joined with ", ", and the coordinates.
        assertEquals(listOf("Ann", "Hello", "31", "1001", "61", "17.5.2024", "Current location", "Dam 1, Amsterdam", "52.37", "4.89"),
                listOf("1", "2", "3", "4", "6", "7", "8][title", "8][address", "8][latitude", "8][longitude").map { sent["field[$it]"] })
        // Only the length of the image value is checked.
        assertTrue(sent["field[5]"]!!.length > 100)
        // The e-mail was left empty and is absent from the request.
        assertNull(sent["field[9]"])

        // rebuilt after the send: Name and Topic are kept, the rest is empty again
        assertEquals("Ann", field<EditText>(1).text.toString())
        assertEquals("", field<EditText>(2).text.toString())
        // Topic shows Order, the label of option 31, so row 4 stays visible.
        assertEquals("Order", field<AutoCompleteTextView>(3).text.toString())
        assertEquals(View.VISIBLE, row(4).visibility)
        assertFalse(field<CheckBox>(61).isChecked)
    }

    @Test
    fun everyElementComesBackAfterRecreationAndHiddenFormsAreNotSent() {
        field<EditText>(1).setText("Bo")
        // Topic option 1 is sent as 32, which leaves row 4 hidden.
        selectTopic(1)
        pickImage()
        field<CheckBox>(62).performClick()
        field<DatePicker>(7).updateDate(2023, 0, 2)
        // Position 1 of item 8's spinner chooses a stored place, sent as id 81 with its title and
        // address.
        row(8).findViewById<Spinner>(R.id.spinner).setSelection(1)
        TestSupport.waitFor { true }
        // Recreation destroys and rebuilds the activity, so every value checked below must survive
        // the rebuild.
        controller.recreate()
        TestSupport.waitFor { form()?.childCount == 9 }

        assertEquals("Bo", field<EditText>(1).text.toString())
        assertEquals("Other", field<AutoCompleteTextView>(3).text.toString())
        assertTrue(row(5).findViewById<TextView>(R.id.text_view_path).text.isNotEmpty())
        assertTrue(field<CheckBox>(62).isChecked)
        // updateDate(2023, 0, 2) set day 2; January is month 0, so it is sent below as 2.1.2023.
        assertEquals(2, field<DatePicker>(7).dayOfMonth)
        assertEquals(1, row(8).findViewById<Spinner>(R.id.spinner).selectedItemPosition)
        assertEquals(View.GONE, row(4).visibility)

        send()
        val sent = server.formResults(200).single()
        // field[4] is null because the hidden order-number form is left out of the request.
        assertEquals(listOf("32", "62", "2.1.2023", "81", "Shop", "Main St 1", null),
                listOf("3", "6", "7", "8][id", "8][title", "8][address", "4").map { sent["field[$it]"] })
    }

    @Test
    fun rulesShowFormsByTheStateOfTheFormsTheyName() {
        // Forms get their views from createView below before any rule is checked.
        val extras = MultiselectForm(RealmFormEditorItem(id = 6, selectOptions = RealmList(FormEditorSelectOption(61, "Gift wrap"))), host) {}
        val note = InputForm(RealmFormEditorItem(id = 4), host)
        val other = InputForm(RealmFormEditorItem(id = 5), host)
        val forms = listOf(extras, note, other).onEach { it.createView(FrameLayout(host)) }
        val manager = ConditionalLogicManager()
        // Rule 1 names forms 4 and 6 and option 61; rule 2 names forms 5 and 4 with the same
        // option.
        manager.setConditionalLogicMap(mapOf(1L to ConditionalLogicFormEditor(1, 4, 6, 61, false), 2L to ConditionalLogicFormEditor(2, 5, 4, 61, true)))
        manager.validateFormItems(forms)
        assertEquals(listOf(true, true, false), forms.map { it.isShow }) // 5's rule names an input: never holds
        extras.checkBoxList!![0].isChecked = true
        manager.validateFormItems(forms)
        // Checking option 61 hides form 4, while form 6 stays shown.
        assertEquals(listOf(true, false, false), forms.map { it.isShow })
        manager.setConditionalLogicMap(null)
        manager.validateFormItems(forms)
        // With no rules, every form is shown again.
        assertEquals(listOf(true, true, true), forms.map { it.isShow })
    }
}
