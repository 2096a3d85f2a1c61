/*
 * Used for optional labels: null and "" both hide the view, while whitespace-only text stays
 * visible.
 */
package com.lannoren.appmakerstorenative.utils

import android.view.View
import android.widget.TextView

// Shows the text, or hides the view when there is none.
fun TextView.setTextOrHide(text: String?) {
    this.text = text
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}
