/*
 * Lets a signed-in user finish a take-away order before payment. It shows the cart totals,
 * dropdown extras, delivery choice, discounts, custom text fields and payment methods, all built
 * from the gadget settings, and then sends the cart to the server. onViewCreated runs initSettings
 * to build the controls and then initViews, which calls calcAndSetTotal. Each later change to a
 * dropdown, discount or delivery choice calls calcAndSetTotal again, so the fields it reads are
 * the screen's shared state. Continue runs processOrder's checks, then updateOrder's cart request,
 * then checkFieldsAndOpenFinishFragment. That last step needs login, a complete profile and a
 * saved delivery location before it opens TakeAwayPaymentFragment with this fragment's arguments
 * bundle.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.lannoren.appmakerstorenative.EditProfileActivity
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.LoginActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.TakeAwayDropDownsAdapter
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.entity.OrderItem
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.CreateDeliveryLocationRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayUpdateCartItemsRequest
import com.lannoren.appmakerstorenative.data.realm.Discount
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.realm.TADropDown
import com.lannoren.appmakerstorenative.data.realm.TADropDownOption
import com.lannoren.appmakerstorenative.data.user_realm.PointDetails
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment
import com.lannoren.appmakerstorenative.fragments.login.LoginUpdateUserInfo
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.payment.TakeAwayPaymentFragment
import com.lannoren.appmakerstorenative.managers.RealmUtils
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.rengwuxian.materialedittext.MaterialEditText

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale

import org.jetbrains.anko.alert

/**
 * Acts as the click listener for its own buttons and receives the delivery chooser's result
 * through onDeliveryChosen.
 */
class TakeAwayProcessOrderFragment : TakeAwayBaseFragment(), View.OnClickListener, TakeAwayDeliveryChooserFragment.DeliveryChooserListener {
    private var mAdditionalDiscounts: List<Discount>? = null
    /**
     * Set only from the discount chooser's activity result. It stays null until one is picked, and
     * processOrder blocks when mDiscountIsObligatory is true and this is still null.
     */
    private var mSelectedDiscount: Discount? = null
    /**
     * Holds "pick_up" or "delivery" once updateDelivery has run, or null before any choice. Only
     * the exact value "delivery" makes delivery-related dropdowns count in totals, validation and
     * the cart.
     */
    private var mCurrentDeliveryType: String? = null
    /**
     * A location whose id is 0 has not been saved on the server yet.
     * checkFieldsAndOpenFinishFragment creates it before opening payment.
     */
    private var mCurrentDeliveryLocation: DeliveryLocation? = null
    /**
     * Added to the total by calcAndSetTotal. updateDelivery sets it to 0 for pick-up and to the
     * chooser's price for delivery.
     */
    private var mCurrentDeliveryPrice: Float = 0f
    /**
     * True only when continuing was blocked by login or missing profile data. When the login or
     * profile screen then returns RESULT_OK for request 10, the flow goes on to payment without
     * another tap.
     */
    private var mAutoCompleteProcessing: Boolean = false
    private var mShowDelivery: Boolean = false
    private var mDiscountIsObligatory: Boolean = false
    /**
     * Each edit's tag holds its custom field id as a Long. The validator and createCartEntity read
     * it back with a cast.
     */
    private var mCustomFieldsEdits: ArrayList<MaterialEditText>? = null
    private var mObligatoryOrderCustomFieldIds: ArrayList<Long>? = null
    private var mHasPrivacyPolicy: Boolean = false
    internal var mPrivacyPolicyText: String? = null

    /**
     * Filled by initPaymentSolutions, which initSettings runs before initViews. This order matters
     * because calcAndSetTotal may read this list through updatePaymentSolutionsSpinner.
     */
    private lateinit var mAvailablePaymentSolutions: List<PaymentSolution>
    private var mApplyFFG: Boolean = false

    private var mTakeAwayOrder: TakeAwayOrder? = null
    private val mDropDownHolders: ArrayList<DropDownHolder>
    /**
     * The grand total after item prices, the additional discount, delivery, dropdown extras and
     * tax. processOrder compares it with the available points.
     */
    private var mTotalPay: Float

    /**
     * Looks up the user's PointDetails row in the user Realm. When take-away points are shared it
     * uses gadget id 0, otherwise this gadget's id. It returns 0 when no row exists, and the Realm
     * is closed in finally even when the query throws.
     */
    private val availablePointsCount: Int
        get() {
            val isSharedTAPoints = AppContentSettings.getInstance().isSharedTAPoints
            val gadgetId = if (isSharedTAPoints) 0L else this.gadgetId
            val userRealm = RealmUtils.getUserRealm()
            try {
                val pointDetails = userRealm.where(PointDetails::class.java).equalTo("gadgetId", gadgetId).findFirst()
                return pointDetails?.available ?: 0
            } finally {
                userRealm.close()
            }
        }

    init {
        mTotalPay = 0f
        mDropDownHolders = ArrayList()
    }

    /**
     * A stored token triggers a refresh of the user from the server, so the profile check on
     * continue sees current data. The order comes from the bundle built by newInstance, and
     * arguments!! throws if the fragment was created without it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (!TextUtils.isEmpty(UserToken.getStaticToken())) {
            LoginUpdateUserInfo(activity, spiceManager).updateUserFromServer()
        }

        mTakeAwayOrder = arguments!!.getParcelable(TAKE_AWAY_CART_ITEMS_RESPONSE)
    }

    /**
     * No view is built while the base reports that the back stack is popping. onActivityCreated
     * skips its work in the same case.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (isPoppingBackStack) {
            null
        } else inflater.inflate(R.layout.fragment_gadget_take_away_cart_process_order, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.btnContinue).setOnClickListener(this)
        view.findViewById<View>(R.id.btnChooseDeliveryType).setOnClickListener(this)

        // In the FFG mode the payment selector is hidden and the labels switch to their FFG
        // strings. The mode comes from the base property here, while initSettings keeps its own
        // mApplyFFG copy from the gadget settings.
        if (applyFFG) {
            view.findViewById<View>(R.id.tvPaymentSolutionLabel).visibility = View.GONE
            view.findViewById<View>(R.id.spinnerPaymentSolution).visibility = View.GONE

            view.findViewById<TextView>(R.id.tvTotalLabel).setText(R.string.order_details_amount_ffg)
            view.findViewById<TextView>(R.id.tvTotalPayLabel).setText(R.string.take_away_total_pay_label_ffg)
            view.findViewById<TextView>(R.id.tvDiscountLabel).setText(R.string.take_away_discount_ffg)

            view.findViewById<TextView>(R.id.btnContinue).setText(R.string.submit_order_ffg)
        }

        // initSettings must come first: initViews computes totals that need the dropdown holders
        // and payment list it creates.
        initSettings()
        initViews()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!isPoppingBackStack) {
            setActionBarTitle()

            // Only shows the login prompt. Resetting mAutoCompleteProcessing means a login done
            // from this prompt does not carry on to payment when it returns.
            checkIfUserAuthorized()
        }
    }

    private fun setActionBarTitle() {
        val title = if (applyFFG) R.string.process_order_ffg else R.string.process_order
        ActionBarUtils.setTitle(activity, getString(title))
    }

    private fun checkIfUserAuthorized() {
        val token = UserToken.getStaticToken()
        mAutoCompleteProcessing = false
        if (TextUtils.isEmpty(token)) {
            showLoginDialog(true)
        }
    }

    /**
     * Reads gadget settings once per view creation. The obligatory-field list turns on three
     * things: the delivery chooser, the mandatory free-text block and the mandatory discount.
     * Flags are set before initDeliveryTypes and initPaymentSolutions because both read them.
     * Unknown field names are ignored. If the settings are null, nothing here runs.
     */
    private fun initSettings() {
        val gadgetSettings = gadgetSettings
        if (gadgetSettings != null) {
            mHasPrivacyPolicy = gadgetSettings.isPrivacyPolicy
            if (mHasPrivacyPolicy) {
                mPrivacyPolicyText = gadgetSettings.privacyPolicyText
            }
            val fields = gadgetSettings.settingsObligatoryFields
            if (fields != null) {
                val obligatoryFields = fields.order
                if (obligatoryFields != null) {
                    for (realmString in obligatoryFields) {
                        val field = realmString.value
                        if (field != null) {
                            when (field) {
                                "delivery_type" -> mShowDelivery = true
                                "text" -> view!!.findViewById<View>(R.id.etBlockText).visibility = View.VISIBLE
                                "discount" -> mDiscountIsObligatory = true
                            }
                        }
                    }
                }
            }

            mApplyFFG = gadgetSettings.isApplyFFG

            initDropDowns(gadgetSettings)

            initDeliveryTypes()

            initAdditionalDiscounts()

            initAndShowCustomFields(gadgetSettings)

            initPaymentSolutions(gadgetSettings)
        }
    }

    /**
     * Builds one spinner row and one summary row per dropdown and pairs them in a DropDownHolder.
     * Both containers and the holder list are cleared first, so a second call does not duplicate
     * rows. Each dropdown is copied out of Realm so the holder keeps a plain object, and
     * calcAndSetTotal is passed as the callback so every spinner selection recomputes the total.
     */
    private fun initDropDowns(gadgetSettings: GadgetSettings) {
        val dropDowns = gadgetSettings.takeAwayDropDowns
        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view!!.findViewById<LinearLayout>(R.id.llDropDowns).removeAllViews()
        view!!.findViewById<LinearLayout>(R.id.llAdditionalFields).removeAllViews()
        mDropDownHolders.clear()
        for (dropdown in dropDowns) {
            val topSummary = inflater.inflate(R.layout.fragment_gadget_take_away_process_order_additional_field, view!!.findViewById<LinearLayout>(R.id.llAdditionalFields), false)
            val spinnerView = inflater.inflate(R.layout.spinner_with_title, view!!.findViewById<LinearLayout>(R.id.llDropDowns), false)
            val control = DropDownHolder(topSummary, spinnerView, getRealm().copyFromRealm(dropdown), currency, this::calcAndSetTotal)
            mDropDownHolders.add(control)
            this.view!!.findViewById<LinearLayout>(R.id.llDropDowns).addView(spinnerView)
            this.view!!.findViewById<LinearLayout>(R.id.llAdditionalFields).addView(topSummary)
        }
    }

    /**
     * The discount button only appears when the gadget has at least one discount. The list is
     * copied out of Realm so it can be wrapped in an ArrayList for the chooser.
     */
    private fun initAdditionalDiscounts() {
        val realmGadget = realmGadget
        if (realmGadget != null && !ListUtils.isEmpty(realmGadget.discounts)) {
            mAdditionalDiscounts = getRealm().copyFromRealm(realmGadget.discounts)
            this.view!!.findViewById<TextView>(R.id.btnAdditionalDiscount).visibility = View.VISIBLE
            view!!.findViewById<View>(R.id.btnAdditionalDiscount).setOnClickListener(this)
            this.view!!.findViewById<TextView>(R.id.tvAdditionalDiscountLabel).text = getString(R.string.additional_discount) + ":"
        }
    }

    /**
     * Hides the chooser when delivery is not an obligatory field. mShowDelivery must already be
     * set by initSettings.
     */
    private fun initDeliveryTypes() {
        if (!mShowDelivery) {
            this.view!!.findViewById<TextView>(R.id.tvDeliveryTypeTitle).visibility = View.GONE
            this.view!!.findViewById<ThemedButton>(R.id.btnChooseDeliveryType).visibility = View.GONE
        }
    }

    /**
     * An order with no items shows the empty state, and stopProgress(true) also hides the continue
     * button. Otherwise the totals are drawn and continue is enabled.
     */
    private fun initViews() {
        startProgress()
        if (mTakeAwayOrder?.items?.size ?: 0 > 0) {
            calcAndSetTotal()
            stopProgress(false)
        } else {
            stopProgress(true)
        }
    }

    /**
     * Computes the total in a fixed order. First the item prices with sub-products, then minus the
     * additional discount, plus delivery, plus each applicable dropdown option, plus tax when tax
     * is not included. Worked example: one item at price 8 (initial 10), quantity 2, with a
     * sub-product at 1.5 × 2, and a 10% discount. That gives itemPrice 19, item discount 4 and
     * additional discount 1.9. Delivery 3 and an option of 2 then bring the total to 22.1. With
     * 10% tax not included the total is 24.31. With tax included, the tax shown is 2.01 and the
     * total stays 22.1.
     */
    private fun calcAndSetTotal() {
        val items = mTakeAwayOrder!!.items
        val taxPercent = mTakeAwayOrder!!.taxPercent
        val taxIsIncluded = mTakeAwayOrder!!.taxIsIncluded
        mTotalPay = 0f
        var discount = 0f
        var additionalDiscountPercent = 0f
        var additionalDiscountAmount = 0f
        // Discount rows are only shown or hidden when a discount is selected. With none selected
        // they keep their previous visibility and the percent stays 0.
        if (mSelectedDiscount != null) {
            additionalDiscountPercent = mSelectedDiscount!!.percent.toFloat()
            if (additionalDiscountPercent > 0) {
                this.view!!.findViewById<TextView>(R.id.tvAdditionalDiscount).visibility = View.VISIBLE
                this.view!!.findViewById<TextView>(R.id.tvAdditionalDiscountLabel).visibility = View.VISIBLE
            } else {
                this.view!!.findViewById<TextView>(R.id.tvAdditionalDiscount).visibility = View.GONE
                this.view!!.findViewById<TextView>(R.id.tvAdditionalDiscountLabel).visibility = View.GONE
            }
        }
        for (item in items) {
            var itemPrice = item.price * item.quantity
            // The per-item discount is the gap between initial and current unit price. It is added
            // back only for the displayed order total, never subtracted again from mTotalPay.
            discount += (item.initialPrice - item.price) * item.quantity

            if (item.subProducts != null) {
                for (subProduct in item.subProducts) {
                    itemPrice += subProduct.price * subProduct.quantity
                }
            }

            // The additional discount applies only to items whose product exists and does not have
            // invoice discount disabled. For qualifying items, sub-product prices are included in
            // the discounted amount.
            if (item.product != null && !item.product.isDisabledInvoiceDiscount) {
                additionalDiscountAmount += itemPrice * additionalDiscountPercent / 100
            }

            mTotalPay += itemPrice
        }
        // Shows the pre-discount amount, which is the running total with the item discounts added
        // back.
        val initialTAmount = getFormattedPrice(mTotalPay + discount)
        this.view!!.findViewById<TextView>(R.id.tvOrderTotal).text = initialTAmount

        if (discount > 0) {
            val totalDiscount = getFormattedPrice(discount)
            this.view!!.findViewById<TextView>(R.id.tvDiscount).text = totalDiscount
            this.view!!.findViewById<TextView>(R.id.tvDiscount).visibility = View.VISIBLE
            this.view!!.findViewById<TextView>(R.id.tvDiscountLabel).visibility = View.VISIBLE
        }

        mTotalPay = mTotalPay - additionalDiscountAmount
        this.view!!.findViewById<TextView>(R.id.tvAdditionalDiscount).text = getFormattedPrice(additionalDiscountAmount)


        mTotalPay = mTotalPay + mCurrentDeliveryPrice
        this.view!!.findViewById<TextView>(R.id.tvDeliveryPrice).text = getFormattedPrice(mCurrentDeliveryPrice)

        val isDelivery = "delivery" == mCurrentDeliveryType
        for (dropDown in mDropDownHolders) {
            val isDeliveryRelatedDropDown = dropDown.taDropDown.isDeliveryRelated
            // A dropdown counts when it is not delivery-related, or when it is delivery-related
            // and delivery is chosen. processOrder and createCartEntity use the same rule.
            // setVisible(true) followed by setAmount(0) still leaves the summary row hidden,
            // because setAmount hides it for a zero amount.
            if (isDelivery && isDeliveryRelatedDropDown || !isDeliveryRelatedDropDown) {
                dropDown.setVisible(true)
                if (dropDown.selectedOption != null) {
                    mTotalPay = mTotalPay + dropDown.selectedOption!!.price
                    dropDown.setAmount(dropDown.selectedOption!!.price.toFloat())
                    // Replaces the summary label, first set to the dropdown name, with the chosen
                    // option's text.
                    dropDown.setLabel(dropDown.selectedOption!!.option!!)
                } else {
                    dropDown.setAmount(0f)
                }
            } else {
                dropDown.setVisible(false)
            }
        }

        if (taxPercent > 0) {
            this.view!!.findViewById<TextView>(R.id.tvTax).visibility = View.VISIBLE
            this.view!!.findViewById<TextView>(R.id.tvTaxLabel).visibility = View.VISIBLE
            var taxText = mTakeAwayOrder!!.taxTitle
            if (TextUtils.isEmpty(taxText)) {
                taxText = getString(R.string.take_away_including_tax_label)
            }
            taxText = "$taxText $taxPercent%:"
            this.view!!.findViewById<TextView>(R.id.tvTaxLabel).text = taxText
            val taxAmount: Float
            // The not-included case adds tax on top, so 10% of 22.1 is 2.21. The included case
            // extracts the tax already inside the amount, so 22.1 × 10 / 110 ≈ 2.01.
            if (!taxIsIncluded) {
                taxAmount = mTotalPay * (taxPercent / 100f)
            } else {
                taxAmount = mTotalPay * taxPercent / (100 + taxPercent)
            }
            val formattedTax = getFormattedPrice(taxAmount)
            this.view!!.findViewById<TextView>(R.id.tvTax).text = formattedTax
        }
        // This sits outside the taxPercent check. With a percent of 0 it adds nothing, and with
        // tax included the total already holds the tax.
        if (!taxIsIncluded) {
            mTotalPay = mTotalPay + mTotalPay * (taxPercent / 100f)
        }
        val formattedTotalPrice = getFormattedPrice(mTotalPay)
        this.view!!.findViewById<TextView>(R.id.tvTotalPay).text = formattedTotalPrice

        // When zero-price purchases are allowed, a total of zero or less limits the payment
        // spinner to offline solutions. A positive total restores the full list.
        if (allowPurchaseWithZeroPrice) {
            val allAvailable = mTotalPay > 0
            updatePaymentSolutionsSpinner(allAvailable)
        }
    }

    /**
     * Always uses Locale.US, so the decimal separator is a dot on every device. For example 24.31
     * with currency "EUR" gives "24.31 EUR".
     */
    private fun getFormattedPrice(price: Float): String {
        return String.format(Locale.US, "%.2f %s", price, currency)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnAdditionalDiscount -> openDiscountsChooser()
            R.id.btnChooseDeliveryType -> startDeliveryChooserFragment()
            R.id.btnContinue -> processOrder()
        }
    }

    /**
     * Opens the chooser as a separate activity through GadgetActivity. Its result arrives in
     * onActivityResult under the chooser's REQUEST_CODE.
     */
    private fun openDiscountsChooser() {
        if (mAdditionalDiscounts != null) {
            val fragment = TakeAwayDiscountChooserFragment.newInstance(ArrayList(mAdditionalDiscounts!!))
            val intent = GadgetActivity.getStartIntent(activity!!, fragment.javaClass.name, fragment.arguments!!)
            startActivityForResult(intent, TakeAwayDiscountChooserFragment.REQUEST_CODE)
        }
    }

    /**
     * Unlike the discount chooser, this adds the fragment on top of the same container. The choice
     * comes back through onDeliveryChosen instead of onActivityResult.
     */
    private fun startDeliveryChooserFragment() {
        val fragment = TakeAwayDeliveryChooserFragment.newInstance(gadgetId, mCurrentDeliveryType, mCurrentDeliveryLocation)
        activity!!.supportFragmentManager.beginTransaction()
                .add(R.id.container, fragment)
                .addToBackStack(null)
                .commit()
    }

    /**
     * The title is set again because the chooser fragment shown on top may have changed it. A null
     * intent, for example when the user backs out, keeps the current delivery choice.
     */
    override fun onDeliveryChosen(intent: Intent?) {
        setActionBarTitle()
        if (intent != null) {
            updateDelivery(intent)
        }
    }

    /**
     * Returns false when there is no stored user. Every end-user field marked obligatory must be
     * filled on the user. Name needs both first and last name, gender fails only when isFemale is
     * null, and avatar fails when it is null. Keys not listed here do not block.
     */
    private fun userHasAllObligatoryFields(): Boolean {
        val endUserFields = RealmAppStatus.getInstance().endUserFields
        val user = RealmUser.getUser()
        if (user != null) {
            val mandatoryFields = endUserFields.filter{field -> field.isObligatory}
            for (endUserField in mandatoryFields) {
                val key = endUserField.key
                if (key == LoginSignUpFragment.REG_FIELD_EMAIL) {
                    if (TextUtils.isEmpty(user.email)) {
                        return false
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_NAME) {
                    if (TextUtils.isEmpty(user.firstName) ||
                            TextUtils.isEmpty(user.lastName)) {
                        return false
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_LOGIN) {
                    if (TextUtils.isEmpty(user.login)) {
                        return false
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_ADDRESS) {
                    if (TextUtils.isEmpty(user.address)) {
                        return false
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_ZIP) {
                    if (TextUtils.isEmpty(user.zip)) {
                        return false
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_CITY) {
                    if (TextUtils.isEmpty(user.city)) {
                        return false
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_PHONE) {
                    if (TextUtils.isEmpty(user.phone)) {
                        return false
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_COUNTRY) {
                    if (TextUtils.isEmpty(user.countryName)) {
                        return false
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_CONTACT_EMAIL) {
                    if (TextUtils.isEmpty(user.contactEmail)) {
                        return false
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_BIRTHDATE) {
                    if (TextUtils.isEmpty(user.birthdateStr)) {
                        return false
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_GENDER) {
                    if (user.isFemale == null) {
                        return false
                    }
                } else if (key == LoginSignUpFragment.REG_FIELD_AVATAR && user.avatar == null) {
                    return false
                }
            }
            return true
        }
        return false
    }

    /**
     * Does nothing when the fragment has no activity. A user who is not logged in, or who lacks a
     * required profile field, gets a prompt. The auto-continue flag is set before that prompt, so
     * a successful return re-enters this method.
     */
    private fun checkFieldsAndOpenFinishFragment() {
        if (activity != null) {
            val showLoginMessage = !UserToken.isAuthorized()
            if (!showLoginMessage && userHasAllObligatoryFields()) {
                // Id 0 marks a location the server has not stored yet. It is created first, and
                // the returned location replaces the local one.
                if (mCurrentDeliveryLocation != null && mCurrentDeliveryLocation!!.id == 0L) {
                    createLocationAndFinish()
                } else {
                    openFinishFragment()
                }
            } else {
                mAutoCompleteProcessing = true
                showLoginDialog(showLoginMessage)
            }
        }
    }

    /**
     * Progress stops whether the request succeeds or fails. The isAdded check keeps a late
     * response from opening payment after this fragment has been removed.
     */
    private fun createLocationAndFinish() {
        spiceManager.execute(CreateDeliveryLocationRequest(mCurrentDeliveryLocation), object : BaseErrorRequestListener<DeliveryLocation>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                stopProgress(false)
            }

            override fun onRequestSuccess(deliveryLocation: DeliveryLocation?) {
                super.onRequestSuccess(deliveryLocation)
                if (isAdded) {
                    mCurrentDeliveryLocation = deliveryLocation
                    openFinishFragment()
                }
            }
        })
    }

    private fun openFinishFragment() {
        // Passes this fragment's own arguments, which hold the order parcelable plus the "payment"
        // and "address" entries written by processOrder and createCartEntity.
        openChildFragment(TakeAwayPaymentFragment.newInstance(arguments!!), true)
    }

    /**
     * One dialog serves two cases: login when there is no token, or editing the profile when
     * fields are missing. Both screens return under request code 10, which onActivityResult
     * handles.
     */
    private fun showLoginDialog(showLoginMessage: Boolean) {
        val title = if (showLoginMessage) R.string.take_away_login_title else R.string.take_away_fill_additional_title
        val message = if (showLoginMessage) R.string.take_away_login_message else R.string.take_away_fill_additional_message
        val positiveBtn = if (showLoginMessage) R.string.take_away_login_button else R.string.take_away_fill_additional_button
        activity!!.alert(message, title) {
            positiveButton(positiveBtn) {
                startActivityForResult(if (showLoginMessage) LoginActivity.getLoginIntentOnLoginFragment(activity) else EditProfileActivity.getIntent(activity, true), 10)
            }
            negativeButton(android.R.string.cancel) {}
        }.show()
    }

    /**
     * Results other than RESULT_OK are ignored. For request 10, the flow only continues when this
     * fragment started it from checkFieldsAndOpenFinishFragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10) {
                if (mAutoCompleteProcessing) {
                    checkFieldsAndOpenFinishFragment()
                }
            } else if (requestCode == TakeAwayDiscountChooserFragment.REQUEST_CODE) {
                // A missing result intent or extra clears the selected discount. Totals are
                // recalculated either way, while the button text changes only when a discount came
                // back.
                mSelectedDiscount = data?.getParcelableExtra(TakeAwayDiscountChooserFragment.ARG_DISCOUNT)
                if (mSelectedDiscount != null) {
                    this.view!!.findViewById<TextView>(R.id.btnAdditionalDiscount).text = mSelectedDiscount!!.toString()
                }
                calcAndSetTotal()
            }
        }
    }

    /**
     * Shows the delivery price rows and reads the type, defaulting to pick-up when the extra is
     * missing. The location is read in both cases, but only delivery sends it in the cart. Pick-up
     * always costs 0.
     */
    private fun updateDelivery(intent: Intent) {
        this.view!!.findViewById<TextView>(R.id.tvDeliveryPrice).visibility = View.VISIBLE
        this.view!!.findViewById<TextView>(R.id.tvDeliveryPriceLabel).visibility = View.VISIBLE
        val deliveryType = intent.getIntExtra(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_TYPE, TakeAwayDeliveryChooserFragment.TYPE_PICKUP)
        mCurrentDeliveryLocation = intent.getParcelableExtra<DeliveryLocation>(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_LOCATION)
        if (deliveryType == TakeAwayDeliveryChooserFragment.TYPE_PICKUP) {
            mCurrentDeliveryType = "pick_up"
            this.view!!.findViewById<ThemedButton>(R.id.btnChooseDeliveryType).setText(R.string.take_away_delivery_name_pickup)
            mCurrentDeliveryPrice = 0f
        } else {
            mCurrentDeliveryType = "delivery"
            this.view!!.findViewById<ThemedButton>(R.id.btnChooseDeliveryType).setText(R.string.take_away_delivery_name_delivery)
            mCurrentDeliveryPrice = intent.getFloatExtra(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_PRICE, 0f)
        }
        calcAndSetTotal()
    }


    /**
     * Builds one MaterialEditText per custom order field. Obligatory ones get a trailing "*" in
     * the hint and their id is added to mObligatoryOrderCustomFieldIds. Both lists stay null when
     * there are no custom fields.
     */
    private fun initAndShowCustomFields(gadgetSettings: GadgetSettings) {
        view!!.findViewById<LinearLayout>(R.id.llCustomFields).removeAllViews()
        val orderFields = gadgetSettings.customOrderFields
        if (!ListUtils.isEmpty(orderFields)) {
            mCustomFieldsEdits = ArrayList(orderFields.size)
            mObligatoryOrderCustomFieldIds = ArrayList()

            for (customField in orderFields) {
                val materialEditText = MaterialEditText(activity)
                materialEditText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NORMAL)
                val hint = if (customField.isObligatory) customField.title + "*" else customField.title
                materialEditText.setHint(hint)
                materialEditText.setTag(customField.id)
                view!!.findViewById<LinearLayout>(R.id.llCustomFields).addView(materialEditText)
                mCustomFieldsEdits!!.add(materialEditText)

                if (customField.isObligatory) {
                    mObligatoryOrderCustomFieldIds!!.add(customField.id)
                }
            }
        }
    }

    /**
     * Keeps only the solutions whose type maps to a display name and fills the spinner with all of
     * them. If exactly one remains and the FFG setting is off, a plain text label replaces the
     * spinner.
     */
    private fun initPaymentSolutions(gadgetSettings: GadgetSettings) {
        val paymentSolutions = gadgetSettings.paymentSolutions
        mAvailablePaymentSolutions = paymentSolutions.map{realmString -> PaymentSolution(realmString.value, PaymentSolution.getPaymentSolutionNameByType(activity!!, realmString.value))}.filter{paymentSolution -> paymentSolution.name != null}

        updatePaymentSolutionsSpinner(true)

        if (!mApplyFFG && mAvailablePaymentSolutions.size == 1) {
            view!!.findViewById<View>(R.id.spinnerPaymentSolution).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tvPaymentSolutionForOneItem).text = mAvailablePaymentSolutions[0].name
            view!!.findViewById<View>(R.id.tvPaymentSolutionForOneItem).visibility = View.VISIBLE
        }
    }

    /**
     * A new adapter is set on each call. The previous selection is restored when the new list
     * still contains it; otherwise the spinner falls back to its default position.
     */
    private fun updatePaymentSolutionsSpinner(allAvailable: Boolean) {
        val paymentSolutions: List<PaymentSolution>
        if (allAvailable) {
            paymentSolutions = mAvailablePaymentSolutions
        } else {
            // Keeps only solutions whose alias is in PaymentSolution.offlineList. calcAndSetTotal
            // uses this for totals of zero or less.
            paymentSolutions = mAvailablePaymentSolutions.filter{solution -> PaymentSolution.offlineList.contains(solution.alias)}
        }
        val prevPaymentSolution = view!!.findViewById<Spinner>(R.id.spinnerPaymentSolution).selectedItem

        val paymentAdapter = ArrayAdapter(
                activity, android.R.layout.simple_spinner_dropdown_item, paymentSolutions)
        view!!.findViewById<Spinner>(R.id.spinnerPaymentSolution).adapter = paymentAdapter

        if (prevPaymentSolution != null && paymentSolutions.contains(prevPaymentSolution)) {
            val newPosition = paymentAdapter.getPosition(prevPaymentSolution as PaymentSolution)
            view!!.findViewById<Spinner>(R.id.spinnerPaymentSolution).setSelection(newPosition)
        }
    }

    /**
     * Checks in order: required dropdowns that apply, enough points when paying with points, a
     * required discount, a chosen delivery type and the text validators. The first failure shows a
     * message and stops. On success, a privacy policy dialog is shown first when enabled;
     * otherwise updateOrder runs directly.
     */
    private fun processOrder() {
        KeyboardUtil.hide(view!!.findViewById<MaterialEditText>(R.id.etBlockText))
        val isDelivery = "delivery" == mCurrentDeliveryType
        for (dropDown in mDropDownHolders) {
            val isDeliveryRelated = dropDown.taDropDown.isDeliveryRelated
            if (dropDown.selectedOption == null && dropDown.taDropDown.isObligatory && (isDelivery && isDeliveryRelated || !isDeliveryRelated)) {
                val textError = getString(R.string.you_have_to_choose, dropDown.taDropDown.name)
                Toaster.showError(activity, textError)
                return
            }
        }
        // The payment alias is stored in the arguments bundle, which openFinishFragment passes on
        // to the payment screen.
        // The spinner is empty at a zero total when no offline solution is set; the order then
        // goes on without a payment solution.
        val paymentSolution = view!!.findViewById<Spinner>(R.id.spinnerPaymentSolution).selectedItem as PaymentSolution?
        val selectedPaymentSolution = paymentSolution?.alias
        if ("points" == selectedPaymentSolution) {
            val available = availablePointsCount
            // Compares whole points with the Float total. For example, 20 available points against
            // a total of 24.31 shows the lack-of-points dialog.
            if (available < mTotalPay) {
                showLackOfPointsDialog(available)
                return
            }
        }

        // Written before the later checks, so a blocked attempt may leave a value here. The next
        // attempt overwrites it.
        arguments?.putString("payment", selectedPaymentSolution)

        if (mDiscountIsObligatory && mSelectedDiscount == null) {
            activity!!.alert(R.string.error_you_have_to_choose_your_discount) {
                positiveButton(android.R.string.ok) {}
            }.show()
            return
        } else if (mShowDelivery && mCurrentDeliveryType == null) {
            activity!!.alert(R.string.please_choose_delivery_type) {
                positiveButton(android.R.string.ok) {}
            }.show()
            return
        }

        val validator = initValidatorWithSelectedOptions()
        if (validator.validate()) {
            if (mHasPrivacyPolicy) {
                activity!!.alert(PrivacyPolicyDialog(this)).show()
            } else {
                updateOrder()
            }
        }
    }

    private fun showLackOfPointsDialog(availablePoints: Int) {
        val message = getString(R.string.error_not_enough_points) + "\n" + getString(R.string.available_points_item_description) + ": " + availablePoints

        activity!!.alert(message) {
            positiveButton(android.R.string.ok) {}
        }.show()
    }

    /**
     * The text block is validated only while it is visible, which initSettings arranges for the
     * obligatory "text" field. Custom fields are checked for emptiness only when their tag id is
     * in the obligatory id list.
     */
    private fun initValidatorWithSelectedOptions(): MaterialEditTextMassValidator {
        val etValidator = MaterialEditTextMassValidator()
        if (view!!.findViewById<View>(R.id.etBlockText).visibility == View.VISIBLE) {
            etValidator.add(view!!.findViewById<MaterialEditText>(R.id.etBlockText), MaterialEditTextMassValidator.EmptyValidator(getString(R.string.take_away_error_text_block_is_mandatory)))
        }
        if (mCustomFieldsEdits != null) {

            val obligatoryEdits = mCustomFieldsEdits!!.filter{field -> mObligatoryOrderCustomFieldIds?.contains(field.tag as Long) ?: false }
            for (field in obligatoryEdits) {
                etValidator.add(field, MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)))
            }
        }

        return etValidator
    }

    /**
     * Builds the server payload from the current screen state. It also writes the delivery address
     * into the arguments for the payment screen when delivery is chosen with a location.
     */
    private fun createCartEntity(): TakeAwayUpdateCartEntity {
        val updateCartEntity = TakeAwayUpdateCartEntity()
        val cartEntity = updateCartEntity.cart
        val isDeliveryType = "delivery" == mCurrentDeliveryType
        // The delivery type and location are only sent when the delivery chooser is shown; the
        // location only for "delivery".
        if (mShowDelivery) {
            cartEntity.deliveryType = mCurrentDeliveryType
            if (isDeliveryType) {
                cartEntity.deliveryLocation = mCurrentDeliveryLocation
                if (mCurrentDeliveryLocation != null && arguments != null) {
                    arguments!!.putString("address", mCurrentDeliveryLocation!!.address)
                }
            }
        }

        for (dropDownSelection in mDropDownHolders) {
            val isDeliveryRelated = dropDownSelection.taDropDown.isDeliveryRelated
            // Uses the same applicability rule as calcAndSetTotal, so hidden delivery-related
            // selections are not sent.
            if (dropDownSelection.selectedOption != null && (isDeliveryType && isDeliveryRelated || !isDeliveryRelated)) {
                cartEntity.addOption(dropDownSelection.taDropDown.id, dropDownSelection.selectedOption?.id)
            }
        }

        cartEntity.discountId = if (mSelectedDiscount != null) mSelectedDiscount!!.id else null
        val blockText = view!!.findViewById<MaterialEditText>(R.id.etBlockText).text.toString()
        if (!TextUtils.isEmpty(blockText)) {
            cartEntity.fromUser = blockText
        }
        if (mTakeAwayOrder != null) {
            var items: List<OrderItem> = mTakeAwayOrder!!.items
            if (items != null) {
                // Unavailable items are dropped from the payload. Items with a size go into the
                // sizes map and the others into the products map, each keyed by item id as text. A
                // repeated id keeps the last quantity put.
                items = items.filter{ item -> item.available }
                for (orderItem in items) {
                    if (orderItem.size != null) {
                        if (cartEntity.quantities.sizes == null) {
                            cartEntity.quantities.sizes = LinkedHashMap()
                        }
                        cartEntity.quantities.sizes.put(orderItem.itemId.toString(), orderItem.quantity)
                    } else {
                        if (cartEntity.quantities.products == null) {
                            cartEntity.quantities.products = LinkedHashMap()
                        }
                        cartEntity.quantities.products.put(orderItem.itemId.toString(), orderItem.quantity)
                    }
                    if (orderItem.subProducts != null) {
                        for (subProductOrder in orderItem.subProducts) {
                            if (cartEntity.quantities.subProducts == null) {
                                cartEntity.quantities.subProducts = LinkedHashMap()
                            }
                            cartEntity.quantities.subProducts.put(subProductOrder.itemId.toString(), subProductOrder.quantity)
                        }
                    }
                }
            }
        }
        if (mCustomFieldsEdits != null) {
            // Every custom field is sent, including empty optional ones, keyed by the id in its
            // tag.
            for (customField in mCustomFieldsEdits!!) {
                cartEntity.addCustomField(customField.tag as Long, customField.text.toString())
            }
        }

        return updateCartEntity
    }

    /**
     * Sends the cart through the single-thread spice manager with continue disabled. On success
     * the flow moves to checkFieldsAndOpenFinishFragment; progress stops in either case.
     */
    internal fun updateOrder() {
        startProgress()

        singleThreadSpiceManager.execute(TakeAwayUpdateCartItemsRequest(gadgetId, createCartEntity()), object : BaseErrorRequestListener<Void>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                stopProgress(false)
            }

            override fun onRequestSuccess(aVoid: Void?) {
                super.onRequestSuccess(aVoid)
                checkFieldsAndOpenFinishFragment()
            }
        })
    }

    /**
     * Disabling continue while a request runs keeps repeated taps from sending the cart twice.
     */
    override fun startProgress() {
        super.startProgress()
        view!!.findViewById<View>(R.id.btnContinue).isEnabled = false
    }

    /**
     * Empty data both disables and hides continue, so an empty cart cannot be submitted.
     */
    override fun stopProgress(isEmptyData: Boolean) {
        super.stopProgress(isEmptyData)
        view!!.findViewById<View>(R.id.btnContinue).isEnabled = !isEmptyData
        view!!.findViewById<View>(R.id.btnContinue).visibility = if (isEmptyData) View.GONE else View.VISIBLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            if (activity != null) activity!!.onBackPressed()
            true
        } else super.onOptionsItemSelected(item)

    }

    companion object {
        val TAG_FRAGMENT_PROCESS_ORDER = "tag_fragment_process_order"
        val TAKE_AWAY_CART_ITEMS_RESPONSE = "take_away_cart_items_response"
        val TAG = "TakeAwayCartFragment"

        /**
         * Copies the caller's bundle so the added order parcelable and the later "payment" and
         * "address" entries do not change the caller's bundle.
         */
        fun newInstance(args: Bundle, takeAwayOrder: TakeAwayOrder): TakeAwayProcessOrderFragment {
            val argsForFragment = Bundle(args)
            argsForFragment.putParcelable(TAKE_AWAY_CART_ITEMS_RESPONSE, takeAwayOrder)
            val fragment = TakeAwayProcessOrderFragment()
            fragment.arguments = argsForFragment
            return fragment
        }
    }

    /**
     * Links one dropdown's spinner with its summary row in the totals block. selectedOption is set
     * from the spinner, and the optional callback, calcAndSetTotal here, runs on every selection.
     */
    private class DropDownHolder(val topView: View, val spinnerView: View, val taDropDown: TADropDown, val currency: String?, onDropDownSelectedListener: (() -> Unit)?) {
        val tvLabel: TextView
        val tvAmount: TextView
        val tvTitle: TextView
        val spinner: Spinner
        var selectedOption: TADropDownOption? = null

        init {

            tvTitle = spinnerView.findViewById<TextView>(R.id.tvTitle)
            spinner = spinnerView.findViewById<Spinner>(R.id.spinner)
            tvLabel = topView.findViewById<TextView>(R.id.tvLabel)
            tvAmount = topView.findViewById<TextView>(R.id.tvAmount)

            // The summary starts with the dropdown name and an amount of 0, which hides the
            // summary row until an option with a non-zero price is applied.
            setLabel(taDropDown.name)
            setAmount(0f)
            tvTitle.text = taDropDown.name
            val adapter = TakeAwayDropDownsAdapter(currency)
            spinner.adapter = adapter
            adapter.setData(taDropDown.options)
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selectedOption = adapter.getItem(position)
                    onDropDownSelectedListener?.invoke()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }

        fun setVisible(visible: Boolean) {
            if (visible) {
                spinnerView.visibility = View.VISIBLE
                topView.visibility = View.VISIBLE
            } else {
                spinnerView.visibility = View.GONE
                topView.visibility = View.GONE
            }
        }

        fun setLabel(text: String) {
            tvLabel.text = "$text:"
        }

        /**
         * A zero amount hides the summary row even right after setVisible(true). Other amounts use
         * the same Locale.US format as getFormattedPrice, for example 2.0 with "EUR" gives "2.00
         * EUR".
         */
        fun setAmount(amount: Float) {
            if (amount == 0f) {
                topView.visibility = View.GONE

            } else {
                topView.visibility = View.VISIBLE
                tvAmount.text = String.format(Locale.US, "%.2f %s", amount, currency)

            }
        }
    }
}
