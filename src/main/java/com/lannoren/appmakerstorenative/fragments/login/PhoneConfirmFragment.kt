/*
 * Lets the user type the SMS code and posts it to confirmUserSms. On success the host activity
 * returns RESULT_OK and closes, which the caller of startInActivityForResult sees in
 * onActivityResult. A second button asks requestNewSmsCode for a fresh code and only shows a toast
 * on success. Both requests run through the fragment's spiceManager, and BaseErrorRequestListener
 * handles failures.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.ApiCallRequest
import com.lannoren.appmakerstorenative.utils.Toaster

/** Sends the SMS code the backend texted to the new user; RESULT_OK once it is accepted. */
class PhoneConfirmFragment : BaseAppFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_phone_confirm, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            // The text is sent exactly as typed, an empty string included, as the body {"code":
            // <text>}.
            val body = JsonObject().apply { addProperty("code", view.findViewById<EditText>(R.id.etCode).text.toString()) }
            spiceManager.execute(ApiCallRequest<Void> { it.confirmUserSms(body) }, object : BaseErrorRequestListener<Void>(activity) {
                override fun onRequestSuccess(result: Void?) {
                    // The activity may be gone by the time the reply arrives, so both calls are
                    // null-safe and then do nothing.
                    activity?.setResult(Activity.RESULT_OK)
                    activity?.finish()
                }
            })
        }
        view.findViewById<View>(R.id.btnNewCode).setOnClickListener {
            // The new-code request sends an empty JSON object as its body.
            spiceManager.execute(ApiCallRequest<Void> { it.requestNewSmsCode(JsonObject()) }, object : BaseErrorRequestListener<Void>(activity) {
                override fun onRequestSuccess(result: Void?) = Toaster.showShort(activity, getString(R.string.new_code_sent))
            })
        }
    }

    companion object {
        @JvmStatic
        fun startInActivityForResult(fragment: Fragment) = fragment.startActivityForResult(
                GadgetActivity.getStartIntent(fragment.activity!!, PhoneConfirmFragment::class.java.name, Bundle()), 52)
    }
}
