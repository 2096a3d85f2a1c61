/*
 * Shows a sign-up form, builds a SignUpModel from the user's input, sends it, and then moves on to
 * the next screen. RealmAppStatus decides which inputs appear and which are obligatory.
 * initValidators shows and validates the configured fields, initCustomFields adds one text box per
 * custom field, and fillFields later reads the same configured keys back into a LoginUser. A
 * Facebook SocialModel in the arguments pre-fills name, email, gender and avatar. The country list
 * loads asynchronously from Realm, and its change listener picks the device's country and dial
 * code. validateAndSend checks the privacy switch and both validators before signUp sends the
 * request, and finishSignUp either starts phone confirmation or calls moveToNextFragment, which
 * uses the target fragment name and bundle stored by newInstance.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.SwitchCompat
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.LoginCountriesSpinnerAdapter
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.fb.FacebookUser
import com.lannoren.appmakerstorenative.data.entity.login.AndroidDevice
import com.lannoren.appmakerstorenative.data.entity.login.LoginUser
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.SignUpRequest
import com.lannoren.appmakerstorenative.data.realm.Country
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment
import com.lannoren.appmakerstorenative.fragments.privacy_policy.PrivacyPolicyFragment
import com.lannoren.appmakerstorenative.gcm.DeviceRegister
import com.lannoren.appmakerstorenative.managers.FacebookManager
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter
import com.lannoren.appmakerstorenative.utils.BitmapUtils
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import com.lannoren.appmakerstorenative.utils.CustomDatePicker
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator
import com.lannoren.appmakerstorenative.utils.Toaster
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.google.gson.Gson
import com.rengwuxian.materialedittext.MaterialEditText
import io.realm.Case
import io.realm.RealmChangeListener
import io.realm.RealmResults
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TreeMap
import org.jetbrains.anko.alert
import org.json.JSONObject

/**
 * The fragment is its own click listener for the submit, avatar, phone-code and forgot-password
 * controls, and onClick dispatches by view id. The state below is shared across callbacks, and
 * every method that looks up views needs the view to exist.
 */
class LoginSignUpFragment : BaseAppFragment(), View.OnClickListener {

    /**
     * Receives the permission and activity results forwarded from this fragment and returns the
     * chosen image path.
     */
    private var mChooseImageHelper: ChooseImageHelper? = null
    /**
     * Local file path of the avatar, from the image picker or from the saved Facebook picture;
     * null means no avatar. saveImage only writes while this is empty, so a picked image is not
     * replaced by a Facebook picture that arrives later.
     */
    private var mAvatarPath: String? = null
    private var mCountriesAdapter: LoginCountriesSpinnerAdapter? = null
    /**
     * Async Realm query behind the country spinner. It is kept so onDestroyView can remove its
     * change listener and so fillFields can map the spinner position back to a Country.
     */
    private var mCountriesResults: RealmResults<Country>? = null
    /**
     * Set when the Facebook Graph request starts and never cleared, so running onViewCreated again
     * on the same instance does not send a second request.
     */
    private var mIsFBAlreadyLoading: Boolean = false
    /**
     * Dial code that fillFields puts in front of the phone number. It is set from the device
     * country in initCurrentPhoneCode or from the chooser result in onActivityResult.
     */
    private var mCurrentPhoneCode: String? = null
    /**
     * Holds the rules for the fixed fields, added in initValidators and run in validateAndSend.
     */
    private var mValidator: MaterialEditTextMassValidator? = null
    /**
     * Maps each custom field id to its text box. Because it is a TreeMap, fillFields reads the
     * fields in ascending id order: ids 7 then 3 come out as 3, 7. It is null when the app has no
     * custom fields.
     */
    private var mSortedMapCustomFields: TreeMap<Long, EditText>? = null
    /**
     * Holds rules only for obligatory custom fields. It stays null when there are no custom
     * fields, and validateAndSend then treats the custom part as valid.
     */
    private var mCustomFieldsValidator: MaterialEditTextMassValidator? = null

    // Looks up a view in this fragment's layout
    private fun <T : View> findViewById(id: Int): T = view!!.findViewById<T>(id)

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per fragment instance, before any view exists; recreating the view does not
        // rebuild it.
        mChooseImageHelper = ChooseImageHelper(this)
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_login_sign_up, container, false)
    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val datePicker = getView()!!.findViewById<CustomDatePicker>(R.id.datePickerBirthdate)
        // Caps the birthdate picker at the current moment so no future day can be chosen.
        datePicker.maxDate = Date().time

        findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)
        findViewById<Button>(R.id.btnAvatar).setOnClickListener(this)
        findViewById<TextView>(R.id.tvPhoneCode).setOnClickListener(this)
        findViewById<Button>(R.id.btnForgotPassword).setOnClickListener(this)
        // A long press asks whether to remove the avatar; returning false leaves the event
        // unconsumed.
        findViewById<ImageView>(R.id.ivAvatar).setOnLongClickListener {
            removeAvatar()
            false
        }

        initPrivacyPolicy()

        // Starts the Facebook pre-fill early. Its callback fills the views later and checks
        // isAdded first.
        loadFBUser()

        // Countries are set up before initValidators, so the spinner already has its adapter when
        // the country rule looks at its selection.
        initCountries()
        initValidators()
        // Custom fields are added last. Their container is cleared first, so a repeated setup does
        // not duplicate them.
        initCustomFields()
    }

    private fun initPrivacyPolicy() {
        val appStatus = RealmAppStatus.getInstance()
        // The agreement counts as present only when the stored text is non-null and not blank.
        // appStatus!! throws if no app status is stored.
        val isUserAgreementExist = !(appStatus!!.privacyPolicyText == null || appStatus.privacyPolicyText.isBlank())

        findViewById<TextView>(R.id.tvPrivacyPolicyLink).setOnClickListener { PrivacyPolicyFragment.showStartDialog(activity!!) }

        // The link label names both documents when an agreement text exists, otherwise only the
        // privacy policy. The underline spans the whole label.
        val content = SpannableString(if (isUserAgreementExist) getString(R.string.privacy_policy_and_user_agreement) else getString(R.string.privacy_policy))
        content.setSpan(UnderlineSpan(), 0, content.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tvPrivacyPolicyLink).setText(content)
        findViewById<TextView>(R.id.tvPrivacyPolicyLink).setTextColor(Color.BLUE)
    }

    private fun showForgotPasswordDialog() {
        // Forgot-password is handed to the parent. When this fragment is not inside a
        // LoginFragment, the button does nothing.
        val parentFragment = parentFragment
        if (parentFragment is LoginFragment) {
            parentFragment.showForgotPasswordDialog()
        }
    }

    private fun removeAvatar() {
        // Only OK clears the path and the preview and resets the button title, so the next submit
        // sends no avatar. Cancel changes nothing.
        activity!!.alert(R.string.remove_avatar, null) {
            positiveButton(android.R.string.ok) {
                mAvatarPath = null
                getView()!!.findViewById<ImageView>(R.id.ivAvatar).setImageDrawable(null)
                changeButtonAvatarTitle()
            }
            negativeButton(android.R.string.cancel) { }
        }.show()
    }

    override
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so the image helper can continue once the user answers its permission request.
        mChooseImageHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private fun loadFBUser() {
        // Nothing happens unless the Facebook SDK is initialized and the arguments carry a
        // SocialModel whose provider is exactly "facebook".
        if (FacebookSdk.isInitialized()) {
            val socialModel = arguments?.getParcelable<SocialModel>(SOCIAL_MODEL_KEY)
            val isFacebookUser = socialModel?.provider == "facebook"

            if (!mIsFBAlreadyLoading && isFacebookUser) {
                mIsFBAlreadyLoading = true
                FacebookManager.getUserInfo (GraphRequest.GraphJSONObjectCallback { fbObject, response ->
                    if (response.error == null && fbObject != null && isAdded) {
                        fillFacebookFields(fbObject)
                    }
                })
            }
        }
    }

    private fun fillFacebookFields(fbObject: JSONObject) {

        val gson = Gson()
        // Converts the Graph response to its JSON text, then parses that text into FacebookUser
        // with Gson.
        val facebookUser = gson.fromJson(fbObject.toString(), FacebookUser::class.java)
        findViewById<MaterialEditText>(R.id.etFirstName).setText(facebookUser.firstName)
        findViewById<MaterialEditText>(R.id.etLastName).setText(facebookUser.lastName)
        findViewById<MaterialEditText>(R.id.etEmail).setText(facebookUser.email)
        // Any gender value other than "male", including a missing one, selects the female button.
        findViewById<RadioGroup>(R.id.rgGender)
            .check(if (facebookUser.gender == "male") R.id.radio_button_male else R.id.radio_button_female)

        val llPhoto = findViewById<LinearLayout>(R.id.llPhoto);
        // The picture is fetched only when the app's field settings made the avatar row visible.
        if (llPhoto.visibility == View.VISIBLE) {
            Glide.with(this)
                    .load(FacebookManager.getUserPictureURL())
                    .asBitmap()
                    .into(object : SimpleTarget<Bitmap>() {
                        // Glide delivers the decoded bitmap here on success, and saveImage decides
                        // whether to keep it.
                        override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>) {
                            saveImage(resource)
                        }
                    })
        }
    }

    private fun saveImage(resource: Bitmap) {
        // Keeps the Facebook picture only while the fragment is attached and no avatar has been
        // set yet.
        if (isAdded && TextUtils.isEmpty(mAvatarPath) && getView()!!.findViewById<ImageView>(R.id.ivAvatar) != null) {
            getView()!!.findViewById<ImageView>(R.id.ivAvatar).setImageBitmap(resource)

            // The file name never changes, so each save overwrites the previous Facebook avatar in
            // the app's files directory.
            val filePath = "${activity!!.getFilesDir()}/" + "avatar_fb.jpg"
            val imageFile = File(filePath)

            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(imageFile)
                // The stored copy uses quality 100; fillFields re-encodes it at 90 for upload.
                resource.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                // The path is recorded only after the stream opened and compress returned without
                // throwing.
                mAvatarPath = imageFile.canonicalPath
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The stream is closed even when writing failed, and an error while closing is
                // only logged.
                if (fos != null) {
                    try {
                        fos.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    private fun initCustomFields() {
        val appStatus = RealmAppStatus.getInstance()
        val customFields = appStatus.customFields

        if (customFields != null && !customFields.isEmpty()) {

            // Shows the container and removes any earlier text boxes before adding new ones.
            findViewById<LinearLayout>(R.id.llCustomFields).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llCustomFields).removeAllViews()
            mSortedMapCustomFields = TreeMap()

            // One empty-text rule is shared by every obligatory custom field.
            val emptyValidationListener = MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty))
            mCustomFieldsValidator = MaterialEditTextMassValidator()

            for (customField in customFields) {
                val isObligatory = customField.isObligatory

                val editText = MaterialEditText(activity)
                editText.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE
                var fieldTitle = customField.title
                // Obligatory fields get the obligatory suffix in both the hint and the floating
                // label, so "Company" becomes "Company (<obligatory text>)".
                if (isObligatory) {
                    fieldTitle = "$fieldTitle (${getString(R.string.obligatory)})"
                }
                editText.hint = fieldTitle
                editText.setFloatingLabelText(fieldTitle)
                editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NORMAL)

                // If two custom fields share an id, both are added to the layout but the map keeps
                // only the last text box.
                mSortedMapCustomFields?.put(customField.id, editText)
                if (isObligatory) {
                    mCustomFieldsValidator?.add(editText, emptyValidationListener)
                }
                findViewById<LinearLayout>(R.id.llCustomFields).addView(editText)
            }
        } else {
            // Reset to null so fillFields sends no custom fields.
            mSortedMapCustomFields = null
            findViewById<LinearLayout>(R.id.llCustomFields).visibility = View.GONE
        }
    }

    private fun initValidators() {
        // A new validator on each call; the rules added below are what validateAndSend checks.
        mValidator = MaterialEditTextMassValidator()

        val emptyValidationListener = MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty))
        val emailValidationListener = MaterialEditTextMassValidator.EmailValidator(getString(R.string.formvalidations_not_email))
        // Minimum length is 6: a five-character password such as "abc12" fails, and six characters
        // pass.
        val passwordLengthValidationListener = MaterialEditTextMassValidator.LengthValidator(getString(R.string.formvalidations_length_min, 6), 6)

        // User Password is obligatory
        mValidator!!.add(findViewById(R.id.etPassword), emptyValidationListener)
        mValidator!!.add(findViewById(R.id.etPassword), passwordLengthValidationListener)
        setObligatoryHint(findViewById(R.id.etPassword), R.string.password)

        val appStatus = RealmAppStatus.getInstance()
        // Only keys listed here are made visible; a key that matches no branch below is ignored.
        val fieldsOptions = appStatus.endUserFields

        if (fieldsOptions != null) {
            for (fieldOptions in fieldsOptions) {
                val isObligatory = fieldOptions.isObligatory
                when (fieldOptions.key) {
                    REG_FIELD_EMAIL -> {
                        findViewById<MaterialEditText>(R.id.etEmail).visibility = View.VISIBLE
                        if (isObligatory) {
                            setObligatoryHint(findViewById(R.id.etEmail), R.string.email)
                            mValidator!!.add(findViewById(R.id.etEmail), emptyValidationListener)
                            mValidator!!.add(findViewById(R.id.etEmail), emailValidationListener)
                        }
                    }
                    REG_FIELD_LOGIN -> {
                        findViewById<MaterialEditText>(R.id.etLogin).visibility = View.VISIBLE
                        if (isObligatory) {
                            setObligatoryHint(findViewById(R.id.etLogin), R.string.login)
                            mValidator!!.add(findViewById(R.id.etLogin), emptyValidationListener)
                        }
                    }
                    REG_FIELD_CONTACT_EMAIL -> {
                        findViewById<MaterialEditText>(R.id.etContactEmail).visibility = View.VISIBLE
                        if (isObligatory) {
                            setObligatoryHint(findViewById(R.id.etContactEmail), R.string.contact_email)
                            // An obligatory contact email gets only the email-format rule, not the
                            // empty-text rule that the main email gets.
                            mValidator!!.add(findViewById(R.id.etContactEmail), emailValidationListener)
                        }
                    }
                    REG_FIELD_NAME -> {
                        findViewById<MaterialEditText>(R.id.etFirstName).visibility = View.VISIBLE
                        findViewById<MaterialEditText>(R.id.etLastName).visibility = View.VISIBLE
                        if (isObligatory) {
                            setObligatoryHint(findViewById(R.id.etFirstName), R.string.first_name)
                            setObligatoryHint(findViewById(R.id.etLastName), R.string.last_name)

                            mValidator!!.add(findViewById(R.id.etFirstName), emptyValidationListener)
                            mValidator!!.add(findViewById(R.id.etLastName), emptyValidationListener)
                        }
                    }
                    REG_FIELD_GENDER -> {
                        // Gender, avatar and birthdate are only shown; they get no validators.
                        findViewById<LinearLayout>(R.id.llGender).visibility = View.VISIBLE
                    }
                    REG_FIELD_AVATAR -> {
                        findViewById<LinearLayout>(R.id.llPhoto).visibility = View.VISIBLE
                    }
                    REG_FIELD_ZIP -> {
                        findViewById<MaterialEditText>(R.id.etZipCode).visibility = View.VISIBLE
                        if (isObligatory) {
                            setObligatoryHint(findViewById(R.id.etZipCode), R.string.zip_code)
                            mValidator!!.add(findViewById(R.id.etZipCode), emptyValidationListener)
                        }
                    }
                    REG_FIELD_CITY -> {
                        findViewById<MaterialEditText>(R.id.etCity).visibility = View.VISIBLE
                        if (isObligatory) {
                            setObligatoryHint(findViewById(R.id.etCity), R.string.city)
                            mValidator!!.add(findViewById(R.id.etCity), emptyValidationListener)
                        }
                    }
                    REG_FIELD_ADDRESS -> {
                        findViewById<MaterialEditText>(R.id.etAddress).visibility = View.VISIBLE
                        if (isObligatory) {
                            setObligatoryHint(findViewById(R.id.etAddress), R.string.address)
                            mValidator!!.add(findViewById(R.id.etAddress), emptyValidationListener)
                        }
                    }
                    REG_FIELD_PHONE -> {
                        // The whole phone row is shown, but the hint and rule go only on the
                        // number box, so the dial code is not validated.
                        findViewById<LinearLayout>(R.id.llPhone).visibility = View.VISIBLE
                        if (isObligatory) {
                            setObligatoryHint(findViewById(R.id.etPhone), R.string.phone)
                            mValidator!!.add(findViewById(R.id.etPhone), emptyValidationListener)
                        }
                    }
                    REG_FIELD_COUNTRY -> {
                        findViewById<LinearLayout>(R.id.llCountry).visibility = View.VISIBLE
                        if (isObligatory) {
                            // Checked once at setup: the error text goes on the spinner's current
                            // item view, if there is one. Submitting does not check the country
                            // again.
                            if (findViewById<Spinner>(R.id.spinnerCountry).selectedItemPosition == Spinner.INVALID_POSITION) {
                                val selectedView = findViewById<Spinner>(R.id.spinnerCountry).selectedView as TextView?
                                selectedView?.error = "Nothing selected"
                            }
                        }
                    }
                    REG_FIELD_BIRTHDATE -> {
                        findViewById<LinearLayout>(R.id.llBirthdate).visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun setObligatoryHint(receiver: MaterialEditText, originalTextRes: Int) {
        val originalText = getString(originalTextRes)

        // Drop trailing colons from the label
        val s = originalText.dropLastWhile { it == ':' }

        // For example, the label "Phone:" loses its trailing colons to become "Phone", then "Phone
        // (<obligatory text>)", which is set as both the hint and the floating label.
        val hint = "$s (${getString(R.string.obligatory)})"
        receiver.hint = hint
        receiver.setFloatingLabelText(hint)
    }

    private fun initCountries() {
        val results = realm.where(Country::class.java)
        // findAllAsync returns results that fill in later. The adapter receives them empty, and
        // the change listener refreshes it once the data arrives.
        this.mCountriesResults = results.findAllAsync()

        mCountriesAdapter = LoginCountriesSpinnerAdapter(activity, mCountriesResults)
        findViewById<Spinner>(R.id.spinnerCountry).adapter = mCountriesAdapter

        // Fires on the first load and on every later change to the countries, and each time redoes
        // the dial code and spinner selection.
        mCountriesResults!!.addChangeListener(object : RealmChangeListener<RealmResults<Country>> {
            override fun onChange(countryRealmModels: RealmResults<Country>) {
                mCountriesAdapter?.notifyDataSetChanged()

                initCurrentPhoneCode()
            }
        })
    }

    private fun initCurrentPhoneCode() {
        // Without a device country ISO code, the dial code and the spinner stay as they are.
        val countryISO = PhoneCodeChooserFragment.getDeviceCountryIso(activity)
        if (TextUtils.isEmpty(countryISO)) {
            return
        }

        // Matches iso2 without regard to case.
        val country = realm.where(Country::class.java)
                .equalTo("iso2", countryISO, Case.INSENSITIVE)
                .findFirst()

        var currentPosition: Int = -1
        if (country != null) {
            mCurrentPhoneCode = country.phoneCode
            // An empty dial code leaves the label text alone but still replaces mCurrentPhoneCode.
            if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                findViewById<TextView>(R.id.tvPhoneCode).setText(mCurrentPhoneCode)
            }

            if (mCountriesAdapter?.getData() != null) {
                // Searches the adapter's data by iso2, ignoring case; indexOfFirst returns -1 when
                // nothing matches.
                currentPosition = mCountriesAdapter!!.getData()!!.indexOfFirst { it.iso2.equals(country.iso2, true) }
            }

            // Only positions above 0 are applied, so both -1 and index 0 leave the spinner where
            // it is.
            if (currentPosition > 0) {
                findViewById<Spinner>(R.id.spinnerCountry).setSelection(currentPosition)
            }
        }
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnSubmit -> validateAndSend()
            R.id.btnAvatar -> mChooseImageHelper?.selectImage()
            // Opens the dial-code chooser for a result; the chosen code comes back through
            // onActivityResult.
            R.id.tvPhoneCode -> PhoneCodeChooserFragment.startInActivityForResult(this)
            R.id.btnForgotPassword -> showForgotPasswordDialog()
        }
    }

    private fun validateAndSend() {
        // The privacy switch is checked before any field rule. When it is off, the user only gets
        // an error toast.
        val privacyPolicyAccepted = findViewById<SwitchCompat>(R.id.switchPrivacyPolicy).isChecked
        if (!privacyPolicyAccepted) {
            Toaster.showError(activity, R.string.privacy_policy_is_not_accepted)
            return
        }

        // The custom rules run first and the main rules always run as well, so errors show on
        // every invalid field at once.
        val isCustomValid = mCustomFieldsValidator?.validate() ?: true
        if (mValidator!!.validate() && isCustomValid) {

            val signUpModel = SignUpModel()

            val endUser = LoginUser()
            signUpModel.endUser = endUser

            fillFields(endUser)

            val registrationId = DeviceRegister.getRegistrationId(activity)
            val androidId = AndroidIdDeviceParameter.generateAndroidId(activity)

            // The device is attached only when both the push registration id and the Android id
            // are non-empty.
            if (!TextUtils.isEmpty(registrationId) && !TextUtils.isEmpty(androidId)) {
                val androidDevice = AndroidDevice(registrationId, androidId)
                signUpModel.androidDevice = androidDevice
            }

            // When offline, nothing is sent and no message is shown; the form stays as it is.
            if (CheckInternetConnection.isConnected(activity)) {
                KeyboardUtil.hide(view)

                signUp(signUpModel)

                // The progress bar and the disabled button stay until a request callback;
                // onRequestFailure undoes both.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnSubmit).isEnabled = false
            }

        } else {
            Toaster.showError(activity, R.string.please_fix_errors_and_try_again)
        }
    }

    private fun fillFields(endUser: LoginUser) {
        // The password is always sent. Every other value is read only for keys listed in
        // endUserFields, so fields the app does not show are never sent.
        endUser.password = findViewById<MaterialEditText>(R.id.etPassword).getText().toString()

        val appStatus = RealmAppStatus.getInstance()
        val fieldsOptions = appStatus.endUserFields
        if (fieldsOptions != null) {
            for (fieldOptions in fieldsOptions) {
                when (fieldOptions.key) {
                    REG_FIELD_EMAIL -> endUser.email = findViewById<MaterialEditText>(R.id.etEmail).getText().toString()

                    REG_FIELD_AVATAR -> {
                        val imagePath = mAvatarPath
                        if (imagePath != null) {
                            // The avatar file is cut to 512 by 512, compressed as JPEG at quality
                            // 90, and Base64-encoded with DEFAULT flags, which wrap lines. If the
                            // helper returns null, no image is set.
                            val bitmap = BitmapUtils.resizeAndCrop(imagePath, 512, 512)
                            if (bitmap != null) {
                                val byteArrayOutputStream = ByteArrayOutputStream()
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)
                                val encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
                                endUser.setProfileImage(encoded)
                            }
                        }
                    }
                    REG_FIELD_NAME -> {
                        endUser.firstName = findViewById<MaterialEditText>(R.id.etFirstName).getText().toString()
                        endUser.lastName = findViewById<MaterialEditText>(R.id.etLastName).getText().toString()
                    }
                    REG_FIELD_PHONE -> {
                        // Dial code and number are joined with no separator: "+7" and "9001234567"
                        // give "+79001234567". Without a code, only the bare number is sent.
                        var phone = ""
                        if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                            phone += mCurrentPhoneCode
                        }
                        phone += findViewById<MaterialEditText>(R.id.etPhone).getText().toString()

                        endUser.setPhone(phone)
                    }
                    REG_FIELD_LOGIN -> endUser.login = findViewById<MaterialEditText>(R.id.etLogin).getText().toString()

                    REG_FIELD_CONTACT_EMAIL -> endUser.contactEmail = findViewById<MaterialEditText>(R.id.etContactEmail).getText().toString()

                    REG_FIELD_ZIP -> endUser.zip = findViewById<MaterialEditText>(R.id.etZipCode).getText().toString()

                    // The spinner position indexes mCountriesResults directly, the same results
                    // the adapter was built from. With no selection or an out-of-range position,
                    // no country is sent.
                    REG_FIELD_COUNTRY -> if (findViewById<Spinner>(R.id.spinnerCountry).selectedItemPosition != Spinner.INVALID_POSITION && findViewById<Spinner>(R.id.spinnerCountry).selectedItemPosition < mCountriesResults!!.size) {
                        val country = mCountriesResults!![findViewById<Spinner>(R.id.spinnerCountry).selectedItemPosition]
                        endUser.setCountryId(country.id)
                    }

                    REG_FIELD_CITY -> endUser.city = findViewById<MaterialEditText>(R.id.etCity).getText().toString()

                    REG_FIELD_ADDRESS -> endUser.address = findViewById<MaterialEditText>(R.id.etAddress).getText().toString()

                    // Female is true only when the female button is checked; no selection counts
                    // as false.
                    REG_FIELD_GENDER -> endUser.setFemale(findViewById<RadioGroup>(R.id.rgGender).checkedRadioButtonId == R.id.radio_button_female)
                    REG_FIELD_BIRTHDATE -> {
                        // The picker's year, month and day become a millisecond time, then a
                        // yyyy-MM-dd string in the default locale; month index 0 prints as "01".
                        val date = datePickerToDate(findViewById(R.id.datePickerBirthdate))
                        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        val dateString = format.format(Date(date))

                        endUser.birthdate = dateString
                    }
                }
            }
        }

        //customfields
        val customFieldsHashMap = if (mSortedMapCustomFields != null) {
            val customFields = mSortedMapCustomFields!!
            val filledCustomFields = LinkedHashMap<Long, String>()
            // Copies the text in ascending id order into a LinkedHashMap, which keeps that order.
            // Empty optional fields are sent as empty strings.
            for ((key, value) in customFields) {
                filledCustomFields.put(key, value.getText().toString())
            }
            filledCustomFields
        } else {
            null
        }
        // The value is null when the app has no custom fields.
        endUser.setCustomFields(customFieldsHashMap)

        // other
        endUser.setPrivacyPolicyAccepted(true)

        // social provider
        val socialModel = arguments?.getParcelable<SocialModel>(SOCIAL_MODEL_KEY)
        // The social model from the arguments, if there is one, is sent as a one-item list.
        if (socialModel != null) {
            val arrayList = ArrayList<SocialModel>(1)
            arrayList.add(socialModel)
            endUser.setSocialModelsList(arrayList)
        }
    }

    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results with an attached activity are handled; all other results are
        // dropped.
        if (resultCode == Activity.RESULT_OK && activity != null) {
            when (requestCode) {
                12 -> {
                    // data!! throws if a successful result carries no intent. An empty code puts
                    // the placeholder label back.
                    mCurrentPhoneCode = data!!.getStringExtra(PhoneCodeChooserFragment.ARG_PHONE_CODE)
                    val tvPhoneCode = findViewById<TextView>(R.id.tvPhoneCode)
                    if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                        tvPhoneCode.text = mCurrentPhoneCode
                    } else {
                        tvPhoneCode.setText(R.string.code)
                    }
                }
                // This result goes straight to the post-login navigation.
                52 -> moveToNextFragment()
                ChooseImageHelper.GALLERY, ChooseImageHelper.CAMERA -> if (mChooseImageHelper != null){
                    // The path returned by the helper replaces mAvatarPath, and only a non-null
                    // path updates the preview and the button title.
                    mAvatarPath = mChooseImageHelper!!.onActivityResult(requestCode, data)
                    val imagePath = mAvatarPath
                    if (imagePath != null) {
                        val imageView = findViewById<ImageView>(R.id.ivAvatar)
                        Glider.show(activity, File(imagePath), imageView)
                        findViewById<ImageView>(R.id.ivAvatar).visibility = View.VISIBLE
                        changeButtonAvatarTitle()
                    }
                }
            }
        }
    }

    internal fun changeButtonAvatarTitle() {
        val button = findViewById<Button>(R.id.btnAvatar)
        // The button label follows mAvatarPath: the add title when it is null, the change title
        // otherwise.
        button.text = if (mAvatarPath == null) {
            getString(R.string.button_edit_text_add_avatar_title)
        } else {
            getString(R.string.button_edit_text_change_avatar_title)
        }
    }

    private fun signUp(signUpModel: SignUpModel) {
        // Runs on the shared spiceManager. The listener's base class receives the activity, and
        // the two callbacks below handle success and failure.
        spiceManager.execute(SignUpRequest(signUpModel), object : BaseErrorRequestListener<RealmUser>(activity) {
            override fun onRequestSuccess(userRealm: RealmUser?) {
                finishSignUp(userRealm)
            }

            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                // Hides the progress bar and re-enables submit so the user can correct the form
                // and try again, then shows the error.
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.INVISIBLE
                val btnSubmit = findViewById<Button>(R.id.btnSubmit)
                btnSubmit.isEnabled = true
                showError(errorResponse)
            }
        })
    }

    private fun finishSignUp(loginUserTokenResponse: RealmUser?) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // Hides the progress bar and shows the success toast before choosing where to go next.
        progressBar?.visibility = View.INVISIBLE

        Toaster.showShort(activity, getString(R.string.registration_is_successful))

        if (loginUserTokenResponse != null) {

            // Users who need SMS confirmation are sent to phone confirmation for a result; the
            // rest leave right away. A null user gets only the toast.
            if (loginUserTokenResponse.isSmsConfirmation) {
                PhoneConfirmFragment.startInActivityForResult(this)
            } else {
                moveToNextFragment()
            }
        }
    }

    private fun showError(errorResponse: ErrorResponse?) {
        // The multi-line error is used only when the response has an error field; otherwise a
        // generic retry message is shown.
        if (errorResponse != null && errorResponse.error != null) {
            errorResponse.showMultilineError(activity)
        } else {
            Toaster.showError(activity, R.string.please_fix_errors_and_try_again)
        }
    }

    private fun moveToNextFragment() {
        val fm = activity?.supportFragmentManager

        // Pops the top back-stack entry at once, before the container is replaced.
        fm?.popBackStackImmediate()

        val arguments = arguments
        // With arguments, the target fragment is created from its class name with the saved
        // bundle; a missing name leaves the container unchanged. Only null arguments fall back to
        // GadgetListFragment, and newInstance always sets arguments.
        if (arguments != null) {
            val bundleToFragment = arguments.getBundle("bundle")
            val classToFragment = arguments.getString("fragment")

            if (classToFragment != null) {
                fm!!.beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(activity, classToFragment, bundleToFragment))
                        .commit()
            }
        } else {
            fm!!.beginTransaction()
                    .replace(R.id.container, GadgetListFragment.newInstance())
                    .commit()
        }

        // The host activity is told about the login after either branch, provided it implements
        // LoginListener.
        if (activity is LoginFragment.LoginListener) {
            (activity as LoginFragment.LoginListener).onLoginSuccess()
        }
    }

    override
    fun onDestroyView() {
        // Removing the listeners stops async country updates from reaching initCurrentPhoneCode,
        // whose view lookups would throw once the view is gone.
        if (mCountriesResults != null) {
            // important to prevent leaks
            mCountriesResults!!.removeAllChangeListeners()
        }

        super.onDestroyView()
    }

    /**
     * Holds the argument key and the field keys that initValidators and fillFields match against
     * RealmAppStatus.endUserFields.
     */
    companion object {
// ------------------------------ FIELDS ------------------------------

        val SOCIAL_MODEL_KEY = "social_model_key"

        val REG_FIELD_EMAIL = "email"

        val REG_FIELD_NAME = "name"

        val REG_FIELD_LOGIN = "login"

        val REG_FIELD_ADDRESS = "address"

        val REG_FIELD_ZIP = "zip"

        val REG_FIELD_CITY = "city"

        val REG_FIELD_COUNTRY = "country_id"

        val REG_FIELD_PHONE = "phone"

        val REG_FIELD_BIRTHDATE = "birthdate"

        val REG_FIELD_GENDER = "gender"

        val REG_FIELD_CONTACT_EMAIL = "contact_email"

        val REG_FIELD_AVATAR = "avatar"

// -------------------------- STATIC METHODS --------------------------

        fun newInstance(fragmentNameAfterLogin: String?, fragmentBundleAfterLogin: Bundle?, socialModel: SocialModel?): LoginSignUpFragment {

            // Null values are stored as they are. A null fragment name makes moveToNextFragment
            // skip the replace, and a null social model skips the Facebook pre-fill and the social
            // list.
            val bundle = Bundle()
            bundle.putBundle("bundle", fragmentBundleAfterLogin)
            bundle.putString("fragment", fragmentNameAfterLogin)
            bundle.putParcelable(SOCIAL_MODEL_KEY, socialModel)

            val fragment = LoginSignUpFragment()
            fragment.arguments = bundle

            return fragment
        }

        fun datePickerToDate(datePicker: DatePicker?): Long {
            // Starts from the current time and replaces only the year, month and day, so the time
            // of day is kept. The picker's zero-based month matches Calendar.MONTH, so no offset
            // is needed. A null picker throws.
            val calendar = Calendar.getInstance(Locale.getDefault())
            calendar.set(Calendar.YEAR, datePicker!!.getYear())
            calendar.set(Calendar.MONTH, datePicker.getMonth())
            calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth())
            return calendar.timeInMillis
        }
    }
}
