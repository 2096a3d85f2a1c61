/*
 * Generic host that opens any fragment by class name with the given arguments, using the toolbar
 * and title setup from BaseGadgetActivity.
 */
package com.lannoren.appmakerstorenative

import android.content.Context
import android.content.Intent
import android.os.Bundle

/** Hosts any fragment named by class. */
class GadgetActivity : BaseGadgetActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gadget)
        initToolbar()
        initBaseUI()
        // On recreation the fragment manager restores the previous fragment. Loading again would
        // replace it with a new one and lose its state.
        if (savedInstanceState == null) loadBundleFragment()
    }

    companion object {
        @JvmStatic
        fun getStartIntent(context: Context, fragmentClassName: String, args: Bundle): Intent =
                Intent(context, GadgetActivity::class.java).putExtra(FRAGMENT_NAME, fragmentClassName).putExtra(BUNDLE, args)
    }
}
