package com.lannoren.appmakerstorenative.fragments.login

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.ApiCallRequest
import com.lannoren.appmakerstorenative.AMSApplication
import com.lannoren.appmakerstorenative.utils.Toaster
import org.jetbrains.anko.alert

/** The login screen: hosts the sign-up form and its forgot-password dialog. */
class LoginFragment : Fragment() {
    private val spiceManager = AppSpiceManager(false)

    interface LoginListener {
        fun onLoginSuccess()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        spiceManager.start(AMSApplication.get(activity).apiComponent.api)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(R.id.loginContainer, LoginSignUpFragment.newInstance(null, null, null)).commit()
        }
    }

    fun showForgotPasswordDialog() {
        val etEmail = EditText(activity).apply { hint = getString(R.string.email) }
        activity.alert(getString(R.string.forgot_password_message), getString(R.string.forgot_password)) {
            customView = etEmail
            positiveButton(android.R.string.ok) { restorePassword(etEmail.text.toString().trim()) }
            negativeButton(android.R.string.cancel) {}
        }.show()
    }

    private fun restorePassword(email: String) {
        val body = JsonObject().apply { addProperty("email", email) }
        spiceManager.execute(ApiCallRequest<Void> { it.restorePassword(body) }, object : BaseErrorRequestListener<Void>(activity) {
            override fun onRequestSuccess(result: Void?) = Toaster.showShort(activity, getString(R.string.password_reset_sent))
        })
    }

    override fun onDestroy() {
        spiceManager.shouldStop()
        super.onDestroy()
    }
}
