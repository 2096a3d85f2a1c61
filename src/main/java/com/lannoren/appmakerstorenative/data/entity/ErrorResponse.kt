/*
 * The backend's error body. Its message is read from the nested error object and shown as a long
 * toast, but only when a context exists.
 */
package com.lannoren.appmakerstorenative.data.entity

import android.content.Context
import android.widget.Toast

class ErrorResponse(var error: Error = Error()) {
    class Error(var message: String = "")

    /** Shows the (possibly multi-line) message in a long toast. */
    fun showMultilineError(context: Context?) {
        if (context != null) Toast.makeText(context, error.message, Toast.LENGTH_LONG).show()
    }
}
