/*
 * A LoginSignUpFragment is placed in loginContainer once. The Login button validates both fields
 * and runs endUserLogin, and a dialog can request a password reset. All calls go through one
 * AppSpiceManager that lives from onCreate to onDestroy, so callbacks never run after onDestroy. A
 * successful login stores the user first and then tells the host activity, if it implements
 * LoginListener.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.facebook.AccessToken
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.ApiCallRequest
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.AMSApplication
import com.lannoren.appmakerstorenative.managers.RealmUtils
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator
import com.lannoren.appmakerstorenative.utils.Toaster
import com.rengwuxian.materialedittext.MaterialEditText
import org.jetbrains.anko.alert

/** The login screen: sign-in with e-mail and password, above the sign-up form and its forgot-password dialog. */
class LoginFragment : Fragment() {
    private val spiceManager = AppSpiceManager(false)

    /**
     * Implemented by the host activity to learn of a successful login; an activity without it gets
     * no signal.
     */
    interface LoginListener {
        fun onLoginSuccess()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AMSApplication supplies the api. start must come before any execute, or the !! in
        // execute throws.
        spiceManager.start(AMSApplication.get(activity).apiComponent.api)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnLogin).setOnClickListener { login() }
        // On recreation the child fragment manager restores the sign-up fragment with its state;
        // replacing it again would drop that state.
        if (savedInstanceState == null) {
            // With a Facebook account signed in on the device, the sign-up form is filled from it and linked to it.
            val socialModel = if (AccessToken.getCurrentAccessToken() != null) SocialModel("facebook") else null
            childFragmentManager.beginTransaction().replace(R.id.loginContainer, LoginSignUpFragment.newInstance(null, null, socialModel)).commit()
        }
    }

    // The user and its token are stored as sign-up stores them; a refusal shows the backend's error.
    private fun login() {
        // view!! holds because login runs only from the button's click listener.
        val etEmail = view!!.findViewById<MaterialEditText>(R.id.etLoginEmail)
        val etPassword = view!!.findViewById<MaterialEditText>(R.id.etLoginPassword)
        val validator = MaterialEditTextMassValidator()
        validator.add(etEmail, MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)))
        validator.add(etPassword, MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)))
        // An empty field stops here, and nothing is sent.
        if (!validator.validate()) return
        // The e-mail is trimmed; the password is sent exactly as typed, spaces included.
        val model = LoginModel(etEmail.text.toString().trim(), etPassword.text.toString())
        // saveUser runs on the worker thread inside the request, so the user is stored before
        // onRequestSuccess runs. On failure the base listener shows the error toast and nothing is
        // saved.
        spiceManager.execute(ApiCallRequest { it.endUserLogin(model).also { user -> RealmUtils.saveUser(user) } }, object : BaseErrorRequestListener<RealmUser>(activity) {
            override fun onRequestSuccess(result: RealmUser?) {
                (activity as? LoginListener)?.onLoginSuccess()
            }
        })
    }

    fun showForgotPasswordDialog() {
        val etEmail = EditText(activity).apply { hint = getString(R.string.email) }
        activity.alert(getString(R.string.forgot_password_message), getString(R.string.forgot_password)) {
            customView = etEmail
            // OK sends the trimmed text without checking it, so an empty field sends an empty
            // email.
            positiveButton(android.R.string.ok) { restorePassword(etEmail.text.toString().trim()) }
            negativeButton(android.R.string.cancel) {}
        }.show()
    }

    private fun restorePassword(email: String) {
        val body = JsonObject().apply { addProperty("email", email) }
        // Success shows a short confirmation toast; failure keeps the base listener's error toast.
        spiceManager.execute(ApiCallRequest<Void> { it.restorePassword(body) }, object : BaseErrorRequestListener<Void>(activity) {
            override fun onRequestSuccess(result: Void?) = Toaster.showShort(activity, getString(R.string.password_reset_sent))
        })
    }

    override fun onDestroy() {
        // Stopping before super.onDestroy means results still in flight are dropped instead of
        // reaching a destroyed fragment.
        spiceManager.shouldStop()
        super.onDestroy()
    }
}
