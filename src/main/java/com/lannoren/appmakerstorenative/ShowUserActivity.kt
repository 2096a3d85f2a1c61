/*
 * Relay with no layout of its own. A fragment starts it for a result; it then starts either the
 * login or the profile editor limited to obligatory fields. It passes that screen's result code
 * and data straight back and finishes. The fragment therefore gets the outcome in its own
 * onActivityResult, under REQUEST_CODE.
 */
package com.lannoren.appmakerstorenative

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

/** Opens the login or the profile editor and hands their result back to the fragment that started it. */
class ShowUserActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped on recreation, because the child activity is already running and its result
        // still arrives.
        if (savedInstanceState == null) {
            // ARG_LOGIN defaults to true, so an intent without it opens the login.
            startActivityForResult(if (intent.getBooleanExtra(ARG_LOGIN, true)) LoginActivity.getLoginIntentOnLoginFragment(this)
                    else EditProfileActivity.getIntent(this, true), REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are passed back unchanged, as is any data.
        setResult(resultCode, data)
        finish()
    }

    companion object {
        private const val ARG_LOGIN = "login"
        private const val REQUEST_CODE = 10

        @JvmStatic
        fun startWithLogin(fragment: Fragment) = start(fragment, true)

        @JvmStatic
        fun startWithEditProfile(fragment: Fragment) = start(fragment, false)

        private fun start(fragment: Fragment, login: Boolean) =
                fragment.startActivityForResult(Intent(fragment.activity, ShowUserActivity::class.java).putExtra(ARG_LOGIN, login), REQUEST_CODE)
    }
}
