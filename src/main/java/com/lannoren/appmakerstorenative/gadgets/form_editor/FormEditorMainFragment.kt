/*
 * Builds a form screen for one gadget from its stored field definitions, lets the user fill it in
 * and submits it. generateFormViews reads the RealmFormEditorItem rows for gadgetId, wraps each in
 * a BaseForm subclass chosen by elementType and puts their views into the llGadget container. It
 * then restores kept values and applies conditional logic. mFormItems is the shared list that
 * state saving, visibility, validation, sending and the keep-after-submit store all read. Image
 * picking and current location are routed back through the fragment, which remembers the pending
 * image form and runs the GPS checks.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.FormEditorSendRequest
import com.lannoren.appmakerstorenative.data.realm.FormEditorLocation
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.BaseForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.DateSelectForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.ImageSelectForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.InputForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.LocationSelectForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.MultiselectForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.SelectForm
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation
import com.lannoren.appmakerstorenative.managers.LocationChecker
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import com.lannoren.appmakerstorenative.utils.setTextOrHide
import com.lannoren.appmakerstorenative.view.CustomWebView
import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.fragment_gadget_formeditor_main.view.*

import org.jetbrains.anko.alert

/**
 * Acts as its own click listener so the reset, send and cancel buttons share onClick, which
 * dispatches on view id.
 */
class FormEditorMainFragment : BaseRealmGadgetFragment(), View.OnClickListener {

    companion object {
        /**
         * Element type strings matched in generateFormViews; INPUT and TEXTAREA both map to
         * InputForm, and any type not listed here gets no form at all.
         */
        const val INPUT = "input"
        const val TEXTAREA = "textarea"
        const val SELECT = "select"
        const val IMAGE = "image"
        const val MULTISELECT = "multiselect"
        const val DATESELECT = "dateselect"
        const val LOCATION = "location"

        const val NOTHING_SELECTED = -1L
        /**
         * Request code used when checkConnectionAndGps opens the system location settings screen.
         */
        const val REQUEST_CODE_GPS_SETTINGS = 1122
    }

    private var mTitle: String? = null
    private var mToken: String? = null
    private var mChooseImageHelper: ChooseImageHelper? = null

    /**
     * The image form whose picker was opened last; onActivityResult loads the chosen image into
     * it, so only the most recently tapped image field receives a result.
     */
    private var mImageSelectForm: ImageSelectForm? = null

    /**
     * Holds the rule map set in initGadgetData and sets each item's isShow flag when
     * validateFormItems runs.
     */
    private val mConditionalLogicManager = ConditionalLogicManager()
    /**
     * Cleared and refilled on every generateFormViews call; its order follows the query result and
     * fixes the on-screen order.
     */
    private val mFormItems = mutableListOf<BaseForm>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_formeditor_main, container, false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forwards permission results so the image helper can continue a gallery or camera request
        // it started.
        mChooseImageHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The send-copy checkbox is shown only to authorized users, matching the send_copy_to_user
        // field that sendData adds only for them.
        if (UserToken.isAuthorized()) {
            view.chbSendCopy.visibility = View.VISIBLE
        }
        view.btnReset.setOnClickListener(this)
        view.btnSend.setOnClickListener(this)
        view.btnCancel.setOnClickListener(this)

        mChooseImageHelper = ChooseImageHelper(this@FormEditorMainFragment)

        // initToken must run before views are generated, because restoreItemValues filters kept
        // values by mToken.
        initRootSubgadgets()
        initToken()
        initGadgetData()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Views are built here so saved field values can be applied right after;
        // savedInstanceState is null on first display, and then only kept values and conditional
        // logic apply.
        generateFormViews()
        restoreFormsSavedInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveFormsInstanceState(outState)
    }

    private fun initToken() {
        // Without a user token a fixed literal is used, so kept values of every signed-out user
        // share one token key.
        mToken = UserToken.getStaticToken() ?: "pf3jl44196c7up"
    }

    private fun initGadgetData() {
        realmGadget?.let { gadget ->
            gadget.formEditorInfo?.let { info ->
                view?.findViewById<TextView>(R.id.tvTitle)?.setTextOrHide(info.title)
                // The description web view is loaded only when a description exists; the title
                // view is hidden through setTextOrHide when there is no title.
                info.description?.let { view?.findViewById<CustomWebView>(R.id.webViewDescription)?.loadData(it) }
            }
            mTitle = gadget.title
            Glide.with(activity).load(gadget.formEditorPhoto?.original).asBitmap().transform(LogoTransformation(activity)).into(view?.findViewById<ImageView>(R.id.ivPicture))

            // Maps each conditional rule id to a detached copy of the rule, so the manager never
            // holds live Realm objects; a missing container passes a null map.
            mConditionalLogicManager.setConditionalLogicMap(gadget.conditionalLogicContainer?.conditionalLogicFormEditorArrayList?.associateBy({ it.id }, { realm.copyFromRealm(it) }))
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCancel -> {
                activity?.onBackPressed()
            }
            R.id.btnReset -> {
                showResetFormAlert()
            }
            R.id.btnSend -> {
                sendData()
            }
        }
    }

    private fun showResetFormAlert() {
        // Confirming regenerates all views, which clears entered values, but restoreItemValues
        // refills the keep-after-submit fields from Realm, so those survive a reset.
        activity.alert(getString(R.string.form_editor_reset_message), mTitle) {
            negativeButton(android.R.string.cancel, {})
            positiveButton(android.R.string.ok, {
                generateFormViews()
            })
        }.show()
    }

    private fun getFormEditorItems(): List<RealmFormEditorItem> {
        val realmResults = realm.where(RealmFormEditorItem::class.java)
                .equalTo("gadgetId", gadgetId)
                .findAll()
        // Detached copies let the form classes keep items without an open Realm transaction.
        return realm.copyFromRealm(realmResults)
    }

    internal fun generateFormViews() {
        // Does nothing while the fragment is not attached to an activity.
        activity?.let {
            mFormItems.clear()
            getFormEditorItems().forEach {
                val item: BaseForm? = when (it.elementType) {
                    INPUT, TEXTAREA -> InputForm(it, activity)
                    // Changing a selection reruns conditional logic, so dependent fields appear or
                    // hide at once.
                    SELECT -> SelectForm(it, activity, { initItemsConditionalLogic() })
                    // Remembers which image form asked before opening the chooser, since the
                    // result arrives later in onActivityResult.
                    IMAGE -> ImageSelectForm(it, activity, {
                        mImageSelectForm = it
                        mChooseImageHelper?.selectImage()
                    })
                    MULTISELECT -> MultiselectForm(it, activity, { initItemsConditionalLogic() })
                    DATESELECT -> DateSelectForm(it, activity)
                    LOCATION -> LocationSelectForm(it, activity, { obj, callback -> setCurrentLocation(obj, callback) })
                    else -> null
                }
                item?.let { mFormItems.add(it) }
                // Whatever createView does with the container, addViewsToContainer below empties
                // it and re-adds each rootView, so the container ends up holding exactly the
                // current items.
                item?.createView(view?.findViewById(R.id.llGadget) as LinearLayout)
            }

            addViewsToContainer()
            restoreItemValues()
            // Runs last, after kept values are restored, so visibility reflects those values.
            initItemsConditionalLogic()
        }
    }

    private fun addViewsToContainer() {
        (view?.findViewById(R.id.llGadget) as LinearLayout).removeAllViews()
        mFormItems.forEach { (view?.findViewById(R.id.llGadget) as LinearLayout).addView(it.rootView) }
    }

    private fun restoreFormsSavedInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            mFormItems.forEach { formItem ->
                val value = savedInstanceState.getString(getSaveInstanceKey(formItem))
                // Empty strings are skipped, which matches saveFormsInstanceState never storing
                // them.
                if (!value.isNullOrEmpty()) formItem.restoreValue(value)
            }

            // Restored values can change which fields the rules show, so visibility is recomputed.
            initItemsConditionalLogic()
        }
    }

    private fun saveFormsInstanceState(outState: Bundle) {
        mFormItems.forEach { formItem ->
            formItem.value?.let {
                if (it.isNotEmpty()) {
                    outState.putString(getSaveInstanceKey(formItem), it)
                }
            }
        }
    }

    private fun getSaveInstanceKey(item: BaseForm): String {
        // Type plus id keeps keys distinct across fields; for an item of type "select" with id 12
        // the key is "select12".
        return item.item.elementType + item.item.id
    }

    private fun restoreItemValues() {
        val results = realm.where(FormEditorItemKeep::class.java)
                .equalTo("gadgetId", gadgetId)
                .equalTo("token", mToken)
                .findAll()
        // If several kept rows share a fieldId, associateBy keeps the last one.
        val itemsValues = results.associateBy({ it.fieldId }, { it.value })
        mFormItems.filter { it.item.isKeepAfterSubmit }.forEach {
            val value = itemsValues[it.item.id]
            if (!value.isNullOrEmpty()) it.restoreValue(value)
        }
    }

    private fun initItemsConditionalLogic() {
        // Validation must run before the visibility pass, because checkFormsVisibility only reads
        // the isShow flags it sets.
        mConditionalLogicManager.validateFormItems(mFormItems)
        checkFormsVisibility()
    }

    private fun checkFormsVisibility() {
        // Hidden fields use GONE, so they take no space in the linear layout.
        mFormItems.forEach { if (it.isShow) it.rootView.visibility = View.VISIBLE else it.rootView.visibility = View.GONE }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                ChooseImageHelper.GALLERY, ChooseImageHelper.CAMERA -> {
                    val imagePath: String? = mChooseImageHelper?.onActivityResult(requestCode, data)
                    // A null path, such as a cancelled pick, leaves the image form unchanged.
                    if (imagePath != null) mImageSelectForm?.loadImage(imagePath)
                }
            }
        }
    }

    private fun sendData() {
        var isValid = true
        // With no connection nothing happens, and no alert is shown.
        if (CheckInternetConnection.isConnected(activity)) {
            // Only mandatory fields are validated; an invalid optional field does not block
            // sending.
            isValid = mFormItems.filter { it.item.isMandatory && !it.isValid() }.size == 0

            if (isValid) {
                val dataMap = mutableMapOf<String, String?>()
                // Only visible fields are sent, each under a key like "field[7]" for item id 7.
                mFormItems.filter { it.isShow }.forEach { item -> item.fillRequestField("field[${item.item.id}]", dataMap) }
                if (UserToken.isAuthorized()) dataMap.put("send_copy_to_user", view?.chbSendCopy?.isChecked.toString())
                sendRequest(dataMap)
                // The request runs asynchronously, so kept values are saved and the form rebuilt
                // right away; the rebuild restores the just-saved kept values into fresh fields.
                saveKeepAfterSubmit()
                generateFormViews()
            } else
                showErrorAlert()
        }
    }

    private fun showErrorAlert() {
        activity.alert(getString(R.string.please_fix_errors_and_try_again), mTitle) {
            positiveButton(android.R.string.ok, {})
        }.show()
    }

    private fun saveKeepAfterSubmit() {
        // Old kept rows for this gadget and token are deleted first, so fields that are no longer
        // kept do not linger.
        clearSavedData()
        mFormItems.filter { it.item.isKeepAfterSubmit }.forEach {
            val item = FormEditorItemKeep(gadgetId, mToken, it.item.id, it.item.elementType, it.value)
            // Each item is written in its own transaction; insertOrUpdate overwrites a row with
            // the same primary key.
            realm.executeTransaction { it.insertOrUpdate(item) }
        }
    }

    private fun clearSavedData() {
        realm.executeTransaction {
            val results = it.where(FormEditorItemKeep::class.java)
                    .equalTo("gadgetId", gadgetId)
                    .equalTo("token", mToken)
                    .findAll()
            results.deleteAllFromRealm()
        }
    }

    private fun setCurrentLocation(form: LocationSelectForm, callback: LocationChecker.LocationCheckerCallback) {
        if (checkConnectionAndGps()) {
            startProgress()
            val locationChecker = LocationChecker(activity!!)
            locationChecker.setCallback(object : LocationChecker.LocationCheckerCallback {
                override fun onError() {
                    // On error the spinner stops and the connection and GPS checks run again,
                    // which can prompt the user to enable GPS.
                    callback.onError()

                    stopProgress(false)
                    checkConnectionAndGps()
                }

                override fun onLocationChanged(newLocation: Location) {
                    callback.onLocationChanged(newLocation)
                }

                override fun onAddressReceived(selectedAddress: Address?) {
                    stopProgress(false)
                    // The address callback alone is not enough; a fix must also exist, or the GPS
                    // check is repeated instead of reporting success.
                    val currentLocation = locationChecker.currentLocation
                    if (currentLocation != null) {
                        callback.onAddressReceived(selectedAddress)

                        // Coordinates are passed as strings, in the same string form the form's
                        // request fields use.
                        callback.onSuccess(FormEditorLocation("Current location", LocationChecker.getAddressAsString(selectedAddress), currentLocation.latitude.toString(), currentLocation.longitude.toString()))
                    } else
                        checkConnectionAndGps()
                }

            })

            locationChecker.connect(false, true)
        }
    }

    private fun checkConnectionAndGps(): Boolean {
        // Returns false silently when detached or offline; only a disabled GPS provider leads to a
        // prompt offering the location settings.
        if (isAdded && CheckInternetConnection.isConnected(activity)) {
            val locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true
            } else {
                activity.alert(R.string.now_gps_off_enable_it, R.string.setting) {
                    positiveButton(android.R.string.ok, {
                        val gpsOptionsIntent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivityForResult(gpsOptionsIntent, REQUEST_CODE_GPS_SETTINGS)
                    })
                    negativeButton(android.R.string.cancel, {})
                }.show()
            }
        }
        return false
    }

    private fun sendRequest(fields: Map<String, String?>) {
        startProgress()
        // The request runs through spiceManager, and the listener is tied to the current activity
        // for error handling.
        spiceManager.execute(FormEditorSendRequest(gadgetId, fields), object : BaseErrorRequestListener<Void?>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)

                stopProgress(false)
                // Only success shows an alert here; failure handling is left to
                // BaseErrorRequestListener through the super call.
                if (success) {
                    showSuccessAlert()
                }
            }
        })
    }

    private fun showSuccessAlert() {
        activity.alert(getString(R.string.data_sent_successfully), mTitle) {
            positiveButton(android.R.string.ok, {})
        }.show()
    }
}
