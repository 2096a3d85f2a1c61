/*
 * Wraps LoginFragment in an activity so that callers can get a sign-in result: the fragment calls
 * onLoginSuccess on its host, and the host returns RESULT_OK and closes.
 */
package com.lannoren.appmakerstorenative

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment

/** Hosts LoginFragment; finishes with RESULT_OK once the user has signed in or up. */
class LoginActivity : AppCompatActivity(), LoginFragment.LoginListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gadget)
        // The fragment is added only on first creation; after recreation the restored fragment
        // stays.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(R.id.container, LoginFragment()).commit()
    }

    /**
     * Leaving with Back instead finishes with Android's default result, RESULT_CANCELED.
     */
    override fun onLoginSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        @JvmStatic
        fun getLoginIntentOnLoginFragment(context: Context?): Intent = Intent(context, LoginActivity::class.java)
    }
}
