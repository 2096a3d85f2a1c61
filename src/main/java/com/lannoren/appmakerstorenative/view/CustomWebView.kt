/*
 * A WebView that renders an HTML string as UTF-8, with no base URL and no history URL.
 */
package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class CustomWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    /** Shows an HTML fragment. */
    fun loadData(data: String) = loadDataWithBaseURL(null, data, "text/html", "UTF-8", null)
}
