/*
 * Hides the soft keyboard for the window that holds the given view; a null view or a missing input
 * method service changes nothing.
 */
package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtil {
    @JvmStatic fun hide(view: View?) {
        if (view == null) return
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
