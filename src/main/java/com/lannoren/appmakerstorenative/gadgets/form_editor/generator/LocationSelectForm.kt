/*
 * Renders a location field whose value comes either from a spinner of the item's predefined
 * locations or from the "use my location" button, which hands this form and a callback to
 * onSetCurrentLocation. The button callback and the spinner listener both write currentLocation,
 * which isValid checks and fillRequestField sends. selectedItemId holds only a spinner choice and
 * is the saved value that restoreValue maps back to a spinner position. init must run before any
 * other method, because the callbacks dereference the views it looks up.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.data.realm.FormEditorLocation
import com.lannoren.appmakerstorenative.managers.LocationChecker

class LocationSelectForm(item: RealmFormEditorItem, context: Context, internal val onSetCurrentLocation: ((LocationSelectForm, LocationChecker.LocationCheckerCallback) -> Unit))
    : BaseForm(item, context) {
    internal var spinner: Spinner? = null
    private var tvError: TextView? = null
    internal var tvCurrentLocation: TextView? = null

    /**
     * Stays -1 while the placeholder is shown or when the location came from the button, so value
     * then reads "-1".
     */
    private var selectedItemId: Long = -1
    var currentLocation: FormEditorLocation? = null

    override val layoutResId = R.layout.fragment_gadget_formeditor_location

    override fun init(rootView: View) {
        spinner = rootView.findViewById(R.id.spinner)
        tvCurrentLocation = rootView.findViewById(R.id.tvCurrentLocation)
        tvError = rootView.findViewById(R.id.tvError)
        rootView.findViewById<View>(R.id.btnUseMyLocation).setOnClickListener {
            // On success the spinner is reset to the placeholder, and position 0 leaves
            // currentLocation alone, so the button's location survives the reset. On error the
            // location is cleared, which makes isValid fail.
            onSetCurrentLocation(this@LocationSelectForm,
                    object : LocationChecker.LocationCheckerCallback {
                        override fun onSuccess(formEditorLocation: FormEditorLocation) {
                            setError(false)
                            currentLocation = formEditorLocation
                            tvCurrentLocation!!.text = formEditorLocation.title
                            tvCurrentLocation!!.visibility = View.VISIBLE
                            spinner!!.setSelection(0)
                            selectedItemId = -1
                        }

                        override fun onError() {
                            currentLocation = null
                            tvCurrentLocation!!.visibility = View.GONE
                            spinner!!.setSelection(0)
                            selectedItemId = -1
                        }
                    })
        }
        val locations = item.locations

        if (locations.isNotEmpty()) {
            adapterData = ArrayList()
            // Position 0 is a "choose place" placeholder with id -1
            adapterData!!.add(FormEditorLocation(-1, context.getString(R.string.choose_place)))
            adapterData!!.addAll(locations)

            val arrayAdapter = ArrayAdapter<FormEditorLocation>(context, android.R.layout.simple_spinner_dropdown_item,
                    adapterData)

            spinner?.adapter = arrayAdapter
            // Choosing the placeholder resets only selectedItemId, so an earlier choice stays in
            // currentLocation and is still submitted.
            spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (position > 0) {
                        currentLocation = arrayAdapter.getItem(position)
                        selectedItemId = arrayAdapter.getItem(position)!!.id
                    } else {
                        selectedItemId = -1
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        } else {
            // With no predefined locations the picker is hidden and the button is the only source,
            // so adapterData stays null.
            val llChoosePlaceContainer = rootView.findViewById<View>(R.id.llChoosePlaceContainer)
            llChoosePlaceContainer.visibility = View.GONE
        }
    }

    /**
     * Shows the location error text when isError is true and hides it otherwise; it does nothing
     * before init has found tvError.
     */
    internal fun setError(isError: Boolean) {
        if (tvError != null) {
            if (isError) {
                tvError!!.error = null
                tvError!!.text = tvError!!.context.getString(R.string.form_editor_location_error)
                tvError!!.visibility = View.VISIBLE
            } else {
                tvError!!.error = ""
                tvError!!.visibility = View.GONE
            }
        }
    }

    /**
     * The value must parse as a Long, or toLong throws; for example, "-1" matches the placeholder
     * at index 0 and an unknown id gives -1, and in both cases the spinner is left as it is.
     * currentLocation is set later by the spinner's selection listener.
     */
    override fun restoreValue(value: String) {
        var position = -1
        if (adapterData != null) {
            position = adapterData!!.indexOfFirst { it.id == value.toLong() }
        }
        if (position > 0) {
            spinner?.setSelection(position)
        }
    }

    override val value: String? get() = selectedItemId.toString()

    override fun isValid(): Boolean {
        val result = currentLocation != null
        setError(!result)
        return result
    }

    /**
     * Writes nested keys such as "f[title]", "f[latitude]", "f[longitude]" and "f[address]" for
     * fieldString "f", plus "f[id]" only for a predefined location; it adds nothing when no
     * location is set.
     */
    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String?>) {
        currentLocation?.let {
            fields[fieldString + "[title]"] = it.title
            fields[fieldString + "[latitude]"] = it.latitude
            fields[fieldString + "[longitude]"] = it.longitude
            fields[fieldString + "[address]"] = it.address
            if (it.id != -1L)
                fields[fieldString + "[id]"] = it.id.toString()
        }
    }

    /**
     * Placeholder first, then the item's locations, so adapter positions are list index + 1.
     */
    private var adapterData: MutableList<FormEditorLocation>? = null
}
