/*
 * Shows long toasts for errors and short ones otherwise; every call is skipped when the context is
 * null.
 */
package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.widget.Toast

object Toaster {
    @JvmStatic fun showError(context: Context?, messageRes: Int) {
        // Resolves the string resource first, then uses the String overload.
        context?.let { showError(it, it.getString(messageRes)) }
    }

    @JvmStatic fun showError(context: Context?, message: String) {
        if (context != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    @JvmStatic fun showShort(context: Context?, message: String) {
        if (context != null) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
