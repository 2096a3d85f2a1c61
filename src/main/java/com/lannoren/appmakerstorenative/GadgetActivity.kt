package com.lannoren.appmakerstorenative

import android.content.Context
import android.content.Intent
import android.os.Bundle

/** Hosts any fragment named by class; results of activities its fragments start go back to them. */
class GadgetActivity : BaseGadgetActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gadget)
        initToolbar()
        initBaseUI()
        if (savedInstanceState == null) loadBundleFragment()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Requests started by the activity itself (no fragment index in the upper bits) reach the fragments too.
        if (requestCode ushr 16 == 0) supportFragmentManager.fragments?.forEach { it?.onActivityResult(requestCode, resultCode, data) }
    }

    companion object {
        @JvmStatic
        fun getStartIntent(context: Context, fragmentClassName: String, args: Bundle): Intent =
                Intent(context, GadgetActivity::class.java).putExtra(FRAGMENT_NAME, fragmentClassName).putExtra(BUNDLE, args)
    }
}
