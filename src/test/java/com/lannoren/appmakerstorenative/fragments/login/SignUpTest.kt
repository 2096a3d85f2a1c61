/*
 * Exercises LoginActivity's sign-in, sign-up, password-reset and profile-edit paths against a
 * fresh BackendServer. Setup clears both Realms, then lets MainActivity load the countries and app
 * status the form is built from. It then opens LoginActivity and waits for its nested sign-up
 * fragment. The helpers fill a form that passes every local rule. Each test then changes one input
 * and checks the resulting form state, the users recorded in server.shop, the stored token and
 * user, or the activity result.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import backendstub.BackendServer
import com.lannoren.appmakerstorenative.BaseGadgetActivity
import com.lannoren.appmakerstorenative.EditProfileActivity
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.LoginActivity
import com.lannoren.appmakerstorenative.MainActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.TestSupport
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel
import com.lannoren.appmakerstorenative.data.realm.Country
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.managers.RealmUtils
import com.lannoren.appmakerstorenative.AMSApplication
import com.rengwuxian.materialedittext.MaterialEditText
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Sign-in and sign-up through LoginActivity against the backend stand-in, and the rules of its form. */
@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    private lateinit var server: BackendServer
    private lateinit var activity: LoginActivity
    private lateinit var form: LoginSignUpFragment

    @Before
    fun setUp() {
        // A new server per test keeps users created by one test out of the next.
        server = TestSupport.newBackend()
        // Both Realms are emptied so no stored user, token or cached data carries over from
        // earlier tests.
        RealmUtils.getUserRealm().executeTransaction { it.deleteAll() }
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Four countries and a non-empty list of end-user fields mean the startup loads are done;
        // the form's fields depend on them.
        TestSupport.waitFor { Realm.getDefaultInstance().where(Country::class.java).findAll().size == 4 && RealmAppStatus.getInstance().endUserFields.isNotEmpty() }
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The sign-up fragment is ready once its country spinner holds all four countries.
        TestSupport.waitFor { child()?.view?.findViewById<Spinner>(R.id.spinnerCountry)?.count == 4 }
        form = child()!!
    }

    /**
     * The sign-up form is a child fragment inside the container's fragment; the result is null
     * when it is not attached.
     */
    private fun child() = activity.supportFragmentManager.findFragmentById(R.id.container)
            ?.childFragmentManager?.findFragmentById(R.id.loginContainer) as LoginSignUpFragment?

    private fun <T : View> v(id: Int): T = form.view!!.findViewById(id)
    private fun type(id: Int, text: String) = v<MaterialEditText>(id).setText(text)

    /**
     * Fills a form that passes validation; custom field index 1 is the obligatory one.
     */
    private fun fill(email: String, password: String = "secret12") {
        v<SwitchCompat>(R.id.switchPrivacyPolicy).isChecked = true
        type(R.id.etEmail, email); type(R.id.etPassword, password)
        type(R.id.etFirstName, "Ben"); type(R.id.etLastName, "Baker"); type(R.id.etPhone, "7700900123")
        (v<LinearLayout>(R.id.llCustomFields).getChildAt(1) as EditText).setText("Acme")
    }

    private fun submit() = v<View>(R.id.btnSubmit).performClick()

    @Test
    fun signsUpConfirmsTheSmsCodeAndReturnsSignedIn() {
        // An invalid e-mail and the short password "abc" fail local checks: both fields get an
        // error and the button stays enabled.
        fill("not-an-email", "abc")
        submit()
        assertNotNull(v<MaterialEditText>(R.id.etEmail).error)
        assertNotNull(v<MaterialEditText>(R.id.etPassword).error)
        assertTrue(v<View>(R.id.btnSubmit).isEnabled)

        fill("ben@example.com")
        submit()
        // The device country (US, +1) asks for SMS confirmation: the confirm screen opens for request 52.
        var started: Intent? = null
        // nextStartedActivity consumes the intent, so it is kept in started for the steps below.
        TestSupport.waitFor { started = shadowOf(activity).nextStartedActivity; started != null }
        assertEquals(PhoneConfirmFragment::class.java.name, started!!.getStringExtra(BaseGadgetActivity.FRAGMENT_NAME))
        // The phone is stored with the country code prepended: "1" + "7700900123".
        assertEquals("17700900123", server.shop.users.last().get("phone").asString)
        // A token is already stored before the SMS code is confirmed.
        assertNotNull(UserToken.getStaticToken())

        // The confirm screen is started by hand from the captured intent, as Robolectric does not
        // launch it.
        val confirm = Robolectric.buildActivity(GadgetActivity::class.java, started).setup().get()
        TestSupport.waitFor { confirm.findViewById<EditText>(R.id.etCode) != null }
        // The code the server generated is read from the server itself.
        confirm.findViewById<EditText>(R.id.etCode).setText(server.lastSmsCode)
        confirm.findViewById<View>(R.id.btnConfirm).performClick()
        TestSupport.waitFor { confirm.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).resultCode)
        // Confirming clears the user's isSmsConfirmation flag on the server.
        assertFalse(server.shop.users.last().get("isSmsConfirmation").asBoolean)

        // Handing RESULT_OK back to LoginActivity makes it finish with RESULT_OK as well.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun fieldsAndObligatoryChecksFollowTheAppStatus() {
        // Which fields show, and which carry the obligatory hint, follows the app status loaded
        // during setup.
        assertEquals(View.VISIBLE, v<View>(R.id.etEmail).visibility)
        assertTrue(v<MaterialEditText>(R.id.etEmail).hint.contains("obligatory", true))
        assertEquals(View.GONE, v<View>(R.id.etLogin).visibility)
        assertEquals(View.GONE, v<View>(R.id.etZipCode).visibility)
        listOf(R.id.llPhone, R.id.llCountry, R.id.llGender, R.id.llBirthdate).forEach { assertEquals(View.VISIBLE, v<View>(it).visibility) }
        // Custom fields show in the status' order; the obligatory one blocks an empty submit.
        val custom = v<LinearLayout>(R.id.llCustomFields)
        // The obligatory custom field gets the obligatory string appended to its hint in brackets.
        assertEquals(listOf("Favourite pizza", "Company (${activity.getString(R.string.obligatory)})"), (0..1).map { (custom.getChildAt(it) as EditText).hint.toString() })
        fill("ben@example.com")
        (custom.getChildAt(1) as EditText).setText("")
        submit()
        // Clearing the obligatory custom field blocks the submit: no user with that e-mail reaches
        // the server.
        assertEquals(0, server.shop.users.count { it.get("email").asString == "ben@example.com" })
    }

    @Test
    fun privacySwitchTakenEmailAndPhoneCodeRules() {
        fill("ben@example.com")
        // With the privacy switch off, submit is refused with a toast before any request.
        v<SwitchCompat>(R.id.switchPrivacyPolicy).isChecked = false
        submit()
        assertEquals(activity.getString(R.string.privacy_policy_is_not_accepted), ShadowToast.getTextOfLatestToast())

        // An error answer keeps the form usable.
        fill("anna@example.com")
        // The server rejects an e-mail that is already taken; the re-enabled button marks the end
        // of the request.
        submit()
        TestSupport.waitFor { v<View>(R.id.btnSubmit).isEnabled }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("already taken"))
        // The progress bar is hidden again after the error.
        assertEquals(View.INVISIBLE, v<View>(R.id.progressBar).visibility)

        // A chosen phone code (result 12) is joined to the number; custom fields go in id order; no SMS for NL.
        form.onActivityResult(12, Activity.RESULT_OK, Intent().putExtra("arg_phone_code", "31"))
        // Country position 0 needs no SMS step, so LoginActivity finishes straight after sign-up.
        v<Spinner>(R.id.spinnerCountry).setSelection(0)
        fill("cleo@example.com")
        (v<LinearLayout>(R.id.llCustomFields).getChildAt(0) as EditText).setText("Funghi")
        submit()
        TestSupport.waitFor { activity.isFinishing }
        val user = server.shop.users.last()
        // The chosen code is joined to the number: "31" + "7700900123".
        assertEquals("317700900123", user.get("phone").asString)
        // Custom fields are sent keyed by id, in id order: "1" then "2".
        assertEquals(listOf("1", "2"), user.getAsJsonObject("customFields").keySet().toList())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("cleo@example.com", RealmUser.getUser()!!.email)
    }

    @Test
    fun signsInASeededUserAfterAWrongPassword() {
        val api = AMSApplication.get(activity).apiComponent.api
        // Product 1005 goes into the cart while signed out; after sign-in only that line remains.
        api.takeAwayAddToCart(101, TakeAwayAddToCartEntity(1005)) // a cart filled signed out replaces Anna's stored one
        val login = activity.supportFragmentManager.findFragmentById(R.id.container)!!.view!!
        // Submitting with an empty e-mail sets an error on the field.
        login.findViewById<View>(R.id.btnLogin).performClick()
        assertNotNull(login.findViewById<MaterialEditText>(R.id.etLoginEmail).error)
        login.findViewById<EditText>(R.id.etLoginEmail).setText("anna@example.com")
        login.findViewById<EditText>(R.id.etLoginPassword).setText("wrong")
        login.findViewById<View>(R.id.btnLogin).performClick()
        // A wrong password only shows the backend's toast; the activity stays open.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Wrong e-mail or password" }
        assertFalse(activity.isFinishing)
        login.findViewById<EditText>(R.id.etLoginPassword).setText("secret12")
        login.findViewById<View>(R.id.btnLogin).performClick()
        TestSupport.waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The token is the one the server issued to the seeded user.
        assertEquals("seed-token-anna", UserToken.getStaticToken())
        assertEquals("Anna", RealmUser.getUser()!!.firstName)
        assertEquals(listOf("Cola"), api.takeAwayShowCartItems(101, null).items.map { it.name })
    }

    @Test
    fun facebookProfilePrefillsTheForm() {
        // The property supplies a profile for the prefill; it must be set before LoginActivity is
        // built and is cleared in finally.
        System.setProperty("facebook.profile", """{"first_name":"Fay","last_name":"Book","email":"fay@example.com","gender":"female"}""")
        try {
            activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            // The prefill arrives asynchronously, so the test waits for the first name.
            TestSupport.waitFor { child()?.view?.findViewById<EditText>(R.id.etFirstName)?.text.toString() == "Fay" }
            form = child()!!
            assertEquals("fay@example.com", v<EditText>(R.id.etEmail).text.toString())
            // The "female" gender in the profile checks the matching radio button.
            assertEquals(R.id.radio_button_female, v<android.widget.RadioGroup>(R.id.rgGender).checkedRadioButtonId)
        } finally {
            System.clearProperty("facebook.profile")
        }
    }

    @Test
    fun forgotPasswordAsksTheBackend() {
        // The forgot-password dialog uses a bare EditText as its view.
        v<View>(R.id.btnForgotPassword).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("anna@example.com")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.password_reset_sent) }
        // The server marks the reset by adding passwordResetAt to the user.
        assertTrue(server.shop.users.first { it.get("email").asString == "anna@example.com" }.has("passwordResetAt"))
    }

    @Test
    fun editProfileCompletesAMissingObligatoryField() {
        // Signs in through the API, then stores the user with lastName cleared, so the profile
        // lacks an obligatory field.
        val anna = AMSApplication.get(activity).apiComponent.api.endUserLogin(LoginModel("anna@example.com", "secret12"))
        RealmUtils.saveUser(anna.apply { lastName = null })
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, EditProfileActivity.getIntent(activity, true)).setup().get()
        val fields = edit.findViewById<LinearLayout>(R.id.llFields)
        // Only the obligatory fields are shown: e-mail, first name and last name.
        assertEquals(3, fields.childCount) // e-mail, first and last name: the obligatory ones
        // Saving with the last name still empty keeps the activity open.
        edit.findViewById<View>(R.id.btnSave).performClick()
        assertFalse(edit.isFinishing)
        (fields.getChildAt(2) as EditText).setText("Jansen")
        edit.findViewById<View>(R.id.btnSave).performClick()
        // Once the field is filled, saving finishes with RESULT_OK and the stored user has the new
        // last name.
        TestSupport.waitFor { edit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertEquals("Jansen", RealmUser.getUser()!!.lastName)
    }
}
