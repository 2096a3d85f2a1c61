/*
 * Builds the edit form at run time from the end-user field list in the app status, fills it from
 * the stored user, and sends the edited values to the backend. Each field adds its views to
 * llFields, its checks to validator and a setter closure to fill. save replays the closures onto a
 * new LoginUser, so only the fields on the form are set. The request saves the returned user in
 * Realm, and then the activity reports RESULT_OK and closes. The request manager starts in
 * onCreate and stops in onDestroy, at the same time as the Realm closes.
 */
package com.lannoren.appmakerstorenative

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import com.lannoren.appmakerstorenative.adapters.LoginCountriesSpinnerAdapter
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.login.LoginUser
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.ApiCallRequest
import com.lannoren.appmakerstorenative.data.realm.Country
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment
import com.lannoren.appmakerstorenative.managers.RealmUtils
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator
import com.lannoren.appmakerstorenative.utils.Toaster
import com.rengwuxian.materialedittext.MaterialEditText
import io.realm.Realm

/** The signed-in user's end-user fields (only the obligatory ones when asked), saved with endUserUpdate; RESULT_OK when saved. */
class EditProfileActivity : AppCompatActivity() {
    private val spiceManager = AppSpiceManager(false)
    private val realm = Realm.getDefaultInstance()
    private val validator = MaterialEditTextMassValidator()
    /**
     * One closure per input, in form order. Each copies the current value of its view into the
     * LoginUser that save builds.
     */
    private val fill = ArrayList<(LoginUser) -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        title = getString(R.string.edit_profile)
        spiceManager.start(AMSApplication.get(this).apiComponent.api)
        // With no stored user, a blank RealmUser is used, so every field starts empty.
        val user = RealmUser.getUser() ?: RealmUser()
        val llFields = findViewById<LinearLayout>(R.id.llFields)
        val onlyObligatory = intent.getBooleanExtra(ARG_ONLY_OBLIGATORY, false)
        // A field is kept when it is obligatory or when the flag is false. With the extra set to
        // true, only obligatory fields appear.
        for (field in RealmAppStatus.getInstance().endUserFields.filter { it.isObligatory || !onlyObligatory }) {
            // Adds one labelled text input; set is a LoginUser extension that receives the typed
            // text when save runs.
            fun text(hint: Int, value: String?, set: LoginUser.(String) -> Unit) {
                val editText = MaterialEditText(this)
                editText.hint = getString(hint)
                editText.floatingLabelText = editText.hint
                editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NORMAL)
                editText.setText(value)
                llFields.addView(editText)
                // Obligatory inputs must not be empty. The email input also has to look like an
                // address, so it can collect two checks.
                if (field.isObligatory) validator.add(editText, MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)))
                if (field.key == LoginSignUpFragment.REG_FIELD_EMAIL) validator.add(editText, MaterialEditTextMassValidator.EmailValidator(getString(R.string.formvalidations_not_email)))
                // The closure captures this editText, so it reads the text at save time, not the
                // prefilled value.
                fill.add { it.set(editText.text.toString()) }
            }
            // A key with no branch adds nothing; the name key adds two inputs, first name and last
            // name.
            when (field.key) {
                LoginSignUpFragment.REG_FIELD_EMAIL -> text(R.string.email, user.email) { email = it }
                LoginSignUpFragment.REG_FIELD_NAME -> {
                    text(R.string.first_name, user.firstName) { firstName = it }
                    text(R.string.last_name, user.lastName) { lastName = it }
                }
                LoginSignUpFragment.REG_FIELD_LOGIN -> text(R.string.login, user.login) { login = it }
                LoginSignUpFragment.REG_FIELD_ADDRESS -> text(R.string.address, user.address) { address = it }
                LoginSignUpFragment.REG_FIELD_ZIP -> text(R.string.zip_code, user.zip) { zip = it }
                LoginSignUpFragment.REG_FIELD_CITY -> text(R.string.city, user.city) { city = it }
                LoginSignUpFragment.REG_FIELD_PHONE -> text(R.string.phone, user.phone) { setPhone(it) }
                LoginSignUpFragment.REG_FIELD_CONTACT_EMAIL -> text(R.string.contact_email, user.contactEmail) { contactEmail = it }
                LoginSignUpFragment.REG_FIELD_BIRTHDATE -> text(R.string.birthdate, user.birthdateStr) { birthdate = it }
                LoginSignUpFragment.REG_FIELD_GENDER -> {
                    val group = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
                    val male = RadioButton(this)
                    male.setText(R.string.male)
                    // Comparing with false and with true, instead of negating, means a null
                    // isFemale checks neither button.
                    male.isChecked = user.isFemale == false
                    val female = RadioButton(this)
                    female.setText(R.string.female)
                    female.isChecked = user.isFemale == true
                    group.addView(male)
                    group.addView(female)
                    llFields.addView(group)
                    // False is sent whenever female is unchecked, including when neither button
                    // was picked.
                    fill.add { it.setFemale(female.isChecked) }
                }
                LoginSignUpFragment.REG_FIELD_COUNTRY -> {
                    val countries = realm.where(Country::class.java).findAll()
                    val spinner = Spinner(this).apply { adapter = LoginCountriesSpinnerAdapter(context, countries) }
                    // indexOfFirst gives -1 when the user's country name is not in the list, for
                    // example when none is stored. maxOf turns that into 0, so the first country
                    // is preselected.
                    spinner.setSelection(maxOf(0, countries.indexOfFirst { it.title == user.countryName }))
                    llFields.addView(spinner)
                    // Sends the id of the country selected at save time, looked up by the
                    // spinner's position in the same Realm results that fill it.
                    fill.add { if (spinner.selectedItemPosition >= 0) it.setCountryId(countries[spinner.selectedItemPosition].id) }
                }
            }
        }
        findViewById<android.view.View>(R.id.btnSave).setOnClickListener { save() }
    }

    private fun save() {
        // The validator marks the failing fields; nothing is sent until every check passes.
        if (!validator.validate()) {
            Toaster.showError(this, R.string.please_fix_errors_and_try_again)
            return
        }
        // Fields that are not on the form keep the defaults of a new LoginUser.
        val model = SignUpModel(LoginUser().apply { fill.forEach { set -> set(this) } })
        // The returned user is saved through RealmUtils inside the request call itself, so it is
        // already stored when onRequestSuccess runs.
        spiceManager.execute(ApiCallRequest { api -> api.endUserUpdate(model).also { RealmUtils.saveUser(it) } },
                object : BaseErrorRequestListener<RealmUser>(this) {
                    override fun onRequestSuccess(result: RealmUser?) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    // On failure the errors are shown with showMultilineError and the activity
                    // stays open for another try.
                    override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) = errorResponse.showMultilineError(this@EditProfileActivity)
                })
    }

    override fun onDestroy() {
        spiceManager.shouldStop()
        realm.close()
        super.onDestroy()
    }

    companion object {
        private const val ARG_ONLY_OBLIGATORY = "only_obligatory"

        @JvmStatic
        fun getIntent(context: Context?, onlyObligatory: Boolean): Intent =
                Intent(context, EditProfileActivity::class.java).putExtra(ARG_ONLY_OBLIGATORY, onlyObligatory)
    }
}
