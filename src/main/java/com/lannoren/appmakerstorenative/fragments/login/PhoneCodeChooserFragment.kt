/*
 * Shows every stored Country as a list row and returns the tapped country's phone code as the
 * activity result. The companion opens the screen inside GadgetActivity for a result and guesses
 * the device's country. Rows and the Realm results share one order, so a row position indexes the
 * country directly.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.data.realm.Country
import java.util.Locale

/** The countries with their phone codes; the picked code goes back as "arg_phone_code". */
class PhoneCodeChooserFragment : BaseAppFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val countries = realm.where(Country::class.java).findAll()
        return ListView(activity).apply {
            // A country titled France with phoneCode 33 reads "France (+33)".
            adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, countries.map { "${it.title} (+${it.phoneCode})" })
            setOnItemClickListener { _, _, position, _ ->
                activity.setResult(Activity.RESULT_OK, Intent().putExtra(ARG_PHONE_CODE, countries[position].phoneCode))
                activity.finish()
            }
        }
    }

    companion object {
        const val ARG_PHONE_CODE = "arg_phone_code"

        @JvmStatic
        fun getDeviceCountryIso(context: Context?): String? {
            // A null context gives null telephony and falls straight through to the locale.
            // Otherwise the SIM country wins, then the network country, with empty strings counted
            // as missing, and the default locale's country comes last.
            val telephony = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            return telephony?.simCountryIso?.takeIf { it.isNotEmpty() } ?: telephony?.networkCountryIso?.takeIf { it.isNotEmpty() }
                    ?: Locale.getDefault().country
        }

        @JvmStatic
        fun startInActivityForResult(fragment: Fragment) = fragment.startActivityForResult(
                GadgetActivity.getStartIntent(fragment.activity!!, PhoneCodeChooserFragment::class.java.name, Bundle()), 12)
    }
}
