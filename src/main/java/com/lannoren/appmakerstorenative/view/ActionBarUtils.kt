/*
 * Sets the support action bar title when the context is an AppCompatActivity; any other context is
 * ignored.
 */
package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.support.v7.app.AppCompatActivity

object ActionBarUtils {
    @JvmStatic fun setTitle(context: Context?, title: String) {
        (context as? AppCompatActivity)?.supportActionBar?.apply { this.title = title; subtitle = null } // no category subtitle left over
    }
}
